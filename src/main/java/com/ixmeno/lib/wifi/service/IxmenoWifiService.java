package com.ixmeno.lib.wifi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixmeno.lib.base.Actions;
import com.ixmeno.lib.base.DebugLog;
import com.ixmeno.lib.core.ModuleCore;
import com.ixmeno.lib.notify.BaseNotifyService;
import com.ixmeno.lib.notify.ServiceRegistry;

/**
 * Registers the service modules and keeps an hourly ALARM_HOUR broadcast scheduled while the
 * service exists.
 */
public class IxmenoWifiService extends BaseNotifyService {

	@Override
	public void onCreate() {
		DebugLog.log("onCreate");
		// The modules are registered before super.onCreate() runs.
		ServiceRegistry.register(new ServiceModuleA());
		ServiceRegistry.register(new ServiceModuleB());
		ServiceRegistry.register(new ModuleCore());
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(Actions.ALARM_HOUR); 
		DebugLog.log("Setting intent: " + Actions.ALARM_HOUR);
	    // Request code 0 and the same action give the same PendingIntent that onDestroy rebuilds,
	    // so cancel() matches this alarm.
	    PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.setRepeating(AlarmManager.RTC_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pi);
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		DebugLog.log("onDestroy");
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(Actions.ALARM_HOUR); 
		DebugLog.log("Setting intent: " + Actions.ALARM_HOUR);
	    // This must equal the PendingIntent from onCreate (same action, request code 0) or
	    // cancel() removes nothing.
	    PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(pi);
	    super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	


}
