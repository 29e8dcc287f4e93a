/*
 * Compact widget that shows Wi-Fi and cellular traffic counted since boot and keeps nothing
 * between redraws. updateViews reads the system counters, counts everything that is not cellular
 * as Wi-Fi, and pushes one RemoteViews to the given ids. Every received broadcast, including a tap
 * on the widget, ends in refresh, which redraws all placed instances.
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

//виджет: трафик
public class TrafficSmallProvider extends AppWidgetProvider
{
	/**
	 * Install-flag key, separate from the big widgets' keys, so this widget logs its own install
	 * and delete events.
	 */
	public static String installedKey = "TrafficSmall_event";	//ключ флага установки виджета
	public static String actionWifiGo = "ActionWifiReceiver_Go2";	//действие для кнопки перехода в приложение
	
	//конструктор
	public TrafficSmallProvider()
	{
	}
		
	@Override
	public void onEnabled(Context context) 
	{// установка первого экземпляра виджета - размещение на рабочем столе
		super.onEnabled(context);
		refresh(context, true);	        

		if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(installedKey, false))
		{
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(installedKey, true).commit();
			if(SettingsCommon.bUseGoogleAnalytics)EventCollector.createGAEvent( "widgets", "install", "traffic_small_install", 1l);	//tracker install
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{			
		updateViews(context, appWidgetManager, appWidgetIds, false);
	}

	//обновить все экземпляры виджета
	public void refresh(Context context, boolean force)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int ids[] = manager.getAppWidgetIds(new ComponentName(context, TrafficSmallProvider.class));
		updateViews(context, manager, ids, force);
	}
	
	//обновить виджет: показать трафик wifi и сотовой сети
	public void updateViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean force)
	{		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_traffic_small_black);

		Intent updateIntent = new Intent(context, TrafficSmallProvider.class); 
	    // Tapping the root sends the standard update action back to this provider, and onReceive
	    // then redraws.
	    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
	    // Request code 0 and no extras, so every redraw resolves to the same PendingIntent.
	    PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE); 
	    updateViews.setOnClickPendingIntent(R.id.l_root, pIntent); 
	
		long mobile = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
		// Wi-Fi is derived as the total minus cellular, so any other non-cellular traffic counts
		// toward it too.
		long wifi = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes() - mobile;

	    // Bytes are shown as mebibytes with two decimals and a leading space, so 1572864 bytes
	    // shows as " 1.50 Mb"; there is no switch to Gb.
	    updateViews.setTextViewText(R.id.tv_wifi, String.format("% .2f Mb", wifi * 1.0 / 1024 / 1024));
	    updateViews.setTextViewText(R.id.tv_sot, String.format("% .2f Mb", mobile * 1.0 / 1024 / 1024));
    	
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	}

//---------------------------------- вспомогательные callback'и ----------------------------------
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		// Every broadcast leads to a full redraw, whatever its action.
		refresh(context, intent.getBooleanExtra("force", false));
	}
	

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);
		// Clears the flag so that the next onEnabled logs an install again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(installedKey, false).commit();
		
		if(SettingsCommon.bUseGoogleAnalytics)EventCollector.createGAEvent( "widgets", "delete", "traffic_small_delete", 1l);	//tracker delete
	}
}
