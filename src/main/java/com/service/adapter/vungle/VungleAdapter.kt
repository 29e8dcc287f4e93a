/*
 * Adapts the Vungle ads SDK to the mediation IAdAdapter interface, serving one interstitial and
 * one rewarded ad from a single ad unit. init must run first, because load and loadReward read the
 * activity and ad unit ID from lateinit fields and throw if these are unset. Each load builds a
 * fresh SDK ad object and starts a timeout timer. It then reports load success or failure to the
 * caller unless the timer has flagged the request as timed out. show and showReward play an ad
 * only when its load flag is set and the SDK reports it playable, and they install a forwarding
 * listener so SDK events wired at load time reach the show callback. The timeout flag is shared by
 * both ad types.
 */
package com.service.adapter.vungle

import android.app.Activity

import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.common.SDKLogger
import com.service.sdk.utils.AdRequestTimeOutService
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings

import kotlinx.coroutines.launch

class VungleAdapter : IAdAdapter {

    /**
     * For this class the tag reads VungleAdapterTag, and it prefixes every log line and every
     * error message passed to callbacks.
     */
    private val _tag: String = VungleAdapter::class.simpleName + "Tag"
    /**
     * Only show assigns this. The listener built in load reads it when each event arrives, so
     * events before any show are dropped by the safe calls.
     */
    private var _vungleInterstitialListener: AdShowMediatorCallback? = null
    /**
     * Only showReward assigns this, and the rewarded listener built in loadReward reads it at
     * event time in the same way.
     */
    private var _vungleRewardedListener: AdShowRewardedMediatorCallback? = null
    /**
     * Set by init and needed to construct every ad object. Reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _activity: Activity
    private lateinit var _adUnitID: String
    /**
     * A new object replaces this on every load, and the listener that reports to the load callback
     * belongs to that object.
     */
    private var _interstitialAd: InterstitialAd? = null
    private var _rewardedAd: RewardedAd? = null
    /**
     * Whether the interstitial, and the rewarded ad, loaded; each show clears its own.
     * getAdLoadStatus reports the one of the type loaded last.
     */
    private var _isAdLoaded: Boolean = false
    private var _isRewardedLoaded: Boolean = false
    /**
     * load sets this to false and loadReward sets it to true, which decides which load flag
     * getAdLoadStatus returns.
     */
    private var _isRewardLoadLast: Boolean = false
    private val _adRequestTimeOut = AdRequestTimeOutService()
    @Volatile
    private var _isTimeOut: Boolean = false


    /**
     * The SDK's init outcome is neither logged nor reported, and load does not wait for it.
     */
    override fun init(activity: Activity, apiKey: String, adUnitID: String) {
        _activity = activity
        _adUnitID = adUnitID

        VungleAds.init(activity.applicationContext, apiKey, object : InitializationListener {
            override fun onSuccess() {
                // VungleAds SDK successfully initialized
            }

            override fun onError(vungleError: VungleError) {
                // VungleAds SDK failed to initialize
            }
        })
    }

    /**
     * Only the consent boolean reaches the SDK as its GDPR status; timeOfConsentDecision is not
     * passed on.
     */
    override fun setConsent(consent: Boolean, timeOfConsentDecision: Long) {
        // Vungle-specific consent handling
        SDKLogger.appLogger.d("$_tag: ", "Set User Consent on : $consent")
        VunglePrivacySettings.setGDPRStatus(consent, null)
    }

    override fun load(callback: AdLoadMediatorCallback?) {
        // The timer runs on the IO scope and stores whatever launchLoadTimer returns in
        // _isTimeOut. While that flag is true, the load callbacks below report nothing to the
        // caller; each load starts with it cleared.
        _isTimeOut = false
        // Starting an interstitial load also resets _isTimeOut for any rewarded load still in
        // flight, because the flag is shared.
        _isRewardLoadLast = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }
        // Uses a default AdConfig, and load() is issued inside apply before the listener is
        // attached within the same block.
        _interstitialAd = InterstitialAd(_activity, _adUnitID, AdConfig()).apply {
            load()
            adListener = object : InterstitialAdListener {
                override fun onAdClicked(baseAd: BaseAd) {
                    _vungleInterstitialListener?.onClicked()
                }

                override fun onAdEnd(baseAd: BaseAd) {
                    _vungleInterstitialListener?.onClosed()
                }

                // After a timeout, neither the flag nor the callback is touched, so a late failure
                // is silent and _isAdLoaded keeps its prior value.
                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdLoadFailed")
                        _isAdLoaded = false
                        callback?.onLoadFailed("$_tag - onAdLoadFailed : \nError -> ${adError.code} \nMessage -> ${adError.errorMessage}")
                    }
                }

