/*
 * Shows a Unity Ads banner inside an Expo view and reports the result through the onAdLoaded and
 * onAdFailed events. load first calls destroy, which clears the current ad and increments the
 * loads counter, and then requests a 320x50 banner for the placement. The load callback is posted
 * to the view's thread, where it compares its saved count with the current one. It attaches the ad
 * view and fires onAdLoaded only if no later load or destroy has run, and otherwise drops the
 * result.
 */
package expo.modules.unityads

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.UnityAdsError

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class UnityBannerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    override val shouldUseAndroidLayout = true
    private val onAdLoaded by EventDispatcher()
    private val onAdFailed by EventDispatcher()
    private var placement: String? = null
    private var banner: BannerAd? = null
    // Counts loads and destroys; a load result shows only while no later load or destroy came.
    private var loads = 0

    fun load(placementId: String) {
        // A repeat call for the same placement is ignored only once a banner is shown; while an
        // earlier load is still pending, the load is restarted.
        if (placementId == placement && banner != null) return
        placement = placementId
        destroy()
        // Saved after destroy increments the count, so if loads is now 3, only a callback that
        // still sees 3 may apply its result.
        val load = loads

        val listener = object : BannerShowListener {
            override fun onClicked(banner: BannerAd) {}
            override fun onFailedToShow(banner: BannerAd, error: UnityAdsError) {
                this@UnityBannerView.onAdFailed(mapOf("message" to (error.message ?: "show failed")))
            }
            override fun onImpression(banner: BannerAd) {}
        }
        val config = BannerConfiguration.Builder(placementId, BannerSize(320, 50), listener).build()
        BannerAd.load(config, object : LoadListener<BannerAd> {
            override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                // The counter check and the view changes run inside post, so they happen on the
                // view's thread rather than in the SDK callback.
                post {
                    if (load != loads) return@post
                    if (unityAd != null && error == null) {
                        banner = unityAd
                        val view = unityAd.view
                        (view.parent as? ViewGroup)?.removeView(view)
                        addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                        this@UnityBannerView.onAdLoaded(mapOf("placementId" to placementId))
                    } else {
                        // A null ad and a non-null error are both treated as failure, and "no
                        // fill" is used when there is no error message.
                        this@UnityBannerView.onAdFailed(mapOf("message" to (error?.message ?: "no fill")))
                    }
                }
            }
        })
    }

    /**
     * Drops the shown ad view and the banner reference, and any pending load's result; placement
     * is kept, so a later load with the same id reloads.
     */
    fun destroy() {
        loads++
        removeAllViews()
        banner = null
    }
}
