/*
 * Gives each test the host and device side on the Robolectric application. init starts the test
 * WorkManager, and the methods add the step-counter sensor, grant the permission, send counter
 * events and look up the snapshot work.
 */
package expo.modules.stepcounter

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The device's and host's part in the tests: the step sensor, the permission, WorkManager's start-up and counter events. */
class StepDevice {
  val app = RuntimeEnvironment.getApplication()
  private val sensorManager = app.getSystemService(SensorManager::class.java)
  /**
   * Stays unknown to the sensor manager until addSensor, which is why isAvailable starts out
   * false.
   */
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

  init {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
  }

  /**
   * Counts every listener registered with the sensor manager, whether from live updates or from a
   * waiting read.
   */
  val listenerCount: Int
    get() = shadowOf(sensorManager).listeners.size

  fun addSensor() = shadowOf(sensorManager).addSensor(sensor)

  fun grantPermission() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

  fun sendCounter(counter: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).setTimestamp(System.nanoTime()).build(),
  )

  /** Reports [counter] to whoever listens until [done], as a walking user's sensor would. */
  fun feedUntil(counter: Float, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    // Gives up silently after 15 s; callers then see their condition still unmet.
    while (!done() && System.currentTimeMillis() < deadline) {
      if (listenerCount > 0) sendCounter(counter)
      Thread.sleep(20)
    }
  }

  /**
   * Null when no work has been enqueued under the unique name, and also when more than one item
   * holds it.
   */
  fun snapshotWork(): WorkInfo? =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork("soldelio-step-snapshot").get().singleOrNull()
}
