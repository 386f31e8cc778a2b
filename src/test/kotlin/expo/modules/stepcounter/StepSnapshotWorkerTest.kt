/*
 * Runs StepSnapshotWorker under the test WorkManager and checks what it leaves in StepStore. A
 * scheduled periodic run that gets a reading stores it as today's steps, and a one-off run with no
 * sensor still succeeds without setting a baseline.
 */
package expo.modules.stepcounter

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepSnapshotWorkerTest {
  private val device = StepDevice()
  private val today = LocalDate.now().toString()

  @Test
  fun scheduledWorkerAppliesAReading() {
    device.addSensor()
    device.grantPermission()
    StepSnapshotWorker.schedule(device.app)
    // The first period runs at once; it is done when the work is enqueued for the next one.
    device.feedUntil(700f) { device.snapshotWork()?.let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != Long.MAX_VALUE } == true }

    // A retry would have raised the attempt count, so 0 means the period ended in success.
    assertEquals(0, device.snapshotWork()!!.runAttemptCount)
    // In a fresh test the device counts as booted today, so the reading of 700 counts in full.
    assertEquals(mapOf(today to 700), StepStore(device.app).dailySteps(today, today))
  }

  @Test
  fun noSensorIsASuccessThatChangesNothing() {
    val request = OneTimeWorkRequest.Builder(StepSnapshotWorker::class.java).build()
    val workManager = WorkManager.getInstance(device.app)
    workManager.enqueue(request)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls for up to 10 s until the work reaches a finished state.
    while (!workManager.getWorkInfoById(request.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)

    assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
    assertEquals(false, StepStore(device.app).status()["hasBaseline"])
  }
}
