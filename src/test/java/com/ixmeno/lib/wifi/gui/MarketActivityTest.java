/*
 * Drives the coin market screen and the wifi service against a local IxmenoServer. await polls a
 * condition while advancing both the looper clock and real time, so server replies and the
 * screen's delayed requests can land. The first test walks the daily award, a spend that hides ads
 * for 7 days, and the purchase button's result path. The second checks that the service alone
 * applies a 7-day spend when no market screen is open. tearDown stops the server and resets the
 * static ad state shared with other tests.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.server.IxmenoServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private IxmenoServer server;

	@After
	public void tearDown() throws Exception
	{
		server.stop();
		SettingsCommon.nTsNoAdv = -1;
		SettingsCommon.bNoAdvPurchased = false;
	}

	/**
	 * Polls up to 1500 rounds of 10 ms looper time plus 10 ms real sleep, about 15 s at most. The
	 * final assert makes a timeout fail the test rather than pass silently. The real sleep gives
	 * work off the main thread time to finish, and the looper step runs whatever it posts back.
	 */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 1500 && !condition.call(); i++)
		{
			// the clock moves too, so the screen's own delayed balance request runs
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	@Test
	public void coinsFromTheDailyAwardHideAdsForAWeekAndTheBuyButtonPurchases() throws Exception
	{
		// The server starts with 0 and its port is read back. Address and port are set before the
		// service is created, so the service connects to this server.
		server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		GrandActivityBaseTest.createService(app);
		final MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		final TextView counter = (TextView) market.findViewById(R.id.tv_money_counter);
		// A fresh account shows 0 coins, too few for the 7-day spend button, which stays disabled.
		await(() -> "0".equals(counter.getText().toString()));
		assertFalse(market.findViewById(R.id.btn_coins_spend_ad_007).isEnabled());

		// the daily award: +10 coins, the next one in 24 hours with an alarm
		long now = System.currentTimeMillis();
		// now is taken just before the click so the alarm and the hide-until time can be compared
		// against it.
		market.findViewById(R.id.btn_coins_get_free).performClick();
		await(() -> "10".equals(counter.getText().toString()));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// An alarm within 5 s of 24 hours after the click marks the next award, and the award
		// button is hidden until then.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> Math.abs(a.triggerAtTime - now - 24 * 3600_000L) < 5000));
		assertEquals(View.GONE, market.findViewById(R.id.btn_coins_get_free).getVisibility());

		// 20 more makes 30 coins. That enables the 7-day spend but not the 30-day one, and
		// spending for 7 days brings the counter back to 0.
		PacketsCommon.sendUpdateBalance(market.getIxmenoService(), 20, "gift");
		await(() -> market.findViewById(R.id.btn_coins_spend_ad_007).isEnabled());
		assertFalse(market.findViewById(R.id.btn_coins_spend_ad_030).isEnabled());
		market.findViewById(R.id.btn_coins_spend_ad_007).performClick();
		final TextView blocked = (TextView) market.findViewById(R.id.tv_ad_blocked_before);
		await(() -> blocked.getVisibility() == View.VISIBLE);
		assertEquals("0", counter.getText().toString());
		// The hide-until time is stored in seconds under the key st, so it must equal the
		// millisecond field divided by 1000.
		assertEquals(SettingsCommon.nTsNoAdv / 1000, PreferenceManager.getDefaultSharedPreferences(app).getLong("st", 0));
		// Seven days after the click, with 5000 ms allowed for the round trip to the server.
		assertEquals(now + 7 * 24 * 3600_000L, SettingsCommon.nTsNoAdv, 5000d);
		assertTrue(blocked.getText().toString().startsWith("Ads are hidden until\n"));

		// the buy button: a purchase reported by the purchase screen reaches the caller as "purchased"
		market.findViewById(R.id.btn_purchase).performClick();
		Intent buy = shadowOf(market).getNextStartedActivity();
		assertEquals(PurchaseNoAdvActivity.class.getName(), buy.getComponent().getClassName());
		// Feeding RESULT_OK back from the purchase screen is enough. The market sets
		// bNoAdvPurchased, returns RESULT_OK with purchased=true to its own caller, and finishes.
		shadowOf(market).receiveResult(buy, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(market).getResultCode());
		assertTrue(shadowOf(market).getResultIntent().getBooleanExtra("purchased", false));
		assertTrue(SettingsCommon.bNoAdvPurchased);
		assertTrue(market.isFinishing());
	}

	@Test
	public void coinsSpentWhileTheMarketIsClosedHideAdsForAWeek() throws Exception
	{
		server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		ServiceController<IxmenoWifiService> service = GrandActivityBaseTest.createService(app);
		try
		{
			// Waits for the server to give the service a nonzero uid before any balance update is
			// sent.
			await(() -> SimpleDataCommon.getInstance(app).getUid() != 0);
			PacketsCommon.sendUpdateBalance(service.get(), 30, "gift");
			long now = System.currentTimeMillis();
			// The reason string is the one MarketActivity uses for SP_AD_7. No market screen is
			// open, so the 7-day hide comes from the service handling the balance reply.
			PacketsCommon.sendUpdateBalance(service.get(), -30, MarketActivity.spendReasons[MarketActivity.AdPeriod.SP_AD_7.ordinal()]);
			await(() -> SettingsCommon.nTsNoAdv > 0);
			assertEquals(now + 7 * 24 * 3600_000L, SettingsCommon.nTsNoAdv, 5000d);
			assertEquals(SettingsCommon.nTsNoAdv / 1000, PreferenceManager.getDefaultSharedPreferences(app).getLong("st", 0));
		}
		finally
		{
			// Destroyed in finally so a failed assert does not leave the service running into the
			// next test.
			service.destroy();
		}
	}
}
