// Stand-in for the AppLovin MAX SDK (com.applovin.mediation.ads): full-screen ads as
// AppLovinAdapter uses them (see com.applovin.sdk.AppLovinSdk for why it is not the served SDK).
// An initialized SDK loads an ad, showAd plays it at once; listeners are called on the main thread.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

open class MaxInterstitialAd internal constructor(
    val adUnitId: String,
    private val context: Context,
    private val rewarded: Boolean,
) {
    constructor(adUnitId: String, context: Context) : this(adUnitId, context, false)

    private val main = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null
    private val ad = object : MaxAd {}

    var isReady = false
        private set

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        main.post {
            isReady = AppLovinSdk.getInstance(context).isInitialized
            if (isReady) listener?.onAdLoaded(ad)
            else listener?.onAdLoadFailed(adUnitId, MaxError(-5001, "SDK not initialized"))
        }
    }

    fun showAd(activity: Activity) {
        main.post {
            if (!isReady) {
                listener?.onAdDisplayFailed(ad, MaxError(-23, "Ad not ready"))
                return@post
            }
            isReady = false
            // onAdClicked is never called here, and a rewarded ad always rewards; the SDK reports
            // these only on a user's click or a completed view.
            listener?.onAdDisplayed(ad)
            if (rewarded) (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, object : MaxReward {})
            listener?.onAdHidden(ad)
        }
    }
}

class MaxRewardedAd private constructor(adUnitId: String, context: Context) : MaxInterstitialAd(adUnitId, context, true) {
    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String, context: Context) = MaxRewardedAd(adUnitId, context)
    }
}
