// Stand-in for Expo's async function components: each call gets a promise, runs on its queue, and a
// thrown exception becomes a rejection (a CodedException keeps its code).
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

enum class Queues { DEFAULT, MAIN }

class AsyncFunctionBuilder(internal val definition: ModuleDefinitionData, internal val name: String)

class AsyncFunctionComponent(private val body: (List<Any?>, Promise) -> Unit) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  internal fun call(args: List<Any?>, promise: Promise) {
    val run = { settle(promise) { body(args, promise) } }
    // DEFAULT runs on the caller's thread here; Expo runs it on its background modules queue.
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run()
  }
}

/** Coroutine bodies run off the calling thread; the value they return resolves the promise. */
@Suppress("FunctionName")
infix fun <R> AsyncFunctionBuilder.Coroutine(block: suspend () -> R): AsyncFunctionComponent =
  definition.addAsyncFunction(
    name,
    AsyncFunctionComponent { _, promise -> coroutineScope.launch { settle(promise) { promise.resolve(block()) } } },
  )

private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

private inline fun settle(promise: Promise, body: () -> Unit) {
  try {
    body()
  } catch (e: Throwable) {
    promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
  }
}
