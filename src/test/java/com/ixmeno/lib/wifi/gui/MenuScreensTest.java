/*
 * Exercises the smaller menu screens and dialogs under Robolectric. Each test builds its screen
 * from an intent, taps its controls, and asserts what was stored, started or returned. Tests whose
 * screens talk to the wifi service create it first through GrandActivityBaseTest.createService.
 * idle drains the main looper so posted work, broadcasts and service replies are delivered before
 * assertions.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.FragmentManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.common.DownloadDialogActivity;
import com.ixmeno.lib.wifi.gui.material.materialdialogs.CreateHelpDialog;
import com.ixmeno.lib.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static void idle()
	{
		// Runs everything already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void testingCommandReplyOpensShowTextOnce()
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A single scanned network named Home gives the visible-networks reply something to
		// report.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[ESS]", -50, 2412)));
		ServiceController<IxmenoWifiService> service = GrandActivityBaseTest.createService(app);
		// The broadcast hands the scan to the running service. idle delivers it before the testing
		// screen asks for it.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();

		TestingActivity testing = Robolectric.buildActivity(TestingActivity.class).setup().get();
		// The button's request goes to the service, and its reply comes back through the looper,
		// so idle must run before reading the started activity.
		testing.findViewById(R.id.btnGetVisible).performClick();
		idle();

		Intent opened = shadowOf(testing).getNextStartedActivity();
		assertEquals(ShowTextActivity.class.getName(), opened.getComponent().getClassName());
		// The captured intent is replayed into a real ShowTextActivity so its extras drive what
		// tvText shows.
		ActivityController<ShowTextActivity> shown = Robolectric.buildActivity(ShowTextActivity.class, opened).setup();
		TextView text = (TextView) shown.get().findViewById(R.id.tvText);
		assertTrue(text.getText().toString().contains("Home"));

		// the opening extras reach onNotify once: a later resume does not show them again
		text.setText("");
		shown.pause().resume();
		assertEquals("", text.getText().toString());
		service.destroy();
	}

	@Test
	public void disclaimerAcceptStoresStateEnablesServiceAndOpensHome()
	{
		GrandActivityBaseTest.createService(app);
		DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// OK stays disabled until the agree box is ticked.
		assertFalse(disclaimer.findViewById(R.id.btnOk).isEnabled());

		disclaimer.findViewById(R.id.cbAgree).performClick();
		disclaimer.findViewById(R.id.btnOk).performClick();

		// Accepting stores 1 as the disclaimer state and turns on the enabled flag in the plugins
		// preferences. PortalActivity is started through the application, not the disclaimer, and
		// INTENT_DISCLAIMER_AGREED is broadcast.
		assertEquals(1L, SimpleDataCommon.getInstance(app).getDisclaimer());
		assertTrue(app.getSharedPreferences("ixmeno_plugins", Context.MODE_PRIVATE).getBoolean("enabled", false));
		assertEquals(PortalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intents.INTENT_DISCLAIMER_AGREED.equals(i.getAction())));
		assertTrue(disclaimer.isFinishing());
	}

	@Test
	public void preferencesStoreTheNotifyMode()
	{
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		ListPreference mode = (ListPreference) prefs.findPreference("com.ixmeno.wifi.preference.conn_notify_mode");

		// what the list dialog does on a choice
		if (mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2")) mode.setValue("2");

		// Value 2 maps to NM_VIBRO_SOUND in SettingsWifi's static field, the title switches to
		// that choice's caption, and the value is saved under the preference's own key.
		assertEquals(SettingsWifi.ENotifyMode.NM_VIBRO_SOUND, SettingsWifi.NOTIFY_MODE);
		assertEquals("Notify with vibration and sound", mode.getTitle().toString());
		assertEquals("2", mode.getSharedPreferences().getString(mode.getKey(), null));
	}

	@Test
	public void countdownShowsItsExtrasAndOkCloses() throws Exception
	{
		// timeX is an absolute time one hour ahead, so the counter shows what is left of that
		// hour.
		Intent intent = new Intent(app, CountdownActivity.class).putExtra("title", "Offline maps").putExtra("note", "ready soon")
				.putExtra("timeX", System.currentTimeMillis() + 3600_000L);
		Activity countdown = Robolectric.buildActivity(CountdownActivity.class, intent).setup().get();
		// Real time has to pass before the looper runs the counter update. After about 0.4 s the
		// counter reads 59:5x, or still 1:00:00 if it has not ticked yet, which the pattern
		// allows.
		Thread.sleep(400);
		idle();

		assertEquals("Offline maps", ((TextView) countdown.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(((TextView) countdown.findViewById(R.id.tv_counter)).getText().toString().matches("(59:5\\d|1:00:00)"));
		countdown.findViewById(R.id.btn_ok).performClick();
		assertTrue(countdown.isFinishing());
	}

	@Test
	public void downloadDialogAnswersCancel()
	{
		Intent intent = new Intent(app, DownloadDialogActivity.class).putExtra("mode_okcancel", true).putExtra("message", "Download the spots?");
		Activity dialog = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();

		assertEquals("Download the spots?", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
		dialog.findViewById(R.id.btn_cancel).performClick();
		// Cancel answers with result code 400 and sData1 set to cancel.
		assertEquals(400, shadowOf(dialog).getResultCode());
		assertEquals("cancel", shadowOf(dialog).getResultIntent().getStringExtra("sData1"));
	}

	@Test
	public void rateDialogWithFiveStarsOpensTheStorePage()
	{
		GrandActivityBaseTest.createService(app);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// A one-element array lets the anonymous listener record the click.
		final boolean[] rated = {false};
		CreateRateDialog dialog = new CreateRateDialog().setClickListener(new CreateRateDialog.RateDialogListener()
		{
			@Override
			public void onRateClick()
			{
				rated[0] = true;
			}

			@Override
			public void onCancelClick() {}
		});
		dialog.show(help.getSupportFragmentManager(), "rate");
		help.getSupportFragmentManager().executePendingTransactions();

		((RatingBar) dialog.getView().findViewById(R.id.rate_dialog_ratingbar)).setRating(5f);

		assertTrue(rated[0]);
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(help).getNextStartedActivity().getDataString());
	}

	/** a rotation recreates a showing dialog, which the system does without its listener: a tap closes it, no crash */
	@Test
	public void recreatedRateAndHelpDialogsCloseOnATap()
	{
		GrandActivityBaseTest.createService(app);
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
		// Both dialogs are shown without a listener, which matches their state after the system
		// recreates them.
		new CreateRateDialog().show(help.get().getSupportFragmentManager(), "rate");
		new CreateHelpDialog().show(help.get().getSupportFragmentManager(), "help");
		help.get().getSupportFragmentManager().executePendingTransactions();
		// recreate destroys the activity and builds a new one. The fragment manager restores both
		// dialogs from their saved state by tag.
		help.recreate();
		// Fetched again because the old activity's fragment manager went away with it.
		FragmentManager fm = help.get().getSupportFragmentManager();

		fm.findFragmentByTag("rate").getView().findViewById(R.id.rate_dialog_btn_cancel).performClick();
		fm.findFragmentByTag("help").getView().findViewById(R.id.help_dialog_btn_ok).performClick();
		// Each dialog's own button must dismiss it even without a listener. After pending
		// transactions run, neither tag is found.
		fm.executePendingTransactions();
		assertNull(fm.findFragmentByTag("rate"));
		assertNull(fm.findFragmentByTag("help"));
	}
}
