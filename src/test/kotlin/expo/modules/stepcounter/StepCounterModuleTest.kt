/*
 * Tests StepCounterModule through the by-name calls the host makes. Each test gets a fresh
 * StepDevice, an AppContext whose listener records (name, body) pairs, and the installed module.
 * Device state such as the sensor and the permission is set inside each test, right before the
 * calls that depend on it. The sync helper drives syncAsync by resending a counter value until the
 * promise settles.
 */
package expo.modules.stepcounter

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import androidx.work.WorkInfo
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseResult
import java.time.LocalDate
import java.time.LocalTime
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** StepCounter's jobs, called as the host calls them: by name through the module's definition. */
@RunWith(RobolectricTestRunner::class)
class StepCounterModuleTest {
  /**
   * Declared before steps because field initializers run in order: steps needs device.app, and
   * StepDevice's init starts WorkManager.
   */
  private val device = StepDevice()
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val steps = AppContext(device.app)
    .apply { eventListener = { _, name, body -> events += name to body } }
    .install(StepCounterModule())
  private val today = LocalDate.now().toString()

  /**
   * Returns the promise after it settles, or after StepDevice's 15 s deadline passes with it still
   * pending.
   */
  private fun sync(counter: Float): PromiseResult =
    steps.callAsync("syncAsync").also { promise -> device.feedUntil(counter) { promise.isSettled } }

  // The only test that runs OnCreate: CrashRecorder installs its handler once per process.
  @Test
  fun crashIsTakenOnceFromEachSource() {
    steps.create()
    thread(name = "worker") { throw IllegalStateException("boom") }.join()
    // The report starts with "thread=<name>", then the exception's first line.
    val crash = steps.call("takePendingCrash") as String
    assertTrue(crash, crash.startsWith("thread=worker\njava.lang.IllegalStateException: boom"))
    assertNull(steps.call("takePendingCrash"))

    val activityManager = shadowOf(device.app.getSystemService(ActivityManager::class.java))
    // Builds an exit record for this app's process; its description is "exit <timestamp>".
    fun exit(reason: Int, timestamp: Long) = activityManager.addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(device.app.packageName).setReason(reason)
        .setTimestamp(timestamp).setDescription("exit $timestamp").build(),
    )
    exit(ApplicationExitInfo.REASON_ANR, 1_000)
    val anr = steps.call("takePendingCrash") as String
    // An ANR exit is reported as "exitReason=<reason> description=<description>".
    assertTrue(anr, anr.startsWith("exitReason=${ApplicationExitInfo.REASON_ANR} description=exit 1000"))
    assertNull(steps.call("takePendingCrash"))
    exit(ApplicationExitInfo.REASON_EXIT_SELF, 2_000)
    // A self-exit, though newer than the ANR, produces no report.
    assertNull(steps.call("takePendingCrash"))
  }

  @Test
  fun availabilityAndPermissionFollowTheDevice() {
    // With no sensor added and no permission granted, both checks are false.
    assertEquals(false, steps.call("isAvailable"))
    assertEquals(false, steps.call("hasPermission"))
    device.addSensor()
    device.grantPermission()
    assertEquals(true, steps.call("isAvailable"))
    assertEquals(true, steps.call("hasPermission"))
  }

  @Test
  fun syncReadsTheCounterAndSchedulesTheWorker() {
    device.addSensor()
    device.grantPermission()
    val first = sync(1000f)
    // In a fresh test, elapsed realtime is short, so the device counts as booted today and the
    // whole first reading of 1000 counts.
    assertEquals(mapOf("date" to today, "todaySteps" to 1000, "rebootDetected" to false, "clamped" to false), first.value)
    assertTrue(device.snapshotWork()!!.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))

    // The 40-step jump passes unclamped: even with almost no elapsed time, the cap is 50.
    assertEquals(1040, (sync(1040f).value as Map<*, *>)["todaySteps"])
  }

  @Test
  fun syncRejectsWithoutSensorPermissionOrReading() {
    // Without a sensor the sync rejects at once, and nothing is scheduled.
    assertEquals("ERR_SENSOR_UNAVAILABLE", steps.callAsync("syncAsync").also { it.await(5_000) }.rejection?.code)
    assertNull(device.snapshotWork())
    device.addSensor()
    assertEquals("ERR_PERMISSION", steps.callAsync("syncAsync").also { it.await(5_000) }.rejection?.code)
    device.grantPermission()
    // The sensor and permission are both present but nobody sends an event, so the read times out
    // within the 15 s wait.
    assertEquals("ERR_SENSOR_TIMEOUT", steps.callAsync("syncAsync").also { it.await(15_000) }.rejection?.code)
  }

  @Test
  fun liveUpdatesEmitEachEventUntilStopped() {
    device.addSensor()
    // Without the permission, start refuses and returns false.
    assertEquals(false, steps.call("startLiveUpdates"))
    device.grantPermission()
    assertEquals(true, steps.call("startLiveUpdates"))
    // A start while already listening returns false.
    assertEquals(false, steps.call("startLiveUpdates"))
    device.sendCounter(500f)
    device.sendCounter(520f)
    // Each event emits today's total: 500 counts in full as the first reading, then 520 adds 20.
    assertEquals(
      listOf("onStepUpdate" to mapOf("date" to today, "todaySteps" to 500), "onStepUpdate" to mapOf("date" to today, "todaySteps" to 520)),
      events,
    )

    steps.call("stopLiveUpdates")
    assertEquals(0, device.listenerCount)
    assertEquals(true, steps.call("startLiveUpdates"))
    // Going to the background drops the listener, and a later start returns true again.
    steps.activityEntersBackground()
    assertEquals(0, device.listenerCount)
    assertEquals(true, steps.call("startLiveUpdates"))
    steps.destroy()
    assertEquals(0, device.listenerCount)
  }

  @Test
  fun readsReflectTheStore() {
    device.addSensor()
    device.grantPermission()
    steps.call("startLiveUpdates")
    device.sendCounter(300f)

    assertEquals(mapOf(today to 300), steps.call("getDailySteps", today, today))
    val hourly = steps.call("getHourlySteps", today) as List<*>
    assertEquals(24, hourly.size)
    // Hourly steps come as 24 slots indexed by hour of day; the reading lands in the current hour.
    assertEquals(300, hourly[LocalTime.now().hour])
    assertEquals(true, (steps.call("getStatus") as Map<*, *>)["hasBaseline"])
  }

  @Test
  fun clearAllDataStopsLiveUpdatesCancelsTheWorkerAndWipesTheStore() {
    device.addSensor()
    device.grantPermission()
    sync(800f)
    steps.call("startLiveUpdates")

    steps.call("clearAllData")
    assertEquals(0, device.listenerCount)
    // The work is kept as a CANCELLED entry, so snapshotWork still finds it.
    assertEquals(WorkInfo.State.CANCELLED, device.snapshotWork()!!.state)
    assertEquals(false, (steps.call("getStatus") as Map<*, *>)["hasBaseline"])
    assertEquals(emptyMap<String, Int>(), steps.call("getDailySteps", today, today))
  }
}
