// Stand-in for Expo's Module (expo-modules-core rests on React Native's native libraries, which
// can't load on this JVM). Written from this app's callers.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.typeOf

abstract class Module {
  internal var runtime: AppContext? = null
  internal var moduleDefinition: ModuleDefinitionBuilder? = null

  /** The runtime that created this module: the current activity and the React context. */
  val appContext: AppContext
    get() = runtime ?: throw IllegalStateException("${javaClass.simpleName} wasn't created by the modules runtime")

  abstract fun definition(): ModuleDefinitionBuilder

  /** Sends one of the events the definition declares to the JavaScript listeners. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    moduleDefinition?.let { appContext.emit(it, name, body) }
  }

  /**
   * Only these arities exist here: Function with one parameter, AsyncFunction with one, two or
   * six; Expo's DSL has overloads for the other counts too.
   */
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    function(name) { body(it[0] as P0) }

  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    asyncFunction(name, typeOf<P0>() == typeOf<Promise>()) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = asyncFunction(name, typeOf<P1>() == typeOf<Promise>()) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R>
    ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) =
    asyncFunction(name, typeOf<P5>() == typeOf<Promise>()) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    }
}
