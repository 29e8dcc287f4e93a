/*
 * Tests the traffic widgets by feeding byte counters through ShadowTrafficStats. Those counters
 * stand for traffic since boot. The big widgets keep the counts per day in DbTraffic and show
 * mobile, Wi-Fi (total minus mobile) and total for the selected period. A period is chosen by
 * broadcasting UPDATE_BIG_WIDGET with a "title" index (0 today, 1 week, 3 all time). The small
 * widgets show the since-boot figures and refresh when tapped. The day change in the first test
 * relies on the instrumented Dates class following ShadowSystemClock.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.DbTraffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** the four traffic widgets: big (black, white) per period, small (black, white) since boot */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixmeno.lib.utils.Dates")
public class TrafficWidgetsTest
{
	/**
	 * 1,048,576 bytes, so counters set in whole Mb come out as round figures such as " 2.0".
	 */
	private static final int MB = 1024 * 1024;

	/**
	 * Both tests need an empty history, so the first update's "today" figures equal the since-boot
	 * counters.
	 */
	@Before
	public void freshHistory()
	{
		DbTraffic.destroy();	// the singleton would keep the last test's database
	}

	@Test
	public void bigWidgetsKeepTrafficPerDayAndShowTodayWeekAndAllTime()
	{
		Application app = RuntimeEnvironment.getApplication();
		setCounters(2, 6);	// since boot: 2 Mb mobile of 6 Mb in all
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TrafficBigProviderBlack.class, R.layout.widget_traffic_big_black);
		// The new widget defaults to today: mobile 2, Wi-Fi 6 − 2 = 4, total 6.
		assertFigures(widgets.getViewFor(id), " 2.0", " 4.0", " 6.0");
		// The today title carries the selected colour on a new widget, which shows that period 0
		// is the default.
		assertEquals(app.getColor(R.color.widget_traffic_title_b_sel), color(widgets.getViewFor(id), R.id.tv_title_today));

		selectPeriod(app, 1);	// the week holds today
		// The week holds only today's record, so its figures match today's and only the
		// highlighted title moves.
		assertFigures(widgets.getViewFor(id), " 2.0", " 4.0", " 6.0");
		assertEquals(app.getColor(R.color.widget_traffic_title_b_sel), color(widgets.getViewFor(id), R.id.tv_title_week));
		assertEquals(app.getColor(R.color.widget_traffic_title_b), color(widgets.getViewFor(id), R.id.tv_title_today));

		// next day: today starts again from what was counted since
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		// New since-boot counters: 3 Mb mobile of 9 Mb in all.
		setCounters(3, 9);
		selectPeriod(app, 0);
		// Today is the difference from the previous day's counters: mobile 3 − 2 = 1, total 9 − 6
		// = 3, Wi-Fi 3 − 1 = 2.
		assertFigures(widgets.getViewFor(id), " 1.0", " 2.0", " 3.0");
		selectPeriod(app, 3);
		// All time equals the latest counters: 3, 9 − 3 = 6 and 9.
		assertFigures(widgets.getViewFor(id), " 3.0", " 6.0", " 9.0");

		// The white widget is created after period 3 was chosen on the black one and opens on all
		// time, so the selected period is shared between the two providers.
		int idWhite = widgets.createWidget(TrafficBigProviderWhite.class, R.layout.widget_traffic_big_white);
		assertFigures(widgets.getViewFor(idWhite), " 3.0", " 6.0", " 9.0");
		assertEquals(app.getColor(R.color.widget_traffic_title_w_sel), color(widgets.getViewFor(idWhite), R.id.tv_title_alltime));
		// The white layout's mobile label reads "Cellular (Mb)".
		assertEquals("Cellular (Mb)", ((TextView) widgets.getViewFor(idWhite).findViewById(R.id.tv_cell_summ)).getText().toString());
	}

	@Test
	public void smallWidgetsShowWifiAndMobileSinceBootAndRefreshOnTap()
	{
		Application app = RuntimeEnvironment.getApplication();
		setCounters(2, 6);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TrafficSmallProvider.class, R.layout.widget_traffic_small_black);
		int id1 = widgets.createWidget(TrafficSmallProvider1.class, R.layout.widget_traffic_small_white);
		// The small widgets use two decimals and a unit: Wi-Fi is 6 − 2 = 4.00, and tv_sot holds
		// the mobile figure.
		assertEquals(" 4.00 Mb", text(widgets.getViewFor(id), R.id.tv_wifi));
		assertEquals(" 2.00 Mb", text(widgets.getViewFor(id), R.id.tv_sot));

		setCounters(3, 9);
		// A tap on the white small widget's root refreshes it from the new counters: Wi-Fi 9 − 3 =
		// 6, mobile 3.
		widgets.getViewFor(id1).findViewById(R.id.l_root).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" 6.00 Mb", text(widgets.getViewFor(id1), R.id.tv_wifi));
		assertEquals(" 3.00 Mb", text(widgets.getViewFor(id1), R.id.tv_sot));
	}

	private static void setCounters(int mobileMb, int totalMb)
	{
		// Each amount is split evenly between transmit and receive so the two add back to the
		// whole. The product is computed in int, so the arguments must stay below 2048 Mb.
		ShadowTrafficStats.setMobileTxBytes(mobileMb * MB / 2);
		ShadowTrafficStats.setMobileRxBytes(mobileMb * MB / 2);
		ShadowTrafficStats.setTotalTxBytes(totalMb * MB / 2);
		ShadowTrafficStats.setTotalRxBytes(totalMb * MB / 2);
	}

	/** a tap on a period title */
	private static void selectPeriod(Application app, int title)
	{
		// The intent is explicit to the black provider and carries the period index under "title";
		// idling delivers the broadcast and the widget update before the caller asserts.
		app.sendBroadcast(new Intent(app, TrafficBigProviderBlack.class).setAction("com.ixmeno.wifil.intents.UPDATE_BIG_WIDGET").putExtra("title", title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertFigures(View view, String cell, String wifi, String total)
	{
		// All three figures are checked as formatted text, including the leading space.
		assertEquals(cell, text(view, R.id.tv_cell_cnt));
		assertEquals(wifi, text(view, R.id.tv_wifi_cnt));
		assertEquals(total, text(view, R.id.tv_total_cnt));
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int color(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getCurrentTextColor();
	}
}
