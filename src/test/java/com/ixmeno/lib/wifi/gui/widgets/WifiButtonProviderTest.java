/*
 * Tests the Wi-Fi button widget in its two looks. The test drives the widget with shadowed Wi-Fi
 * and connectivity state and reads pictures through the image helper from
 * SwitchersBigProviderBlackTest. The switch click turns Wi-Fi on at once. The Wi-Fi picture moves
 * between off, an animated searching state and on only when the service's update-widgets broadcast
 * arrives. A click on that picture starts PortalActivity.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.ixmeno.lib.wifi.gui.widgets.SwitchersBigProviderBlackTest.click;
import static com.ixmeno.lib.wifi.gui.widgets.SwitchersBigProviderBlackTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiButtonProviderTest
{
	@Test
	public void buttonShowsOffSearchingConnectedAndTogglesWifi() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Wi-Fi is forced off and disconnected first, so the widget starts on the off pictures.
		setWifiConnected(app, false);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WifiButtonProvider.class, R.layout.widget_wifibutton);
		View view = widgets.getViewFor(id);
		assertEquals(R.drawable.widget_btn_off, image(view, R.id.imgWifi));
		assertEquals(R.drawable.widget_switch_off, image(view, R.id.imgSwitch));

		// the switch shows "pressed" and turns Wi-Fi on
		click(view, R.id.imgSwitch);
		assertTrue(wifi.isWifiEnabled());
		// Right after the click the switch shows the pressed-off picture; the on picture appears
		// only with the next widget update.
		assertEquals(R.drawable.widget_switch_off_pr, image(widgets.getViewFor(id), R.id.imgSwitch));

		// the service's widget update: searching, animated once a second
		updateWidgets(app);
		assertEquals(R.drawable.widget_btn_src0, image(widgets.getViewFor(id), R.id.imgWifi));
		assertEquals(R.drawable.widget_switch_on, image(widgets.getViewFor(id), R.id.imgSwitch));
		// The animation runs on wall-clock time, so this loop waits up to 40 × 50 ms = 2 s. Each
		// step idles the main looper so that a posted frame change can run, and the loop stops as
		// soon as the frame leaves src0.
		for (int i = 0; i < 40 && image(widgets.getViewFor(id), R.id.imgWifi) == R.drawable.widget_btn_src0; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int frame = image(widgets.getViewFor(id), R.id.imgWifi);
		// Either of the next two frames is accepted, because how many frames pass within the wait
		// depends on timing.
		assertTrue(frame == R.drawable.widget_btn_src1 || frame == R.drawable.widget_btn_src2);

		setWifiConnected(app, true);
		updateWidgets(app);
		// Once the shadow network reports CONNECTED, the next update shows the on picture.
		assertEquals(R.drawable.widget_btn_on, image(widgets.getViewFor(id), R.id.imgWifi));

		// the second look of the button draws its own pictures
		int id1 = widgets.createWidget(WifiButtonProvider1.class, R.layout.widget_wifibutton1);
		// A second-look widget created now reads the current connected state and draws it with its
		// own btn1 pictures.
		assertEquals(R.drawable.widget_btn1_on, image(widgets.getViewFor(id1), R.id.imgWifi));

		// the Wi-Fi picture opens the home screen
		click(widgets.getViewFor(id), R.id.imgWifi);
		// The started intent targets PortalActivity by class name.
		assertEquals("com.ixmeno.lib.wifi.gui.PortalActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static void setWifiConnected(Context context, boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state, network type, subtype 0, available, and the coarse
		// state that matches the detailed one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static void updateWidgets(Context context)
	{
		// setPackage limits the broadcast to the app's own receivers; idling delivers it before
		// the caller reads the widget.
		context.sendBroadcast(new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
