/*
 * Wraps the GDPR library singleton to ask the user for ad consent for the configured ad networks.
 * initialize must run first: it initialises the singleton with the activity and sets the flag that
 * checkAndShowGDPR checks. checkAndShowGDPR maps the networks to GDPR definitions and lets the
 * library decide whether to show its dialog. It keeps each reported consent state for getConsent.
 */
package com.service.sdk.gdpr

import android.app.Activity
import com.service.sdk.ad.common.AdDefinitions
import com.service.sdk.common.SDKLogger
import com.utils.internal.GDPR
import com.utils.internal.GDPRConsentState
import com.utils.internal.GDPRDefinitions
import com.utils.internal.GDPRLocationCheck
import com.utils.internal.GDPRSetup
import com.utils.internal.helper.GDPRPreperationData

class GDPRService(
    private val activity: Activity,
    private val gdprDefinitions: List<AdDefinitions>?,
    private val onConsentChanged: () -> Unit = {}
) : IGDPR {

    // Assigned only in onConsentInfoUpdate, so calling getConsent before the first update throws
    // UninitializedPropertyAccessException.
    private lateinit var _consent: GDPRConsentState
    private val _tag: String = GDPRService::class.simpleName + "Tag"
    private var _hasInitialized: Boolean = false

    override fun initialize() {
        GDPR.getInstance().init(activity)
        _hasInitialized = true
        // Logged at error level; a network without a mapping shows up as kotlin.Unit in this list,
        // because the else branch yields an empty block instead of throwing.
        SDKLogger.appLogger.e("$_tag: ",
            "GDPR: ${gdprDefinitions?.map {
                when (it) {
                    AdDefinitions.StartApp -> GDPRDefinitions.STARTIO
                    AdDefinitions.AppLovin -> GDPRDefinitions.APPLOVIN
                    AdDefinitions.UnityAds -> GDPRDefinitions.UNITY_ADS
                    AdDefinitions.IronSource -> GDPRDefinitions.IRONSOURCE
                    AdDefinitions.Chartboost -> GDPRDefinitions.CHARTBOOST
                    AdDefinitions.AdColony -> GDPRDefinitions.ADCOLONY
                    AdDefinitions.Vungle -> GDPRDefinitions.VUNGLE
                    else -> {}
                }
            }}")
    }

    override fun checkAndShowGDPR() {
        // Without the earlier init call on the singleton, the check is refused outright.
        if(!_hasInitialized) {
            throw IllegalStateException("Initialize Service before using.")
        }

        // Unlike the log in initialize, any unmapped ad network aborts the check with
        // NotImplementedError; a null list stays null.
        val definitions = gdprDefinitions?.map {
            when(it) {
                AdDefinitions.StartApp -> GDPRDefinitions.STARTIO
                AdDefinitions.AppLovin -> GDPRDefinitions.APPLOVIN
                AdDefinitions.UnityAds -> GDPRDefinitions.UNITY_ADS
                AdDefinitions.IronSource -> GDPRDefinitions.IRONSOURCE
                AdDefinitions.Chartboost -> GDPRDefinitions.CHARTBOOST
                AdDefinitions.AdColony -> GDPRDefinitions.ADCOLONY
                AdDefinitions.Vungle -> GDPRDefinitions.VUNGLE
                else -> throw NotImplementedError()
            }
        }
        // The same setup is used for the need-to-show check and for the dialog; no-consent is
        // disallowed, a selection is forced, and location is checked through internet, locale and
        // timezone.
        val gdprSetup: GDPRSetup = GDPRSetup(definitions)
            .withAllowNoConsent(false)
            .withForceSelection(true)
            .withCheckRequestLocation(GDPRLocationCheck.INTERNET,
                GDPRLocationCheck.LOCALE,
                GDPRLocationCheck.TIMEZONE)
        GDPR.getInstance().checkIfNeedsToBeShown(
            activity,
            object: GDPR.IGDPRCallback {
                override fun onConsentNeedsToBeRequested(data: GDPRPreperationData) {
                    // The dialog gets the location that the library worked out during its check.
                    GDPR.getInstance().showDialog(activity, gdprSetup, data.location)
                }

                override fun onConsentInfoUpdate(consentState: GDPRConsentState, isNewState: Boolean) {
                    SDKLogger.appLogger.e("$_tag: ", "GDPR onConsentInfoUpdate")
                    // Stored on every update, new or not, so getConsent returns the latest state.
                    _consent = consentState
                    // A new answer arrives after init, so it is handed on from here.
                    if (isNewState) onConsentChanged()
                }
            },
            gdprSetup
        )
    }

    override fun getConsent(): GDPRConsentState {
        return _consent
    }
}
