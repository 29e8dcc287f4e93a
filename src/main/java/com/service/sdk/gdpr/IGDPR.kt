/*
 * Declares three consent operations an implementation supplies: initialize, check-and-show, and
 * reading the GDPRConsentState.
 */
package com.service.sdk.gdpr

import com.utils.internal.GDPRConsentState

interface IGDPR {
    fun initialize()
    fun checkAndShowGDPR()
    fun getConsent(): GDPRConsentState
}
