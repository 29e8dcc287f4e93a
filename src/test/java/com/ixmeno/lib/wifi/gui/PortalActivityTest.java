package com.ixmeno.lib.wifi.gui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.purchase.google.IabHelper;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;
import com.ixmeno.lib.wifi.utils.map.GeoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest
{
	private Application app;
	private final List<ActivityController<PortalActivity>> screens = new ArrayList<ActivityController<PortalActivity>>();

	@Before
	public void bindService()
	{
		app = RuntimeEnvironment.getApplication();
		GrandActivityBaseTest.createService(app);
		SettingsWifi.SHOW_HELP = false;
	}

	/** stops the screens' timers and sensors */
	@After
	public void closeScreens()
	{
		for (ActivityController<PortalActivity> c : screens) c.pause().stop().destroy();
		IabHelper.clearPurchases();
		SettingsCommon.bNoAdvPurchased = false;
	}

	private PortalActivity launch(Intent intent)
	{
		screens.add(Robolectric.buildActivity(PortalActivity.class, intent).setup());
		return screens.get(screens.size() - 1).get();
	}

	@Test
	public void splashThenHomeScreenWithHelpOnFirstStart()
	{
		SettingsWifi.SHOW_HELP = true;
		PortalActivity a = launch(null);
		SplashDialog splash = (SplashDialog) a.getSupportFragmentManager().findFragmentByTag("splash");
		assertTrue(splash.isShowing());
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertFalse(splash.isShowing());
		assertTrue(a.findViewById(R.id.btnMap).isShown());
	}

	@Test
	public void wifiButtonTurnsWifiOnAndOffAndShowsTheState()
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		PortalActivity a = launch(null);
		TextView state = a.findViewById(R.id.tvWifi);
		assertEquals(a.getString(R.string.wifi_off), state.getText().toString());

		a.findViewById(R.id.imgWifi).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(a.getString(R.string.wifi_midle), state.getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.wifi_on), state.getText().toString());

		a.findViewById(R.id.imgWifi).performClick();
		assertFalse(wifi.isWifiEnabled());
		assertEquals(a.getString(R.string.wifi_off), state.getText().toString());
	}

	@Test
	public void extrasOpenTheirScreens()
	{
		// a notification link opens its screen once the splash is gone
		Intent link = new Intent(app, PortalActivity.class).putExtra("act_pend_id", "n1").putExtra("act_pend_link", "activity://speedtest");
		launch(link);
		assertNull(started("SpeedTestActivity"));
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertTrue(started("SpeedTestActivity").getBooleanExtra("show_ads", false));

		// "open_map" needs Play services, which this device lacks: their error dialog shows
		launch(new Intent(app, PortalActivity.class).putExtra("open_map", true));
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(started("MainMapActivity"));

		// the Amazon build opens the map without them
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		SettingsCommon.eMarket = SettingsCommon.EMarketType.MT_AMAZON;
		try
		{
			launch(new Intent(app, PortalActivity.class).putExtra("open_map", true));
			assertTrue(started("MainMapActivity").getBooleanExtra("show_ads", false));
		}
		finally
		{
			SettingsCommon.eMarket = SettingsCommon.EMarketType.MT_GOOGLEPLAY;
		}
	}

	@Test
	public void searchingShowsTheNearestKnownHotspot() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		double lat = 48.85, lng = 2.35;
		String square = GeoManager.getNearestSquares(lat, lng, 1, 20).iterator().next();
		DbGeoCache.getInstance(app).insertSquare(square, "{\"square\":\"" + square + "\",\"points\":[{\"x\":" + (lng + 0.0009)
				+ ",\"y\":" + lat + ",\"n\":\"CafeNet\",\"p\":1}]}", 0);
		// Wi-Fi on and not connected: the button searches and the compass runs
		PortalActivity a = launch(null);

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(Dates.getTimeNow());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		TextView name = a.findViewById(R.id.tv_nearest_name);
		for (int i = 0; i < 100 && !"CafeNet".contentEquals(name.getText()); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("CafeNet", name.getText().toString());
		assertEquals("66m", ((TextView) a.findViewById(R.id.tv_nearest_dist)).getText().toString());
		assertTrue(a.findViewById(R.id.l_nearest).isShown());
	}

	@Test
	public void menuSharesTheAppAndExitStopsTheService()
	{
		PortalActivity a = launch(null);
		a.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.link_to_app), share.getStringExtra(Intent.EXTRA_TEXT));

		a.findViewById(R.id.btn_exit).performClick();
		assertEquals(new ComponentName(app, IxmenoWifiService.class), shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(a.isFinishing());
	}

	@Test
	public void startForcesAnExchangeOnlyAfterADayWithout()
	{
		final List<String> commands = new ArrayList<String>();
		new ServiceClient(app, ServiceClient.ClientType.CUT_SERVICE).addListener(new ServiceClient.ServiceListener()
		{
			@Override
			public void onServiceMessage(String action, String data, Bundle extras)
			{
				commands.add(action);
			}
		});
		SimpleDataWifi.getInstance(app).setLastServerExchange(Dates.getTimeNow() - 3600000L);
		launch(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(commands.contains("forced exchange"));

		SimpleDataWifi.getInstance(app).setLastServerExchange(Dates.getTimeNow() - 25 * 3600000L);
		launch(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(commands.contains("forced exchange"));
	}

	/** the ad server enables interstitials, so "remove ads" shows; paid for there, the ads go */
	@Test
	public void removeAdsEntryBuysTheRemoval()
	{
		PortalActivity a = launch(null);
		shadowOf(Looper.getMainLooper()).idle();
		TextView entry = a.findViewById(R.id.tv_remove_ad);
		assertEquals(View.VISIBLE, entry.getVisibility());

		entry.performClick();
		ShadowActivity.IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(7, purchase.requestCode);
		IabHelper.completeNextPurchase("adv_remove_forever");
		Activity store = Robolectric.buildActivity(PurchaseNoAdvActivity.class, purchase.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());
		shadowOf(a).receiveResult(purchase.intent, shadowOf(store).getResultCode(), null);
		assertEquals(View.INVISIBLE, entry.getVisibility());
		assertTrue(SettingsCommon.bNoAdvPurchased);
	}

	/** the last started activity of that class name, or null */
	private Intent started(String sSimpleName)
	{
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + sSimpleName)) found = i;
		return found;
	}
}
