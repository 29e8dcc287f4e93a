/*
 * Robolectric tests of how screens built on GrandActivityBase talk to IxmenoWifiService.
 * createService is also used by other test classes. It builds a new service, destroys the previous
 * one and registers the new binder for any bindService aimed at it. One test sends a message
 * through a ServiceClient and expects it as a ServiceEvent on the screen. The other has
 * HelpActivity send a show text command that the live ShowTextActivity must display.
 */
package com.ixmeno.lib.gui.common.google;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.service.ServiceEvent;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.HelpActivity;
import com.ixmeno.lib.wifi.gui.ShowTextActivity;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrandActivityBaseTest
{
	public static class EventScreen extends GrandActivityBase
	{
		/**
		 * The last event the screen received, null until one arrives.
		 */
		ServiceEvent oLast;

		@Override
		public void onServiceEvent(ServiceEvent oEvent)
		{
			oLast = oEvent;
		}
	}

	/**
	 * The most recent service built by createService; each call replaces it.
	 */
	private static ServiceController<IxmenoWifiService> oLastService;

	/** the screens bind the Wi-Fi service: Robolectric hands them the binder of a created one; the
	 * one an earlier test created is destroyed, else its modules answer this test's commands too */
	public static ServiceController<IxmenoWifiService> createService(Application app)
	{
		// Only RuntimeException is caught, so a destroy that fails this way does not stop setup.
		if (oLastService != null) try { oLastService.destroy(); } catch (RuntimeException e) { }
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// When the shadow WifiManager has no scan list, it gets an empty one, so code reading scan
		// results sees a list rather than null.
		if (wifi.getScanResults() == null) shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		ServiceController<IxmenoWifiService> service = Robolectric.buildService(IxmenoWifiService.class).create();
		// Robolectric then returns this binder to every bindService call aimed at this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IxmenoWifiService.class), service.get().onBind(new Intent()));
		// Kept for the next call, and returned so callers can reach the service through get.
		return oLastService = service;
	}

	@Test
	public void serviceMessageArrivesAsServiceEvent()
	{
		createService(RuntimeEnvironment.getApplication());
		EventScreen screen = Robolectric.buildActivity(EventScreen.class).setup().get();
		Bundle extras = new Bundle();
		extras.putInt("n", 3);
		// n travels in the extras, and the string Home is expected back under the data key.
		new ServiceClient(RuntimeEnvironment.getApplication(), ServiceClient.ClientType.CUT_SERVICE).send("networks", "Home", extras);
		// Runs the posted main-thread work so the event reaches the screen before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("networks", screen.oLast.action);
		assertEquals("Home", screen.oLast.extras.getString("data"));
		assertEquals(3, screen.oLast.extras.getInt("n"));
	}

	@Test
	public void commandOfOneScreenReachesAnotherLiveScreen()
	{
		createService(RuntimeEnvironment.getApplication());
		ShowTextActivity text = Robolectric.buildActivity(ShowTextActivity.class).setup().get();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

		// Both screens are live, so a command sent from one screen has to reach the other screen's
		// tvText through the service.
		help.sendCommand("show text", "from help", null, -1L, -1L);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("from help", ((TextView) text.findViewById(R.id.tvText)).getText().toString());
	}
}
