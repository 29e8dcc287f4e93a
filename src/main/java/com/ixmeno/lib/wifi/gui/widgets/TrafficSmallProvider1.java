/*
 * Shows two byte totals on a home-screen widget, in megabytes: the Wi-Fi share and the mobile
 * share of all traffic counted by TrafficStats. Every path ends in updateWidgets, which builds one
 * RemoteViews and pushes it to the given instances. onUpdate passes the host's ids, while
 * onEnabled and onReceive go through refreshWidgets to reach every instance of this provider. A
 * preference flag keyed by widgetEventKey lets onEnabled send the install event only once, until
 * onDeleted clears it.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;

/**
 * Виджет трафика: Wi-Fi и мобильная сеть
 */
public class TrafficSmallProvider1 extends AppWidgetProvider
{
	/**
	 * Preference key for the flag that records whether the install event was already sent for this
	 * widget.
	 */
	public static String			widgetEventKey = "TrafficSmall1_event";
	static public String				switchActionName = "ActionWifiReceiver_Go2";

	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);
		refreshWidgets(context, true);
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(widgetEventKey, false))
		{
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(widgetEventKey, true).commit();
			if (SettingsCommon.bUseGoogleAnalytics)
			{
				EventCollector.createGAEvent("widgets", "install", "traffic_small_w_install", 1L);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		updateWidgets(context, appWidgetManager, appWidgetIds, false);
	}

	public void refreshWidgets(Context context, boolean bForce)
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, 
			TrafficSmallProvider1.class));
		updateWidgets(context, appWidgetManager, allWidgetIds, bForce);
	}
	
	
	
	public void updateWidgets(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean bForce) 
	{
		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.widget_traffic_small_white);

		// Tapping the root sends an update broadcast back to this provider, and onReceive then
		// redraws every instance, so a tap refreshes the counters.
		Intent intentUpdate = new Intent(context, TrafficSmallProvider1.class);
		intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent pIntentUpdate = PendingIntent.getBroadcast(context, 0,
				intentUpdate, PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.l_root, pIntentUpdate);
		
		// The counters cover traffic since boot, and Wi-Fi is taken as whatever is not mobile: a
		// total of 5,242,880 bytes with 1,048,576 mobile bytes gives 4,194,304 Wi-Fi bytes.
		long mobile = TrafficStats.getMobileTxBytes()+TrafficStats.getMobileRxBytes();
		long all = TrafficStats.getTotalTxBytes()+TrafficStats.getTotalRxBytes();
		long wifi = all-mobile;

		// Bytes are divided twice by 1024, and the space flag puts a blank before positive values,
		// so 4,194,304 bytes shows as " 4.00 Mb".
		widgetView.setTextViewText(R.id.tv_wifi, String.format("% .2f Mb", wifi*1d/1024/1024));
		widgetView.setTextViewText(R.id.tv_sot, String.format("% .2f Mb", mobile*1d/1024/1024));
		
		appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Base dispatch runs first and reaches onEnabled, onUpdate or onDeleted for the system
		// actions; then all instances are redrawn whatever the action was.
		super.onReceive(context, intent);
		refreshWidgets(context, intent.getBooleanExtra("force", false));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);
		// Clearing the flag lets the next onEnabled send the install event again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(widgetEventKey, false).commit();
		if (SettingsCommon.bUseGoogleAnalytics)
		{
			EventCollector.createGAEvent("widgets", "delete", "traffic_small_w_delete", 1L);
		}
	}
}
