package com.service.sdk.ad.strategy

import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.ad.common.TimeOutStatus
import com.service.sdk.common.SDKLogger
import com.service.sdk.utils.AdRequestTimeOutService
import kotlinx.coroutines.launch

/**
 * Each load asks the adapters in registration order until one loads; show uses that adapter.
 * As in RandomStrategy, one load allows at most one show.
 */
internal class WaterfallStrategy(
    private val allAdapters: HashMap<AdDefinitions, IAdAdapter>,
    private val orderedAdapters: MutableList<AdDefinitions>,
    private val adRequestTimeOutService: AdRequestTimeOutService,
) : IAdStrategy {
    private val _tag = WaterfallStrategy::class.simpleName + "Tag"

    private var _adIndexID: Int = 0
    private var _timeoutStatus = TimeOutStatus.UNKNOWN

    override fun load(callback: AdLoadMediatorCallback?) = load(callback, false)

    override fun loadReward(callback: AdLoadMediatorCallback?) = load(callback, true)

    private fun load(callback: AdLoadMediatorCallback?, isReward: Boolean) {
        adRequestTimeOutService.ioScope.launch {
            val (timeoutStatus, index) = adRequestTimeOutService.getLoadWithTimeoutAndIndex(
                orderedAdapters.map { allAdapters[it] },
                callback = callback,
                isLoadReward = isReward
            )
            _adIndexID = index
            _timeoutStatus = timeoutStatus
            SDKLogger.appLogger.d(_tag + ": ", "adIndex in Load = $_adIndexID")
            if (_timeoutStatus.isNotTimeOut()) callback?.onLoaded()
        }
    }

    override fun show(callback: AdShowMediatorCallback?) {
        SDKLogger.appLogger.d(_tag + ": ", "Show from ${orderedAdapters.getOrNull(_adIndexID)}, Request Timeout = $_timeoutStatus")
        if (_timeoutStatus.isNotTimeOut()) allAdapters[orderedAdapters[_adIndexID]]?.show(callback)
        _timeoutStatus = TimeOutStatus.UNKNOWN
    }

    override fun showReward(callback: AdShowRewardedMediatorCallback?) {
        SDKLogger.appLogger.d(_tag + ": ", "ShowReward from ${orderedAdapters.getOrNull(_adIndexID)}, Request Timeout = $_timeoutStatus")
        if (_timeoutStatus.isNotTimeOut()) allAdapters[orderedAdapters[_adIndexID]]?.showReward(callback)
        _timeoutStatus = TimeOutStatus.UNKNOWN
    }

    override fun init() {
        _adIndexID = 0
    }
}
