/*
 * Mediates ads across several network adapters. init registers the adapters, keeping the first
 * adapter for each ad definition. It then builds a GDPR service whose consent changes flow into
 * setConsent, which pushes one consent flag to every registered adapter. setStrategy builds a
 * rotation strategy from the adapter map and the definition list kept in registration order. load,
 * loadReward, show and showReward forward to that strategy only after init and the strategy have
 * both succeeded; otherwise they only log. init must come before setStrategy, because the strategy
 * needs the activity and the adapters.
 */
package com.service.sdk.ad.service

import android.app.Activity
import com.service.sdk.ad.adapter.IAdAdapter
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.ad.common.AdRotationType
import com.service.sdk.ad.strategy.AdStrategyFactory
import com.service.sdk.ad.strategy.IAdStrategy
import com.service.sdk.common.SDKLogger
import com.service.sdk.gdpr.GDPRService
import com.service.sdk.gdpr.IGDPR
import com.service.sdk.utils.CertificateLogGetter

class AdService {
    private val _tag = AdService::class.simpleName + "Tag"

    private lateinit var _appActivity: Activity

    private lateinit var _gdprService: IGDPR

    /**
     * Both flags gate the four ad calls; _isInitCompleted also gates setConsent.
     */
    private var _isStrategySet = false
    private var _isInitCompleted = false

    private val _adStrategyFactory = AdStrategyFactory()
    private lateinit var _adStrategy: IAdStrategy

    /**
     * At most one adapter per ad definition, because addAdapter skips later duplicates.
     */
    private val _allAdapters = HashMap<AdDefinitions, IAdAdapter>()

    /**
     * Definitions in registration order, holding the same entries as the keys of _allAdapters.
     */
    private val _orderedAdapters = mutableListOf<AdDefinitions>()

    private val _certificateLogGetter = CertificateLogGetter()

    /**
     * Adapters are registered before GDPR setup because the consent callback iterates
     * _allAdapters; addAdapter and initGDPR catch their own errors, so a failing adapter or GDPR
     * setup still leaves init marked complete.
     */
    fun init(activity: Activity, adapters: List<IAdAdapter>?) {
        _appActivity = activity
        SDKLogger.appLogger.e(_tag + ": ", "Init AdService")
        try {
            adapters?.forEach { addAdapter(it) }
            initGDPR(activity, adapters)
            // Set only after GDPR setup returns; until then setConsent only logs.
            _isInitCompleted = true
        } catch (ce: Exception) {
            _isInitCompleted = false
            SDKLogger.appLogger.d(_tag + ": ", "Init failed with Error: $ce")
        }
        // Runs whether init succeeded or not.
        printCertificate()
    }

    /**
     * Called directly and as the GDPR consent callback; if _gdprService was never assigned, the
     * access throws and is caught below.
     */
    fun setConsent() {
        if (_isInitCompleted) {
            try {
                val consentState = _gdprService.getConsent()
                val consent = consentState.consent
                val consentDate = consentState.date

                // Either kind of consent counts, e.g. automatic false and personal true gives true
                // to every adapter; the date is passed on unchanged.
                val hasConsent = consent.isAutomaticConsent || consent.isPersonalConsent

                _allAdapters.forEach {
                    it.value.setConsent(
                        consent = hasConsent,
                        timeOfConsentDecision = consentDate
                    )
                }
            } catch (ce: Exception) {
                SDKLogger.appLogger.d(_tag + ": ", "Consent Error: $ce")
            }
        } else {
            SDKLogger.appLogger.e(_tag + ": ", "You need to complete the initialization for set Consent in mediators")
        }


    }

    /**
     * Can be called again to replace the strategy; a failed rebuild clears _isStrategySet, so ad
     * calls stop until a later success.
     */
    fun setStrategy(adRotationType: AdRotationType) {
        initAdStrategy(adRotationType)
    }

