/*
 * Adapts the Unity Ads SDK to the mediator's IAdAdapter contract for interstitial and rewarded
 * ads. init stores the activity and placement ID and starts the SDK. load or loadReward then
 * requests that placement while a timeout timer runs, and their listeners forward results to the
 * mediator callback only if the timer has not set _isTimeOut. A reported load sets _isAdLoaded,
 * which show or showReward checks before displaying and then clears, so each load backs one show
 * attempt. Both ad kinds share the same placement ID and the same two flags.
 */
package com.service.adapter.unityads

import android.app.Activity
import android.content.Context

import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.common.SDKLogger
import com.service.sdk.utils.AdRequestTimeOutService
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

import kotlinx.coroutines.launch

class UnityAdsAdapter : IAdAdapter {

    /**
     * Used as the log tag prefix; for this class it evaluates to "UnityAdsAdapterTag".
     */
    private val _tag: String = this::class.simpleName + "Tag"

    /**
     * These are set only by init, so any load or show before init throws
     * UninitializedPropertyAccessException when they are read.
     */
    private lateinit var _appContext: Context
    private lateinit var _appActivity: Activity
    private lateinit var _adUnitID: String

    /**
     * Supplies the coroutine scope and the load timer used by both load methods.
     */
    private val _adRequestTimeOut = AdRequestTimeOutService()
    /**
     * True from a load success reported before timeout until the next show or showReward call;
     * getAdLoadStatus returns it as is.
     */
    private var _isAdLoaded: Boolean = false
    /**
     * Written by the timer coroutine and read by the load listeners; cleared at the start of each
     * load and after each show call.
     */
    private var _isTimeOut: Boolean = false

    override fun init(activity: Activity, apiKey: String, adUnitID: String) {
        _appActivity = activity
        _appContext = activity.applicationContext
        _adUnitID = adUnitID

        // The third argument turns Unity Ads test mode off, and the null listener means this
        // adapter never learns whether initialization succeeded or failed.
        UnityAds.initialize(_appContext, apiKey, false, null)
    }

    // Interstitial Functions
    override fun load(callback: AdLoadMediatorCallback?) {
        // The timer runs in a coroutine so load() returns at once; its Boolean result is stored in
        // _isTimeOut, which both load listeners read before reporting anything. Each load starts
        // with it cleared.
        _isTimeOut = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }

