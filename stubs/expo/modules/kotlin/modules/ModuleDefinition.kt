// Stand-in for Expo's module definition DSL. It keeps what a definition declares and lets the host's
// caller run it as the runtime would: functions by name, async functions with a promise, the lifecycle
// hooks and the declared view.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.PromiseResult
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.views.ViewDefinition
import kotlin.reflect.KClass

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionData().apply(block)

class ModuleDefinitionData internal constructor() {
  var name: String? = null
    private set
  val eventNames = mutableListOf<String>()
  var view: ViewDefinition<*>? = null
    private set
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private var onActivityEntersBackground: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onActivityEntersBackground = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0> Function(name: String, body: (P0) -> Any?) {
    // Arguments are neither counted nor converted, unlike Expo: a missing one throws
    // IndexOutOfBoundsException, an extra is dropped, and the erased cast lets a wrong type
    // through until it is used.
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1> Function(name: String, body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) =
    addAsyncFunction(name, AsyncFunctionComponent { args, promise -> body(args[0] as P0, args[1] as P1, promise) })

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) =
    addAsyncFunction(name, AsyncFunctionComponent { args, promise -> body(args[0] as P0, args[1] as P1, args[2] as P2, promise) })

  internal fun addAsyncFunction(name: String, function: AsyncFunctionComponent): AsyncFunctionComponent {
    asyncFunctions[name] = function
    return function
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(body)
  }

  // ---- The host's side ----

  /** Runs a function as JavaScript calls it (Unit comes back as null); what it throws reaches the caller. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw IllegalArgumentException("$name has no function $function")).invoke(args.toList()).takeUnless { it == Unit }

  /** Starts an async function; the returned promise settles when it resolves or rejects. */
  fun callAsync(function: String, vararg args: Any?): PromiseResult {
    val component = asyncFunctions[function] ?: throw IllegalArgumentException("$name has no async function $function")
    return PromiseResult().also { component.call(args.toList(), it) }
  }

  fun create() = onCreate()

  fun destroy() = onDestroy()

  fun activityEntersBackground() = onActivityEntersBackground()
}
