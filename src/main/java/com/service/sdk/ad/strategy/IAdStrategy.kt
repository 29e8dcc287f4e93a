package com.service.sdk.ad.strategy

import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback

interface IAdStrategy {
    fun init()
    fun load(callback: AdLoadMediatorCallback?)
    fun loadReward(callback: AdLoadMediatorCallback?)
    fun show(callback: AdShowMediatorCallback?)
    fun showReward(callback: AdShowRewardedMediatorCallback?)
}
