/*
 * Tests UnityAdsModule by function name through an AppContext with a resumed activity. It records
 * emitted events and reads the metadata shared preferences the module writes. Shows and banner
 * loads run from the main looper, so tests idle it before reading an outcome. Ad expiry is reached
 * by advancing the main looper by AD_LIFETIME_MS.
 */
package expo.modules.unityads

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.unity3d.ads.AD_LIFETIME_MS
import com.unity3d.ads.metadata.MetaData
import com.unity3d.ads.metadata.PlayerMetaData
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** UnityAds' jobs, called as the host calls them, on the stand-in SDK. */
@RunWith(RobolectricTestRunner::class)
class UnityAdsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val appContext = AppContext(app).apply {
    currentActivity = activity
    eventListener = { _, name, body -> events += name to body }
  }
  private val ads = appContext.install(UnityAdsModule())
  private val metaData = app.getSharedPreferences(MetaData.PREFS_NAME, 0)

  /**
   * Gives the rejection code when there is one, or else the value, which is null while pending.
   */
  private fun PromiseResult.outcome(): Any? = rejection?.code ?: value

  private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

  /** React Native's part: creates the view in the activity and sets its placementId. */
  private fun mountBanner(placementId: String): ViewGroup {
    val banner = ads.view!!.createView(activity, appContext) as ViewGroup
    activity.setContentView(banner)
    ads.view!!.setProp(banner, "placementId", placementId)
    // The banner load is posted, so idling is needed before the child or the events can be
    // checked.
    idleMainLooper()
    return banner
  }

  private fun initialize() = assertEquals(true, ads.callAsync("initialize", "4455667", true, true).outcome())

  @Test
  fun initializeWritesConsentAndRejectsABlankGameId() {
    // A blank game id rejects, and the SDK stays uninitialized.
    assertEquals("ERR_UNITY_INIT", ads.callAsync("initialize", " ", true, false).outcome())
    assertEquals(false, ads.call("isInitialized"))
    initialize()
    assertEquals(true, ads.call("isInitialized"))
    // With both consent arguments true, the prefs hold exactly these two keys, both true.
    assertEquals(mapOf("gdpr.consent" to true, "privacy.consent" to true), metaData.all)

    ads.call("setConsent", false)
    assertEquals(mapOf("gdpr.consent" to false, "privacy.consent" to false), metaData.all)
  }

  @Test
  fun loadMakesAPlacementReadyUntilItsAdExpires() {
    // Before initialize, a load fails because the SDK is not initialized.
    assertEquals("ERR_LOAD", ads.callAsync("load", "rewarded", "Rewarded").outcome())
    initialize()
    assertEquals(true, ads.callAsync("load", "rewarded", "Rewarded").outcome())
    assertEquals(true, ads.callAsync("load", "interstitial", "Interstitial").outcome())
    assertEquals(true, ads.call("isReady", "Rewarded"))
    assertEquals(true, ads.call("isReady", "Interstitial"))

    // The expiry task posted at load time fires once unshown ads reach their lifetime, and isReady
    // follows it to false.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AD_LIFETIME_MS))
    assertEquals(false, ads.call("isReady", "Rewarded"))
    assertEquals(false, ads.call("isReady", "Interstitial"))
  }

  @Test
  fun showRunsOnTheMainQueueOnceALoad() {
    initialize()
    ads.callAsync("load", "rewarded", "Rewarded")
    ads.callAsync("load", "interstitial", "Interstitial")

    val rewarded = ads.callAsync("show", "rewarded", "Rewarded", "player-7")
    // show waits on the main queue, so the promise is still pending until the looper idles.
    assertFalse(rewarded.isSettled)
    idleMainLooper()
    assertEquals(mapOf("completed" to true, "rewarded" to true), rewarded.value)
    // The player id passed to show is written as the server id in the metadata prefs.
    assertEquals("player-7", metaData.getString(PlayerMetaData.SERVER_ID, null))
    assertEquals(false, ads.call("isReady", "Rewarded"))

    val interstitial = ads.callAsync("show", "interstitial", "Interstitial", null)
    val again = ads.callAsync("show", "interstitial", "Interstitial", null)
    idleMainLooper()
    assertEquals(mapOf("completed" to true, "rewarded" to false), interstitial.value)
    // Both shows run in the order they were posted: the first uses the ad up, so the second
    // rejects with ERR_NOT_READY.
    assertEquals("ERR_NOT_READY", again.outcome())
  }

  @Test
  fun showWithoutAnActivityKeepsTheAd() {
    initialize()
    ads.callAsync("load", "rewarded", "Rewarded")
    appContext.currentActivity = null
    val shown = ads.callAsync("show", "rewarded", "Rewarded", null)
    idleMainLooper()
    assertEquals("ERR_NO_ACTIVITY", shown.outcome())
    // A show that fails for lack of an activity leaves the ad loaded and ready.
    assertEquals(true, ads.call("isReady", "Rewarded"))
  }

  @Test
  fun bannerViewLoadsOncePerPlacementAndIsFreedWithTheView() {
    initialize()
    val banner = mountBanner("Banner")
    assertEquals(listOf("onAdLoaded" to mapOf("placementId" to "Banner")), events)
    val shown = banner.getChildAt(0)
    // The banner's child asks for a minimum size of 320x50.
    assertEquals(320 to 50, shown.minimumWidth to shown.minimumHeight)

    ads.view!!.setProp(banner, "placementId", "Banner")
    idleMainLooper()
    assertEquals(1, events.size)
    // Setting the same placementId again loads nothing: no new event, and the same child stays.
    assertSame(shown, banner.getChildAt(0))

    ads.view!!.destroyView(banner)
    assertEquals(0, banner.childCount)
  }

  @Test
  fun bannerLoadFailureSendsOnAdFailed() {
    val banner = mountBanner("Banner")
    // Without initialize, the banner's load fails, the failure is sent as onAdFailed with the
    // SDK's message, and no child is added.
    assertEquals(listOf("onAdFailed" to mapOf("message" to "Unity Ads is not initialized")), events)
    assertEquals(0, banner.childCount)
  }
}
