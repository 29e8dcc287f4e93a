package com.ixmeno.lib.wifi.gui;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.items.ItemWifiNetwork;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.service.NetworkNotificationsUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("Mall", "00:11:22:33:44:77", "[ESS]", -40, 2462)));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		service = GrandActivityBaseTest.createService(app);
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
		for (int i = 0; i < a.adapter.size(); i++) names.add(((ItemWifiNetwork) a.adapter.get(i)).sName);
		return names;
	}

	/** the row of the named network as the list shows it */
	private static View row(NetworksActivity a, String name)
	{
		ListView list = (ListView) a.findViewById(android.R.id.list);
		return list.getChildAt(rows(a).indexOf(name));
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
		row(a, "Cafe").performClick();
		idle();
		assertNotNull(configured("Cafe"));

		row(a, "Home").performClick();
		Intent password = shadowOf(a).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class, password).setup().get();
		((EditText) p.findViewById(R.id.etPass)).setText("secret");
		p.findViewById(R.id.butConnect).performClick();
		idle();
		assertEquals("\"secret\"", configured("Home").preSharedKey);
	}

	@Test
	public void rowMenuForgetsTheNetwork()
	{
		NetworksActivity a = open();
		row(a, "Cafe").performClick();
		idle();
		assertNotNull(configured("Cafe"));

		row(a, "Cafe").findViewById(R.id.btn_action).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.list).findViewWithTag(R.string.networks_menu_forget).performClick();
		idle();
		assertNull(configured("Cafe"));
	}
}
