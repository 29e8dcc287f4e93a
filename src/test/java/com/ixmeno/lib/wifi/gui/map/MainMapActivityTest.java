/*
 * drives the map screen and my review screen from start to end under Robolectric, against the
 * local server that MapScreen starts for each test, and checks views, adapter rows and how many
 * requests of each command the server got. every test gets a fresh MapScreen in setUp and must
 * release it in tearDown, since it holds two servers, a created service and settings for the whole
 * process. async work is waited for with Host.await on a condition, and the results of started
 * activities (photo pick, terms, purchase) are handed back by hand with receiveResult. star reads
 * a rating star's fill colour so a test can tell a chosen star from an unchosen one.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.purchase.google.IabHelper;
import com.ixmeno.lib.wifi.purchase.google.PurchaseActivity;
import com.ixmeno.lib.wifi.purchase.google.PurchaseInfoActivity;
import com.ixmeno.lib.wifi.utils.DbMyReviewCache;
import com.ixmeno.lib.wifi.utils.map.Review;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.ixmeno.wifilight.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest
{
	/**
	 * rebuilt for each test; the tests reach the server, the app and the current map activity
	 * through it.
	 */
	private MapScreen screen;

	@Before
	public void setUp() throws Exception
	{
		screen = new MapScreen();
	}

	@After
	public void tearDown() throws Exception
	{
		// destroys the service, closes ReviewManager and stops both servers; without it the next
		// test would meet a listening server and a live service.
		screen.stop();
	}

	/** as the camera settles the squares come by "map" packets, and later from the cache */
	@Test
	public void spotsOfTheServerBecomeMarkersThenComeFromTheCache() throws Exception
	{
		screen.open();
		// true also waits for at least one "map get" request, so the markers are known to come
		// from the server.
		screen.showSpots(true);
		screen.activity.finish();

		// with the server down, a new map can only get its markers from what the first one kept,
		// so the wait for all three markers in showSpots(false) proves the cache.
		screen.server.stop();
		// set on screen.activity because map() and marker() read the fragment of that field.
		screen.activity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		screen.showSpots(false);
	}

	/** a tap shows the spot's bubble; its reviews fill the panel, or the panel says there are none; a tap on the map closes all */
	@Test
	public void markerTapShowsBubbleAndReviewsPanel()
	{
		MainMapActivity activity = screen.open();
		screen.showSpots(false);
		screen.map().tapMarker(screen.marker(MapScreen.CAFE));
		// the spot's reviews are fetched after the tap; one row means the cafe's single review has
		// come.
		await(() -> activity.getListViewSize() == 1);
		TextView title = (TextView) activity.findViewById(R.id.tv_net_id_name);
		assertEquals("Cafe Central", title.getText().toString());
		// the spot's rates (5 for the place, 4 for the Wi-Fi) in gold stars, in the bubble and in the review's row
		View bubble = (View) title.getParent();
		assertEquals(GOLD, star(bubble, R.id.im_info_rev_comfortrate_star_5));
		assertEquals(GREY, star(bubble, R.id.im_info_rev_speedrate_star_5));
		// the bubble is the parent of the title view; a click on it opens the reviews panel.
		bubble.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rev_panel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_noreviews).getVisibility());
		assertEquals("Fast and free", ((Review) activity.adapter.getItem(0)).getText());
		// getView with no view to reuse builds a new row, so its stars show the review's own speed
		// rate of 4: star 4 gold, star 5 grey.
		View row = activity.adapter.getView(0, null, (ListView) activity.findViewById(android.R.id.list));
		assertEquals(GOLD, star(row, R.id.im_info_rev_speedrate_star_4));
		assertEquals(GREY, star(row, R.id.im_info_rev_speedrate_star_5));

		screen.map().tapMarker(screen.marker(MapScreen.HOTEL));
		// the count of 2 waits for the hotel's fetch, the second in this test, so the list is not
		// read while it still holds the cafe's row.
		await(() -> screen.server.count("wifi reviews get") == 2 && activity.findViewById(R.id.tv_noreviews).getVisibility() == View.VISIBLE);
		assertEquals(0, activity.getListViewSize());
		TextView blank = (TextView) activity.findViewById(R.id.tv_blankreview_info);
		assertTrue(blank.isShown());
		assertEquals("No reviews yet", blank.getText().toString());

		// a tap away from the markers clears the selection: bubble, route button and panel all
		// hide.
		screen.map().tapMap(new LatLng(52.5, 13.4));
		assertFalse(screen.marker(MapScreen.HOTEL).isInfoWindowShown());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_route).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rev_panel).getVisibility());
	}

	/** an empty review is refused; a review sent is kept by the server and comes back with the spot's reviews */
	@Test
	public void myReviewIsSentAndComesBackWithTheSpotsReviews()
	{
		MainMapActivity activity = screen.openSpot(MapScreen.HOTEL);
		activity.findViewById(R.id.btn_rev_add).performClick();
		// a send with no text gives an alert with reviews_my_empty_text; no add request goes out,
		// as the later wait for a count of exactly 1 shows.
		assertEquals(activity.getString(R.string.reviews_my_empty_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) activity.findViewById(R.id.ed_rev_comments)).setText("Slow but free");
		// text and a speed rate of 2 make the review one that can be sent.
		activity.findViewById(R.id.im_rev_speedrate_star_2).performClick();
		activity.findViewById(R.id.btn_rev_add).performClick();
		await(() -> screen.server.count("wifi reviews add") == 1);

		// the spot's reviews, asked again, come from the server, which has published it (status 0)
		screen.map().tapMarker(screen.marker(MapScreen.HOTEL));
		// a review without a status field gives -1 and fails the wait, so only a copy that carries
		// status 0 passes.
		await(() -> activity.getListViewSize() == 1 && ((Review) activity.adapter.getItem(0)).getJson().optInt("status", -1) == 0);
		assertEquals("Slow but free", ((Review) activity.adapter.getItem(0)).getText());
	}

	/** my review opened from a spot's menu: the form is filled once the service is bound, a chosen star turns gold, a photo becomes a thumbnail;
	 *  sent, the screen closes; opened again, my review is asked once and its photo comes from the server */
	@Test
	public void myReviewScreenTakesStarsAndAPhoto() throws Exception
	{
		await(() -> screen.server.count("hello") > 0);		// the service is online before the screen opens
		ActivityController<MyReviewActivity> first = openMyReview("Station", "00:11:22:33:44:09");
		MyReviewActivity a = first.get();
		a.findViewById(R.id.im_rev_comfortrate_star_3).performClick();
		// the clicked star and the one after it bound the chosen rate: 3 gold, 4 grey.
		assertEquals(GOLD, star(a.getWindow().getDecorView(), R.id.im_rev_comfortrate_star_3));
		assertEquals(GREY, star(a.getWindow().getDecorView(), R.id.im_rev_comfortrate_star_4));

		a.findViewById(R.id.btn_rev_add_pic).performClick();
		// the photo button starts an activity for result; the test answers it with a 40 by 30
		// bitmap in the "data" extra.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_rev_add_pic1).getVisibility());
		a.findViewById(R.id.btn_rev_add).performClick();
		// the screen finishes as soon as send is pressed, so the add request is waited for only
		// afterwards.
		assertTrue(a.isFinishing());
		await(() -> screen.server.count("wifi reviews add") == 1);
		// takes the first screen through its whole shutdown before the second one opens.
		first.pause().stop().destroy();

		// count of my-review fetches before the second screen opens, the base for the check below.
		int asked = screen.server.count("wifi my review get");
		MyReviewActivity again = openMyReview("Station", "00:11:22:33:44:09").get();
		// the thumbnail has a drawable only after a "file get" request, so the photo came from the
		// server and not from the closed screen.
		await(() -> screen.server.count("file get") > 0 && ((ImageButton) again.findViewById(R.id.btn_rev_add_pic1)).getDrawable() != null);
		// leaves time for any further fetch to arrive, so the check below shows my review was
		// asked exactly once.
		Thread.sleep(1000);
		assertEquals(asked + 1, screen.server.count("wifi my review get"));
	}

	/** my review opened on its own, sent as a paid post: the screen waits for the purchase, then the review goes on top and the screen closes */
	@Test
	public void paidReviewFromTheReviewScreenGoesOnTop()
	{
		await(() -> screen.server.count("hello") > 0);
		MyReviewActivity a = openMyReview("Park", "00:11:22:33:44:08").get();
		a.findViewById(R.id.tv_paid).performClick();
		// the tv_paid link starts an activity for result, answered here with RESULT_OK and no
		// data.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		((EditText) a.findViewById(R.id.ed_rev_comments)).setText("Quiet corner");
		a.findViewById(R.id.btn_rev_add).performClick();
		ShadowActivity.IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
		// request 3 is the purchase; the screen stays open until its result comes back.
		assertEquals(3, purchase.requestCode);
		assertFalse(a.isFinishing());

		// sets up a successful purchase of "post_up_month", so the PurchaseActivity built next
		// completes and finishes.
		IabHelper.completeNextPurchase("post_up_month");
		Activity store = Robolectric.buildActivity(PurchaseActivity.class, purchase.intent).setup().get();
		await(store::isFinishing);
		// the store's result code is handed back to the review screen by hand.
		shadowOf(a).receiveResult(purchase.intent, shadowOf(store).getResultCode(), null);
		// a paid review needs both requests, the add and the top, before the screen closes.
		await(() -> screen.server.count("wifi reviews add") == 1 && screen.server.count("wifi review top") == 1);
		assertTrue(a.isFinishing());
	}

	/**
	 * builds and sets up MyReviewActivity for one network and waits for its service link, which
	 * the form needs; it returns the controller so a test can drive the lifecycle on (pause, stop,
	 * destroy, recreate).
	 */
	private ActivityController<MyReviewActivity> openMyReview(String ssid, String bssid)
	{
		ActivityController<MyReviewActivity> c = Robolectric.buildActivity(MyReviewActivity.class, new Intent(screen.app, MyReviewActivity.class)
				.putExtra("ssid", ssid).putExtra("bssid", bssid)).setup();
		await(() -> c.get().ga_Service != null);
		return c;
	}

	/**
	 * fill colours of a chosen (GOLD) and an unchosen (GREY) star.
	 */
	private static final int GOLD = 0xFFFFC107, GREY = 0xFFBDBDBD;

	/** the colour a rating star shows */
	private static int star(View parent, int id)
	{
		// getCurrent takes the drawable for the star's present state; it must be a
		// GradientDrawable or the cast throws ClassCastException.
		return ((GradientDrawable) ((ImageView) parent.findViewById(id)).getDrawable().getCurrent()).getColor().getDefaultColor();
	}

	/** the "on top" link opens the terms (request 2); ticked, the review goes to the purchase screen and, paid, on top */
	@Test
	public void paidReviewGoesOnTopOnceBought()
	{
		MainMapActivity activity = screen.openSpot(MapScreen.LIBRARY);	// the other jobs' spots keep no review of mine
		activity.findViewById(R.id.tv_paid).performClick();
		ShadowActivity.IntentForResult terms = shadowOf(activity).getNextStartedActivityForResult();
		// request 2 is the terms screen, run for real below: ticking cb_agree and pressing btn_ok
		// set its result, which is handed to the map.
		assertEquals(2, terms.requestCode);
		Activity info = Robolectric.buildActivity(PurchaseInfoActivity.class, terms.intent).setup().get();
		info.findViewById(R.id.cb_agree).performClick();
		info.findViewById(R.id.btn_ok).performClick();
		shadowOf(activity).receiveResult(terms.intent, shadowOf(info).getResultCode(), null);
		((EditText) activity.findViewById(R.id.ed_rev_comments)).setText("Best lobby");
		activity.findViewById(R.id.btn_rev_add).performClick();

		// with the terms accepted, send goes to the purchase (request 3) and not straight to the
		// server.
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, purchase.requestCode);
		IabHelper.completeNextPurchase("post_up_month");
		Activity store = Robolectric.buildActivity(PurchaseActivity.class, purchase.intent).setup().get();
		await(store::isFinishing);
		shadowOf(activity).receiveResult(purchase.intent, shadowOf(store).getResultCode(), null);
		await(() -> screen.server.count("wifi reviews add") == 1 && screen.server.count("wifi review top") == 1);
	}

	/** a picture picked as a file (a Uri that is no media document) becomes a thumbnail of my review */
	@Test
	public void myReviewTakesAPictureFile() throws Exception
	{
		MyReviewActivity a = openMyReview("Station", "00:11:22:33:44:09").get();
		// a real PNG on disk, so the thumbnail has to be decoded from the file the Uri points at.
		File picture = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		a.findViewById(R.id.btn_rev_add_pic).performClick();
		// the result carries only a file Uri as its data and no "data" extra.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_rev_add_pic1).getVisibility());
	}

	/** the reviews the server sent for a spot are kept: with the server gone, the spot's panel shows them again */
	@Test
	public void reviewsOfTheServerComeFromTheCacheLater() throws Exception
	{
		MainMapActivity activity = screen.openSpot(MapScreen.CAFE);
		// used twice: true only while the list holds the cafe's one review.
		Callable<Boolean> cafe = () -> activity.getListViewSize() == 1 && "Fast and free".equals(((Review) activity.adapter.getItem(0)).getText());
		await(cafe);
		// from here on, the panel can only show what was kept while the server ran.
		screen.server.stop();
		screen.map().tapMarker(screen.marker(MapScreen.LIBRARY));
		// the library's tap first changes the list away from the cafe's review, so the last wait
		// cannot pass on rows left on the screen.
		await(() -> !cafe.call());
		screen.map().tapMarker(screen.marker(MapScreen.CAFE));
		await(cafe);
	}

	/** my review kept on the device is replaced by a newer copy, never by an older one (a late reply) */
	@Test
	public void olderCopyOfMyReviewDoesNotReplaceTheKeptOne() throws Exception
	{
		DbMyReviewCache db = DbMyReviewCache.getInstance(screen.app);
		// the database singleton may still be open from an earlier test, so it is opened only when
		// it is not online.
		if (!db.isOnline()) db.open();
		// both copies share point and author, so they go to the same kept record, read back under
		// the key "ssid:bssid".
		String point = "\"point\":{\"ssid\":\"Kiosk\",\"bssid\":\"00:11:22:33:44:0a\"},\"author\":7";
		db.updateReview(new Review(new JSONObject("{" + point + ",\"ts\":2000,\"text\":\"newer\"}")));
		// ts 1000 is below 2000, so this copy is the older one and must leave "newer" in place.
		db.updateReview(new Review(new JSONObject("{" + point + ",\"ts\":1000,\"text\":\"older\"}")));
		assertEquals("newer", db.getReadItem("Kiosk:00:11:22:33:44:0a").getText());
	}

	/** my review with a photo, the screen turned: the photo stays on the screen and goes with the review */
	@Test
	public void myReviewKeepsItsPhotoWhenTheScreenTurns()
	{
		await(() -> screen.server.count("hello") > 0);
		ActivityController<MyReviewActivity> c = openMyReview("Kiosk", "00:11:22:33:44:0b");
		MyReviewActivity a = c.get();
		a.findViewById(R.id.btn_rev_add_pic).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// recreate destroys the activity and builds a new instance; the photo must still be on it.
		c.recreate();
		MyReviewActivity b = c.get();
		// the new instance binds the service again before it is used.
		await(() -> b.ga_Service != null);
		assertEquals(View.VISIBLE, b.findViewById(R.id.btn_rev_add_pic1).getVisibility());
		assertTrue(((ImageButton) b.findViewById(R.id.btn_rev_add_pic1)).getDrawable() != null);
		((EditText) b.findViewById(R.id.ed_rev_comments)).setText("Kiosk by the park");
		b.findViewById(R.id.btn_rev_add).performClick();
		// a "file upload" request shows the photo went with the review.
		await(() -> screen.server.count("wifi reviews add") == 1 && screen.server.count("file upload") > 0);
	}
}
