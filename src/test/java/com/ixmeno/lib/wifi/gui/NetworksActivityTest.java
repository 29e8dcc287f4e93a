/*
 * Tests the networks list against simulated wifi scans, location fixes and local servers. Setup
 * resets the notification unit singleton, loads three scanned networks, grants location, starts
 * the service and delivers the scan. Tests then read the list through the adapter (rows, listed)
 * or through laid-out child views (row, spotRow), and use menuItem to tap popup entries. Tests
 * that need server data restart the service after pointing SettingsCommon at a local IxmenoServer,
 * so the new service connects to it. The service is destroyed after each test.
 */
package com.ixmeno.lib.wifi.gui;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.items.ItemWifiNetwork;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.service.NetworkNotificationsUnit;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;
import com.ixmeno.server.GeocodeServer;
import com.ixmeno.server.IxmenoServer;
import com.ixmeno.wifilight.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixmeno.wifilight.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworksActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private WifiManager wifi;
	private ServiceController<IxmenoWifiService> service;

	@Before
	public void scanAndStartService() throws Exception
	{
		// the notification unit is a process singleton: let it take this test's context
		Field f = NetworkNotificationsUnit.class.getDeclaredField("oInstance");
		f.setAccessible(true);
		f.set(null, null);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Home is WPA2 at -50, Cafe open at -60 and Mall open at -40. So the open-only view reads
		// Mall, Cafe and the all view reads Mall, Home, Cafe, strongest first.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("Mall", "00:11:22:33:44:77", "[ESS]", -40, 2462)));
		// Location is granted by default. The permission test takes it away again.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		service = GrandActivityBaseTest.createService(app);
		// The broadcast hands the scan to the freshly started service, and idle delivers it.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	@After
	public void stopService()
	{
		service.destroy();
	}

	private static void idle()
	{
		// Moves the looper clock 50 ms and runs what falls due, so short delayed posts run as well
		// as immediate ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private NetworksActivity open()
	{
		NetworksActivity a = Robolectric.buildActivity(NetworksActivity.class).setup().get();
		idle();
		return a;
	}

	private static List<String> rows(NetworksActivity a)
	{
		List<String> names = new ArrayList<String>();
		// Every adapter entry is cast to ItemWifiNetwork. Call this only while the list holds
		// networks alone, and use listed once spots may appear.
		for (int i = 0; i < a.adapter.size(); i++) names.add(((ItemWifiNetwork) a.adapter.get(i)).sName);
		return names;
	}

	/** the row of the named network as the list shows it */
	private static View row(NetworksActivity a, String name)
	{
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The adapter index is used as the child index. That matches only while every row is on
		// screen and the list starts at the top.
		return list.getChildAt(rows(a).indexOf(name));
	}

	/** the row of the spot (its key) as the list, laid out, shows it */
	private static View spotRow(NetworksActivity a, String key)
	{
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Measuring and laying out at 480x800 makes the list create its child views, so their tags
		// can be read. It returns null when no laid-out row carries the key.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((ItemTag) list.getChildAt(i).getTag()).oItem.getKey().equals(key)) return list.getChildAt(i);
		return null;
	}

	private WifiConfiguration configured(String ssid)
	{
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			if (("\"" + ssid + "\"").equals(c.SSID)) return c;
		return null;
	}

	@Test
	public void listsScannedNetworksStrongestFirstAndTogglesAllOpen()
	{
		NetworksActivity a = open();
		// The list opens in its open-only view, so Home, the WPA2 network, is missing until all is
		// chosen.
		assertEquals(Arrays.asList("Mall", "Cafe"), rows(a));
		a.findViewById(R.id.btn_all).performClick();
		assertEquals(Arrays.asList("Mall", "Home", "Cafe"), rows(a));
		a.findViewById(R.id.btn_open).performClick();
		assertEquals(Arrays.asList("Mall", "Cafe"), rows(a));
	}

	@Test
	public void tapConnectsOpenNetworkAndClosedOneThroughPasswordScreen()
	{
		NetworksActivity a = open();
		a.findViewById(R.id.btn_all).performClick();
		idle();
		// Tapping an open network saves its configuration directly, without asking for a password.
		row(a, "Cafe").performClick();
		idle();
		assertNotNull(configured("Cafe"));

		row(a, "Home").performClick();
		// A secured network opens PasswordActivity instead.
		Intent password = shadowOf(a).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class, password).setup().get();
		((EditText) p.findViewById(R.id.etPass)).setText("secret");
		p.findViewById(R.id.butConnect).performClick();
		idle();
		// The saved key is the typed password in double quotes, the form WifiConfiguration uses
		// for a passphrase.
		assertEquals("\"secret\"", configured("Home").preSharedKey);
	}

	/** taps an item of the last popup menu: the items are tagged with their caption's id */
	private void menuItem(int caption)
	{
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		// The popup's items are found by the caption's resource id used as their tag.
		menu.getContentView().findViewById(R.id.list).findViewWithTag(caption).performClick();
		idle();
	}

	@Test
	public void rowMenuForgetsANetworkAndAKnownSpotShowsItsStreetAddressAndOpensReviewAndMap() throws Exception
	{
		IxmenoServer server = IxmenoServer.start(0, "stubs/com/ixmeno/server/seed.json");
		GeocodeServer geocoder = GeocodeServer.start(0);
		// The geocoder's URL reaches the app through this system property, which is cleared at the
		// end.
		System.setProperty("ixmeno.geocode.url", geocoder.getUrl());
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		// The service from setup was created before the address was set, so it is replaced by one
		// that connects to this server.
		service.destroy();
		service = GrandActivityBaseTest.createService(app);
		final NetworksActivity a = open();
		row(a, "Cafe").performClick();
		idle();
		assertNotNull(configured("Cafe"));
		// The row's action button opens the popup, and Forget removes the saved configuration.
		row(a, "Cafe").findViewById(R.id.btn_action).performClick();
		menuItem(R.string.networks_menu_forget);
		assertNull(configured("Cafe"));

		// a fix by the seed's cafe: the server's square brings the spot as a row of its own
		await(() -> a.isConnected() == IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED);
		fixAtTheCafe();
		// A spot's key is its SSID, a colon, then its BSSID.
		final String spot = "Cafe Central:00:11:22:33:44:01";
		// listed excludes network rows, so this waits for the spot's own row to appear.
		await(() -> listed(a, spot));
		// its street address from the geocoding stand-in's table
		await(() -> "Lindenweg 4, 10178 Berlin".equals(((TextView) spotRow(a, spot).findViewById(R.id.tv_addr)).getText().toString()));
		View spotRow = spotRow(a, spot);
		// Review opens MyReviewActivity with the spot's SSID as the ssid extra.
		spotRow.findViewById(R.id.btn_action).performClick();
		menuItem(R.string.networks_menu_review);
		Intent review = shadowOf(a).getNextStartedActivity();
		assertEquals("com.ixmeno.lib.wifi.gui.map.MyReviewActivity", review.getComponent().getClassName());
		assertEquals("Cafe Central", review.getStringExtra("ssid"));

		// Play Services are made available before the map item is tapped.
		Host.installPlayServices(app);
		spotRow.findViewById(R.id.btn_action).performClick();
		menuItem(R.string.networks_menu_goto_map);
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals("com.ixmeno.lib.wifi.gui.map.MainMapActivity", map.getComponent().getClassName());
		// The map screen is started with the goto_map action.
		assertEquals("goto_map", map.getAction());
		server.stop();
		geocoder.stop();
		System.clearProperty("ixmeno.geocode.url");
	}

	/** a GPS fix, now, by the seed's cafe */
	private void fixAtTheCafe()
	{
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The seed gives x as the longitude and y as the latitude, so this fix falls exactly on
		// the seeded spots. Its time is now so it counts as a current fix.
		here.setLatitude(52.5200);
		here.setLongitude(13.4050);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** whether the list shows the spot (not its network) of the key */
	private static boolean listed(NetworksActivity a, String key)
	{
		for (int i = 0; i < a.adapter.size(); i++)
			if (key.equals(a.adapter.get(i).getKey()) && !(a.adapter.get(i) instanceof ItemWifiNetwork)) return true;
		return false;
	}

	/** a closed-type spot whose open network was in range stays out of the open list once the network leaves */
	@Test
	public void closedSpotOfAnOpenNetworkInRangeStaysOutOfTheOpenListWhenItLeaves() throws Exception
	{
		// the seed's cafe and, beside it, a hotel spot of a closed type (3), both with a review
		File seed = File.createTempFile("seed", ".json");
		// Both spots share one point and both carry a review. The cafe has type 2 and the hotel
		// type 3.
		Files.write(seed.toPath(), ("{\"nets\":[{\"ssid\":\"Cafe Central\",\"bssid\":\"00:11:22:33:44:01\",\"x\":13.405,\"y\":52.52,\"type\":2},"
				+ "{\"ssid\":\"Hotel Lobby\",\"bssid\":\"00:11:22:33:44:03\",\"x\":13.405,\"y\":52.52,\"type\":3}],\"reviews\":["
				+ "{\"point\":{\"ssid\":\"Cafe Central\",\"bssid\":\"00:11:22:33:44:01\"},\"author\":100,\"ts\":1700000000000,\"text\":\"Fast\"},"
				+ "{\"point\":{\"ssid\":\"Hotel Lobby\",\"bssid\":\"00:11:22:33:44:03\"},\"author\":100,\"ts\":1700000000000,\"text\":\"Free\"}]}").getBytes("UTF-8"));
		// The temporary seed file is removed when the JVM exits.
		seed.deleteOnExit();
		IxmenoServer server = IxmenoServer.start(0, seed.getPath());
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		// Only the hotel's network is in range, and it is open.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Hotel Lobby", "00:11:22:33:44:03", "[ESS]", -45, 2412)));
		// The service is recreated so it connects to the server started with this seed, and the
		// new scan is delivered to it.
		service.destroy();
		service = GrandActivityBaseTest.createService(app);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		final NetworksActivity a = open();
		await(() -> a.isConnected() == IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED);
		fixAtTheCafe();
		final String spot = "Cafe Central:00:11:22:33:44:01", hotel = "Hotel Lobby:00:11:22:33:44:03";
		await(() -> listed(a, spot));
		// the hotel's spot (a closed type) arrived while its open network is in range; two scans later the network is gone
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		shadowOf(wifi).setScanResults(new ArrayList<>());
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		a.findViewById(R.id.btn_all).performClick();
		// The all view still lists the hotel spot once its network is gone.
		await(() -> listed(a, hotel));
		a.findViewById(R.id.btn_open).performClick();
		// The open view keeps the type 2 cafe but leaves out the type 3 hotel, even though the
		// hotel's network was open while in range.
		assertTrue(listed(a, spot));
		assertFalse(listed(a, hotel));
		server.stop();
	}

	/** the refresh menu opens only on a tap (no action bar opens it at start) */
	@Test
	public void refreshForcesTheExchangeOnlineAndToastsOffline()
	{
		// A zero last-exchange time makes any later nonzero value proof that a refresh ran.
		SimpleDataWifi.getInstance(app).setLastServerExchange(0);
		NetworksActivity a = open();
		// No popup exists before the menu button is tapped.
		assertNull(shadowOf(app).getLatestPopupWindow());
		a.findViewById(R.id.btn_menu).performClick();
		menuItem(R.string.refresh_networks);
		// A refresh while online runs the server exchange and stores a nonzero time.
		assertTrue(SimpleDataWifi.getInstance(app).getLastServerExchange() > 0);

		// With no active network, the same refresh shows the check-connection toast instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.findViewById(R.id.btn_menu).performClick();
		menuItem(R.string.refresh_networks);
		assertEquals(app.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutLocationPermissionTheListAsksForItAndStartsLocationWhenGranted()
	{
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// With location denied and the first-start flag set, opening the list starts
		// PermissionActivity at once.
		CommonData.bPermissionFirstStart = true;
		NetworksActivity a = open();
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertEquals("com.ixmeno.lib.wifi.permissions.PermissionActivity", ask.getComponent().getClassName());
		// The permission screen is told which screen asked through this tag.
		assertEquals("networks_activity", ask.getStringExtra(CommonData.EXTRA_PERMISSION_TAG));

		final List<Intent> granted = new ArrayList<Intent>();
		// Collects INTENT_PERMISSIONS_UPDATED local broadcasts so the test can count how many
		// follow the answer.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				granted.add(intent);
			}
		}, new IntentFilter(Intents.INTENT_PERMISSIONS_UPDATED));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The network provider's listener count before the answer, as a baseline.
		int listeners = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size();
		// CommonData.ACTIVITY_REQUEST_CODE goes in as the result code. The answer is a JSON object
		// mapping each permission to whether it was granted.
		shadowOf(a).receiveResult(ask, CommonData.ACTIVITY_REQUEST_CODE,
				new Intent().putExtra(CommonData.EXTRA_PERMISSION_ANSWER, "{\"" + Manifest.permission.ACCESS_COARSE_LOCATION + "\":true}"));
		idle();
		// Exactly one update broadcast follows, and the network provider gains listeners, so
		// location updates start once coarse location is granted.
		assertEquals(1, granted.size());
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() > listeners);
	}
}
