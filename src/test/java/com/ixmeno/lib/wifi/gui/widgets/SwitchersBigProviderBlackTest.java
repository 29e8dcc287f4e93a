/*
 * Checks the large black switchers widget under Robolectric. The test creates one instance through
 * the shadow widget manager and reads which drawable each button shows. It then clicks buttons and
 * checks that the Wi-Fi state and the Wi-Fi picture follow. WifiButtonProviderTest imports the
 * static click and image helpers, so both must stay static and package-visible.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ixmeno.lib.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchersBigProviderBlackTest
{
	@Test
	public void wifiButtonTogglesWifiAndShowsItsState()
	{
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is forced off first so the widget starts on the "np" picture and the first click
		// has a known direction.
		wifi.setWifiEnabled(false);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SwitchersBigProviderBlack.class, R.layout.widget_switchers_big_black);
		// The view is fetched again with getViewFor after every action, so each assertion reads
		// the widget as it was last updated rather than an earlier rendering.
		assertEquals(R.drawable.icon_wifi_np, image(widgets.getViewFor(id), R.id.btn_wifi));
		// the other buttons show their own pictures
		assertEquals(R.drawable.widget_sw_conn, image(widgets.getViewFor(id), R.id.btn_conn));
		assertEquals(R.drawable.widget_sw_gprs, image(widgets.getViewFor(id), R.id.btn_gprs));
		assertEquals(R.drawable.widget_sw_bluetooth, image(widgets.getViewFor(id), R.id.btn_bluetooth));
		assertEquals(R.drawable.widget_sw_gps, image(widgets.getViewFor(id), R.id.btn_gps));

		click(widgets.getViewFor(id), R.id.btn_wifi);
		assertTrue(wifi.isWifiEnabled());
		// A single click both turns Wi-Fi on and swaps the picture to the "pr" one; both come from
		// the same update.
		assertEquals(R.drawable.icon_wifi_pr, image(widgets.getViewFor(id), R.id.btn_wifi));

		// the other buttons switch nothing yet: Wi-Fi stays on
		click(widgets.getViewFor(id), R.id.btn_bluetooth);
		assertTrue(wifi.isWifiEnabled());
		// The second click on the Wi-Fi button reverses the first and brings back the "np"
		// picture.
		click(widgets.getViewFor(id), R.id.btn_wifi);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.icon_wifi_np, image(widgets.getViewFor(id), R.id.btn_wifi));
	}

	static void click(View root, int id)
	{
		root.findViewById(id).performClick();
		// performClick only queues the widget's work on the main looper; idling runs it, so Wi-Fi
		// state and pictures are settled before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int image(View root, int id)
	{
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
		// compared directly with R.drawable ids instead of comparing bitmaps.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
