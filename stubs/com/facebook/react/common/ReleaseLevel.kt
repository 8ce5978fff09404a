// Stand-in for React Native's ReleaseLevel (react-android is served, but its native libraries can't
// load on this JVM). Written from this app's callers.
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
