/*
 * Background service that registers three plugins with Plugins and keeps an hourly repeating
 * wake-up broadcast alive while it exists. onCreate schedules the alarm and onDestroy cancels it.
 * Both build an identical PendingIntent, so the cancel matches the one scheduled.
 */
package com.ixmeno.lib.wifi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixmeno.lib.service.BalancePlugin;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;

public class IxmenoWifiService extends IxmenoServiceBase {

	@Override
	public void onCreate() {
		Log.d("onCreate");
		Plugins.register(new WifiLogicPlugin());
		Plugins.register(new WifiMapPlugin());
		Plugins.register(new BalancePlugin());
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// setPackage limits delivery to receivers inside this app.
		Intent i = new Intent(Intents.INTENT_ALARM_HOUR).setPackage(getPackageName()); 
		Log.d("Setting intent: " + Intents.INTENT_ALARM_HOUR);
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent
	    // rather than adding a second one.
	    PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    // The first alarm fires immediately and then every hour of elapsed realtime. It wakes the
	    // device if it is asleep.
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pi);
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d("onDestroy");
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Must equal the intent built in onCreate (same action and package) with the same request
		// code, or cancel would not find the scheduled alarm.
		Intent i = new Intent(Intents.INTENT_ALARM_HOUR).setPackage(getPackageName()); 
		Log.d("Setting intent: " + Intents.INTENT_ALARM_HOUR);
	    PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    am.cancel(pi);
	    super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	


}
