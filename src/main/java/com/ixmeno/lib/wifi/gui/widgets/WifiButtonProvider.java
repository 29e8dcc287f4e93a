/*
 * Draws a two-part Wi-Fi widget: an icon for the Wi-Fi state, and a switch that turns Wi-Fi on or
 * off, where a tap on the icon opens PortalActivity. Taps come back as broadcasts to onReceive,
 * which toggles Wi-Fi, starts the activity, or redraws on the shared update intent. Every redraw
 * goes through updateWidgets. The receiver object lives only for one broadcast, so the last drawn
 * state, the search frame and the pressed-switch flag are kept in static fields shared by all
 * instances in the process. While the state is WS_SEARCH, updateWidgets queues delayed forced
 * redraws that step through four search images.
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

public class WifiButtonProvider extends AppWidgetProvider 
{
	static public String				switchActionName = "ActionWifiReceiver_Switch1";
	static public String				goActionName = "ActionWifiReceiver_Go1";
	/**
	 * Preference key for the install-event flag, separate from the other widgets' keys so each
	 * counts its own install.
	 */
	public static String			widgetEventKey = "WidgetSwitcher_event";
	
	/**
	 * Starts null, so the first updateWidgets call in a process always draws.
	 */
	private static EWifiStatus 				lastState;
	/**
	 * Index of the search image to draw next; only the WS_OFF branch of getButtonIcon sets it back
	 * to 0.
	 */
	private static int				searchFrame = 0;
	/**
	 * Set by a switch tap so that the next forced redraw shows the pressed switch image;
	 * getSwitchIcon clears it once that image is drawn.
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
				EventCollector.createGAEvent("widgets", "install", "switcher_old_install", 1L);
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
		final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WifiButtonProvider.class));
		updateWidgets(context, appWidgetManager, allWidgetIds, bForce);
	}

	public void updateWidgets(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean bForce) 
	{
		EWifiStatus state = new WifiActivityListener(context).getWifiState();
		// Skips the redraw when the state matches the one last drawn, unless forced.
		if ((state != lastState) || bForce)
		{
			lastState = state;
	    	
	        //set custom view
	        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_wifibutton);
	        
			//switch action
			Intent intentSwitch = new Intent(context, WifiButtonProvider.class);
			intentSwitch.setAction(switchActionName);
			PendingIntent pIntentSwitch = PendingIntent.getBroadcast(context, 0, intentSwitch, PendingIntent.FLAG_IMMUTABLE);
			widgetView.setOnClickPendingIntent(R.id.imgSwitch, pIntentSwitch);
	        
	        //open portal action
	        Intent intentGo = new Intent(context, WifiButtonProvider.class);
	        intentGo.setAction(goActionName);
	        intentGo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        PendingIntent pIntentGo = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentGo, PendingIntent.FLAG_IMMUTABLE);
	        widgetView.setOnClickPendingIntent(R.id.imgWifi, pIntentGo);

			// The icon is chosen before searchFrame is bumped below, so the image drawn matches
			// the counter's current value.
			widgetView.setImageViewResource(R.id.imgWifi, getButtonIcon(lastState));
			widgetView.setImageViewResource(R.id.imgSwitch, getSwitchIcon(lastState));

			appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
			
			if (lastState == EWifiStatus.WS_SEARCH)
			{
				// Starting from 0, image 0 is drawn, the counter becomes 1 and a redraw is queued.
				// Forced redraws then show images 1, 2 and 3. After image 3 the counter reaches 4,
				// so no timer is set and image 3 stays.
				if (++searchFrame < 4)
				{
					final Timer t = new Timer();
					t.schedule(new TimerTask() 
					{
						@Override
						public void run() 
						{
							// This forced update intent comes back through onReceive, which
							// redraws every instance even though the state has not changed.
							Intent intent = new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(context.getPackageName());
							intent.putExtra("force", true);
							context.sendBroadcast(intent);
							// one tick per timer: its thread ends with it
							t.cancel();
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
		// Stays 0 for any state not listed below.
		int nRes = 0;
		switch (state)
		{
		case WS_SEARCH:
			switch (searchFrame)
			{
			case 0: nRes = R.drawable.widget_btn_src0; break;
			case 1: nRes = R.drawable.widget_btn_src1; break;
			case 2: nRes = R.drawable.widget_btn_src2; break;
			case 3: nRes = R.drawable.widget_btn_src3; break;
			// A counter past 3 keeps showing the last search image.
			default: nRes = R.drawable.widget_btn_src3; break;
			}
			break;
		case WS_CONNECTED:
			nRes = R.drawable.widget_btn_on;
			break;
		case WS_OFF:
			searchFrame = 0;
			nRes = R.drawable.widget_btn_off;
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
		// Both WS_SEARCH and WS_CONNECTED draw the on switch; the pressed variant is drawn once
		// and the flag is cleared, so the next redraw shows the plain image.
		case WS_SEARCH:
		case WS_CONNECTED:
			if (switchPending) {
				switchPending = false;
				nRes = R.drawable.widget_switch_on_pr;
			}
			else {
				nRes = R.drawable.widget_switch_on;
			}
			break;
		case WS_OFF:
			if (switchPending) {
				switchPending = false;
				nRes = R.drawable.widget_switch_off_pr;
			}
			else {
				nRes = R.drawable.widget_switch_off;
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
		// A switch tap is acted on only when no pressed image is pending; the forced refresh draws
		// the pressed image and clears the flag before Wi-Fi is toggled.
		if (switchActionName.equals(action) && !switchPending) 
		{
			switchPending = true;
			refreshWidgets(context, true);

			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// Flips the current enabled state. The refresh above ran before the toggle, so the new
			// state appears only on a later redraw.
			if (wm.isWifiEnabled())
			{
				wm.setWifiEnabled(false);
				if (SettingsCommon.bUseGoogleAnalytics)
				{
					EventCollector.createGAEvent("widgets", "button_switch", "switch off", 1L);
				}
			}
			else
			{
				wm.setWifiEnabled(true);
				if (SettingsCommon.bUseGoogleAnalytics)
				{
					EventCollector.createGAEvent("widgets", "button_switch", "switch on", 1L);
				}
			}
		}
		else if (goActionName.equals(action))
		{
			//открываем портал
			if (SettingsCommon.bUseGoogleAnalytics)
			{
				EventCollector.createGAEvent("widgets", "switcher_go", "switcher: open portal", 1L);
			}
			
			Intent intentPortal = new Intent(context, PortalActivity.class);
			// A receiver's context is not an Activity, so starting one from here needs a new task.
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
		// Clearing the flag lets the next onEnabled send the install event again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(widgetEventKey, false).commit();
		if (SettingsCommon.bUseGoogleAnalytics)
		{
			EventCollector.createGAEvent("widgets", "delete", "switcher_delete", 1L);
		}
	}
}
