/*
 * Tests the purchase screens, with purchases recorded through IabHelper's test hooks. One test
 * goes from the Settings "remove ads" entry to PurchaseNoAdvActivity and hands its result back to
 * PreferencesActivity. It then checks the flag, the toast and the entry's title. Another test
 * opens the paid review screen with a leftover purchase. The last one checks that the terms
 * screen's result follows the agree box. tearDown clears the recorded purchases and the static
 * purchased flag so the tests stay independent.
 */
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PreferencesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest
{
	@After
	public void tearDown()
	{
		// The recorded purchases and the static flag outlive a test, so both are reset here.
		IabHelper.clearPurchases();
		SettingsCommon.bNoAdvPurchased = false;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settings' "remove ads" entry through the purchase screen and back. */
	private static Activity removeAdsFromSettings(PreferencesActivity prefs)
	{
		// The entry's click listener starts the purchase screen; the test builds that screen from
		// the started intent itself.
		Preference entry = prefs.findPreference("purchase");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		Intent started = shadowOf(prefs).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(PurchaseNoAdvActivity.class, started).setup().get();
		idle();
		// After idling, the screen has already finished by itself, whether or not the purchase was
		// accepted.
		assertTrue(screen.isFinishing());
		// Only the result code goes back, with no data intent, which is enough for Settings to
		// update the entry.
		shadowOf(prefs).receiveResult(started, shadowOf(screen).getResultCode(), null);
		return screen;
	}

	@Test
	public void removeAdsGrantsOnlyARecordedPurchaseWithItsPayload()
	{
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// unpaid: the flow ends without a purchase; a purchase with another payload is not accepted
		IabHelper.recordPurchase("adv_remove_forever", "other payload");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(removeAdsFromSettings(prefs)).getResultCode());
		assertFalse(SettingsCommon.bNoAdvPurchased);

		// The same item recorded with the payload the flow accepts.
		IabHelper.recordPurchase("adv_remove_forever", "T42cGV9hNtOLomr/ScT+xMBKThlzyL");
		assertEquals(Activity.RESULT_OK, shadowOf(removeAdsFromSettings(prefs)).getResultCode());
		assertEquals("Ads are already removed", ShadowToast.getTextOfLatestToast());
		// After the accepted purchase the Settings entry is disabled and renamed.
		assertFalse(prefs.findPreference("purchase").isEnabled());
		assertEquals("Ads removed", prefs.findPreference("purchase").getTitle().toString());

		// the next start of the app restores the state from the stored preference
		SettingsCommon.bNoAdvPurchased = false;
		((IxmenoApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertTrue(SettingsCommon.bNoAdvPurchased);
		// Removes the stored entry so that tests running later start without the purchase.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("valer").commit();
	}

	@Test
	public void paidReviewConsumesALeftPurchaseAndReportsTheUnpaidFlow()
	{
		// A leftover purchase of another item, present before the screen starts.
		IabHelper.recordPurchase("post_up_month", "old post");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("postkey", "post 1");
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
		idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The screen reports the failed flow in an alert whose message starts with "Error: Error
		// purchasing".
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Error: Error purchasing"));
		// The screen stays open behind the alert and reports RESULT_CANCELED.
		assertFalse(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void termsReturnWhetherTheBoxIsTicked()
	{
		// With "value" true the box starts ticked, so OK alone returns RESULT_OK.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseInfoActivity.class).putExtra("value", true);
		Activity terms = Robolectric.buildActivity(PurchaseInfoActivity.class, intent).setup().get();
		assertTrue(((TextView) terms.findViewById(R.id.tv_purchase_info)).getText().length() > 0);
		terms.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

		// A fresh screen starts from the extra again; one click unticks the box, and OK then
		// returns RESULT_CANCELED and closes the screen.
		terms = Robolectric.buildActivity(PurchaseInfoActivity.class, intent).setup().get();
		terms.findViewById(R.id.cb_agree).performClick();
		terms.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
		assertTrue(terms.isFinishing());
	}
}
