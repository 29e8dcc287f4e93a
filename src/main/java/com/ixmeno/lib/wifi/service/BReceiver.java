/*
 * Dispatches broadcasts by action string. Boot, the hourly alarm and a package replacement whose
 * data URI names com.ixmeno.wifi all start the configured service. A feature-return broadcast of
 * type "ar" posts a notification. Wi-Fi network or radio state changes refresh the
 * SpeedTestManager singleton without starting anything.
 */
package com.ixmeno.lib.wifi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.speedtest.SpeedTestManager;
import com.ixmeno.lib.wifi.utils.DelayedStarter;

/**
 * Entry point for boot, package-update, hourly-alarm, feature-return and Wi-Fi state broadcasts;
 * each branch either starts the service class in SettingsCommon.cServiceClass or acts directly.
 */
public class BReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("!!!", "BReceiver: appInfo: " + context.getApplicationInfo().processName);
		Log.d("!!!", "BReceiver: intent received: " + intent.getAction());
		
		// Boot and package-replaced are matched exactly, while the alarm and feature-return
		// branches match by substring. Any action containing both fragments qualifies, whatever
		// its prefix.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			com.ixmeno.lib.utils.Log.d("intent SYSTEM START received");
			startWifiService(context);
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			// Runs for every replaced package, before the package check below.
			new DelayedStarter(context, "time_to_rate").setStartTime(1L);
        	// The service is restarted only when the replaced package's data URI contains
        	// com.ixmeno.wifi.
        	if (intent.getDataString().contains("com.ixmeno.wifi")) {
        		startWifiService(context);
        	}
		} else if (intent.getAction().contains("com.ixmeno.wifi") && intent.getAction().contains("intents.ALARM_HOUR")){
			com.ixmeno.lib.utils.Log.d("intent alarm received");
			startWifiService(context);
		} else if (intent.getAction().contains("com.ixmeno.wifi") && intent.getAction().contains("intents.NEW_FEATURE_RETURN")){
			com.ixmeno.lib.utils.Log.d("intent alarm NEW FEATURE received");
			// hasExtra is tested first so that getStringExtra is not dereferenced when the extra
			// is absent. Any type other than "ar" is ignored.
			if (intent.hasExtra("type") && intent.getStringExtra("type").equals("ar")) {
				Intent notification_intent = GrandActivityBase.createIntent(context.getApplicationContext(), PortalActivity.class, "update", null, null, -1L, -1L);
				IxmenoServiceBase.doNotify(context, context.getString(R.string.app_name), context.getString(R.string.ar_countdown_notify), notification_intent, R.drawable.ar_notify, 200);
			}

		}else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) 
				|| intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			com.ixmeno.lib.utils.Log.d("martenToolbar on state changed");
			// Passes false to refresh and does not start the service.
			SpeedTestManager.getInstance(context).refresh(false);
		}
			
		
	}
	
	/**
	 * Starts whatever class SettingsCommon.cServiceClass holds. If that service is already
	 * running, Android delivers a new onStartCommand instead of creating a second instance.
	 */
	private void startWifiService(Context context) {
		context.startService(new Intent(context, SettingsCommon.cServiceClass));
	}

}
