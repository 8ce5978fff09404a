// Stand-in for Expo's Queues (expo-modules-core rests on React Native's native libraries, which
// can't load on this JVM). Written from this app's callers: where an AsyncFunction runs.
package expo.modules.kotlin.functions

enum class Queues {
  /** The caller's thread. */
  DEFAULT,

  /** The main (UI) thread. */
  MAIN,
}
