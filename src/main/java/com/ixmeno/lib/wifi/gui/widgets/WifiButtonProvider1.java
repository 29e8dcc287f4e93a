/*
 * Runs a Wi-Fi switch widget with its own layout, images, action names and preference key. It
 * draws an icon for the Wi-Fi state, and a switch that toggles Wi-Fi, where a tap on the icon
 * opens PortalActivity. Taps return as broadcasts to onReceive, and every redraw passes through
 * updateWidgets. The last drawn state, the search frame and the pressed flag live in static fields
 * of this class, because each broadcast gets a fresh receiver object; they are not shared with
 * WifiButtonProvider. During WS_SEARCH, delayed forced redraws step through four search images and
 * then stop.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.ixmeno.lib.service.IxmenoServiceBase.EWifiStatus;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.WifiActivityListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Виджет-переключатель Wi-Fi
 */
public class WifiButtonProvider1 extends AppWidgetProvider 
{
	static public String				switchActionName = "ActionWifiReceiver_Switch";
	static public String				goActionName = "ActionWifiReceiver_Go";
	/**
	 * Preference key for this widget's install-event flag.
	 */
	public static String			widgetEventKey = "WidgetSwitcher1_event";
	
	/**
	 * Null until the first draw, so the first updateWidgets call in a process always redraws.
	 */
	private static EWifiStatus 				lastState;
	/**
	 * Search image index; only getButtonIcon's WS_OFF branch resets it to 0.
	 */
	private static int				searchFrame = 0;
	/**
	 * Marks a switch tap until getSwitchIcon draws the pressed image and clears it.
	 */
	private static boolean			switchPending = false;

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
				EventCollector.createGAEvent("widgets", "install", "switcher_new_install", 1L);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// the host asks to draw these instances (a new one has only its layout), so the state is drawn even if unchanged
		updateWidgets(context, appWidgetManager, appWidgetIds, true);
	}

	private void refreshWidgets(Context context, boolean bForce)
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WifiButtonProvider1.class));
		updateWidgets(context, appWidgetManager, allWidgetIds, bForce);
	}

	public void updateWidgets(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean bForce) 
	{
		EWifiStatus state = new WifiActivityListener(context).getWifiState();
		// Redraws only on a state change or when forced.
		if ((state != lastState) || bForce)
		{
			lastState = state;
	    	
	        //set custom view
	        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_wifibutton1);
	        
			//switch action
			Intent intentSwitch = new Intent(context, WifiButtonProvider1.class);
			intentSwitch.setAction(switchActionName);
			PendingIntent pIntentSwitch = PendingIntent.getBroadcast(context, 0, intentSwitch, PendingIntent.FLAG_IMMUTABLE);
			widgetView.setOnClickPendingIntent(R.id.imgSwitch, pIntentSwitch);
	        
	        //open portal action
	        Intent intentGo = new Intent(context, WifiButtonProvider1.class);
	        intentGo.setAction(goActionName);
	        intentGo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pIntentGo = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentGo, PendingIntent.FLAG_IMMUTABLE);
	        widgetView.setOnClickPendingIntent(R.id.imgWifi, pIntentGo);

			// The icon is picked before searchFrame is incremented below, so the frame shown
			// equals the counter's value at this point.
			widgetView.setImageViewResource(R.id.imgWifi, getButtonIcon(lastState));
	        widgetView.setImageViewResource(R.id.imgSwitch, getSwitchIcon(lastState));

			appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
			
			if (lastState == EWifiStatus.WS_SEARCH)
			{
				// For example, with the counter at 2, image 2 is drawn, the counter becomes 3 and
				// one more redraw is queued. That redraw shows image 3 and raises the counter to
				// 4, which ends the queuing.
				if (++searchFrame < 4)
				{
					Timer t = new Timer();
					t.schedule(new TimerTask() 
					{
						@Override
						public void run() 
						{
							// The delayed broadcast reaches onReceive, where the force extra makes
							// updateWidgets draw even though the state is unchanged.
							Intent intent = new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(context.getPackageName());
							intent.putExtra("force", true);
							context.sendBroadcast(intent);
						}
					}, 1000);
				}
			}
		}
	}
	
	/**
	 * определяет ресурс картинки, соответствующей состоянию
	 */
	private int getButtonIcon(EWifiStatus state)
	{
		// Stays 0 for any state without a branch.
		int nRes = 0;
		switch (state)
		{
		case WS_SEARCH:
			switch (searchFrame)
			{
			case 0: nRes = R.drawable.widget_btn1_src0; break;
			case 1: nRes = R.drawable.widget_btn1_src1; break;
			case 2: nRes = R.drawable.widget_btn1_src2; break;
			case 3: nRes = R.drawable.widget_btn1_src3; break;
			// Values past 3 keep the last search image.
			default: nRes = R.drawable.widget_btn1_src3; break;
			}
			break;
		case WS_CONNECTED:
			nRes = R.drawable.widget_btn1_on;
			break;
		case WS_OFF:
			searchFrame = 0;
			nRes = R.drawable.widget_btn1_off;
			break;
		}
		return nRes;
	}
	
	/**
	 * определяет ресурс картинки, соответствующей состоянию
	 */
	private int getSwitchIcon(EWifiStatus state)
	{
		int nRes = 0;
		switch (state)
		{
		// Searching and connected share the on switch; a pending press selects the pressed image
		// once and clears the flag.
		case WS_SEARCH:
		case WS_CONNECTED:
			if (switchPending) {
				switchPending = false;
				nRes = R.drawable.widget_switch1_on_pr;
			}
			else {
				nRes = R.drawable.widget_switch1_on;
			}
			break;
		case WS_OFF:
			if (switchPending) {
				switchPending = false;
				nRes = R.drawable.widget_switch1_off_pr;
			}
			else {
				nRes = R.drawable.widget_switch1_off;
			}
			break;
		}
		return nRes;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		String action = intent.getAction();
		// Taps are ignored while a press is pending. The forced refresh shows the pressed image,
		// and only then is Wi-Fi toggled.
		if (switchActionName.equals(action) && !switchPending) 
		{
			switchPending = true;
			refreshWidgets(context, true);
			
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// The refresh ran before this toggle, so the new Wi-Fi state is drawn on a later
			// redraw.
			if (wm.isWifiEnabled())
			{
				wm.setWifiEnabled(false);
				if (SettingsCommon.bUseGoogleAnalytics)
				{
					EventCollector.createGAEvent("widgets", "button_switch_new", "switch off", 1L);
				}
			}
			else
			{
				wm.setWifiEnabled(true);
				if (SettingsCommon.bUseGoogleAnalytics)
				{
					EventCollector.createGAEvent("widgets", "button_switch_new", "switch on", 1L);
				}
			}
		}
		else if (goActionName.equals(action))
		{
			//открываем портал
			if (SettingsCommon.bUseGoogleAnalytics)
			{
				EventCollector.createGAEvent("widgets", "switcher_new_go", "switcher: open portal", 1L);
			}
			
			Intent intentPortal = new Intent(context, PortalActivity.class);
			// Starting an activity from a receiver context needs a new task.
			intentPortal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentPortal);
		}
		else if (Intents.INTENT_UPDATE_WIDGETS.equals(action))
		{
			//по сигналу
			refreshWidgets(context, intent.getBooleanExtra("force", false));
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);
		// Clearing the flag lets a later onEnabled send the install event again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(widgetEventKey, false).commit();
		if (SettingsCommon.bUseGoogleAnalytics)
		{
			EventCollector.createGAEvent("widgets", "delete", "switcher_new_delete", 1L);
		}
	}
}
