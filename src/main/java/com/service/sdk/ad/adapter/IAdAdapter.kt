package com.service.sdk.ad.adapter

import android.app.Activity
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions

interface IAdAdapter {
    fun init(activity: Activity, apiKey: String, adUnitID: String)
    fun load(callback: AdLoadMediatorCallback?)
    fun loadReward(rewardedCallback: AdLoadMediatorCallback?)
    fun show(callback: AdShowMediatorCallback?)
    fun showReward(rewardedCallback: AdShowRewardedMediatorCallback?)
    fun getAdDefinition(): AdDefinitions
    fun setConsent(consent: Boolean, timeOfConsentDecision: Long)
    fun getAdLoadStatus(): Boolean
}
