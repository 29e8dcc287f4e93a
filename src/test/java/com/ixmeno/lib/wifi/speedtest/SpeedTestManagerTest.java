/*
 * Checks the speed-test reminder from end to end: with a fake connection to SSID "Cafe", a
 * network-state broadcast to BReceiver must post a notification whose content intent opens
 * SpeedTestActivity. That screen must first show the fragment tagged "splash". Once
 * DbNotifications holds a measurement for "Cafe", a second broadcast must leave no notifications.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.wifi.gui.SpeedTestActivity;
import com.ixmeno.lib.wifi.service.BReceiver;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.DbNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestManagerTest
{
	/** on Wi-Fi news a network not measured lately gets a reminder that opens the speed test */
	@Test
	public void reminderOpensTheSpeedTestUntilTheNetworkIsMeasured() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// process singletons: let them take this test's context
		for (Field f : new Field[]{SpeedTestManager.class.getDeclaredField("oSelf"), DbNotifications.class.getDeclaredField("oAdapter")})
		{
			// Both fields are private statics, so reflection is needed; nulling them relies on
			// their classes building a new instance when the field is empty.
			f.setAccessible(true);
			f.set(null, null);
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		// WifiInfo carries the SSID in quotes while the stored measurement later uses the bare
		// "Cafe", so the reminder only clears if the code under test matches the two.
		shadowOf(info).setSSID("\"Cafe\"");
		shadowOf(info).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		new BReceiver().onReceive(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// get(0) throws IndexOutOfBoundsException if the first broadcast posted nothing, so that
		// failure shows up here.
		Notification reminder = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(SpeedTestActivity.class.getName(), open.getComponent().getClassName());
		// the screen opened from it shows the splash first (no services needed here)
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, IxmenoWifiService.class));
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, SpeedTesterService.class));
		ActivityController<SpeedTestActivity> screen = Robolectric.buildActivity(SpeedTestActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("splash"));
		// The screen is taken through pause, stop and destroy before the second broadcast, so it
		// no longer runs during the clearing check.
		screen.pause().stop().destroy();

		// measured just now: the reminder goes away
		DbNotifications.getInstance(app).putData("Cafe", Dates.getTimeNow(), 1000L);
		new BReceiver().onReceive(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
