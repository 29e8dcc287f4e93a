/*
 * Decides from the last battery broadcast whether the battery state allows connections.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** состояние батареи: подключения разрешены при зарядке или заряде от 20% */
public class BatteryUnit
{
	private static final int MIN_PERCENT = 20;
	private Context oContext;

	public BatteryUnit(Context oContext)
	{
		this.oContext = oContext;
	}

	public boolean isOk()
	{
		// A null receiver returns the sticky battery intent without registering anything.
		Intent oState = oContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// If no battery state is available, connections are allowed.
		if (oState == null) return true;
		int nStatus = oState.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Charging or full is enough, whatever the level.
		if (nStatus == BatteryManager.BATTERY_STATUS_CHARGING || nStatus == BatteryManager.BATTERY_STATUS_FULL) return true;
		int nLevel = oState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int nScale = oState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Integer percent: level 15 of 100 gives 15, below 20, so false; 50 of 255 gives 19, so
		// also false. Missing or invalid extras give true.
		return nLevel < 0 || nScale <= 0 || nLevel * 100 / nScale >= MIN_PERCENT;
	}

	public void destroy()
	{
		// Drops the context reference.
		oContext = null;
	}
}
