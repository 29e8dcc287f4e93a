package com.service.sdk.ad.callbacks.show

interface AdShowMediatorCallback {
    fun onDisplayed()
    fun onClicked()
    fun onClosed()
    fun onDisplayFailed(message: String)
}

interface AdShowRewardedMediatorCallback : AdShowMediatorCallback {
    fun onReward()
}
