package com.service.sdk.ad.callbacks.load

interface AdLoadMediatorCallback {
    fun onLoaded()
    fun onLoadFailed(message: String)
}
