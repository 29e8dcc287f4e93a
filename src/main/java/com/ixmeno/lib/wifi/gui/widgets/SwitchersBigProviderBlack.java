/*
 * Draws a home-screen widget with a row of five switch buttons and handles their clicks. Each
 * button sends a broadcast back to this same provider, carrying the button's index. onReceive
 * toggles WiFi for index 0 and only logs the other indices. After any received broadcast, the
 * views of every placed instance are rebuilt, so the WiFi icon follows the current state.
 * onEnabled and onDeleted keep an install flag in the default preferences and, when analytics is
 * on, report install and delete events.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;

/**
 * Провайдер виджета с кнопками переключателей.
 * Сейчас действует только кнопка WiFi.
 */
public class SwitchersBigProviderBlack extends AppWidgetProvider {
    
    /**
     * Default-preferences key for the install flag. onEnabled sets it to true and onDeleted sets
     * it back to false.
     */
    public static String 	PREF_NAME_INSTALLED = "SwitchersBig_event";
    public static String 	WID_NAME_INSTALLED  = "switchers_big";
    
    public static String 	ACTION_WIDGET_RECEIVER_GO = "ActionWifiReceiver_Go2";
    
    private SharedPreferences oPrefs;

    
    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    	updateViews(context, true);
    	// The flag limits the install event to once per enable, until onDeleted clears it. For
    	// example, placing the widget, deleting it and placing it again reports two installs.
    	if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NAME_INSTALLED, false))
    	{
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NAME_INSTALLED, true).commit();
    		//Google analytics
    		if (SettingsCommon.bUseGoogleAnalytics)  
    		{
    			EventCollector.createGAEvent("widgets", "install", WID_NAME_INSTALLED + "_install", 1l);
    		}
    	}
    }   
            
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
    	updateViews(context, appWidgetManager, appWidgetIds, false);
	}


    public void updateViews(Context context, boolean bForce) 
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		// Asks the manager for every instance of this provider, so all placed copies get the same
		// views.
		updateViews(context, widgetManager, widgetManager.getAppWidgetIds(new ComponentName(context, SwitchersBigProviderBlack.class)), bForce);
	}

    public void updateViews(Context context, AppWidgetManager widgetManager, int[] appWidgetIds, boolean bForce)
    {
    	// Every call builds a new RemoteViews and sets all click intents and the icon on it,
    	// because updateAppWidget replaces the views it is given rather than merging them.
    	RemoteViews oViews = new RemoteViews(context.getPackageName(), R.layout.widget_switchers_big_black);
        // Button indices 0 to 4 map to wifi, conn, gprs, bluetooth and gps, in that order. The
        // switch in onReceive uses the same numbers.
        oViews.setOnClickPendingIntent(R.id.btn_wifi, getTitleActionIntent(context, 0));
        oViews.setOnClickPendingIntent(R.id.btn_conn, getTitleActionIntent(context, 1));
        oViews.setOnClickPendingIntent(R.id.btn_gprs, getTitleActionIntent(context, 2));
        oViews.setOnClickPendingIntent(R.id.btn_bluetooth, getTitleActionIntent(context, 3));
        oViews.setOnClickPendingIntent(R.id.btn_gps, getTitleActionIntent(context, 4));
        
        // Only the WiFi button's image depends on live state; the other buttons keep their layout
        // images.
        oViews.setImageViewResource(R.id.btn_wifi, getResImageWifi(context));
        
        widgetManager.updateAppWidget(appWidgetIds, oViews);
    }
	
	private int getResImageWifi(Context context)
	{
		WifiManager oMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Picks the _pr drawable when WiFi is enabled and the _np drawable otherwise.
		return oMan.isWifiEnabled() ? R.drawable.icon_wifi_pr : R.drawable.icon_wifi_np;
	}
	
	private int getResImageConnectivity(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return R.drawable.icon_wifi_np;
	}
	
	private PendingIntent getTitleActionIntent(Context context, int nButton)
	{
		Intent oTitleIntent = new Intent(context, SwitchersBigProviderBlack.class);
		oTitleIntent.setAction("com.ixmeno.wifil.intents.UPDATE_SW_BIG_WIDGET");
		oTitleIntent.putExtra("button", nButton);
		// The request code is 100 + nButton, giving 100 to 104. The five intents differ only in
		// their extras, so they count as equal when PendingIntents are matched. With one shared
		// request code, FLAG_UPDATE_CURRENT would overwrite a single PendingIntent, and every
		// button would send the last index set, 4.
		return PendingIntent.getBroadcast(context, 100 + nButton, oTitleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass routes standard widget broadcasts to onUpdate, onEnabled and onDeleted.
        // The custom action is not one of these and is handled below.
        super.onReceive(context, intent);
        
        String sAction = intent.getAction();
        // The action string must match the one set in getTitleActionIntent.
        if (!TextUtils.isEmpty(sAction) && (sAction.equals("com.ixmeno.wifil.intents.UPDATE_SW_BIG_WIDGET")))
        {
        	oPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        	if (intent.hasExtra("button"))
        	{
        		// If the extra is missing, nothing is toggled. The default of -1 matches no case.
        		int nButton = intent.getIntExtra("button", -1);
        		Log.d("got extra button = " + nButton);
        		switch(nButton)
        		{
        		case 0:

        			Log.d("clicked on wifi button.");
        			WifiManager oMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        			// Flips the current state: enabled becomes disabled, and disabled becomes
        			// enabled.
        			oMan.setWifiEnabled(!oMan.isWifiEnabled());
        			
        			break;

        		case 1:
        			Log.d("clicked on Connectivity button.");
        			break;

        		case 2:
        			Log.d("clicked on 2G/3G/4G button.");
        			break;

        		case 3:
        			Log.d("clicked on bluetooth button.");
        			break;

        		case 4:
        			Log.d("clicked on GPS button.");
        			break;

        		}
        	}
        }
        else if (ACTION_WIDGET_RECEIVER_GO.equals(sAction))
        {
        }
        // Runs for every broadcast, including system ones already handled by super, so the WiFi
        // icon is redrawn after a click. The "force" extra defaults to false.
        updateViews(context, intent.getBooleanExtra("force", false));
    }
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	super.onDeleted(context, appWidgetIds);
    	// Clears the install flag, so the next onEnabled reports an install again.
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NAME_INSTALLED, false).commit();
    	//Google analytics
		if (SettingsCommon.bUseGoogleAnalytics) 
		{
    		EventCollector.createGAEvent("widgets", "delete", WID_NAME_INSTALLED + "_delete", 1l);
		}
    }
}
