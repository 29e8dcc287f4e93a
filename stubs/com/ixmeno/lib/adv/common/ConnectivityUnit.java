// Stand-in for the maker's ad SDK (com.ixmeno.lib.adv, not served): its connectivity check.
package com.ixmeno.lib.adv.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUnit
{
	public static boolean hasConnected(Context oContext)
	{
		NetworkInfo oInfo = ((ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return oInfo != null && oInfo.isConnected();
	}
}