        // Each listener reaches the callback only while _isTimeOut is false; once the timer has
        // set it, a late success leaves _isAdLoaded false and the mediator hears nothing.
        UnityAds.load(
            _adUnitID,
            object : IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(placementId: String?) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdLoaded")
                        _isAdLoaded = true
                        callback?.onLoaded()
                    }
                }

                override fun onUnityAdsFailedToLoad(
                    placementId: String?,
                    error: UnityAds.UnityAdsLoadError?,
                    message: String?
                ) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdFailedToLoad")
                        // The UnityAdsLoadError is interpolated through its toString, so a null
                        // error appears as "null" in the message.
                        callback?.onLoadFailed("$_tag: - onAdFailedToLoad : $error")
                    }
                }
            }
        )
    }

    // Rewarded Functions
    override fun loadReward(rewardedCallback: AdLoadMediatorCallback?) {
        // Same sequence as load with its own listener; both write the shared flags, so _isAdLoaded
        // cannot tell a rewarded load from an interstitial one.
        _isTimeOut = false
        _adRequestTimeOut.ioScope.launch {
            _isTimeOut = _adRequestTimeOut.launchLoadTimer()
        }

        UnityAds.load(
            _adUnitID,
            object : IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(placementId: String?) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsRewardedListener: onAdLoaded")
                        _isAdLoaded = true
                        rewardedCallback?.onLoaded()
                    }
                }

                override fun onUnityAdsFailedToLoad(
                    placementId: String?,
                    error: UnityAds.UnityAdsLoadError?,
                    message: String?
                ) {
                    if (!_isTimeOut) {
                        SDKLogger.appLogger.d(
                            "$_tag: ",
                            "-> UnityAdsRewardedListener: onAdFailedToLoad"
                        )
                        rewardedCallback?.onLoadFailed("$_tag: - onAdFailedToLoad : $error")
                    }
                }
            }
        )
    }

    // Interstitial Functions
    override fun show(callback: AdShowMediatorCallback?) {
        // Without a reported load nothing is shown and the callback gets no call at all; only a
        // log line records it.
        if (_isAdLoaded) {
            UnityAds.show(
                _appActivity,
                _adUnitID,
                object : IUnityAdsShowListener {
                    override fun onUnityAdsShowComplete(
                        placementId: String?,
                        state: UnityAds.UnityAdsShowCompletionState?
                    ) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdShowComplete")
                        // The completion state is not checked, so interstitials report onDisplayed
                        // when the ad ends, whether it completed or was skipped.
                        callback?.onDisplayed()
                    }

                    override fun onUnityAdsShowFailure(
                        placementId: String?,
                        error: UnityAds.UnityAdsShowError?,
                        message: String?
                    ) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdShowFailure")
                        // Passes the SDK's message text, unlike load failures, which pass the
                        // error value.
                        callback?.onDisplayFailed("$_tag: - onAdShowFailure : $message")
                    }

                    override fun onUnityAdsShowStart(placementId: String?) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdShowStart")
                    }

                    override fun onUnityAdsShowClick(placementId: String?) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdShowClick")
                        callback?.onClicked()
                    }
                }
            )
            // Cleared as soon as the show request is made, before any listener fires, so a second
            // show needs a fresh load.
            _isAdLoaded = false
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsListener: onAdNotReady")
            _isAdLoaded = false
        }
        // Resets the timeout flag on both branches.
        _isTimeOut = false
    }

    // Rewarded Functions
    override fun showReward(rewardedCallback: AdShowRewardedMediatorCallback?) {
        if (_isAdLoaded) {
            UnityAds.show(
                _appActivity,
                _adUnitID,
                object : IUnityAdsShowListener {
                    override fun onUnityAdsShowComplete(
                        placementId: String?,
                        state: UnityAds.UnityAdsShowCompletionState?
                    ) {
                        SDKLogger.appLogger.d(
                            "$_tag: ",
                            "-> UnityAdsRewardedListener: onAdShowComplete"
                        )
                        // Only a completed ad earns the reward; a skipped one does not.
                        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) rewardedCallback?.onReward()
                    }

                    override fun onUnityAdsShowFailure(
                        placementId: String?,
                        error: UnityAds.UnityAdsShowError?,
                        message: String?
                    ) {
                        SDKLogger.appLogger.d(
                            "$_tag: ",
                            "-> UnityAdsRewardedListener: onAdShowFailure"
                        )
                        rewardedCallback?.onDisplayFailed("$_tag: - onAdShowFailure : $message")
                    }

                    override fun onUnityAdsShowStart(placementId: String?) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsRewardedListener: onAdShowStart")
                        // Unlike the interstitial path, rewarded ads report onDisplayed when the
                        // ad starts; completion only decides the reward.
                        rewardedCallback?.onDisplayed()
                    }

                    override fun onUnityAdsShowClick(placementId: String?) {
                        SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsRewardedListener: onAdShowClick")
                        rewardedCallback?.onClicked()
                    }
                }
            )
            _isAdLoaded = false
        } else {
            SDKLogger.appLogger.d("$_tag: ", "-> UnityAdsRewardedListener: onAdNotReady")
            _isAdLoaded = false
        }
        _isTimeOut = false
    }

    /**
     * Identifies this adapter to the mediator as Unity Ads.
     */
    override fun getAdDefinition(): AdDefinitions = AdDefinitions.UnityAds

    override fun setConsent(consent: Boolean, timeOfConsentDecision: Long) {
        SDKLogger.appLogger.d("$_tag: ", "Set User Consent on : $consent")
    }

    /**
     * Reflects only the latest load reported before timeout that has not yet been followed by a
     * show call.
     */
    override fun getAdLoadStatus(): Boolean {
        return _isAdLoaded
    }
}
