/*
 * Runs IxmenoWifiService with its plugins and talks to it as a GUI client through ServiceClient.
 * Requests are actions such as "get visible", "get networks", "connect network", "forget network"
 * and "connect open", and the replies arrive through a listener. Shadow Wi-Fi, connectivity,
 * location and activity managers stand in for scans, joins, drops, fixes and the screen on top.
 * Some tests also start a local IxmenoServer as the check address and wait in wall-clock time.
 * Every test begins with three scanned networks already cached, and the client and service are
 * torn down after each one.
 */
package com.ixmeno.lib.wifi.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.DhcpInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.wifi.gui.AskOpenBrowserActivity;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.server.IxmenoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.ixmeno.wifilight.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiLogicPluginTest
{
	private Application app;
	private WifiManager wifi;
	private ServiceController<IxmenoWifiService> service;
	private ServiceClient gui;
	/**
	 * Each message from the service is stored as an {action, data, extras} triple in arrival
	 * order; send clears the list before every request.
	 */
	private final List<Object[]> replies = new ArrayList<Object[]>();

	@Before
	public void startService() throws Exception
	{
		// the notification unit is a process singleton: let it take this test's context
		Field f = NetworkNotificationsUnit.class.getDeclaredField("oInstance");
		f.setAccessible(true);
		// The field is static, so it is set with a null target, and the unit is built anew with
		// this test's application.
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Home is secured with WPA2 at −50 dBm; Cafe and Library are open, both at −60 dBm. They
		// sit on 2412, 2437 and 2462 MHz.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("Library", "00:11:22:33:44:77", "[ESS]", -60, 2462)));
		service = com.ixmeno.lib.gui.common.google.GrandActivityBaseTest.createService(app);
		// The client registers as a GUI client, and the listener records every message the service
		// sends to it.
		gui = new ServiceClient(app, ServiceClient.ClientType.CUT_GUI);
		gui.addListener(new ServiceClient.ServiceListener()
		{
			@Override
			public void onServiceMessage(String action, String data, Bundle extras)
			{
				replies.add(new Object[]{action, data, extras});
			}
		});
		// The scan broadcast is delivered before any test runs, so the service's cache already
		// holds all three networks.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopService()
	{
		gui.disconnect();
		service.destroy();
	}

	private Object[] send(String action, String data, Bundle extras)
	{
		replies.clear();
		gui.send(action, data, extras);
		shadowOf(Looper.getMainLooper()).idle();
		// The last reply is returned because a request can cause several messages; null means none
		// arrived while the looper was idled.
		return replies.isEmpty() ? null : replies.get(replies.size() - 1);
	}

	@Test
	public void scanFillsTheCacheAndTheConnectedNetworkIsNotified()
	{
		Object[] visible = send("get visible", null, null);
		// "get visible" answers with a "show text" message whose data is a readable list of the
		// cached networks.
		assertEquals("show text", visible[0]);
		assertTrue(((String) visible[1]).contains("Home"));
		assertTrue(((String) visible[1]).contains("Cafe"));

		// the device joins "Home", a network the app put into the system configuration
		DBNetworksInSystem.getInstance(app).addNetwork(new Network("Home", "00:11:22:33:44:55"));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(-50);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		// The service posts the connection as an ongoing notification with id 0 that names the
		// network.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Connected to \"Home\"", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void guiGetsNetworksAndConnectsAndForgetsOne()
	{
		Object[] networks = send("get networks", null, null);
		assertEquals("networks", networks[0]);
		// The reply's extras carry the networks as bundles under "oNetworks", each with the keys
		// sName, bOpen and sKey.
		ArrayList<Bundle> list = ((Bundle) networks[2]).getParcelableArrayList("oNetworks");
		Bundle home = null;
		for (Bundle b : list) if ("Home".equals(b.getString("sName"))) home = b;
		assertNotNull(home);
		// Home was scanned with WPA2, so it is not open.
		assertFalse(home.getBoolean("bOpen"));

		// connecting again updates the configuration rather than adding a second one
		Bundle password = new Bundle();
		password.putString("pwd", "secret");
		send("connect network", home.getString("sKey"), password);
		send("connect network", home.getString("sKey"), password);
		List<WifiConfiguration> configs = configured("Home");
		assertEquals(1, configs.size());
		// The passphrase is stored in double quotes, as WifiConfiguration expects for a text key.
		assertEquals("\"secret\"", configs.get(0).preSharedKey);

		send("forget network", home.getString("sKey"), null);
		// Forgetting by the same sKey removes the system configuration.
		assertTrue(configured("Home").isEmpty());
	}

	@Test
	public void networksOfEqualLevelStayVisibleAndInTheAutoConnectQueue() throws Exception
	{
		// Cafe and Library have the same level and so the same connection priority
		String visible = (String) send("get visible", null, null)[1];
		assertTrue(visible.contains("Cafe") && visible.contains("Library"));

		// unconnected and idle: the service tries the open networks in turn, Cafe first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("\"Cafe\"", enabled());
		// Cafe's check finds no connection and drops it; Wi-Fi goes down and the queue goes on to Library
		for (int i = 0; i < 1000 && !configured("Cafe").isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("\"Library\"", enabled());
	}

	/** a check page answered by a login form is a login; with the screen on top the app asks to open the browser */
	@Test
	public void checkPageAnsweredByALoginFormAsksToOpenTheBrowser() throws Exception
	{
		// The check server runs locally, and both check addresses point at the port that startSite
		// returns.
		IxmenoServer server = IxmenoServer.start(0, null);
		// The check page is answered by a page holding a form, which the service should take for a
		// login.
		server.sLoginPage = "<html><form action=\"/login\"><input name=\"room\"></form></html>";
		SettingsWifi.SERVER1_CHECK = SettingsWifi.SERVER2_CHECK = "127.0.0.1:" + server.startSite(0);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, PortalActivity.class);
		// PortalActivity is reported as the top activity, so the service asks before opening the
		// browser.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		try
		{
			send("connect open", "Cafe:00:11:22:33:44:66", null);
			// the device has joined Cafe (its check waits 5 s first)
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID("Cafe");
			shadowOf(info).setBSSID("00:11:22:33:44:66");
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
			shadowOf(wifi).setConnectionInfo(info);
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// await keeps polling until the check thread has started an activity.
			await(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent ask = shadowOf(app).getNextStartedActivity();
			assertEquals(AskOpenBrowserActivity.class.getName(), ask.getComponent().getClassName());
			// The started screen gets the network's "SSID:BSSID" key under "id".
			assertEquals("Cafe:00:11:22:33:44:66", ask.getStringExtra("id"));
		}
		finally
		{
			// The server is stopped even when an assertion fails, so its ports do not stay open
			// for other tests.
			server.stop();
		}
	}

	/** a join that completes some seconds into the check is seen; the network keeps its type on the next join */
	@Test
	public void lateCompletedJoinIsSeenAndTheTypeStaysOnTheNextJoin() throws Exception
	{
		IxmenoServer server = IxmenoServer.start(0, null);
		SettingsWifi.SERVER1_CHECK = SettingsWifi.SERVER2_CHECK = "127.0.0.1:" + server.startSite(0);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		try
		{
			send("connect open", "Cafe:00:11:22:33:44:66", null);
			// The join is still associating when the check starts.
			joinCafe(SupplicantState.ASSOCIATING);
			// the check looks after 5 s; the join completes 2 s later
			Thread.sleep(7000);
			joinCafe(SupplicantState.COMPLETED);
			// The LastConnect time starts at the 1970 epoch date and changes once the connection
			// has been recorded.
			await(() -> !lastConnect().startsWith("1970"));
			// The whole Cafe entry is the failure message, so a failed run shows every field.
			assertTrue(cafe(), cafe().contains("check: 1(") && cafe().contains("type: 2"));

			// The first time is kept so the second join can be told apart by a new LastConnect
			// value.
			String first = lastConnect();
			send("connect open", "Cafe:00:11:22:33:44:66", null);
			joinCafe(SupplicantState.COMPLETED);
			await(() -> !lastConnect().equals(first));
			assertTrue(cafe(), cafe().contains("check: 1(") && cafe().contains("type: 2"));
		}
		finally
		{
			server.stop();
		}
	}

	/** a fix from just now places the networks of the scan that follows; one over ten seconds older than the scan does not */
	@Test
	public void freshFixPlacesTheScannedNetworksAndAnOlderOneDoesNot() throws Exception
	{
		// Both fields are private. The test reads the static plugin list and takes the
		// WifiLogicUnit of the WifiLogicPlugin found there.
		Field plugins = Plugins.class.getDeclaredField("oPlugins");
		plugins.setAccessible(true);
		Field unit = WifiLogicPlugin.class.getDeclaredField("oWifiLogicUnit");
		unit.setAccessible(true);
		WifiLogicUnit logic = null;
		for (Object p : (List<?>) plugins.get(null))
			if (p instanceof WifiLogicPlugin) logic = (WifiLogicUnit) unit.get(p);

		// The fix is 12 s old, over ten seconds older than the scan that follows, so the scanned
		// networks are not placed.
		logic.onUpdateLocation.onUpdateLocation(fix(12000));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cafe(), cafe().contains("geo: false"));

		// A fix from just now places the networks of the next scan.
		logic.onUpdateLocation.onUpdateLocation(fix(0));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cafe(), cafe().contains("geo: true"));
	}

	/** two connection infos within ten seconds go out as one packet */
	@Test
	public void twoConnectionInfosWithinTenSecondsGoOutOnce() throws Exception
	{
		final List<Message> sent = new CopyOnWriteArrayList<Message>();
		// The proxy records every sendPacket message and answers getNextSafePacketNumber with byte
		// 1; every other method returns null.
		IIxmenoService log = (IIxmenoService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IIxmenoService.class},
				(proxy, method, args) -> {
					if (method.getName().equals("sendPacket")) sent.add((Message) args[0]);
					return method.getName().equals("getNextSafePacketNumber") ? (Object) (byte) 1 : null;
				});
		new ConnectionInfoUnit(app, log);
		// An empty DhcpInfo gives the unit an address to read.
		shadowOf(wifi).setDhcpInfo(new DhcpInfo());
		ConnectionInfoUnit.sendInfo(new Network("Home", "00:11:22:33:44:55"), "192.0.2.1");
		// Two infos for different networks are sent back to back, well within ten seconds.
		ConnectionInfoUnit.sendInfo(new Network("Cafe", "00:11:22:33:44:66"), "192.0.2.1");
		// The unit also receives a location fix before the wait.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(0));
		shadowOf(Looper.getMainLooper()).idle();
		// Waits 11 s of wall-clock time so the ten-second window has closed before the packets are
		// counted.
		Thread.sleep(11000);
		assertEquals(1, sent.size());
	}

	private static Location fix(long age)
	{
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.405);
		fix.setAccuracy(20);
		// age is in milliseconds back from now; the network provider, the coordinates and the 20 m
		// accuracy never change.
		fix.setTime(System.currentTimeMillis() - age);
		return fix;
	}

	private void joinCafe(SupplicantState state)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID("00:11:22:33:44:66");
		shadowOf(info).setSupplicantState(state);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Cafe's entry in the service's list of visible networks */
	private String cafe()
	{
		String visible = (String) send("get visible", null, null)[1];
		// An entry starts with Cafe's key followed by " SEC" and ends at the next blank line,
		// which separates entries in the list.
		int start = visible.indexOf("Cafe:00:11:22:33:44:66 SEC");
		return visible.substring(start, visible.indexOf("\n\n", start));
	}

	private String lastConnect()
	{
		// (?s) lets ".*" cross newlines; the capture is the rest of the LastConnect line. If that
		// label is missing, the whole entry comes back unchanged.
		return cafe().replaceAll("(?s).*LastConnect: ([^\\n]*).*", "$1");
	}

	private String enabled()
	{
		// getLastEnabledNetwork gives the id of the last network the service enabled; its SSID is
		// looked up among the configurations, and null is returned if none matches.
		int id = shadowOf(wifi).getLastEnabledNetwork().first;
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			if (c.networkId == id) return c.SSID;
		return null;
	}

	private List<WifiConfiguration> configured(String ssid)
	{
		List<WifiConfiguration> res = new ArrayList<WifiConfiguration>();
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			if (("\"" + ssid + "\"").equals(c.SSID)) res.add(c);
		return res;
	}
}
