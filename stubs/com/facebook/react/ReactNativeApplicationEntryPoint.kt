// Stand-in for React Native's ReactNativeApplicationEntryPoint (react-android is served, but its
// native libraries can't load on this JVM, so there is nothing to load). Written from this app's
// callers: it records that React Native was loaded, and at which release level.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded with; null until [loadReactNative] runs. */
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
