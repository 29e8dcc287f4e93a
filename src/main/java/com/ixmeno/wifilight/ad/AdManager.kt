/*
 * Builds an interstitial ad service from a factory, registers four ad-network adapters with it,
 * sets waterfall rotation and requests consent, all during construction. The init block's order
 * matters because every later step reads the service that createAdService assigns. Calling loadAd
 * loads an ad and shows it as soon as loading succeeds. Every load and show callback only writes a
 * log line.
 */
package com.ixmeno.wifilight.ad

import android.app.Activity
import com.service.adapter.applovin.AppLovinAdapter
import com.service.adapter.ironsource.IronSourceAdapter
import com.service.adapter.unityads.UnityAdsAdapter
import com.service.adapter.vungle.VungleAdapter
import com.service.sdk.ad.common.AdRotationType
import com.service.sdk.ad.common.ServiceType
import com.service.sdk.ad.service.AdServiceFactory
import com.service.sdk.ad.service.IAdService
import com.service.sdk.common.SDKLogger

class AdManager(activity: Activity) {
    /**
     * Assigned only in createAdService; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _adService: IAdService

    /**
     * createAdService must run first, since the three calls after it all use _adService.
     */
    init {
        createAdService()
        createAdapters(activity)
        setStrategy()
        setConsent()
    }

    private fun setStrategy() {
        _adService.setStrategy(AdRotationType.Waterfall)
    }

    /**
     * Each adapter is initialized with the activity and its own keys before the list is passed to
     * the service.
     */
    private fun createAdapters(activity: Activity) {
        val applovinAdapter = AppLovinAdapter()
        applovinAdapter.init(
            activity,
            apiKey = "YOUR_APPLOVIN_SDK_KEY",
            adUnitID = "YOUR_APPLOVIN_AD_UNIT_ID"
        )

        val unityAdsAdapter = UnityAdsAdapter()
        unityAdsAdapter.init(
            activity,
            apiKey = "YOUR_UNITY_GAME_ID",
            adUnitID = "Interstitial_Android"
        )

        val ironAdapter = IronSourceAdapter()
        // The IronSource adapter takes only an app key and no ad unit ID.
        ironAdapter.init(
            activity,
            appKey = "YOUR_IRONSOURCE_APP_KEY"
        )
        val vungleAdapter = VungleAdapter()
        vungleAdapter.init(
            activity,
            apiKey = "YOUR_VUNGLE_APP_ID",
            adUnitID = "YOUR_VUNGLE_PLACEMENT_ID"
        )

        _adService.init(
            activity,
            adapters = listOf(applovinAdapter, unityAdsAdapter, ironAdapter, vungleAdapter)
        )
    }

    private fun createAdService() {
        _adService = AdServiceFactory().createService(ServiceType.Interstitial)
    }

    private fun setConsent() {
        _adService.requestConsent()
    }

    /**
     * A successful load leads straight to showAd, so each successful call displays one ad. A
     * failure is only logged and is not retried.
     */
    fun loadAd() {
        _adService.load(object : IAdService.LoadAdListener {
            override fun onLoaded() {
                SDKLogger.appLogger.e(" Load Success")
                showAd()
            }

            override fun onLoadFailed(message: String) {
                SDKLogger.appLogger.e(" $message")
            }
        })
    }

    private fun showAd() {
        // Nothing here loads a new ad after onClosed, so a later ad needs another loadAd call.
        _adService.show(object : IAdService.ShowAdListener {
            override fun onReward() {
                SDKLogger.appLogger.e(" Ad Rewarded")
            }

            override fun onDisplayed() {
                SDKLogger.appLogger.e(" Ad Displayed")
            }

            override fun onClicked() {
                SDKLogger.appLogger.e(" Ad Clicked")
            }

            override fun onClosed() {
                SDKLogger.appLogger.e(" Ad Closed")
            }

            override fun onDisplayFailed(message: String) {
                SDKLogger.appLogger.e(" $message")
            }
        })
    }
}
