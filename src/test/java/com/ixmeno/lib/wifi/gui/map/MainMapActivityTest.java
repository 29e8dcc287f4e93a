package com.ixmeno.lib.wifi.gui.map;

import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.map.Review;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.ixmeno.lib.wifi.gui.map.MapScreen.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest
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

	/** job 1: as the camera settles the squares come by "map" packets, and later from the cache */
	@Test
	public void spotsOfTheServerBecomeMarkersThenComeFromTheCache() throws Exception
	{
		screen.open();
		screen.showSpots();
		assertEquals(true, screen.server.count("map get") > 0);
		screen.activity.finish();

		screen.server.stop();
		screen.activity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		screen.showSpots();
	}

	/** job 2: a tap shows the spot's bubble; its reviews fill the panel, or the panel says there are none */
	@Test
	public void markerTapShowsBubbleAndReviewsPanel()
	{
		MainMapActivity activity = screen.open();
		screen.showSpots();
		screen.map().tapMarker(screen.marker(MapScreen.CAFE));
		await(() -> activity.getListViewSize() == 1);
		TextView title = (TextView) activity.findViewById(R.id.tv_net_id_name);
		assertEquals("Cafe Central", title.getText().toString());
		((View) title.getParent()).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rev_panel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_noreviews).getVisibility());
		assertEquals("Fast and free", ((Review) activity.adapter.getItem(0)).getText());

		screen.map().tapMarker(screen.marker(MapScreen.HOTEL));
		await(() -> screen.server.count("wifi reviews get") == 2 && activity.findViewById(R.id.tv_noreviews).getVisibility() == View.VISIBLE);
		assertEquals(0, activity.getListViewSize());
	}
}
