package com.service.sdk.ad.service

import android.app.Activity
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.common.AdRotationType
import com.service.sdk.ad.common.ServiceType

/**
 * The service is an AdService; a Rewarded one loads and shows through its reward calls.
 */
class AdServiceFactory {
    fun createService(type: ServiceType): IAdService = object : IAdService {
        private val _service = AdService()
        private val _isReward = type == ServiceType.Rewarded

        override fun init(activity: Activity, adapters: List<IAdAdapter>?) = _service.init(activity, adapters)

        override fun setStrategy(adRotationType: AdRotationType) = _service.setStrategy(adRotationType)

        override fun requestConsent() = _service.setConsent()

        override fun load(listener: IAdService.LoadAdListener) =
            if (_isReward) _service.loadReward(listener) else _service.load(listener)

        override fun show(listener: IAdService.ShowAdListener) =
            if (_isReward) _service.showReward(listener) else _service.show(listener)
    }
}
