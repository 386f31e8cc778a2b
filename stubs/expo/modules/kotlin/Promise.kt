// Stand-in for Expo's Promise (the module runtime's handle on a JavaScript promise), with the host's end
// of it: a promise that settles once and can be waited for.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class PromiseResult : Promise {
  private val settled = CountDownLatch(1)

  @Volatile var value: Any? = null
    private set

  @Volatile var rejection: CodedException? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    rejection = CodedException(code, message, cause)
    settled.countDown()
  }

  /** Waits up to [timeoutMs] for the promise to settle; false when it has not. */
  fun await(timeoutMs: Long): Boolean = settled.await(timeoutMs, TimeUnit.MILLISECONDS)
}
