/*
 * Runs StepCounterModule and UnityAdsModule end to end on Robolectric, playing both the device and
 * the Expo host, and prints one line per call through show. run first registers a step-counter
 * sensor, grants ACTIVITY_RECOGNITION and starts the test WorkManager. It then drives the step
 * module's calls in a fixed order, feeding counter events while reads wait and moving the main
 * looper's clock wherever time must pass. The step module is destroyed before the ads module is
 * installed on the same AppContext, whose event listener prints each emitted event under the call
 * that caused it.
 */
package com.soldelio.app

import android.Manifest
import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.ViewGroup
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.unity3d.ads.metadata.MetaData
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseResult
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.stepcounter.StepCounterModule
import expo.modules.unityads.UnityAdsModule
import java.time.Duration
import java.time.LocalDate
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The start: does the host's part (Expo's runtime and the device) and calls both modules as JavaScript
 * would, printing each call with its result, rejection or event. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ModulesExample {
  private val app = RuntimeEnvironment.getApplication()
  private val sensorManager = app.getSystemService(SensorManager::class.java)
  /**
   * The sensor stays invisible to the app until run adds it to the shadow sensor manager.
   */
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

  @Test
  fun run() {
    // setup() takes the activity through its start-up, so ad shows and the banner have a live
    // current activity.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(sensorManager).addSensor(sensor)
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    // Started before either module is installed, so WorkManager.getInstance works for the module's
    // scheduling and for the test driver used later.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    val appContext = AppContext(app).apply {
      currentActivity = activity
      eventListener = { sender, name, body -> println("  event ${sender.javaClass.simpleName}.$name $body") }
    }

    val steps = appContext.install(StepCounterModule())
    // Creation runs before the crashing thread, so its uncaught exception is recorded for
    // takePendingCrash.
    steps.create()
    // join waits for the thread to die, so the crash is stored before the next call reads it.
    thread(name = "sample") { throw IllegalStateException("sample crash") }.join()
    // The report spans several lines, starting with "thread=sample" and then the exception; two
    // lines joined by " | " keep the printout on one line.
    show("takePendingCrash", steps.call("takePendingCrash").toString().lineSequence().take(2).joinToString(" | "))
    // A crash is handed out once, so this prints null.
    show("takePendingCrash again", steps.call("takePendingCrash"))
    show("isAvailable", steps.call("isAvailable"))
    show("hasPermission", steps.call("hasPermission"))
    // feed resends 1200 while the read waits; the first reading counts in full because the device
    // counts as booted today.
    show("syncAsync (counter 1200)", feed(steps.callAsync("syncAsync"), 1200f))
    show("snapshot worker", WorkManager.getInstance(app).getWorkInfosForUniqueWork("soldelio-step-snapshot").get().map { it.state })
    // Moves the main looper, and with it the elapsed-realtime clock, on by 300 s. The cap is 4 ×
    // 300 + 50 = 1250, so the next sync's 300-step jump from 1200 to 1500 is not clamped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    show("syncAsync (counter 1500, 5 min later)", feed(steps.callAsync("syncAsync"), 1500f))
    show("startLiveUpdates", steps.call("startLiveUpdates"))
    // A second start while already listening returns false.
    show("startLiveUpdates again", steps.call("startLiveUpdates"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    sendCounter(1510f)
    sendCounter(1525f)
    show("stopLiveUpdates", steps.call("stopLiveUpdates"))
    // After the stop, no listener receives this, so only the "sensor counter" line prints and no
    // event follows.
    sendCounter(1530f)
    show("startLiveUpdates", steps.call("startLiveUpdates"))
    // Going to the background drops the live listener, so the count printed next is 0.
    steps.activityEntersBackground()
    show("live listener after background", shadowOf(sensorManager).listeners.size)
    // Any listener the worker sees now is the worker's own, since the live one was dropped.
    runSnapshotWorker(steps, 1560f)
    show("snapshot worker ran (counter 1560)", steps.call("getStatus"))
    val today = LocalDate.now().toString()
    show("getDailySteps($today, $today)", steps.call("getDailySteps", today, today))
    show("getHourlySteps($today)", steps.call("getHourlySteps", today))
    show("getStatus", steps.call("getStatus"))
    // clearAllData also cancels the snapshot work, which the second worker printout shows as
    // CANCELLED.
    show("clearAllData", steps.call("clearAllData"))
    show("getStatus", steps.call("getStatus"))
    show("snapshot worker", WorkManager.getInstance(app).getWorkInfosForUniqueWork("soldelio-step-snapshot").get().map { it.state })
    shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    // With the permission denied, the sync rejects with ERR_PERMISSION instead of waiting for a
    // reading.
    show("syncAsync without permission", steps.callAsync("syncAsync").also { it.await(5_000) })
    steps.destroy()

    val ads = appContext.install(UnityAdsModule())
    ads.create()
    val metaData = app.getSharedPreferences(MetaData.PREFS_NAME, 0)
    show("initialize(\"\", true, true)", ads.callAsync("initialize", "", true, true))
    // A valid initialize writes gdpr.consent and privacy.consent to the metadata prefs, both true
    // here.
    show("initialize(\"4455667\", true, true)", ads.callAsync("initialize", "4455667", true, true))
    show("  metadata", metaData.all)
    show("isInitialized", ads.call("isInitialized"))
    ads.call("setConsent", false)
    show("setConsent(false), metadata", metaData.all)
    show("load(rewarded, Rewarded_Android)", ads.callAsync("load", "rewarded", "Rewarded_Android"))
    show("load(interstitial, Interstitial_Android)", ads.callAsync("load", "interstitial", "Interstitial_Android"))
    show("isReady(Rewarded_Android)", ads.call("isReady", "Rewarded_Android"))
    show("isReady(Interstitial_Android)", ads.call("isReady", "Interstitial_Android"))
    // show is posted to the main queue, so onMainQueue idles the looper first; printed straight
    // away, the result would read pending.
    show("show(rewarded, Rewarded_Android, player-42)", onMainQueue(ads.callAsync("show", "rewarded", "Rewarded_Android", "player-42")))
    show("  metadata", metaData.all)
    show("show(interstitial, Interstitial_Android, null)", onMainQueue(ads.callAsync("show", "interstitial", "Interstitial_Android", null)))
    // The interstitial was used up by the previous show, so this one rejects with ERR_NOT_READY.
    show("show(interstitial, Interstitial_Android, null) again", onMainQueue(ads.callAsync("show", "interstitial", "Interstitial_Android", null)))

    val bannerDefinition = ads.view!!
    val banner = bannerDefinition.createView(activity, appContext) as ViewGroup
    activity.setContentView(banner)
    // Setting placementId starts the banner load on the main looper, and the idle that follows
    // lets it finish and add a 320x50 child.
    bannerDefinition.setProp(banner, "placementId", "Banner_Android")
    shadowOf(Looper.getMainLooper()).idle()
    show("banner children", (0 until banner.childCount).map { banner.getChildAt(it).let { c -> "${c.javaClass.simpleName} ${c.minimumWidth}x${c.minimumHeight}" } })
    // Destroying the view removes the banner child, so the count printed next is 0.
    bannerDefinition.destroyView(banner)
    show("banner children after destroy", banner.childCount)
  }

  /** The runtime's main queue: what is posted to the main looper runs when it idles. */
  private fun onMainQueue(promise: PromiseResult): PromiseResult {
    // Runs only the tasks due by now; delayed tasks such as ad expiry stay queued.
    shadowOf(Looper.getMainLooper()).idle()
    return promise
  }

  /** WorkManager's part: the worker's period comes round; it reads the counter that the device reports. */
  private fun runSnapshotWorker(steps: ModuleDefinitionData, counter: Float) {
    // The worker's effect is detected as any change in getStatus from this snapshot.
    val statusBefore = steps.call("getStatus")
    // single() throws unless exactly one work item holds the unique name, so the first sync must
    // have scheduled it and nothing may have cancelled it yet.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("soldelio-step-snapshot").get().single()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
    // The loop ends silently after 15 s, and the status printed after it would then be unchanged.
    val deadline = System.currentTimeMillis() + 15_000
    while (steps.call("getStatus") == statusBefore && System.currentTimeMillis() < deadline) {
      if (shadowOf(sensorManager).listeners.isNotEmpty()) sendCounter(counter)
      Thread.sleep(20)
    }
  }

  /** The device's part while a read waits: a counter event once the sensor has a listener. */
  private fun feed(promise: PromiseResult, counter: Float): PromiseResult {
    // This loop has no deadline of its own. It ends because the module settles every sync,
    // rejecting with ERR_SENSOR_TIMEOUT when no reading comes.
    while (!promise.await(20)) {
      if (shadowOf(sensorManager).listeners.isNotEmpty()) sendCounter(counter)
    }
    return promise
  }

  private fun sendCounter(counter: Float) {
    println("  sensor counter $counter")
    shadowOf(sensorManager).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).setTimestamp(System.nanoTime()).build(),
    )
  }

  private fun show(call: String, result: Any?) {
    // Non-promise results print as-is, and null prints as "null". A rejection is checked before
    // isSettled so that it shows its code and message.
    val text = when {
      result !is PromiseResult -> "$result"
      result.rejection != null -> "rejected ${result.rejection!!.code}: ${result.rejection!!.message}"
      result.isSettled -> "resolved ${result.value}"
      else -> "pending"
    }
    println("$call -> $text")
  }
}
