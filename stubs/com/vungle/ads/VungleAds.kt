// Stand-in for the Vungle (Liftoff) SDK (com.vungle.ads, not served by a registry): only the
// members VungleAdapter calls. No network: an ad of an initialized SDK loads, play runs it at once.
// Listeners are called on the main thread.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

private val main = Handler(Looper.getMainLooper())

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

class VungleError(val code: Int, val errorMessage: String)

object VungleAds {
    internal var appId: String? = null

    @JvmStatic
    fun init(context: Context, appId: String, callback: InitializationListener) {
        this.appId = appId
        // Always reports success on the next main-loop turn and never checks the app id, whereas
        // the SDK contacts its servers and can call onError.
        main.post { callback.onSuccess() }
    }
}

object VunglePrivacySettings {
    private var gdprStatus: Boolean? = null

    @JvmStatic
    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String?) {
        gdprStatus = optIn
    }
}

class AdConfig

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

interface InterstitialAdListener : BaseAdListener

interface RewardedAdListener : BaseAdListener {
    fun onAdRewarded(baseAd: BaseAd)
}

open class BaseAd(val context: Context, val placementId: String, val adConfig: AdConfig) {
    var adListener: BaseAdListener? = null
    private var loaded = false

    fun load() {
        main.post {
            loaded = VungleAds.appId != null
            if (loaded) adListener?.onAdLoaded(this)
            else adListener?.onAdFailedToLoad(this, VungleError(6, "SDK not initialized"))
        }
    }

    fun canPlayAd(): Boolean = loaded

    fun play() {
        main.post {
            if (!loaded) {
                adListener?.onAdFailedToPlay(this, VungleError(210, "Ad not loaded"))
                return@post
            }
            loaded = false
            adListener?.onAdStart(this)
            adListener?.onAdImpression(this)
            (adListener as? RewardedAdListener)?.onAdRewarded(this)
            adListener?.onAdEnd(this)
        }
    }
}

class InterstitialAd(context: Context, placementId: String, adConfig: AdConfig) : BaseAd(context, placementId, adConfig)

class RewardedAd(context: Context, placementId: String, adConfig: AdConfig) : BaseAd(context, placementId, adConfig)
