/*
 * Drives PortalActivity under Robolectric through its start, Wi-Fi button, link extras,
 * nearest-hotspot compass, menu, server exchange and ad-removal purchase. Each test opens screens
 * with launch(), which records every controller in screens so that closeScreens can take them all
 * down after the test. SettingsWifi.SHOW_HELP, SettingsCommon.eMarket, bNoAdvPurchased and
 * IabHelper's purchases are static and outlive a test, so whatever a test changes is put back in a
 * finally block or in closeScreens. Time moves by idling the main looper, either by a fixed span
 * for the screen's timers or in a loop with real sleeps where the work runs off the main thread.
 */
package com.ixmeno.lib.wifi.gui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest
{
	/**
	 * The Robolectric application, fetched fresh before each test and used for system services,
	 * broadcasts and the shadow's records of started activities and services.
	 */
	private Application app;
	/**
	 * Every controller launched in the current test, in launch order; a test that takes a screen
	 * down itself removes it from here first, so closeScreens does not destroy it a second time.
	 */
	private final List<ActivityController<PortalActivity>> screens = new ArrayList<ActivityController<PortalActivity>>();

	@Before
	public void bindService()
	{
		app = RuntimeEnvironment.getApplication();
		// The service is set up before any screen launches, so screens started by the test have it
		// to work with.
		GrandActivityBaseTest.createService(app);
		// Help is off by default, so only the test that sets it back to true sees HelpActivity
		// started on launch.
		SettingsWifi.SHOW_HELP = false;
	}

	/** stops the screens' timers and sensors; Wi-Fi off first takes the Wi-Fi button out of searching */
	@After
	public void closeScreens()
	{
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// The broadcast makes the screens' receivers read the new Wi-Fi state, and idling delivers
		// it before the controllers are paused and stopped.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Each controller is walked through pause, stop and destroy in lifecycle order, which ends
		// its timers and sensor listeners.
		for (ActivityController<PortalActivity> c : screens) c.pause().stop().destroy();
		// The purchase records and the purchased flag are static, so they are cleared here and the
		// next test's remove-ads entry starts unpaid.
		IabHelper.clearPurchases();
		SettingsCommon.bNoAdvPurchased = false;
	}

	private PortalActivity launch(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, so the activity returned is
		// already showing and has handled its intent.
		screens.add(Robolectric.buildActivity(PortalActivity.class, intent).setup());
		return screens.get(screens.size() - 1).get();
	}

	@Test
	public void splashThenHomeScreenWithHelpOnFirstStart()
	{
		// True selects the first-start path, on which the help screen opens together with the
		// splash.
		SettingsWifi.SHOW_HELP = true;
		PortalActivity a = launch(null);
		SplashDialog splash = (SplashDialog) a.getSupportFragmentManager().findFragmentByTag("splash");
		assertTrue(splash.isShowing());
		// The help screen is already recorded as started at launch, before the splash has gone.
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Moving the clock 2100 ms runs the splash's timer, after which the dialog is gone and the
		// home buttons show.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertFalse(splash.isShowing());
		assertTrue(a.findViewById(R.id.btnMap).isShown());
	}

	@Test
	public void wifiButtonTurnsWifiOnAndOffAndShowsTheState()
	{
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is turned off before launch so the label starts at wifi_off rather than at the
		// searching state.
		wifi.setWifiEnabled(false);
		PortalActivity a = launch(null);
		TextView state = a.findViewById(R.id.tvWifi);
		assertEquals(a.getString(R.string.wifi_off), state.getText().toString());

		a.findViewById(R.id.imgWifi).performClick();
		assertTrue(wifi.isWifiEnabled());
		// Turning Wi-Fi on without a connection gives wifi_midle, the searching state, not
		// wifi_on.
		assertEquals(a.getString(R.string.wifi_midle), state.getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only a connected Wi-Fi network plus the CONNECTIVITY_ACTION broadcast moves the label to
		// wifi_on; idling the looper delivers the broadcast to the screen.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.wifi_on), state.getText().toString());

		// A second click while on turns Wi-Fi off and sets the label straight back to wifi_off.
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
		// started() drains the queue of started activities, so finding nothing here shows the link
		// waits for the splash to end.
		assertNull(started("SpeedTestActivity"));
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		// The screen opened from the link carries show_ads set to true.
		assertTrue(started("SpeedTestActivity").getBooleanExtra("show_ads", false));

		// "open_map" needs Play services, which this device lacks: their error dialog shows
		launch(new Intent(app, PortalActivity.class).putExtra("open_map", true));
		// The latest dialog being non-null is the error dialog; no map activity was started
		// alongside it.
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(started("MainMapActivity"));

		// the Amazon build opens the map without them
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// eMarket is static; it is reset in the finally block so a failing assertion cannot leave
		// later tests on MT_AMAZON.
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

	/** the nearest spot at its current distance as the user walks, the arrow pointing its way (true north: azimuth + declination) */
	@Test
	public void searchingShowsTheNearestKnownHotspot() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		double lat = 47.61, lng = -122.33;		// declination about +15°
		// The first of the squares returned for the point is taken as the cell the two test spots
		// are cached under.
		String square = GeoManager.getNearestSquares(lat, lng, 1, 20).iterator().next();
		// In the cached JSON x is longitude and y latitude: CafeNet sits 0.0009° east, about
		// 0.0009 × 111320 m × cos 47.61° ≈ 67 m, and Bakery 0.0015° north, about 167 m.
		DbGeoCache.getInstance(app).insertSquare(square, "{\"square\":\"" + square + "\",\"points\":[{\"x\":" + (lng + 0.0009)
				+ ",\"y\":" + lat + ",\"n\":\"CafeNet\",\"p\":1},{\"x\":" + lng + ",\"y\":" + (lat + 0.0015) + ",\"n\":\"Bakery\",\"p\":1}]}", 0);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before launch, since the screen looks for an accelerometer and a
		// magnetometer when it starts its compass.
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(magnetic);
		// Wi-Fi on and not connected: the button searches and the compass runs
		PortalActivity a = launch(null);
		// held flat, its top to magnetic north
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{0, 20, -40}).build());

		// by the cafe (67 m east), then 22 m nearer it, then 11 m from the bakery
		Location here = walkTo(a, lat, lng, "CafeNet", "67m");
		assertTrue(a.findViewById(R.id.l_nearest).isShown());
		Thread.sleep(300);		// the arrow turns every 100 ms
		shadowOf(Looper.getMainLooper()).idle();
		ImageView arrow = a.findViewById(R.id.im_arrow);
		// The test reads the arrow's direction from the imbalance of its paddings: atan2 of left
		// minus right over bottom minus top gives 0° when only the bottom is larger and 90° when
		// only the left is.
		double pointed = Math.toDegrees(Math.atan2(arrow.getPaddingLeft() - arrow.getPaddingRight(), arrow.getPaddingBottom() - arrow.getPaddingTop()));
		float declination = new GeomagneticField((float) lat, (float) lng, 0, here.getTime()).getDeclination();
		// The cafe lies due east, 90° true, while the device's top faces magnetic north, which is
		// true north turned by the declination, so relative to the device the arrow should read 90
		// − declination, within 4°.
		assertEquals(90 - declination, pointed, 4);
		// From 0.0003° east the cafe is 0.0006° away: 0.0006 × 75070 m ≈ 45 m.
		walkTo(a, lat, lng + 0.0003, "CafeNet", "45m");
		// At 0.0014° north the bakery is 0.0001° × 111 km ≈ 11 m away, while the cafe is now about
		// √(156² + 67²) ≈ 170 m, so the bakery becomes the nearest.
		walkTo(a, lat + 0.0014, lng, "Bakery", "11m");
	}

	/**
	 * Puts a network fix at the given point and waits until the nearest-spot name and distance
	 * show the expected texts, failing if they never do; it returns the fix so the caller can use
	 * its time.
	 */
	private Location walkTo(PortalActivity a, double lat, double lng, String sName, String sDist) throws Exception
	{
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// The fix's wall time is now, which the caller also uses for the declination.
		here.setTime(Dates.getTimeNow());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);		// the screen asks a fix every 10 s
		// Elapsed realtime is stamped after the clock was moved on, so the fix is not seen as 10 s
		// old when the screen checks its age.
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		TextView name = a.findViewById(R.id.tv_nearest_name), dist = a.findViewById(R.id.tv_nearest_dist);
		// Up to 100 rounds of 50 ms, about 5 s, because the nearest spot is found off the main
		// thread; the loop stops as soon as both texts match.
		for (int i = 0; i < 100 && !(sName.contentEquals(name.getText()) && sDist.contentEquals(dist.getText())); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Name and distance are compared as one string so a failure reports both values together.
		assertEquals(sName + " " + sDist, name.getText() + " " + dist.getText());
		return here;
	}

	/** the Wi-Fi button's search animation ends with its screen */
	@Test
	public void searchAnimationStopsWithTheScreen() throws Exception
	{
		PortalActivity a = launch(null);
		// With Wi-Fi on and no connection the button starts out in its searching state.
		assertEquals(a.getString(R.string.wifi_midle), ((TextView) a.findViewById(R.id.tvWifi)).getText().toString());
		// The controller is taken out of screens so closeScreens does not destroy it again.
		screens.remove(0).pause().stop().destroy();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView button = a.findViewById(R.id.imgWifi);
		// The frame is captured only after the screen is destroyed and any pending step has run;
		// 1100 ms then spans two frame steps, so an unchanged drawable shows the animation has
		// stopped.
		Drawable frame = button.getDrawable();
		Thread.sleep(1100);		// a frame every 500 ms while searching
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(frame, button.getDrawable());
	}

	/** the menu opens only on a tap (no action bar opens it at start) */
	@Test
	public void menuSharesTheAppAndExitStopsTheService()
	{
		PortalActivity a = launch(null);
		// The menu content starts hidden.
		assertEquals(View.GONE, a.findViewById(R.id.menu_content).getVisibility());
		a.findViewById(R.id.btn_share).performClick();
		// Sharing starts a chooser whose EXTRA_INTENT holds the actual share intent with the
		// link_to_app text.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.link_to_app), share.getStringExtra(Intent.EXTRA_TEXT));

		a.findViewById(R.id.btn_exit).performClick();
		// Exit both stops IxmenoWifiService and finishes the screen.
		assertEquals(new ComponentName(app, IxmenoWifiService.class), shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(a.isFinishing());
	}

	@Test
	public void startForcesAnExchangeOnlyAfterADayWithout()
	{
		final List<String> commands = new ArrayList<String>();
		// A CUT_SERVICE client records every action message it receives, so the test can see
		// whether the screen asked for a forced exchange.
		new ServiceClient(app, ServiceClient.ClientType.CUT_SERVICE).addListener(new ServiceClient.ServiceListener()
		{
			@Override
			public void onServiceMessage(String action, String data, Bundle extras)
			{
				commands.add(action);
			}
		});
		// One hour since the last exchange is under a day, so launching must not force one.
		SimpleDataWifi.getInstance(app).setLastServerExchange(Dates.getTimeNow() - 3600000L);
		launch(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(commands.contains("forced exchange"));

		// Twenty-five hours is over a day; the second launch adds another screen, which forces the
		// exchange.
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
		// Idling first lets the work posted by the launch run before the entry's visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		TextView entry = a.findViewById(R.id.tv_remove_ad);
		assertEquals(View.VISIBLE, entry.getVisibility());

		entry.performClick();
		ShadowActivity.IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
		// Request code 7 is the one the screen uses for the purchase screen.
		assertEquals(7, purchase.requestCode);
		// Prepares IabHelper so the next purchase of adv_remove_forever succeeds when the store
		// activity runs.
		IabHelper.completeNextPurchase("adv_remove_forever");
		Activity store = Robolectric.buildActivity(PurchaseNoAdvActivity.class, purchase.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());
		// The store's result code is handed back to the portal as its activity result, after which
		// the entry is hidden and the purchased flag is set.
		shadowOf(a).receiveResult(purchase.intent, shadowOf(store).getResultCode(), null);
		assertEquals(View.INVISIBLE, entry.getVisibility());
		assertTrue(SettingsCommon.bNoAdvPurchased);
	}

	/** the last started activity of that class name, or null */
	private Intent started(String sSimpleName)
	{
		// Draining the queue means each call sees only the activities started since the previous
		// call; the last match wins.
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + sSimpleName)) found = i;
		return found;
	}
}
