// Stand-in for Expo's module definition DSL (expo-modules-core rests on React Native's native
// libraries, which can't load on this JVM). Written from this app's callers: a module declares its
// name, events, functions and lifecycle listeners; the runtime (AppContext) calls them.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.functions.Queues

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)

/** Arguments arrive as an array; an AsyncFunction whose last parameter is a [Promise] settles it. */
class AsyncFunctionComponent internal constructor(
  internal val takesPromise: Boolean,
  internal val body: (Array<out Any?>) -> Any?,
) {
  internal var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues): AsyncFunctionComponent = apply { this.queue = queue }
}

// Functions without parameters are members here; those with parameters are Module's member
// extensions, so that a lambda without parameters resolves to a member first.
class ModuleDefinitionBuilder {
  internal var name = ""
  internal val events = mutableSetOf<String>()
  internal val functions = HashMap<String, (Array<out Any?>) -> Any?>()
  internal val asyncFunctions = HashMap<String, AsyncFunctionComponent>()
  internal val onCreate = mutableListOf<() -> Unit>()
  internal val onDestroy = mutableListOf<() -> Unit>()
  internal val onActivityEntersForeground = mutableListOf<() -> Unit>()
  internal val onNewIntent = mutableListOf<(Intent) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) = function(name) { body() }

  fun <R> AsyncFunction(name: String, body: () -> R) = asyncFunction(name, false) { body() }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground += body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent += body
  }

  @PublishedApi
  internal fun function(name: String, body: (Array<out Any?>) -> Any?) {
    functions[name] = body
  }

  @PublishedApi
  internal fun asyncFunction(name: String, takesPromise: Boolean, body: (Array<out Any?>) -> Any?) =
    AsyncFunctionComponent(takesPromise, body).also { asyncFunctions[name] = it }
}
