package expo.modules.stepcounter

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Periodically reads the hardware step counter and feeds the reading into
 * [StepStore] via `applyCounterReading`.
 *
 * A null read (no permission / no sensor / timeout) is a no-op, never an
 * error — the periodic schedule will try again later.
 */
class StepSnapshotWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    // A null reading is treated as success so WorkManager does not apply retry backoff.
    val reading = StepSensor.readOnce(applicationContext) ?: return Result.success()
    StepStore(applicationContext).applyCounterReading(reading)
    return Result.success()
  }

  companion object {
    private const val UNIQUE_NAME = "soldelio-step-snapshot"

    /** A periodic 15-minute request, idempotent via the unique-work KEEP policy. */
    fun schedule(context: Context) {
      val request =
        PeriodicWorkRequest.Builder(StepSnapshotWorker::class.java, 15, TimeUnit.MINUTES).build()
      WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
        UNIQUE_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
      )
    }

    fun cancel(context: Context) {
      WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_NAME)
    }
  }
}
