/*
 * StepStore turns cumulative step-counter readings into per-day and per-hour step totals, kept as
 * JSON strings in private SharedPreferences. Each applyCounterReading call loads the previous
 * baseline (counter, elapsed realtime, wall time), derives a delta by one of three branches, adds
 * it to the day and hour buckets, prunes old buckets and writes everything back in one edit. The
 * query methods only read the stored JSON. The public instance methods are @Synchronized, so
 * within one StepStore a reading never interleaves with a query or clear.
 */
package expo.modules.stepcounter

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Persists cumulative step-counter readings and derives daily/hourly buckets. The hardware counter
 * is cumulative since boot and resets on reboot, so every delta is bounded by an elapsed-time
 * plausibility cap and negative deltas are treated as reboots.
 */
class StepStore(context: Context) {
  /**
   * Returned per reading: delta is the number of steps credited by this reading after clamping,
   * and todaySteps is the stored total for the current local date.
   */
  data class SnapshotResult(
    val date: String,
    val todaySteps: Int,
    val delta: Int,
    val rebootDetected: Boolean,
    val clamped: Boolean,
  )

  private val prefs: SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  @Synchronized
  fun applyCounterReading(counter: Float, nowMs: Long = System.currentTimeMillis()): SnapshotResult {
    val nowElapsed = SystemClock.elapsedRealtime()
    val zone = ZoneId.systemDefault()
    val today = localDate(nowMs, zone)

    var delta = 0
    var rebootDetected = false
    var clamped = false

    val hasBaseline = prefs.contains(KEY_LAST_COUNTER)
    val lastCounter = prefs.getFloat(KEY_LAST_COUNTER, 0f)
    val lastElapsed = prefs.getLong(KEY_LAST_ELAPSED, 0L)
    /**
     * Defaulting to nowMs means a missing wall time gives a zero-length interval, so
     * splitAcrossDays credits every step to the reading time.
     */
    val lastWallMs = prefs.getLong(KEY_LAST_WALL_MS, nowMs)

    val days = readJson(KEY_DAYS)
    val hours = readJson(KEY_HOURS)

    if (!hasBaseline) {
      // First reading: the counter is cumulative since boot, so only attribute it to today
      // when the device booted today.
      val bootedToday = localDate(nowMs - nowElapsed, zone) == today
      // For example, if the device booted at 07:00 today with the counter at 3000, all 3000 steps
      // go to today; if it booted yesterday, the seed is 0 and only later deltas count.
      val seed = if (bootedToday) counter.toInt() else 0
      addSteps(days, hours, nowMs, zone, seed)
      delta = seed
    } else if (counter < lastCounter || nowElapsed < lastElapsed) {
      // Counter went backwards or the device rebooted since the last snapshot.
      rebootDetected = true
      // The counter restarts after a reboot, so the whole reading counts as new steps. It is
      // neither clamped nor split across days. A smaller elapsed realtime flags a reboot even when
      // the counter has already passed its old value.
      delta = counter.toInt()
      addSteps(days, hours, nowMs, zone, delta)
      prefs.edit().putInt(KEY_REBOOTS, prefs.getInt(KEY_REBOOTS, 0) + 1).apply()
    } else {
      val rawDelta = (counter - lastCounter).toInt()
      // The floor of one second keeps intervals under a second from collapsing the cap to the
      // allowance alone.
      val elapsedSeconds = ((nowElapsed - lastElapsed) / 1000L).coerceAtLeast(1L)
      // For example, 10 s elapsed gives 4*10+50 = 90; a raw delta of 120 is then stored as 90 and
      // the clamped count is incremented.
      val maxPlausible = (MAX_STEPS_PER_SECOND * elapsedSeconds + SMALL_INTERVAL_ALLOWANCE).toInt()
      delta = if (rawDelta > maxPlausible) {
        clamped = true
        prefs.edit().putInt(KEY_CLAMPED, prefs.getInt(KEY_CLAMPED, 0) + 1).apply()
        maxPlausible
      } else rawDelta
      // Wall-clock times are used here so that an interval spanning midnight is shared between
      // both dates.
      splitAcrossDays(days, hours, lastWallMs, nowMs, zone, delta)
    }

    pruneOldData(days, hours, today)

    /**
     * The baseline advances to the raw counter even after clamping, so the excess steps are
     * dropped rather than carried into the next reading.
     */
    prefs.edit()
      .putFloat(KEY_LAST_COUNTER, counter)
      .putLong(KEY_LAST_ELAPSED, nowElapsed)
      .putLong(KEY_LAST_WALL_MS, nowMs)
      .putString(KEY_DAYS, days.toString())
      .putString(KEY_HOURS, hours.toString())
      .apply()

    return SnapshotResult(
      date = today,
      todaySteps = days.optInt(today, 0),
      delta = delta,
      rebootDetected = rebootDetected,
      clamped = clamped,
    )
  }

