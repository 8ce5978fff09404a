// Stand-in for React Native's ReactApplication (react-android is served, but its native libraries
// can't load on this JVM). Written from this app's callers.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
