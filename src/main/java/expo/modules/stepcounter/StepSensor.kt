package expo.modules.stepcounter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The raw hardware step-counter sensor (Sensor.TYPE_STEP_COUNTER), which
 * reports total steps since the last device boot.
 *
 * The one-shot read registers its listener on the main Looper and unregisters
 * it on first delivery or cancellation.
 */
object StepSensor {
  fun sensorManager(context: Context): SensorManager? =
    context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

  fun isAvailable(context: Context): Boolean =
    sensorManager(context)?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null

  /** ACTIVITY_RECOGNITION is runtime-only on API 29+; below that it's install-time. */
  fun hasPermission(context: Context): Boolean {
    // Below API 29 the permission is granted at install, so there is nothing to check at runtime.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
      PackageManager.PERMISSION_GRANTED
  }

  /**
   * Reads one cumulative step value, or null if there is no hardware sensor,
   * the permission isn't granted, or no event arrives within [timeoutMs].
   */
  suspend fun readOnce(context: Context, timeoutMs: Long = 10_000L): Float? {
    val manager = sensorManager(context) ?: return null
    val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return null
    // Checked after the sensor lookups so a missing sensor and a missing permission both yield
    // null alike.
    if (!hasPermission(context)) return null

    return withTimeoutOrNull(timeoutMs) {
      suspendCancellableCoroutine { cont ->
        val listener = object : SensorEventListener {
          override fun onSensorChanged(event: SensorEvent) {
            // Unregistered on the first event since only one value is needed; later deliveries
            // would otherwise keep the sensor active.
            manager.unregisterListener(this)
            // The isActive guard avoids resuming after a timeout or cancellation already finished
            // the continuation.
            if (cont.isActive) cont.resume(event.values[0])
          }
          override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        manager.registerListener(
          listener,
          sensor,
          SensorManager.SENSOR_DELAY_NORMAL,
          0,
          Handler(Looper.getMainLooper()),
        )
        // On timeout withTimeoutOrNull cancels this block, and this removes the listener that
        // never fired.
        cont.invokeOnCancellation { manager.unregisterListener(listener) }
      }
    }
  }
}
