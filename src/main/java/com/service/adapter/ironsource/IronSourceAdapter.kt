package com.service.adapter.ironsource

import android.app.Activity

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceError
import com.ironsource.mediationsdk.InterstitialListener
import com.ironsource.mediationsdk.Placement
import com.ironsource.mediationsdk.RewardedVideoManualListener
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.common.SDKLogger
import com.service.sdk.utils.AdRequestTimeOutService

import kotlinx.coroutines.launch

/**
 * ironSource has one app key and no ad unit id. As in the other adapters, one load allows one
 * show, and load results that arrive after the load timer ran out are dropped.
 */
class IronSourceAdapter : IAdAdapter {

    private val _tag: String = IronSourceAdapter::class.simpleName + "Tag"

    private var _showCallback: AdShowMediatorCallback? = null
    private var _rewardedShowCallback: AdShowRewardedMediatorCallback? = null
    private val _adRequestTimeOut = AdRequestTimeOutService()
    private var _isAdLoaded: Boolean = false
    private var _isTimeOut: Boolean = false

    fun init(activity: Activity, appKey: String) = init(activity, appKey, "")

    override fun init(activity: Activity, apiKey: String, adUnitID: String) {
        IronSource.init(activity, apiKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO)
    }

    override fun setConsent(consent: Boolean, timeOfConsentDecision: Long) {
        SDKLogger.appLogger.d("$_tag: ", "Set User Consent on : $consent")
        IronSource.setConsent(consent)
    }

    override fun load(callback: AdLoadMediatorCallback?) {
        _isTimeOut = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }
        IronSource.setInterstitialListener(object : InterstitialListener {
            override fun onInterstitialAdReady() {
                if (!_isTimeOut) {
                    SDKLogger.appLogger.d("$_tag: ", "-> IronSourceListener: onAdLoaded")
                    _isAdLoaded = true
                    callback?.onLoaded()
                }
            }

            override fun onInterstitialAdLoadFailed(error: IronSourceError) {
                if (!_isTimeOut) {
                    SDKLogger.appLogger.d("$_tag: ", "-> IronSourceListener: onAdLoadFailed")
                    _isAdLoaded = false
                    callback?.onLoadFailed("$_tag - onAdLoadFailed : ${error.errorCode} ${error.errorMessage}")
                }
            }

            override fun onInterstitialAdOpened() {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceListener: onAdDisplayed")
                _showCallback?.onDisplayed()
            }

            override fun onInterstitialAdClosed() {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceListener: onAdClosed")
                _showCallback?.onClosed()
            }

            override fun onInterstitialAdShowFailed(error: IronSourceError) {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceListener: onAdDisplayedFailed")
                _showCallback?.onDisplayFailed("$_tag - onAdDisplayFailed : ${error.errorMessage}")
            }

            override fun onInterstitialAdClicked() {
                _showCallback?.onClicked()
            }
        })
        IronSource.loadInterstitial()
    }

    override fun loadReward(rewardedCallback: AdLoadMediatorCallback?) {
        _isTimeOut = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }
        IronSource.setManualLoadRewardedVideo(object : RewardedVideoManualListener {
            override fun onRewardedVideoAdReady() {
                if (!_isTimeOut) {
                    SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdLoaded")
                    _isAdLoaded = true
                    rewardedCallback?.onLoaded()
                }
            }

            override fun onRewardedVideoAdLoadFailed(error: IronSourceError) {
                if (!_isTimeOut) {
                    SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdLoadFailed")
                    _isAdLoaded = false
                    rewardedCallback?.onLoadFailed("$_tag - onAdLoadFailed : ${error.errorCode} ${error.errorMessage}")
                }
            }

            override fun onRewardedVideoAdOpened() {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdDisplayed")
                _rewardedShowCallback?.onDisplayed()
            }

            override fun onRewardedVideoAdClosed() {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdClosed")
                _rewardedShowCallback?.onClosed()
            }

            override fun onRewardedVideoAdRewarded(placement: Placement) {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdReward")
                _rewardedShowCallback?.onReward()
            }

            override fun onRewardedVideoAdShowFailed(error: IronSourceError) {
                SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdDisplayedFailed")
                _rewardedShowCallback?.onDisplayFailed("$_tag - onAdDisplayFailed : ${error.errorMessage}")
            }

            override fun onRewardedVideoAdClicked(placement: Placement) {
                _rewardedShowCallback?.onClicked()
            }
        })
        IronSource.loadRewardedVideo()
    }

    override fun show(callback: AdShowMediatorCallback?) {
        if (_isAdLoaded && IronSource.isInterstitialReady()) {
            _showCallback = callback
            IronSource.showInterstitial()
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> IronSourceListener: onAdNotReady")
        }
        _isAdLoaded = false
        _isTimeOut = false
    }

    override fun showReward(rewardedCallback: AdShowRewardedMediatorCallback?) {
        if (_isAdLoaded && IronSource.isRewardedVideoAvailable()) {
            _rewardedShowCallback = rewardedCallback
            IronSource.showRewardedVideo()
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> IronSourceRewardedListener: onAdNotReady")
        }
        _isAdLoaded = false
        _isTimeOut = false
    }

    override fun getAdDefinition(): AdDefinitions = AdDefinitions.IronSource

    override fun getAdLoadStatus(): Boolean = _isAdLoaded
}
