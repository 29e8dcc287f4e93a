package com.service.sdk.ad.strategy

import android.app.Activity
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.ad.common.AdRotationType
import com.service.sdk.utils.AdRequestTimeOutService

class AdStrategyFactory {
    fun createStrategy(
        type: AdRotationType,
        activity: Activity,
        allAdapters: HashMap<AdDefinitions, IAdAdapter>,
        orderedAdapters: MutableList<AdDefinitions>,
    ): IAdStrategy = when (type) {
        AdRotationType.Random -> RandomStrategy(activity, allAdapters, orderedAdapters, AdRequestTimeOutService())
        AdRotationType.Waterfall -> WaterfallStrategy(allAdapters, orderedAdapters, AdRequestTimeOutService())
    }
}
