// Stand-in for React Native's DefaultNewArchitectureEntryPoint (react-android is served, but its
// native libraries can't load on this JVM). Written from this app's callers.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  val fabricEnabled: Boolean = true
}
