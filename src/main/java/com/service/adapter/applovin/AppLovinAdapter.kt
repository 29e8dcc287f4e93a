package com.service.adapter.applovin

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.common.SDKLogger
import com.service.sdk.utils.AdRequestTimeOutService

import kotlinx.coroutines.launch

/**
 * AppLovin MAX: one ad unit id serves the interstitial and rewarded calls. As in the other
 * adapters, one load allows one show, and load results after the load timer ran out are dropped.
 */
class AppLovinAdapter : IAdAdapter {

    private val _tag: String = AppLovinAdapter::class.simpleName + "Tag"

    private lateinit var _appActivity: Activity
    private lateinit var _adUnitID: String
    private var _interstitialAd: MaxInterstitialAd? = null
    private var _rewardedAd: MaxRewardedAd? = null
    private var _showCallback: AdShowMediatorCallback? = null
    private val _adRequestTimeOut = AdRequestTimeOutService()
    private var _isAdLoaded: Boolean = false
    private var _isTimeOut: Boolean = false

    override fun init(activity: Activity, apiKey: String, adUnitID: String) {
        _appActivity = activity
        _adUnitID = adUnitID
        val config = AppLovinSdkInitializationConfiguration.builder(apiKey, activity)
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .build()
        AppLovinSdk.getInstance(activity).initialize(config) {
            SDKLogger.appLogger.d("$_tag: ", "AppLovin SDK initialized")
        }
    }

    override fun setConsent(consent: Boolean, timeOfConsentDecision: Long) {
        SDKLogger.appLogger.d("$_tag: ", "Set User Consent on : $consent")
        AppLovinPrivacySettings.setHasUserConsent(consent, _appActivity)
    }

    private fun listener(callback: AdLoadMediatorCallback?) = object : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            if (!_isTimeOut) {
                SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdLoaded")
                _isAdLoaded = true
                callback?.onLoaded()
            }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            if (!_isTimeOut) {
                SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdLoadFailed")
                _isAdLoaded = false
                callback?.onLoadFailed("$_tag - onAdLoadFailed : ${error.code} ${error.message}")
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdDisplayed")
            _showCallback?.onDisplayed()
        }

        override fun onAdHidden(ad: MaxAd) {
            SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdClosed")
            _showCallback?.onClosed()
        }

        override fun onAdClicked(ad: MaxAd) {
            _showCallback?.onClicked()
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdDisplayedFailed")
            _showCallback?.onDisplayFailed("$_tag - onAdDisplayFailed : ${error.message}")
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdReward")
            (_showCallback as? AdShowRewardedMediatorCallback)?.onReward()
        }
    }

    override fun load(callback: AdLoadMediatorCallback?) {
        _isTimeOut = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }
        _interstitialAd = MaxInterstitialAd(_adUnitID, _appActivity).apply {
            setListener(listener(callback))
            loadAd()
        }
    }

    override fun loadReward(rewardedCallback: AdLoadMediatorCallback?) {
        _isTimeOut = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }
        _rewardedAd = MaxRewardedAd.getInstance(_adUnitID, _appActivity).apply {
            setListener(listener(rewardedCallback))
            loadAd()
        }
    }

    override fun show(callback: AdShowMediatorCallback?) {
        if (_isAdLoaded && _interstitialAd?.isReady == true) {
            _showCallback = callback
            _interstitialAd?.showAd(_appActivity)
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdNotReady")
        }
        _isAdLoaded = false
        _isTimeOut = false
    }

    override fun showReward(rewardedCallback: AdShowRewardedMediatorCallback?) {
        if (_isAdLoaded && _rewardedAd?.isReady == true) {
            _showCallback = rewardedCallback
            _rewardedAd?.showAd(_appActivity)
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> AppLovinListener: onAdNotReady")
        }
        _isAdLoaded = false
        _isTimeOut = false
    }

    override fun getAdDefinition(): AdDefinitions = AdDefinitions.AppLovin

    override fun getAdLoadStatus(): Boolean = _isAdLoaded
}
