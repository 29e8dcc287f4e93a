// Stand-in for the consent library com.utils.internal (a GDPR consent-dialog library that no
// registry serves): decides from the setup's location checks whether to ask, asks with a dialog,
// keeps the answer in preferences and reports it to the callback.
package com.utils.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.utils.internal.helper.GDPRPreperationData

class GDPR private constructor() {

    interface IGDPRCallback {
        fun onConsentNeedsToBeRequested(data: GDPRPreperationData)
        fun onConsentInfoUpdate(consentState: GDPRConsentState, isNewState: Boolean)
    }

    private lateinit var prefs: SharedPreferences
    private var callback: IGDPRCallback? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE)
    }

    /**
     * A kept answer is reported at once. Otherwise the location decides on the next turn of the
     * main loop: outside the EEA consent is automatic, else consent must be requested.
     */
    fun checkIfNeedsToBeShown(activity: Activity, callback: IGDPRCallback, setup: GDPRSetup) {
        this.callback = callback
        val kept = GDPRConsent.valueOf(prefs.getString("consent", GDPRConsent.UNKNOWN.name)!!)
        if (kept != GDPRConsent.UNKNOWN) {
            val location = GDPRLocation.valueOf(prefs.getString("location", GDPRLocation.UNDEFINED.name)!!)
            callback.onConsentInfoUpdate(GDPRConsentState(kept, location, prefs.getLong("date", 0)), false)
            return
        }
        // The location checks then run on the main thread, whereas the library runs them in the
        // background, since its online check may wait on the network.
        Handler(Looper.getMainLooper()).post {
            val location = setup.location()
            if (location == GDPRLocation.NOT_IN_EAA) {
                callback.onConsentInfoUpdate(
                    GDPRConsentState(GDPRConsent.AUTOMATIC_PERSONAL_CONSENT, location, System.currentTimeMillis()), true)
            } else {
                callback.onConsentNeedsToBeRequested(GDPRPreperationData(location))
            }
        }
    }

    fun showDialog(activity: Activity, setup: GDPRSetup, location: GDPRLocation) {
        fun answer(consent: GDPRConsent) {
            val state = GDPRConsentState(consent, location, System.currentTimeMillis())
            prefs.edit().putString("consent", consent.name).putString("location", location.name)
                .putLong("date", state.date).apply()
            callback?.onConsentInfoUpdate(state, true)
        }
        val networks = setup.networks.orEmpty().joinToString { it.name }
        // A plain AlertDialog lists the networks by name only; the library's own dialog is richer,
        // with explanations and links to each network's privacy policy, none of which appear here.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.gdpr_dialog_title)
            .setMessage(activity.getString(R.string.gdpr_dialog_question) + "\n\n" + networks)
            .setPositiveButton(R.string.gdpr_dialog_agree) { _, _ -> answer(GDPRConsent.PERSONAL_CONSENT) }
            .setNegativeButton(R.string.gdpr_dialog_disagree_no_thanks) { _, _ ->
                answer(GDPRConsent.NON_PERSONAL_CONSENT_ONLY)
            }
            .setCancelable(!setup.forceSelection)
        if (setup.allowNoConsent) {
            dialog.setNeutralButton(R.string.gdpr_dialog_disagree_no_ads) { _, _ -> answer(GDPRConsent.NO_CONSENT) }
        }
        dialog.show()
    }

    companion object {
        private val instance = GDPR()

        @JvmStatic
        fun getInstance() = instance
    }
}
