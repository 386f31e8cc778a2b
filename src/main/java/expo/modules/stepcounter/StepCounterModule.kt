package expo.modules.stepcounter

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module exposing the native step counter APIs. The native side owns
 * persistence through StepStore.
 */
class StepCounterModule : Module() {

  // Held so we can register/unregister the foreground TYPE_STEP_COUNTER listener
  // across startLiveUpdates/stopLiveUpdates.
  private var liveListener: SensorEventListener? = null
  // The manager it was registered with, so stopLive needs no context once the React context is gone.
  private var liveSensorManager: SensorManager? = null

  /**
   * Throws instead of returning null, so every function that touches context fails with
   * ReactContextLost once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Built on first use, after a context is available, and then reused for every later call.
   */
  private val store: StepStore by lazy { StepStore(context) }

  override fun definition() = ModuleDefinition {
    Name("StepCounter")

    // Emitted while startLiveUpdates is active. The payload carries the date and
    // today's step total.
    Events("onStepUpdate")

    // Install the crash-capture handler once the module host is alive.
    OnCreate {
      // Uses the nullable context rather than the throwing getter so module creation does not fail
      // when no React context exists yet.
      appContext.reactContext?.let { CrashRecorder.install(it) }
    }

    // Take the pending crash record, if any.
    Function("takePendingCrash") {
      CrashRecorder.takePending(context)
    }

    // Whether a step sensor is available.
    Function("isAvailable") {
      StepSensor.isAvailable(context)
    }

    // Whether the step permission has been granted.
    Function("hasPermission") {
      StepSensor.hasPermission(context)
    }

    // Checks availability and permission, schedules the background worker, then
    // reads the cumulative counter once and applies it to the store. Returns a
    // snapshot of today's total.
    AsyncFunction("syncAsync") Coroutine { ->
      if (!StepSensor.isAvailable(context)) {
        throw SensorUnavailableException()
      }
      if (!StepSensor.hasPermission(context)) {
        throw PermissionMissingException()
      }

      // Scheduled only after both checks pass, so no worker is queued when the sensor or
      // permission is missing.
      StepSnapshotWorker.schedule(context)

      // Read the cumulative TYPE_STEP_COUNTER value; no reading means the sensor
      // timed out.
      val cumulative = StepSensor.readOnce(context)
        ?: throw SensorTimeoutException()
      val result = store.applyCounterReading(cumulative)
      mapOf(
        "date" to result.date,
        "todaySteps" to result.todaySteps,
        "rebootDetected" to result.rebootDetected,
        "clamped" to result.clamped,
      )
    }

    // ---- Foreground live-update mode ----
    // Register a TYPE_STEP_COUNTER listener and emit onStepUpdate per hardware
    // event. Requires the same permission gate as syncAsync. Returns whether live
    // updates actually started (false if the sensor is unavailable, permission is
    // missing, or it's already running).
    Function("startLiveUpdates") {
      // A second registration would overwrite liveListener and leave the first listener registered
      // with no way to unregister it.
      if (liveListener != null) return@Function false
      if (!StepSensor.isAvailable(context) || !StepSensor.hasPermission(context)) return@Function false
      val sm = StepSensor.sensorManager(context) ?: return@Function false
      val sensor: Sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return@Function false

      val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
          // For TYPE_STEP_COUNTER, values[0] holds the cumulative count, the same quantity
          // syncAsync passes to the store, so both paths share one baseline.
          val result = store.applyCounterReading(event.values[0])
          sendEvent(
            "onStepUpdate",
            mapOf("date" to result.date, "todaySteps" to result.todaySteps),
          )
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
      }
      liveListener = listener
      liveSensorManager = sm
      sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
      true
    }

    // Unregister the live listener. Idempotent.
    Function("stopLiveUpdates") {
      stopLive()
    }

    // ---- Reads ----

    // Per-day step totals between start and end.
    Function("getDailySteps") { start: String, end: String ->
      store.dailySteps(start, end)
    }

    // Per-hour step bins for the given date.
    Function("getHourlySteps") { date: String ->
      store.hourlySteps(date)
    }

    // Store status.
    Function("getStatus") {
      store.status()
    }

    // Stop live updates, cancel the worker and wipe persisted data.
    Function("clearAllData") {
      // Live updates are stopped before the store is cleared so no pending sensor event writes
      // into a wiped store.
      stopLive()
      StepSnapshotWorker.cancel(context)
      store.clear()
    }

    // Safety net: tear down the listener if the app backgrounds without a stop
    // call.
    OnActivityEntersBackground { stopLive() }

    // And if the module is torn down for any reason, never leak the listener.
    OnDestroy { stopLive() }
  }

  private fun stopLive() {
    // Returns early when nothing is registered, which makes repeated stop calls from background,
    // destroy and clearAllData harmless.
    val listener = liveListener ?: return
    liveSensorManager?.unregisterListener(listener)
    // Cleared after unregistering so a later startLiveUpdates can register again.
    liveListener = null
  }
}
