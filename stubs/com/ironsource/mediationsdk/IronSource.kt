// Stand-in for the ironSource mediation SDK (com.ironsource.mediationsdk, not served by a
// registry): only the members IronSourceAdapter calls. No network: an ad unit the app was
// initialized with loads, a show plays it at once. Listeners are called on the main thread.
package com.ironsource.mediationsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

class IronSourceError(val errorCode: Int, val errorMessage: String)

class Placement(val rewardName: String, val rewardAmount: Int)

interface InterstitialListener {
    fun onInterstitialAdReady()
    fun onInterstitialAdLoadFailed(error: IronSourceError)
    fun onInterstitialAdOpened()
    fun onInterstitialAdClosed()
    fun onInterstitialAdShowFailed(error: IronSourceError)
    fun onInterstitialAdClicked()
}

interface RewardedVideoManualListener {
    fun onRewardedVideoAdReady()
    fun onRewardedVideoAdLoadFailed(error: IronSourceError)
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdRewarded(placement: Placement)
    fun onRewardedVideoAdShowFailed(error: IronSourceError)
    fun onRewardedVideoAdClicked(placement: Placement)
}

object IronSource {
    enum class AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private val main = Handler(Looper.getMainLooper())
    private val units = HashSet<AD_UNIT>()
    private var consent = false
    private var interstitialListener: InterstitialListener? = null
    private var rewardedListener: RewardedVideoManualListener? = null
    private var interstitialReady = false
    private var rewardedReady = false

    /**
     * Only the ad units are kept; the activity and app key are ignored, where the SDK uses the key
     * to reach its servers.
     */
    @JvmStatic
    fun init(activity: Activity, appKey: String, vararg adUnits: AD_UNIT) {
        units.addAll(adUnits)
    }

    /**
     * The consent is stored but read by nothing here, so no ad behaves differently with it, unlike
     * the SDK.
     */
    @JvmStatic
    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        interstitialListener = listener
    }

    @JvmStatic
    fun loadInterstitial() = main.post {
        // Ready exactly when init was given this unit, with no network; the SDK fetches an ad and
        // can fail for lack of fill.
        interstitialReady = AD_UNIT.INTERSTITIAL in units
        if (interstitialReady) interstitialListener?.onInterstitialAdReady()
        else interstitialListener?.onInterstitialAdLoadFailed(IronSourceError(508, "Interstitial not initialized"))
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean = interstitialReady

    @JvmStatic
    fun showInterstitial() = main.post {
        if (!interstitialReady) {
            interstitialListener?.onInterstitialAdShowFailed(IronSourceError(509, "No ads to show"))
            return@post
        }
        interstitialReady = false
        interstitialListener?.onInterstitialAdOpened()
        interstitialListener?.onInterstitialAdClosed()
    }

    @JvmStatic
    fun setManualLoadRewardedVideo(listener: RewardedVideoManualListener) {
        rewardedListener = listener
    }

    @JvmStatic
    fun loadRewardedVideo() = main.post {
        rewardedReady = AD_UNIT.REWARDED_VIDEO in units
        if (rewardedReady) rewardedListener?.onRewardedVideoAdReady()
        else rewardedListener?.onRewardedVideoAdLoadFailed(IronSourceError(508, "Rewarded video not initialized"))
    }

    @JvmStatic
    fun isRewardedVideoAvailable(): Boolean = rewardedReady

    @JvmStatic
    fun showRewardedVideo() = main.post {
        if (!rewardedReady) {
            rewardedListener?.onRewardedVideoAdShowFailed(IronSourceError(509, "No ads to show"))
            return@post
        }
        rewardedReady = false
        rewardedListener?.onRewardedVideoAdOpened()
        // The reward always comes before the close and is always the fixed "reward", 1; in the SDK
        // the reward comes from the placement's settings and may arrive after the close.
        rewardedListener?.onRewardedVideoAdRewarded(Placement("reward", 1))
        rewardedListener?.onRewardedVideoAdClosed()
    }
}
