/*
 * Tells whether the last server exchange, read from SimpleDataWifi, is more than a day old.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

/** Whether the networks must be exchanged with the server at once, out of the hourly turn. */
public class ForcedExchange
{
	/** a day without an exchange */
	private static final long MAX_AGE_MS = 24 * 3600000L;
	private final Context oContext;

	public ForcedExchange(Context oContext)
	{
		this.oContext = oContext;
	}

	public boolean isNeeded()
	{
		// Example: a last exchange 25 hours ago gives 25 h > 24 h, so true; one 23 hours ago gives
		// false.
		return Dates.getTimeNow() - SimpleDataWifi.getInstance(oContext).getLastServerExchange() > MAX_AGE_MS;
	}
}
