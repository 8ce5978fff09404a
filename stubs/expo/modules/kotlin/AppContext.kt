// Stand-in for Expo's modules runtime, AppContext (expo-modules-core rests on React Native's native
// libraries, which can't load on this JVM, and the JavaScript bundle isn't part of this code).
// Written from this app's callers. It creates the modules autolinking lists, runs their lifecycle
// listeners, and is the JavaScript side's way in: look a module up by its Name, call a Function for
// its value or an AsyncFunction for its promise, and listen to the events modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AppContext internal constructor(val reactContext: Context?) {
  var currentActivity: Activity? = null
    internal set

  internal var isStarted = false
    private set

  private val definitions = LinkedHashMap<String, ModuleDefinitionBuilder>()
  private val listeners = HashMap<String, MutableList<(Map<String, Any?>?) -> Unit>>()

  /** The registered modules' names, in the order they were created. */
  val moduleNames: List<String>
    get() = definitions.keys.toList()

  internal fun start(moduleClasses: List<Class<out Module>>) {
    isStarted = true
    for (moduleClass in moduleClasses) {
      val module = moduleClass.getDeclaredConstructor().newInstance()
      module.runtime = this
      val definition = module.definition()
      module.moduleDefinition = definition
      definitions[definition.name] = definition
      definition.onCreate.forEach { it() }
    }
  }

  /** Calls a module's Function and gives its value. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? {
    val body = definition(module).functions[function] ?: throw missing(module, function)
    return body(args)
  }

  /** Calls a module's AsyncFunction; the promise settles now, or later for work that waits. */
  fun callAsyncFunction(module: String, function: String, vararg args: Any?): JSPromise {
    val component = definition(module).asyncFunctions[function] ?: throw missing(module, function)
    val promise = JSPromise()
    val call = Runnable {
      try {
        if (component.takesPromise) {
          component.body(arrayOf(*args, promise))
        } else {
          promise.resolve(component.body(args).takeUnless { it == Unit })
        }
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Exception) {
        promise.reject(CodedException(e.message))
      }
    }
    if (component.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(call)
    } else {
      call.run()
    }
    return promise
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners.getOrPut("$module.$event") { mutableListOf() } += listener
  }

  internal fun emit(definition: ModuleDefinitionBuilder, event: String, body: Map<String, Any?>?) {
    if (event !in definition.events) return
    listeners["${definition.name}.$event"]?.forEach { it(body) }
  }

  internal fun onActivityEntersForeground() =
    definitions.values.forEach { definition -> definition.onActivityEntersForeground.forEach { it() } }

  internal fun onNewIntent(intent: Intent) =
    definitions.values.forEach { definition -> definition.onNewIntent.forEach { it(intent) } }

  internal fun destroy() {
    definitions.values.forEach { definition -> definition.onDestroy.forEach { it() } }
    definitions.clear()
    isStarted = false
  }

  private fun definition(module: String) =
    definitions[module] ?: throw CodedException("ERR_MODULE_NOT_FOUND", "No native module named $module", null)

  private fun missing(module: String, function: String) =
    CodedException("ERR_FUNCTION_NOT_FOUND", "$module has no function $function", null)
}

/** A promise as the JavaScript side sees it: settled once, with a value or a rejection. */
class JSPromise internal constructor() : Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var rejection: CodedException? = null
    private set

  override fun resolve(value: Any?) {
    settle()
    this.value = value
  }

  override fun reject(exception: CodedException) {
    settle()
    rejection = exception
  }

  private fun settle() {
    check(!isSettled) { "The promise is already settled" }
    isSettled = true
  }
}
