/*
 * tests the map widget: from the last known location MapProvider picks the nearest stored
 * hotspots, asks a static map server for an image with pins, shows it with the time, and on a tap
 * opens the app. the tests read the query the map server got last to see which pins were asked for
 * and where. since the widget's work comes back later, waitFor polls a condition while it idles
 * the main looper; the geo cache singletons are destroyed first so a database opened by an earlier
 * test is not reused.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.server.IxmenoServer;
import com.ixmeno.server.StaticMapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapProviderTest
{
	@Test
	public void mapShowsTheNearestStoredHotspotsAndItsTapOpensTheMap() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		com.ixmeno.wifilight.db.DbGeoCache.destroy(); // an earlier test may have opened another spots file
		StaticMapServer server = StaticMapServer.start(0);
		// a static field, so every later widget update in this process goes to this server.
		SettingsWifi.MAP_IMAGE_URL = server.getUrl();
		try
		{
			// at a shipped spot that has a password (Paris): it is a "good" (green) pin beside me
			setLocation(app, 48.84773, 2.262976);
			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
			int id = widgets.createWidget(MapProvider.class, R.layout.widget_map);
			final ImageView map = widgets.getViewFor(id).findViewById(R.id.im_map);
			// the map comes in after the widget is created, so the test waits for the image.
			waitFor(() -> map.getDrawable() != null);
			assertEquals(480, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
			assertFalse(((TextView) widgets.getViewFor(id).findViewById(R.id.tv_time)).getText().toString().isEmpty());
			// %7C is the URL-encoded "|" that parts a pin's icon from its coordinates; my
			// location's pin must be at exactly the set point.
			assertTrue(server.getLastQuery(), server.getLastQuery().contains("pin-myloc.png%7C48.84773,2.262976"));
			// [^&]* keeps the match inside one query parameter, so the green pin and these
			// coordinates belong to the same marker.
			assertTrue(server.getLastQuery(), server.getLastQuery().matches(".*pin-green\\.png[^&]*%7C48\\.84773,2\\.262976.*"));

			// at a shipped spot without a password: an open (gray) pin, not a green one
			setLocation(app, 48.885147, 2.306156);
			// the explicit broadcast makes the widget update for the new location.
			app.sendBroadcast(new Intent("com.ixmeno.wifil.intents.UPDATE_MAP_WIDGET").setClass(app, MapProvider.class));
			// String.valueOf turns a null query into "null", so the wait doesn't throw.
			waitFor(() -> String.valueOf(server.getLastQuery()).contains("pin-myloc.png%7C48.885147,2.306156"));
			assertTrue(server.getLastQuery(), server.getLastQuery().matches(".*pin-gray\\.png[^&]*%7C48\\.885147,2\\.306156.*"));
			assertFalse(server.getLastQuery(), server.getLastQuery().matches(".*pin-green\\.png[^&]*%7C48\\.885147,2\\.306156.*"));

			// far from any spot the search widens only up to 300 squares: the map shows me alone
			setLocation(app, 0.5, -30);
			app.sendBroadcast(new Intent("com.ixmeno.wifil.intents.UPDATE_MAP_WIDGET").setClass(app, MapProvider.class));
			// a double prints as "-30.0", so the longitude shows so in the query.
			waitFor(() -> String.valueOf(server.getLastQuery()).contains("pin-myloc.png%7C0.5,-30.0"));
			assertFalse(server.getLastQuery().contains("pin-green"));

			// a tap on the map opens the home screen, which opens the map
			waitFor(() -> widgets.getViewFor(id).findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
			widgets.getViewFor(id).findViewById(R.id.im_map).performClick();
			// idling the main looper runs what the click posted, so the started activity can be
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			// the tap opens PortalActivity with open_map set, not the map itself.
			assertEquals("com.ixmeno.lib.wifi.gui.PortalActivity", started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("open_map", false));
		}
		finally
		{
			server.stop();
		}
	}

	/** with no offline spots the widget asks the squares address: the spots the server keeps come back as its pins */
	@Test
	public void withoutOfflineSpotsTheServersSquaresBringThePins() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		com.ixmeno.wifilight.db.DbGeoCache.destroy();
		// the databases folder may not exist yet in a fresh app.
		app.getDatabasePath("wifi_spots.db").getParentFile().mkdirs();
		SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wifi_spots.db"), null).close();	// an offline database with no spots
		DbGeoCache.getInstance(app).clearData();
		IxmenoServer ixmeno = IxmenoServer.start(0, "stubs/com/ixmeno/server/seed.json");
		StaticMapServer server = StaticMapServer.start(0);
		SettingsWifi.MAP_IMAGE_URL = server.getUrl();
		// startSite opens a second port on the same server; the widget asks for squares at its
		// /wifi path.
		SettingsWifi.MAP_SQUARES_URL = "http://127.0.0.1:" + ixmeno.startSite(0) + "/wifi";
		try
		{
			setLocation(app, 52.5200, 13.4050);	// at the seed's Cafe Central
			shadowOf(AppWidgetManager.getInstance(app)).createWidget(MapProvider.class, R.layout.widget_map);
			// the offline database is empty, so a green pin at the cafe can only come from the
			// seed server's squares.
			waitFor(() -> String.valueOf(server.getLastQuery()).matches(".*pin-green\\.png[^&]*%7C52\\.52,13\\.405.*"));
			assertTrue(ixmeno.count("map get") > 0);
		}
		finally
		{
			server.stop();
			ixmeno.stop();
			// destroyed again so the empty database doesn't carry into other tests.
			com.ixmeno.wifilight.db.DbGeoCache.destroy();
		}
	}

	/**
	 * replaces the GPS provider's last known fix with one stamped with the current time.
	 */
	private static void setLocation(Context context, double lat, double lng)
	{
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
		// posted work runs; the last assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
