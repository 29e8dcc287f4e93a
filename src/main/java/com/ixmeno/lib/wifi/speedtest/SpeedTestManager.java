/*
 * Shows or hides a notification that leads to SpeedTestActivity, depending on whether the
 * connected Wi-Fi network's last stored speed check in DbNotifications is older than the period in
 * SimpleDataWifi. One instance is shared through getInstance, and refresh is the entry point that
 * decides before calling showNotification.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.SpeedTestActivity;
import com.ixmeno.lib.wifi.utils.DbNotifications;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

import org.json.JSONObject;

/**
 * Напоминание о замере скорости подключенной Wi-Fi сети, если сеть не замерялась за последние сутки.
 */
public class SpeedTestManager
{
	/**
	 * Fixed id, so a repeated notify replaces the earlier notification and suppress removes it.
	 */
	private static final int NOTIFY_ID = 300;
	private static SpeedTestManager oSelf = null;
	private final Context oContext;

	private SpeedTestManager(Context oContext)
	{
		this.oContext = oContext;
	}

	/**
	 * Keeps the application context so the singleton does not hold on to an activity.
	 */
	public static synchronized SpeedTestManager getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new SpeedTestManager(oContext.getApplicationContext());
		return oSelf;
	}

	/** bForce - напомнить даже о сети, замеренной недавно */
	public void refresh(boolean bForce)
	{
		WifiInfo oInfo = ((WifiManager) oContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		String sSSID = oInfo == null ? null : oInfo.getSSID();
		// No SSID or network id -1 means no connected network, so the reminder is removed.
		if (sSSID == null || oInfo.getNetworkId() == -1)
		{
			showNotification(false);
			return;
		}
		// stored unquoted, as SpeedTestFragment.notifyCheck puts it
		JSONObject oLast = DbNotifications.getInstance(oContext).getData(sSSID.replaceAll("\"", ""));
		// With no record or no timestamp, the time is 0, so the reminder is due.
		long nLast = oLast == null ? 0 : oLast.optLong("timestamp", 0);
		// Example: with a 24-hour period, a check 30 hours ago shows the reminder, while one 10
		// hours ago hides it unless bForce is set.
		showNotification(bForce || Dates.getTimeNow() - nLast > SimpleDataWifi.getInstance(oContext).getSpeedNotifyPeriod());
	}

	public void showNotification(boolean bShow)
	{
		if (!bShow)
		{
			IxmenoServiceBase.suppressNotify(oContext, NOTIFY_ID);
			return;
		}
		// The extra marks that the screen was opened from the notification.
		Intent oIntent = new Intent(oContext, SpeedTestActivity.class).putExtra("from_notification", true);
		IxmenoServiceBase.doNotify(oContext, oContext.getString(R.string.app_name),
				oContext.getString(R.string.speedtest_notify), oIntent, R.drawable.icon, NOTIFY_ID);
	}
}
