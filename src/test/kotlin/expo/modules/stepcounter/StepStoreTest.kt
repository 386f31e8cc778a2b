/*
 * Tests StepStore.applyCounterReading with wall times built by at and elapsed time moved by
 * elapse, then checks dailySteps, hourlySteps and status. Wall time is passed with each reading,
 * while elapsed realtime is advanced separately. That lets a test set the two clocks apart, for
 * example a boot two days back on an unchanged wall clock.
 */
package expo.modules.stepcounter

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StepStoreTest {
  private val store = StepStore(RuntimeEnvironment.getApplication())
  private val day = LocalDate.of(2026, 3, 10)

  /**
   * Epoch millis of the given local time in the system default zone.
   */
  private fun at(date: LocalDate, hour: Int, minute: Int = 0): Long =
    date.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

  /** Lets [duration] pass on the elapsed-realtime clock, the one the cap and the boot check read. */
  private fun elapse(duration: Duration) = ShadowSystemClock.advanceBy(duration)

  @Test
  fun firstReadingCountsOnlyWhenTheDeviceBootedToday() {
    assertEquals(500, store.applyCounterReading(500f, at(day, 12)).todaySteps)

    store.clear()
    elapse(Duration.ofDays(2))
    // Elapsed realtime now places the boot two days back, so 500 only becomes the baseline and
    // adds 0 steps.
    val booted2DaysAgo = store.applyCounterReading(500f, at(day, 12))
    assertEquals(0, booted2DaysAgo.todaySteps)
    assertEquals(true, store.status()["hasBaseline"])
  }

  @Test
  fun lowerCounterIsAReboot() {
    store.applyCounterReading(1000f, at(day, 12))
    elapse(Duration.ofMinutes(5))
    // A counter of 30 below the previous 1000 counts as a reboot: the 30 are taken as new steps,
    // so 1000 + 30 = 1030.
    val result = store.applyCounterReading(30f, at(day, 12, 5))

    assertTrue(result.rebootDetected)
    assertEquals(30, result.delta)
    assertEquals(1030, result.todaySteps)
    assertEquals(1, store.status()["rebootsDetected"])
  }

  @Test
  fun deltaAboveFourStepsASecondPlusFiftyIsClamped() {
    store.applyCounterReading(1000f, at(day, 12))
    elapse(Duration.ofSeconds(10))
    // Over 10 s the cap is 4 × 10 + 50 = 90, so the 120-step jump is clamped to 90.
    val clamped = store.applyCounterReading(1120f, at(day, 12))
    assertTrue(clamped.clamped)
    assertEquals(90, clamped.delta)

    elapse(Duration.ofSeconds(10))
    // The counter moves 1120 → 1210, which is 90 and within the cap. The baseline therefore
    // follows the raw counter, not the clamped total: 1090 + 90 = 1180.
    val plausible = store.applyCounterReading(1210f, at(day, 12))
    assertFalse(plausible.clamped)
    assertEquals(90, plausible.delta)
    assertEquals(1180, plausible.todaySteps)
    assertEquals(1, store.status()["clampedIntervals"])
  }

  @Test
  fun stepsAreSplitAcrossMidnight() {
    val nextDay = day.plusDays(1)
    store.applyCounterReading(1000f, at(day, 23))
    elapse(Duration.ofHours(2))
    // 100 steps over 23:00–01:00 split by time: 50 go to hour 23 of the first day (1000 + 50) and
    // 50 to hour 0 of the next.
    val result = store.applyCounterReading(1100f, at(nextDay, 1))

    assertEquals(50, result.todaySteps)
    assertEquals(mapOf("$day" to 1050, "$nextDay" to 50), store.dailySteps("$day", "$nextDay"))
    assertEquals(1050, store.hourlySteps("$day")[23])
    assertEquals(50, store.hourlySteps("$nextDay")[0])
  }

  @Test
  fun oldHoursAndDaysArePruned() {
    store.applyCounterReading(100f, at(day, 12))
    // After nine days the first day's hours are zeroed but still 24 slots, while its daily total
    // of 100 is kept.
    store.applyCounterReading(110f, at(day.plusDays(9), 12))
    assertEquals(24, store.hourlySteps("$day").size)
    assertEquals(0, store.hourlySteps("$day").sum())
    assertEquals(100, store.dailySteps("$day", "$day")["$day"])

    // After 401 days the daily entry is gone too.
    store.applyCounterReading(120f, at(day.plusDays(401), 12))
    assertEquals(emptyMap<String, Int>(), store.dailySteps("$day", "$day"))
  }
}
