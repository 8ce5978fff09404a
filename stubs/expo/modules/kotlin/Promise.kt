// Stand-in for Expo's Promise (expo-modules-core rests on React Native's native libraries, which
// can't load on this JVM). Written from this app's callers: what an AsyncFunction settles.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  /**
   * Expo's Promise also declares reject(code, message, cause), which this stub lacks.
   */
  fun reject(exception: CodedException)
}
