package com.ixmeno.lib.wifi.gui.map;

import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.server.DirectionsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.ixmeno.lib.wifi.gui.map.MapScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** job 5: the map's filter, address search and route */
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
		shadowOf(screen.app).getLatestPopupWindow().getContentView().findViewWithTag(1).performClick();
		await(() -> screen.map().getMarkers().size() == 2 && screen.marker(MapScreen.HOTEL) == null);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(screen.app).getString("com.ixmeno.wifi.preference.point_show_mode", null));

		MainMapActivity next = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		assertTrue(next.findViewById(R.id.butFilter).isSelected());
	}

	/** Robolectric's Geocoder answers no place names: this one finds every name at Alexanderplatz */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder
	{
		@Implementation
		protected List<Address> getFromLocationName(String sName, int nMax)
		{
			Address place = new Address(Locale.US);
			place.setAddressLine(0, sName);
			place.setLatitude(52.5219);
			place.setLongitude(13.4132);
			return Collections.singletonList(place);
		}
	}

	/** the address search runs Geocoder on its own thread; its one place gets the pin and the camera */
	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void addressSearchPinsThePlace()
	{
		MainMapActivity activity = screen.open();
		activity.findViewById(R.id.btnSearch).performClick();
		((EditText) activity.findViewById(R.id.edSearch)).setText("Alexanderplatz");
		activity.findViewById(R.id.btnSearch).performClick();
		await(() -> pin() != null);
		assertEquals(52.5219, pin().getPosition().latitude, 1e-9);
		assertEquals(13.4132, screen.map().getCameraPosition().target.longitude, 1e-9);
	}

	private Marker pin()
	{
		for (Marker m : screen.map().getMarkers())
			if ("Alexanderplatz".equals(m.getTitle())) return m;
		return null;
	}

	/** the route to the selected spot: by car and on foot from the directions stand-in; clearing it may ask for a rating */
	@Test
	public void routeToSelectedSpot() throws Exception
	{
		DirectionsServer directions = DirectionsServer.start(0);
		System.setProperty("ixmeno.route.url", directions.getUrl());
		SettingsCommon.bRateShown = SettingsCommon.bTempRateShown = false;
		try
		{
			MainMapActivity activity = screen.open();
			screen.showSpots(false);
			screen.map().tapMarker(screen.marker(MapScreen.LIBRARY));
			activity.findViewById(R.id.btn_route).performClick();
			TextView car = (TextView) activity.findViewById(R.id.tv_route_car), walk = (TextView) activity.findViewById(R.id.tv_route_walk);
			await(() -> car.getText().length() > 0 && walk.getText().length() > 0);
			assertEquals("350 m\n1 min", car.getText().toString());
			assertEquals("350 m\n4 min", walk.getText().toString());

			activity.findViewById(R.id.btn_route_clear).performClick();
			assertEquals(View.GONE, activity.findViewById(R.id.route_frame).getVisibility());
			await(() -> activity.getSupportFragmentManager().findFragmentByTag("rate_me") != null);
		}
		finally
		{
			System.clearProperty("ixmeno.route.url");
			directions.stop();
		}
	}
}
