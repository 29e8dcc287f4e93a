// Stand-in for the consent library com.utils.internal (a GDPR consent-dialog library that no
// registry serves): the value types GDPRService and AdService use.
package com.utils.internal

import java.util.Locale
import java.util.TimeZone

enum class GDPRConsent {
    UNKNOWN,
    NO_CONSENT,
    NON_PERSONAL_CONSENT_ONLY,
    PERSONAL_CONSENT,
    AUTOMATIC_PERSONAL_CONSENT;

    val isPersonalConsent get() = this == PERSONAL_CONSENT || this == AUTOMATIC_PERSONAL_CONSENT
    val isAutomaticConsent get() = this == AUTOMATIC_PERSONAL_CONSENT
}

class GDPRConsentState(val consent: GDPRConsent, val location: GDPRLocation, val date: Long)

/**
 * Only a name is kept, whereas the library's network entries also hold a privacy-policy link and a
 * type.
 */
data class GDPRNetwork(val name: String)

object GDPRDefinitions {
    val STARTIO = GDPRNetwork("Start.io")
    val APPLOVIN = GDPRNetwork("AppLovin")
    val UNITY_ADS = GDPRNetwork("Unity Ads")
    val IRONSOURCE = GDPRNetwork("ironSource")
    val CHARTBOOST = GDPRNetwork("Chartboost")
    val ADCOLONY = GDPRNetwork("AdColony")
    val VUNGLE = GDPRNetwork("Vungle")
}

enum class GDPRLocation { UNDEFINED, IN_EAA, NOT_IN_EAA }

/**
 * INTERNET would ask a web service; this stand-in makes no request, so that check stays UNDEFINED
 * and the next check decides.
 */
enum class GDPRLocationCheck {
    INTERNET,
    LOCALE,
    TIMEZONE;

    fun check(): GDPRLocation = when (this) {
        INTERNET -> GDPRLocation.UNDEFINED
        LOCALE -> when (Locale.getDefault().country) {
            "" -> GDPRLocation.UNDEFINED
            in EEA_COUNTRIES -> GDPRLocation.IN_EAA
            else -> GDPRLocation.NOT_IN_EAA
        }
        TIMEZONE -> if (TimeZone.getDefault().id.startsWith("Europe/")) GDPRLocation.IN_EAA else GDPRLocation.UNDEFINED
    }

    private companion object {
        val EEA_COUNTRIES = ("AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE " +
            "IS LI NO GB").split(" ") // the EEA and the UK

    }
}

class GDPRSetup(val networks: List<GDPRNetwork>?) {
    var allowNoConsent = true
        private set
    var forceSelection = false
        private set
    var checks: List<GDPRLocationCheck> = emptyList()
        private set

    fun withAllowNoConsent(allow: Boolean) = apply { allowNoConsent = allow }

    fun withForceSelection(force: Boolean) = apply { forceSelection = force }

    fun withCheckRequestLocation(vararg checks: GDPRLocationCheck) = apply { this.checks = checks.toList() }

    /** The first check that gives a known location decides. */
    fun location(): GDPRLocation =
        checks.asSequence().map { it.check() }.firstOrNull { it != GDPRLocation.UNDEFINED } ?: GDPRLocation.UNDEFINED
}
