/*
 * Connects the Unity Ads SDK to JavaScript as an Expo module for consent, initialization,
 * full-screen ads and a banner view. Consent is written as SDK metadata both by initialize and by
 * setConsent. Each successful load stores the ad in a map keyed by placement id. isReady reads
 * those maps. show removes the ad from its map before playing it, so a loaded ad can be shown at
 * most once. Each async call settles its promise from the SDK listener, not on return. Banners are
 * handled by UnityBannerView, which loads whenever the placementId prop is set.
 */
package expo.modules.unityads

import android.content.Context

import com.unity3d.ads.AdExpiredListener
import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.InitializationListener
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError
import com.unity3d.ads.metadata.MetaData
import com.unity3d.ads.metadata.PlayerMetaData

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

import java.util.concurrent.ConcurrentHashMap

/**
 * Expo module exposing Unity Ads initialization, consent, loading and showing of
 * rewarded and interstitial ads, and a banner view.
 */
class UnityAdsModule : Module() {
    /**
     * Holds at most one ad per placement id; a later successful load for the same id replaces the
     * earlier ad. These maps are written from SDK listener callbacks and read or emptied by module
     * functions, which is why a concurrent map is used.
     */
    private val rewarded = ConcurrentHashMap<String, RewardedAd>()
    private val interstitials = ConcurrentHashMap<String, InterstitialAd>()

