// Stand-in for the Unity Ads SDK's rewarded and interstitial ads (an ad service that is not served here).
// Loading needs an initialized SDK and a placement id; a loaded ad shows once, to completion, and
// expires unshown after a fixed lifetime on the main looper's clock.
package com.unity3d.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

class LoadConfiguration private constructor(val placementId: String) {
  class Builder(private val placementId: String) {
    fun build() = LoadConfiguration(placementId)
  }
}

class ShowConfiguration private constructor() {
  class Builder {
    fun build() = ShowConfiguration()
  }
}

enum class ShowFinishState { COMPLETED }

interface LoadListener<T> {
  fun onAdLoaded(unityAd: T?, error: UnityAdsError?)
}

interface AdExpiredListener<T> {
  fun onAdExpired(ad: T)
}

interface RewardedShowListener {
  fun onRewarded(unityAd: RewardedAd)
  fun onClicked(unityAd: RewardedAd)
  fun onStarted(unityAd: RewardedAd)
  fun onCompleted(unityAd: RewardedAd, state: ShowFinishState)
  fun onFailed(unityAd: RewardedAd, error: UnityAdsError)
}

interface InterstitialShowListener {
  fun onClicked(unityAd: InterstitialAd)
  fun onStarted(unityAd: InterstitialAd)
  fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState)
  fun onFailed(unityAd: InterstitialAd, error: UnityAdsError)
}

/** How long a loaded ad stays showable. */
const val AD_LIFETIME_MS = 60 * 60 * 1000L

internal fun loadError(placementId: String): UnityAdsError? = when {
  !UnityAds.isInitialized -> UnityAdsError("Unity Ads is not initialized")
  placementId.isBlank() -> UnityAdsError("The placement id is blank")
  else -> null
}

abstract class FullScreenAd<T : FullScreenAd<T>> internal constructor() {
  private var onExpired: AdExpiredListener<T>? = null
  private var expired = false
  private var shown = false

  fun setOnAdExpired(listener: AdExpiredListener<T>) {
    onExpired = listener
  }

  /** Null when the ad may be shown now, which uses it up; otherwise why it may not. */
  internal fun takeForShow(): UnityAdsError? = when {
    shown -> UnityAdsError("The ad has already been shown")
    expired -> UnityAdsError("The ad has expired")
    else -> null.also { shown = true }
  }

  internal companion object {
    fun <T : FullScreenAd<T>> load(config: LoadConfiguration, listener: LoadListener<T>, create: () -> T) {
      val error = loadError(config.placementId)
      if (error != null) return listener.onAdLoaded(null, error)
      val ad = create()
      Handler(Looper.getMainLooper()).postDelayed({
        if (!ad.shown) {
          ad.expired = true
          ad.onExpired?.onAdExpired(ad)
        }
      }, AD_LIFETIME_MS)
      listener.onAdLoaded(ad, null)
    }
  }
}

class RewardedAd private constructor() : FullScreenAd<RewardedAd>() {
  /**
   * In this stub show ignores the activity and completes at once, calling the listener
   * synchronously; the real SDK first displays the ad.
   */
  fun show(activity: Activity, config: ShowConfiguration, listener: RewardedShowListener) {
    takeForShow()?.let { return listener.onFailed(this, it) }
    listener.onStarted(this)
    listener.onRewarded(this)
    listener.onCompleted(this, ShowFinishState.COMPLETED)
  }

  companion object {
    fun load(config: LoadConfiguration, listener: LoadListener<RewardedAd>) = load(config, listener, ::RewardedAd)
  }
}

class InterstitialAd private constructor() : FullScreenAd<InterstitialAd>() {
  fun show(activity: Activity, config: ShowConfiguration, listener: InterstitialShowListener) {
    takeForShow()?.let { return listener.onFailed(this, it) }
    listener.onStarted(this)
    listener.onCompleted(this, ShowFinishState.COMPLETED)
  }

  companion object {
    fun load(config: LoadConfiguration, listener: LoadListener<InterstitialAd>) = load(config, listener, ::InterstitialAd)
  }
}