    /**
     * When the guard fails, the callback is never invoked, so the log is the only signal.
     */
    fun load(callback: AdLoadMediatorCallback? = null) {
        if (_isInitCompleted && _isStrategySet) {
            _adStrategy.load(callback = callback)
        } else {
            SDKLogger.appLogger.e(_tag + ": ", "You need to complete the initialization or strategy selection", "\nHint: \nInit completed - $_isInitCompleted, \nStrategy selected - $_isStrategySet")
        }
    }

    fun loadReward(callback: AdLoadMediatorCallback? = null) {
        if (_isInitCompleted && _isStrategySet) {
            _adStrategy.loadReward(callback = callback)
        } else {
            SDKLogger.appLogger.e(_tag + ": ", "You need to complete the initialization or strategy selection", "\nHint: \nInit completed - $_isInitCompleted, \nStrategy selected - $_isStrategySet")
        }
    }

    fun show(callback: AdShowMediatorCallback? = null) {
        if (_isInitCompleted && _isStrategySet) {
            _adStrategy.show(callback = callback)
        } else {
            SDKLogger.appLogger.e(_tag + ": ", "You need to complete the initialization or strategy selection", "\nHint: \nInit completed - $_isInitCompleted, \nStrategy selected - $_isStrategySet")
        }
    }

    fun showReward(callback: AdShowRewardedMediatorCallback? = null) {
        if (_isInitCompleted && _isStrategySet) {
            _adStrategy.showReward(callback = callback)
        } else {
            SDKLogger.appLogger.e(_tag + ": ", "You need to complete the initialization or strategy selection", "\nHint: \nInit completed - $_isInitCompleted, \nStrategy selected - $_isStrategySet")
        }
    }

    private fun initGDPR(
        appActivity: Activity,
        adapters: List<IAdAdapter>?,
    ) {
        try {
            // With a null adapter list, gdprDefinitions is null too.
            val adDefinitionsList = adapters?.map { it.getAdDefinition() }
            // setConsent is passed as a function reference, so consent changes reported by the
            // GDPR service reach every adapter in _allAdapters.
            _gdprService = GDPRService(
                activity = appActivity,
                gdprDefinitions = adDefinitionsList,
                onConsentChanged = ::setConsent
            )

            _gdprService.initialize()
            _gdprService.checkAndShowGDPR()
        } catch (ce: Exception) {
            SDKLogger.appLogger.d(_tag + ": ", "Init GDPR failed with Error: $ce")
        }
    }

    private fun initAdStrategy(adRotationType: AdRotationType) {
        try {
            // Needs _appActivity from init; called before init, the lateinit access throws, the
            // error is caught, and _isStrategySet stays false.
            _adStrategy = _adStrategyFactory.createStrategy(adRotationType, _appActivity, _allAdapters, _orderedAdapters)
            _adStrategy.init()
            _isStrategySet = true

            SDKLogger.appLogger.e(_tag + ": ", "Init AdStrategy : $adRotationType")
        } catch (ce: Exception) {
            SDKLogger.appLogger.e(_tag + ": ", "Init AdStrategy failed with Error: $ce")
            _isStrategySet = false
        }
    }

    private fun addAdapter(
        adapter: IAdAdapter
    ) {
        try {
            // First adapter per definition wins: registering AppLovin twice keeps only the first,
            // and _orderedAdapters gets one entry.
            if (!_allAdapters.containsKey(adapter.getAdDefinition())) {

                SDKLogger.appLogger.e(_tag + ": ", "Init Adapter : ${adapter::class.java.simpleName}")

                _allAdapters[adapter.getAdDefinition()] = adapter

                _orderedAdapters.add(adapter.getAdDefinition())
            }
        } catch (ce: Exception) {
            SDKLogger.appLogger.e(_tag + ": ", "Add Adapter - $adapter failed with error : $ce")
        }
    }

    /**
     * Reads through the application context, so it depends on init having set _appActivity.
     */
    private fun printCertificate() {
        val cert64 = _certificateLogGetter.getCertificateBodyBase64(_appActivity.applicationContext) + "}"
        val certHash = _certificateLogGetter.getCertificateSHA1(_appActivity.applicationContext)
        SDKLogger.appLogger.e("Certificate Base64 :\n" + cert64 , "\nCertificate SHA1 :\n" + certHash)
    }
}