    /**
     * Throws ReactContextLost when no React context exists, so consent and server-id metadata
     * writes fail with that exception instead of using a null context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("UnityAds")

        // Consent is applied before the early return, so calling initialize again after the SDK is
        // up still updates consent and then resolves true at once.
        AsyncFunction("initialize") { gameId: String, testMode: Boolean, userHasConsent: Boolean, promise: Promise ->
            applyConsent(userHasConsent)
            if (UnityAds.isInitialized) {
                promise.resolve(true)
                return@AsyncFunction
            }
            val config = InitializationConfiguration.Builder(gameId).withTestMode(testMode).build()
            UnityAds.initialize(
                config,
                object : InitializationListener {
                    override fun onInitializationComplete(error: UnityAdsError?) {
                        // A null error means success and resolves true; any error rejects with
                        // ERR_UNITY_INIT and the SDK's message.
                        if (error == null) promise.resolve(true)
                        else promise.reject("ERR_UNITY_INIT", error.message, null)
                    }
                },
            )
        }

        Function("setConsent") { consent: Boolean ->
            applyConsent(consent)
        }

        Function("isInitialized") { UnityAds.isInitialized }

        // Any adType other than "rewarded" takes the interstitial path; for example, "banner"
        // would load an interstitial. The promise is settled later from the load listener.
        AsyncFunction("load") { adType: String, placementId: String, promise: Promise ->
            val config = LoadConfiguration.Builder(placementId).build()
            if (adType == "rewarded") {
                RewardedAd.load(
                    config,
                    object : LoadListener<RewardedAd> {
                        override fun onAdLoaded(unityAd: RewardedAd?, error: UnityAdsError?) {
                            // Success needs both a returned ad and no error; a null ad with a null
                            // error still rejects, using the fallback text "No ad returned".
                            if (unityAd != null && error == null) {
                                rewarded[placementId] = unityAd
                                unityAd.setOnAdExpired(
                                    object : AdExpiredListener<RewardedAd> {
                                        override fun onAdExpired(ad: RewardedAd) {
                                            // Expiry drops the cached ad so isReady stops
                                            // reporting a placement that can no longer be shown;
                                            // a newer ad that replaced it stays.
                                            rewarded.remove(placementId, ad)
                                        }
                                    },
                                )
                                promise.resolve(true)
                            } else {
                                promise.reject("ERR_LOAD", error?.message ?: "No ad returned", null)
                            }
                        }
                    },
                )
            } else {
                InterstitialAd.load(
                    config,
                    object : LoadListener<InterstitialAd> {
                        override fun onAdLoaded(unityAd: InterstitialAd?, error: UnityAdsError?) {
                            if (unityAd != null && error == null) {
                                interstitials[placementId] = unityAd
                                unityAd.setOnAdExpired(
                                    object : AdExpiredListener<InterstitialAd> {
                                        override fun onAdExpired(ad: InterstitialAd) {
                                            // The two-argument remove deletes the entry only while
                                            // it still maps to this exact ad, so an expiry cannot
                                            // evict a newer ad loaded for the same placement.
                                            interstitials.remove(placementId, ad)
                                        }
                                    },
                                )
                                promise.resolve(true)
                            } else {
                                promise.reject("ERR_LOAD", error?.message ?: "No ad returned", null)
                            }
                        }
                    },
                )
            }
        }

        // Both maps are checked and adType is ignored, so a cached rewarded ad for "X" makes
        // isReady("X") true even when the caller intends an interstitial.
        Function("isReady") { placementId: String -> rewarded.containsKey(placementId) || interstitials.containsKey(placementId) }

        // The body runs on the main queue because of runOnQueue below. It needs a current activity
        // and rejects with ERR_NO_ACTIVITY when there is none.
        AsyncFunction("show") { adType: String, placementId: String, serverId: String?, promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("ERR_NO_ACTIVITY", "No activity to show the ad in", null)
                return@AsyncFunction
            }
            val config = ShowConfiguration.Builder().build()

            if (adType == "rewarded") {
                // The ad is taken out of the cache before it is shown, so after either success or
                // failure the caller must call load again before the next show.
                val rewardedAd = rewarded.remove(placementId)
                if (rewardedAd == null) {
                    promise.reject("ERR_NOT_READY", "No ad is ready yet", null)
                    return@AsyncFunction
                }
                // Pass the server id to Unity before showing the rewarded ad.
                if (!serverId.isNullOrEmpty()) {
                    val playerMetaData = PlayerMetaData(context)
                    playerMetaData.setServerId(serverId)
                    playerMetaData.commit()
                }
                // This local is captured by the listener and read when onCompleted fires, so the
                // reward flag reflects only reward callbacks received before completion.
                var didReward = false
                rewardedAd.show(
                    activity,
                    config,
                    object : RewardedShowListener {
                        override fun onRewarded(unityAd: RewardedAd) { didReward = true }
                        override fun onClicked(unityAd: RewardedAd) {}
                        override fun onStarted(unityAd: RewardedAd) {}
                        override fun onCompleted(unityAd: RewardedAd, state: ShowFinishState) {
                            // If onRewarded fired and the state is COMPLETED, the result is
                            // {completed: true, rewarded: true}. Any other finish state gives
                            // completed false.
                            promise.resolve(mapOf("completed" to (state == ShowFinishState.COMPLETED), "rewarded" to didReward))
                        }
                        override fun onFailed(unityAd: RewardedAd, error: UnityAdsError) {
                            promise.reject("ERR_SHOW_FAILED", error.message, null)
                        }
                    },
                )
            } else {
                val interstitialAd = interstitials.remove(placementId)
                if (interstitialAd == null) {
                    promise.reject("ERR_NOT_READY", "No ad is ready yet", null)
                    return@AsyncFunction
                }
                interstitialAd.show(
                    activity,
                    config,
                    object : InterstitialShowListener {
                        override fun onClicked(unityAd: InterstitialAd) {}
                        override fun onStarted(unityAd: InterstitialAd) {}
                        override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
                            // Interstitials have no reward callback, so rewarded is always false
                            // here.
                            promise.resolve(mapOf("completed" to (state == ShowFinishState.COMPLETED), "rewarded" to false))
                        }
                        override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
                            promise.reject("ERR_SHOW_FAILED", error.message, null)
                        }
                    },
                )
            }
        }.runOnQueue(Queues.MAIN)

        // Each placementId prop update calls load on the view. The view reports results through
        // onAdLoaded and onAdFailed, and destroy releases it when React removes the view.
        View(UnityBannerView::class) {
            UseCSSProps()
            Events("onAdLoaded", "onAdFailed")
            Prop("placementId") { view: UnityBannerView, placementId: String -> view.load(placementId) }
            OnViewDestroys { it.destroy() }
        }
    }

    /**
     * The same boolean is written under two separate metadata keys. Each MetaData object is
     * committed on its own.
     */
    private fun applyConsent(consent: Boolean) {
        val gdpr = MetaData(context)
        gdpr.set("gdpr.consent", consent)
        gdpr.commit()
        val privacy = MetaData(context)
        privacy.set("privacy.consent", consent)
        privacy.commit()
    }
}
