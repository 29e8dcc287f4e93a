/*
 * checks the map's tools: the filter popup, the address search through a shadowed Geocoder, and a
 * route got from a local directions server. each test builds a fresh MapScreen and stops it
 * afterwards, and the Geocoder's answers are swapped per test with @Config shadows:
 * Host.TableGeocoder answers from its table, while OfflineGeocoder throws on every name search.
 * pin finds the marker set for the picked address by its title.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.server.DirectionsServer;
import com.ixmeno.wifilight.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import static com.ixmeno.wifilight.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** the map's filter, address search and route */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest
{
	private MapScreen screen;

	@Before
	public void setUp() throws Exception
	{
		screen = new MapScreen();
	}

	@After
	public void tearDown() throws Exception
	{
		screen.stop();
	}

	/** "with reviews" from the filter menu asks the server again and is kept for the next map */
	@Test
	public void filterShowsSpotsWithReviewsAndIsKept()
	{
		MainMapActivity activity = screen.open();
		screen.showSpots(true);
		activity.findViewById(R.id.butFilter).performClick();
		// the popup's entries carry tags; tag 1 is the choice that is kept as "1" in
		// point_show_mode.
		shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewWithTag(1).performClick();
		// two markers, and the hotel among the gone, show the server was asked again with the
		// filter.
		await(() -> screen.map().getMarkers().size() == 2 && screen.marker(MapScreen.HOTEL) == null);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(screen.app).getString("com.ixmeno.wifi.preference.point_show_mode", null));

		// a new map reads the kept choice and shows the filter button as selected.
		MainMapActivity next = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		assertTrue(next.findViewById(R.id.butFilter).isSelected());
	}

	/** the address search runs Geocoder (the host's, on the address table) on its own thread: it lists the matching
	 * addresses, and the one picked gets the pin and the camera */
	@Test
	@Config(shadows = Host.TableGeocoder.class)
	public void addressSearchListsTheMatchesAndPinsThePickedOne()
	{
		MainMapActivity activity = screen.open();
		// the first click shows the search field; the second, with text, starts the search.
		activity.findViewById(R.id.btnSearch).performClick();
		((EditText) activity.findViewById(R.id.edSearch)).setText("lindenweg");
		activity.findViewById(R.id.btnSearch).performClick();
		await(() -> shadowOf(screen.app).getLatestPopupWindow() != null);
		LinearLayout list = shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		assertEquals("Lindenweg 4, 10178 Berlin", ((TextView) list.findViewWithTag(0).findViewById(R.id.tv1)).getText().toString());
		assertEquals("Lindenweg 12, 10178 Berlin", ((TextView) list.findViewWithTag(1).findViewById(R.id.tv1)).getText().toString());
		// no row with tag 2: exactly two addresses match.
		assertNull(list.findViewWithTag(2));
		list.findViewWithTag(1).performClick();
		await(() -> pin() != null);
		// with a tolerance of 1e-9, the pin and the camera must use the coordinates the geocoder
		// gave, unchanged.
		assertEquals(52.5211, pin().getPosition().latitude, 1e-9);
		assertEquals(13.4082, screen.map().getCameraPosition().target.longitude, 1e-9);
	}

	/** a device without network: its Geocoder fails */
	@Implements(Geocoder.class)
	public static class OfflineGeocoder
	{
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException
		{
			// an IOException makes the search take its error path.
			throw new IOException("no network");
		}
	}

	/** a search without network says so, and the search button comes back in place of the spinner */
	@Test
	@Config(shadows = OfflineGeocoder.class)
	public void addressSearchWithoutNetworkGivesTheButtonBack()
	{
		MainMapActivity activity = screen.open();
		activity.findViewById(R.id.btnSearch).performClick();
		((EditText) activity.findViewById(R.id.edSearch)).setText("lindenweg");
		activity.findViewById(R.id.btnSearch).performClick();
		// the failed search ends with a toast of map_search_torestart.
		await(() -> activity.getString(R.string.map_search_torestart).equals(ShadowToast.getTextOfLatestToast()));
		await(() -> activity.findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
		// the spinner pbSearch is gone again once the button is back.
		assertEquals(View.GONE, activity.findViewById(R.id.pbSearch).getVisibility());
	}

	private Marker pin()
	{
		for (Marker m : screen.map().getMarkers())
			if ("Lindenweg 12, 10178 Berlin".equals(m.getTitle())) return m;
		return null;
	}

	/** the route to the selected spot: by car and on foot from the directions stand-in; clearing it may ask for a rating */
	@Test
	public void routeToSelectedSpot() throws Exception
	{
		// port 0 picks a free port; the map asks for routes at the URL in "ixmeno.route.url".
		DirectionsServer directions = DirectionsServer.start(0);
		System.setProperty("ixmeno.route.url", directions.getUrl());
		// both rate flags are cleared, as another test may have set them, so clearing the route
		// can still ask for a rating.
		SettingsCommon.bRateShown = SettingsCommon.bTempRateShown = false;
		try
		{
			MainMapActivity activity = screen.open();
			screen.showSpots(false);
			screen.map().tapMarker(screen.marker(MapScreen.LIBRARY));
			activity.findViewById(R.id.btn_route).performClick();
			TextView car = (TextView) activity.findViewById(R.id.tv_route_car), walk = (TextView) activity.findViewById(R.id.tv_route_walk);
			await(() -> car.getText().length() > 0 && walk.getText().length() > 0);
			// each text holds the distance and the time on two lines.
			assertEquals("350 m\n1 min", car.getText().toString());
			assertEquals("350 m\n4 min", walk.getText().toString());

			activity.findViewById(R.id.btn_route_clear).performClick();
			assertEquals(View.GONE, activity.findViewById(R.id.route_frame).getVisibility());
			// the rating dialog is found by its fragment tag "rate_me".
			await(() -> activity.getSupportFragmentManager().findFragmentByTag("rate_me") != null);
		}
		finally
		{
			// cleared in finally, so a failed check leaves neither the property nor the server to
			// later tests.
			System.clearProperty("ixmeno.route.url");
			directions.stop();
		}
	}
}
