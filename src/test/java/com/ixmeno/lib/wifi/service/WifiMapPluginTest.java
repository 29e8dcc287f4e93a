/*
 * Sends a map packet for square "12_34" through the plugin chain of a created wifi service. It
 * then counts that square's rows in DbGeoCache to check three things: the square is stored, an
 * hourly alarm broadcast keeps it, and a second broadcast removes it once the cache expiry setting
 * is zero. Counts are polled because the store and the clean are not assumed to be finished when
 * the call or broadcast returns.
 */
package com.ixmeno.lib.wifi.service;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbGeoCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiMapPluginTest
{
	@Test
	public void mapPacketIsCachedAndTheHourlyCleanRemovesItOnceOld() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<IxmenoWifiService> service = Robolectric.buildService(IxmenoWifiService.class).create();
		JSONObject packet = new JSONObject("{\"a\":\"map\",\"square\":\"12_34\",\"flags\":4,\"points\":[]}");
		Plugins.pluginsOnReceivePacket(service.get(), new Message(packet, (short) 0, (byte) 0));
		assertTrue(waitForSquares(app, 1));

		// an hourly clean keeps fresh squares ...
		app.sendBroadcast(new Intent(Intents.INTENT_ALARM_HOUR));
		// Idling the main looper delivers the alarm broadcast to its receivers, and the sleep
		// leaves time for any work they start to finish before the count.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(1, squares(app));

		// ... and removes those older than the cache time
		int expire = SettingsCommon.CACHE_EXPIRE_TIME;
		// An expiry of zero makes every stored square count as old; the finally block restores the
		// value because it is a static that other tests share.
		SettingsCommon.CACHE_EXPIRE_TIME = 0;
		try
		{
			// The pause lets time pass since the square was stored, so an age check against an
			// expiry of zero finds it older.
			Thread.sleep(5);
			app.sendBroadcast(new Intent(Intents.INTENT_ALARM_HOUR));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(waitForSquares(app, 0));
		}
		finally
		{
			SettingsCommon.CACHE_EXPIRE_TIME = expire;
			service.destroy();
		}
	}

	/**
	 * Polls up to 100 times with 20 ms pauses, about 2 s, and returns false instead of failing so
	 * the caller's assert reports the miss.
	 */
	private static boolean waitForSquares(Application app, int count) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			if (squares(app) == count) return true;
			Thread.sleep(20);
		}
		return false;
	}

	private static int squares(Application app)
	{
		// The cursor is closed in the finally block even if counting throws, so repeated polling
		// does not leave cursors open.
		Cursor c = DbGeoCache.getInstance(app).getReadSquaresCursor(new HashSet<String>(Collections.singleton("12_34")), 1);
		try
		{
			return c.getCount();
		}
		finally
		{
			c.close();
		}
	}
}
