/*
 * builds the shared setting of the map tests: a local review server loaded from the seed file, a
 * photo server, granted location permissions, a last known GPS fix near the seed spots, an empty
 * geo cache and a created service. the app finds both servers through SettingsCommon and a system
 * property set here, so the constructor must run before any activity opens and stop() after each
 * test. open() and openSpot() keep the built map in the activity field, which map() and marker()
 * read, so setting that field points them at another screen.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.map.ReviewManager;
import com.ixmeno.server.IxmenoServer;
import com.ixmeno.server.StaticMapServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.ixmeno.wifilight.Host.await;
import static org.robolectric.Shadows.shadowOf;

/** the map screen of the tests: the server stand-in with the seed spots, the service, my location by the cafe */
class MapScreen
{
	/**
	 * marker keys as "ssid:bssid", matched by marker() against each marker's snippet.
	 */
	static final String CAFE = "Cafe Central:00:11:22:33:44:01", LIBRARY = "Library Guest:00:11:22:33:44:02", HOTEL = "Hotel Lobby:00:11:22:33:44:03";

	final Application app = RuntimeEnvironment.getApplication();
	final IxmenoServer server;
	private final StaticMapServer photos;
	private final ServiceController<IxmenoWifiService> service;
	MainMapActivity activity;

	MapScreen() throws Exception
	{
		// port 0 lets the system choose a free port, read back with getPort.
		server = IxmenoServer.start(0, "stubs/com/ixmeno/server/seed.json");
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		photos = StaticMapServer.start(0);
		System.setProperty("ixmeno.streetview.url", photos.getUrl());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5190);
		here.setLongitude(13.4040);
		here.setTime(System.currentTimeMillis());
		// a fresh fix near the seed spots, so the camera settles over them.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// cleared so squares kept by an earlier test don't show as markers.
		DbGeoCache.getInstance(app).clearData();
		service = GrandActivityBaseTest.createService(app);
	}

	/** opens the map and waits for the service link */
	MainMapActivity open()
	{
		activity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		// waits for the bound service and also for a connected status, so no test acts while
		// requests cannot yet go out.
		await(() -> activity.ga_Service != null && activity.isConnected() == IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED);
		return activity;
	}

	GoogleMap map()
	{
		// follows whatever activity is held now, so it changes when a test sets a new one.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** waits for the camera to settle on my location (by the cafe) and the three markers of the seed spots */
	void showSpots(boolean fromServer)
	{
		// three markers and no more: the seed spots only.
		await(() -> (!fromServer || server.count("map get") > 0) && marker(CAFE) != null && marker(LIBRARY) != null
				&& marker(HOTEL) != null && map().getMarkers().size() == 3);
	}

	/** opens the map, taps the spot's marker once its reviews were asked for, then its bubble (the reviews panel) */
	MainMapActivity openSpot(String key)
	{
		open();
		showSpots(false);
		// count taken before the tap, so the wait sees this tap's request and not an earlier one.
		int asked = server.count("wifi reviews get");
		map().tapMarker(marker(key));
		await(() -> server.count("wifi reviews get") > asked && activity.findViewById(R.id.tv_net_id_name) != null);
		((View) activity.findViewById(R.id.tv_net_id_name).getParent()).performClick();
		return activity;
	}

	Marker marker(String key)
	{
		for (Marker m : map().getMarkers())
			if (key.equals(m.getSnippet())) return m;
		// null when no marker has the key, as when a filter hides it; tests use this to check a
		// spot is gone.
		return null;
	}

	void stop() throws Exception
	{
		service.destroy();
		ReviewManager.close();		// it keeps the screen that first asked for it, and so this test's service
		// the servers stop after the service is destroyed.
		server.stop();
		photos.stop();
		System.clearProperty("ixmeno.streetview.url");
	}
}