  /** Attributes [delta] steps between two wall-clock instants, splitting across midnight if needed. */
  private fun splitAcrossDays(
    days: JSONObject,
    hours: JSONObject,
    fromMs: Long,
    toMs: Long,
    zone: ZoneId,
    delta: Int,
  ) {
    if (delta <= 0) return
    // The toMs <= fromMs check covers a wall clock moved backwards; the whole delta then lands at
    // the reading time.
    if (localDate(fromMs, zone) == localDate(toMs, zone) || toMs <= fromMs) {
      addSteps(days, hours, toMs, zone, delta)
      return
    }

    val totalDurationMs = (toMs - fromMs).toDouble()
    var assigned = 0
    var cursorMs = fromMs
    while (true) {
      val cursorZoned = Instant.ofEpochMilli(cursorMs).atZone(zone)
      val nextMidnightMs = cursorZoned.toLocalDate().plusDays(1)
        .atStartOfDay(zone).toInstant().toEpochMilli()
      if (nextMidnightMs >= toMs) {
        // The last segment takes the remainder, so the segments add up exactly to delta despite
        // truncation. Using toMs - 1 puts a reading at exactly midnight on the day before.
        addSteps(days, hours, toMs - 1, zone, delta - assigned)
        return
      }
      // For example, from 23:00 to 01:00 with delta 120: the first day gets 3600000/7200000*120 =
      // 60, stored at 23:59:59.999, and the remaining 60 go to the next day.
      val chunk = (((nextMidnightMs - cursorMs) / totalDurationMs) * delta).toInt().coerceAtMost(delta - assigned)
      addSteps(days, hours, nextMidnightMs - 1, zone, chunk)
      assigned += chunk
      cursorMs = nextMidnightMs
    }
  }

  private fun addSteps(days: JSONObject, hours: JSONObject, atMs: Long, zone: ZoneId, steps: Int) {
    if (steps <= 0) return
    val local = Instant.ofEpochMilli(atMs).atZone(zone)
    val dateKey = local.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE)
    days.put(dateKey, days.optInt(dateKey, 0) + steps)

    // The hour key is the date key, then T, then the zero-padded local hour, so hour 7 becomes
    // T07.
    val hourKey = String.format("%sT%02d", dateKey, local.hour)
    hours.put(hourKey, hours.optInt(hourKey, 0) + steps)
  }

  private fun pruneOldData(days: JSONObject, hours: JSONObject, today: String) {
    val todayDate = LocalDate.parse(today)
    val dayCutoff = todayDate.minusDays(DAYS_RETAINED.toLong())
    val hourCutoff = todayDate.minusDays(HOURLY_DAYS_RETAINED.toLong())

    // The keys are copied to a list first so that removing entries does not disturb the iteration.
    // Keys that do not parse are kept.
    days.keys().asSequence().toList().forEach { key ->
      val parsed = runCatching { LocalDate.parse(key) }.getOrNull()
      if (parsed != null && parsed.isBefore(dayCutoff)) days.remove(key)
    }
    hours.keys().asSequence().toList().forEach { key ->
      val parsed = runCatching { LocalDate.parse(key.substring(0, 10)) }.getOrNull()
      if (parsed != null && parsed.isBefore(hourCutoff)) hours.remove(key)
    }
  }

  @Synchronized
  fun dailySteps(from: String, to: String): Map<String, Int> {
    val days = readJson(KEY_DAYS)
    val result = linkedMapOf<String, Int>()
    // Plain string comparison works because ISO dates sort lexicographically. Both bounds are
    // inclusive.
    days.keys().forEach { date ->
      if (date >= from && date <= to) result[date] = days.optInt(date, 0)
    }
    return result
  }

  @Synchronized
  fun hourlySteps(date: String): List<Int> {
    val hours = readJson(KEY_HOURS)
    // The list always has 24 entries, and hours with no record read as 0.
    return (0 until 24).map { hour -> hours.optInt(String.format("%sT%02d", date, hour), 0) }
  }

  @Synchronized
  fun status(): Map<String, Any?> = mapOf(
    "hasBaseline" to prefs.contains(KEY_LAST_COUNTER),
    "lastSnapshotAt" to if (prefs.contains(KEY_LAST_WALL_MS)) prefs.getLong(KEY_LAST_WALL_MS, 0L).toDouble() else null,
    "rebootsDetected" to prefs.getInt(KEY_REBOOTS, 0),
    "clampedIntervals" to prefs.getInt(KEY_CLAMPED, 0),
    "timeZone" to ZoneId.systemDefault().id,
  )

  @Synchronized
  fun clear() {
    // Clearing also removes the baseline, so the next reading takes the first-reading branch.
    prefs.edit().clear().apply()
  }

  private fun readJson(key: String): JSONObject =
    runCatching { JSONObject(prefs.getString(key, "{}") ?: "{}") }.getOrDefault(JSONObject())

  companion object {
    private const val PREFS_NAME = "soldelio.stepcounter"
    private const val KEY_LAST_COUNTER = "lastCounter"
    private const val KEY_LAST_ELAPSED = "lastElapsedRealtime"
    private const val KEY_LAST_WALL_MS = "lastWallMs"
    private const val KEY_DAYS = "days"
    private const val KEY_HOURS = "hours"
    private const val KEY_REBOOTS = "reboots"
    private const val KEY_CLAMPED = "clamped"
    private const val DAYS_RETAINED = 400
    private const val HOURLY_DAYS_RETAINED = 8

    // Plausibility cap: at most 4 steps per elapsed second plus a fixed allowance for short intervals.
    private const val MAX_STEPS_PER_SECOND = 4L
    private const val SMALL_INTERVAL_ALLOWANCE = 50

    // Formats an epoch-millisecond instant as an ISO yyyy-MM-dd local date. This is the key format
    // shared by the day buckets and the boot-date check.
    fun localDate(ms: Long, zone: ZoneId): String =
      ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), zone)
        .toLocalDate()
        .format(DateTimeFormatter.ISO_LOCAL_DATE)
  }
}
