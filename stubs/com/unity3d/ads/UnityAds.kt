// Stand-in for the Unity Ads SDK's initialization (an ad service that is not served here). A blank game
// id fails; otherwise the SDK counts as initialized for the application that is running.
package com.unity3d.ads

import android.app.AppGlobals
import android.app.Application

object UnityAds {
  @Volatile private var initializedFor: Application? = null

  /** Bound to the running application, so a new application starts uninitialized, as a new process does. */
  val isInitialized: Boolean
    get() = initializedFor != null && initializedFor === AppGlobals.getInitialApplication()

  fun initialize(config: InitializationConfiguration, listener: InitializationListener) {
    if (config.gameId.isBlank()) {
      listener.onInitializationComplete(UnityAdsError("The game id is blank"))
      return
    }
    initializedFor = AppGlobals.getInitialApplication()
    listener.onInitializationComplete(null)
  }
}

class InitializationConfiguration private constructor(val gameId: String, val testMode: Boolean) {
  class Builder(private val gameId: String) {
    private var testMode = false

    fun withTestMode(testMode: Boolean) = apply { this.testMode = testMode }

    fun build() = InitializationConfiguration(gameId, testMode)
  }
}

interface InitializationListener {
  fun onInitializationComplete(error: UnityAdsError?)
}

class UnityAdsError(val message: String?)