                override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                    _vungleInterstitialListener?.onDisplayFailed(adError.errorMessage)
                }

                override fun onAdImpression(baseAd: BaseAd) {
                    _vungleInterstitialListener?.onDisplayed()
                }

                override fun onAdLeftApplication(baseAd: BaseAd) {
                }

                // A load that completes after the timeout is ignored. _isAdLoaded then stays as it
                // was (false after a show), so show will refuse to play it.
                override fun onAdLoaded(baseAd: BaseAd) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdLoaded")
                        _isAdLoaded = true
                        callback?.onLoaded()
                    }
                }

                override fun onAdStart(baseAd: BaseAd) {
                }
            }
        }
    }

    override fun show(callback: AdShowMediatorCallback?) {
        // All three checks must pass. For example, if the flag is true but canPlayAd() returns
        // false, control goes to the else branch, which only logs, and the caller's callback
        // receives nothing.
        if (_isAdLoaded && _interstitialAd != null && _interstitialAd!!.canPlayAd()) {
            // The wrapper logs each event before forwarding it, and prefixes display-failure
            // messages with the tag.
            _vungleInterstitialListener = object : AdShowMediatorCallback {
                override fun onDisplayed() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdDisplayed")
                    callback?.onDisplayed()
                }

                override fun onClicked() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdClicked")
                    callback?.onClicked()
                }

                override fun onClosed() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdClosed")
                    callback?.onClosed()
                }

                override fun onDisplayFailed(message: String) {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdDisplayedFailed")
                    callback?.onDisplayFailed("$_tag - onAdDisplayFailed : $message")
                }
            }
            _interstitialAd?.play()
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> VungleListener: onAdNotReady")
        }
        // The flag is cleared in both branches, so each successful load allows a single show
        // attempt and another load is needed afterwards.
        _isAdLoaded = false
    }

    /**
     * Mirrors load for a RewardedAd. It marks the rewarded type as loaded last and resets the
     * shared timeout flag.
     */
    override fun loadReward(rewardedCallback: AdLoadMediatorCallback?) {
        _isTimeOut = false
        _isRewardLoadLast = true
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }
        _rewardedAd = RewardedAd(_activity, _adUnitID, AdConfig()).apply {
            load()
            adListener = object : RewardedAdListener {
                override fun onAdClicked(baseAd: BaseAd) {
                    _vungleRewardedListener?.onClicked()
                }

                override fun onAdEnd(baseAd: BaseAd) {
                    _vungleRewardedListener?.onClosed()
                }

                // As with interstitials, a failure after the timeout leaves _isRewardedLoaded
                // unchanged and the caller is not told.
                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdLoadFailed")
                        _isRewardedLoaded = false
                        rewardedCallback?.onLoadFailed("$_tag - onAdLoadFailed : \nError -> ${adError.code} \nMessage -> ${adError.errorMessage}")
                    }
                }

                override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                    _vungleRewardedListener?.onDisplayFailed(adError.errorMessage)
                }

                override fun onAdImpression(baseAd: BaseAd) {
                    _vungleRewardedListener?.onDisplayed()
                }

                override fun onAdLeftApplication(baseAd: BaseAd) {
                }

                override fun onAdLoaded(baseAd: BaseAd) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdLoaded")
                        _isRewardedLoaded = true
                        rewardedCallback?.onLoaded()
                    }
                }

                override fun onAdStart(baseAd: BaseAd) {
                }

                // Rewarded-only event. It reaches the caller only after showReward has installed
                // _vungleRewardedListener.
                override fun onAdRewarded(baseAd: BaseAd) {
                    _vungleRewardedListener?.onReward()
                }
            }
        }
    }

    override fun showReward(rewardedCallback: AdShowRewardedMediatorCallback?) {
        // Same gate as show. If the ad is not loaded or not playable, the attempt is only logged
        // and the callback gets no event.
        if (_isRewardedLoaded && _rewardedAd != null && _rewardedAd!!.canPlayAd()) {
            _vungleRewardedListener = object : AdShowRewardedMediatorCallback {
                override fun onReward() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdReward")
                    rewardedCallback?.onReward()
                }

                override fun onDisplayed() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdDisplayed")
                    rewardedCallback?.onDisplayed()
                }

                override fun onClicked() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdClicked")
                    rewardedCallback?.onClicked()
                }

                override fun onClosed() {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdClosed")
                    rewardedCallback?.onClosed()
                }

                override fun onDisplayFailed(message: String) {
                    SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdDisplayedFailed")
                    rewardedCallback?.onDisplayFailed("$_tag - onAdDisplayFailed : $message")
                }
            }
            _rewardedAd?.play()
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> VungleRewardedListener: onAdNotReady")
        }
        // The flag is cleared whether or not play() was called, so a second showReward without a
        // new loadReward does nothing.
        _isRewardedLoaded = false
    }

    override fun getAdDefinition(): AdDefinitions {
        return AdDefinitions.Vungle
    }

    /**
     * Returns the load outcome of the type loaded last; its show call resets it to false.
     */
    override fun getAdLoadStatus(): Boolean {
        // For example, if load succeeds and loadReward then fails, this returns false even though
        // the interstitial is still loaded, because the rewarded load ran last.
        return if (_isRewardLoadLast) _isRewardedLoaded else _isAdLoaded
    }
}
