package com.service.sdk.ad.service

import android.app.Activity
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdRotationType

interface IAdService {
    interface LoadAdListener : AdLoadMediatorCallback
    interface ShowAdListener : AdShowRewardedMediatorCallback

    fun init(activity: Activity, adapters: List<IAdAdapter>?)
    fun setStrategy(adRotationType: AdRotationType)
    fun requestConsent()
    fun load(listener: LoadAdListener)
    fun show(listener: ShowAdListener)
}
