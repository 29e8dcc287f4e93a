/*
 * Remembers, in SharedPreferences as one string set under "keys", which networks the app itself
 * added to the system Wi-Fi configuration. One instance is shared, and each method reads the
 * current set on every call.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmeno.lib.wifi.service.Network;

import java.util.HashSet;
import java.util.Set;

/** сети, которые приложение само добавило в системную конфигурацию Wi-Fi (по ключу сети) */
public class DBNetworksInSystem
{
	private static DBNetworksInSystem oSelf = null;
	private final SharedPreferences oData;

	private DBNetworksInSystem(Context oContext)
	{
		oData = oContext.getSharedPreferences("ixmeno_wifi_networks_in_system", Context.MODE_PRIVATE);
	}

	public static synchronized DBNetworksInSystem getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new DBNetworksInSystem(oContext.getApplicationContext());
		return oSelf;
	}

	public synchronized boolean contains(Network oNetwork)
	{
		// A missing set counts as empty.
		return oData.getStringSet("keys", new HashSet<String>()).contains(oNetwork.getKey());
	}

	public synchronized void addNetwork(Network oNetwork)
	{
		// The set returned by getStringSet must not be modified, so a copy is edited and written
		// back; synchronized keeps two concurrent edits from losing a key.
		Set<String> oKeys = new HashSet<String>(oData.getStringSet("keys", new HashSet<String>()));
		oKeys.add(oNetwork.getKey());
		oData.edit().putStringSet("keys", oKeys).apply();
	}

	public synchronized void deleteNetwork(Network oNetwork)
	{
		Set<String> oKeys = new HashSet<String>(oData.getStringSet("keys", new HashSet<String>()));
		oKeys.remove(oNetwork.getKey());
		oData.edit().putStringSet("keys", oKeys).apply();
	}
}
