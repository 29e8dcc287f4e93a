/*
 * Checks that banner and interstitial ads follow the ads-removed state kept in SettingsCommon's
 * static fields. While ads are on, a review screen's ad container holds one IxmenoAdLayout
 * wrapping an AdView, and an AdsHelper starts one interstitial load. A hide-until time in the
 * future, or a purchase, leaves the container empty and stops further loads. Interstitial loads
 * are counted from log lines after the main looper drains. tearDown puts the static fields back to
 * their ads-on values so later tests are not affected.
 */
package com.ixmeno.lib.wifi.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.ixmeno.lib.gui.adv.IxmenoAdLayout;
import com.ixmeno.lib.gui.common.google.GrandActivityBaseTest;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.map.MyReviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest
{
	@After
	public void tearDown()
	{
		SettingsCommon.bNoAdvPurchased = false;
		SettingsCommon.nTsNoAdv = -1;
	}

	/**
	 * Builds a fresh review screen for a fixed network on every call, so each call lays out the ad
	 * container under the ads state current at that moment.
	 */
	private static ViewGroup reviewAdContainer()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyReviewActivity.class).putExtra("ssid", "Home").putExtra("bssid", "00:11:22:33:44:55");
		return (ViewGroup) Robolectric.buildActivity(MyReviewActivity.class, intent).setup().get().findViewById(R.id.ad_container);
	}

	private static long interstitialLoads()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowLog keeps every line logged during the test, so the count is cumulative. The
		// second check of 1 therefore means the second helper added no load.
		return ShadowLog.getLogs().stream().filter(l -> "INT.AD: loading google ad".equals(l.msg)).count();
	}

	@Test
	public void bannerAndInterstitialFollowTheAdsRemovedState()
	{
		GrandActivityBaseTest.createService(RuntimeEnvironment.getApplication());
		ViewGroup container = reviewAdContainer();
		assertEquals(1, container.getChildCount());
		assertTrue(((IxmenoAdLayout) container.getChildAt(0)).getChildAt(0) instanceof AdView);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		new AdsHelper(screen).initAdsOnCreate(false, null);
		assertEquals(1, interstitialLoads());

		// coins hid the ads for a while; then the ads are removed for good
		SettingsCommon.nTsNoAdv = System.currentTimeMillis() + 3600_000L;
		assertEquals(0, reviewAdContainer().getChildCount());
		SettingsCommon.nTsNoAdv = -1;
		SettingsCommon.bNoAdvPurchased = true;
		assertEquals(0, reviewAdContainer().getChildCount());
		AdsHelper helper = new AdsHelper(screen);
		helper.initAdsOnCreate(false, null);
		// With the purchase set, moving to another screen shows no interstitial.
		assertEquals(false, helper.showIntAdAtTransfer(Activity.class));
		assertEquals(1, interstitialLoads());
	}
}
