// Stand-in for the Unity Ads SDK's banners (an ad service that is not served here). Loading needs an
// initialized SDK and a placement id; a loaded banner is a plain grey View of the asked size in dp.
package com.unity3d.ads

import android.app.AppGlobals
import android.graphics.Color
import android.view.View

class BannerSize(val width: Int, val height: Int)

interface BannerShowListener {
  fun onClicked(banner: BannerAd)
  fun onFailedToShow(banner: BannerAd, error: UnityAdsError)
  fun onImpression(banner: BannerAd)
}

class BannerConfiguration private constructor(val placementId: String, val size: BannerSize, val listener: BannerShowListener) {
  class Builder(private val placementId: String, private val size: BannerSize, private val listener: BannerShowListener) {
    fun build() = BannerConfiguration(placementId, size, listener)
  }
}

class BannerAd private constructor(val view: View) {
  companion object {
    fun load(config: BannerConfiguration, listener: LoadListener<BannerAd>) {
      val error = loadError(config.placementId)
      if (error != null) return listener.onAdLoaded(null, error)
      val context = AppGlobals.getInitialApplication()
      val density = context.resources.displayMetrics.density
      val view = View(context).apply {
        minimumWidth = (config.size.width * density).toInt()
        minimumHeight = (config.size.height * density).toInt()
        setBackgroundColor(Color.LTGRAY)
      }
      listener.onAdLoaded(BannerAd(view), null)
    }
  }
}
