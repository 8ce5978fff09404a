// Stand-in for Expo's CodedException (expo-modules-core rests on React Native's native libraries,
// which can't load on this JVM). Written from this app's callers: JavaScript sees its code and message.
package expo.modules.kotlin.exception

class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause) {
  constructor(message: String?) : this("ERR_UNEXPECTED", message, null)
}
