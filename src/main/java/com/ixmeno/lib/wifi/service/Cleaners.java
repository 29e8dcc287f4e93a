/*
 * Starts background cleanup of the network cache, the geo cache and the device's saved Wi-Fi
 * configurations, each on its own thread. Each kind keeps its last thread in a static slot, and a
 * new thread starts only when that slot is empty or its thread has finished, so repeat calls while
 * a cleanup runs start nothing. The Wi-Fi cleanup runs only after the disclaimer is agreed. It
 * matches each saved configuration to a cached network, and once that network is stale it removes
 * it from the system, from the record of added networks and from the notifications unit.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.DbNetworkCache;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Runs cleaning tasks for db and wifi config
 * */
public class Cleaners
{
	/**
	 * There is one slot per cleanup kind, holding the last thread started for it; startThread
	 * alone reads and replaces the slots.
	 */
	private static AtomicReference<Thread> oNetworkDbCleanerThread	= new AtomicReference<Thread>(null);
	private static AtomicReference<Thread> oMapDbCleanerThread		= new AtomicReference<Thread>(null);
	private static AtomicReference<Thread> oWifiConfigCleanerThread	= new AtomicReference<Thread>(null);

	public static void cleanNetworkDb(Context oContext)
	{
		startThread(oNetworkDbCleanerThread, 
				new NetworkDbCleanTask(oContext));
	}

	public static void cleanMapDb(Context oContext)
	{
		startThread(oMapDbCleanerThread, 
				new MapDbCleanTask(oContext));
	}

	public static void cleanWifiConfig(Context oContext)
	{
		if (SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
			startThread(oWifiConfigCleanerThread, 
					new WifiConfigCleanTask(oContext));
	}

	/**
	 * Starts oTask on a fresh thread unless the thread in oRef is still alive; a finished thread
	 * is replaced, not restarted, since a Java thread can run only once.
	 */
	private static void startThread(AtomicReference<Thread> oRef, Runnable oTask)
	{
		Thread oThread = oRef.get();
		Log.vStackTrace();
		if (oThread == null || (oThread != null && !oThread.isAlive()))
		{
			oThread = new Thread(oTask);
			oThread.start();
			oRef.set(oThread);
		}
	}

	/**
	 * Deletes old rows from the geo cache; clearOldData decides what counts as old.
	 */
	private static class MapDbCleanTask implements Runnable
	{
		private Context oContext;

		public MapDbCleanTask(Context oContext)
		{
			this.oContext = oContext;
		}

		@Override
		public void run()
		{
			DbGeoCache.getInstance(oContext).clearOldData();
		}
	}

	/**
	 * Deletes old rows from the network cache through clearOldData.
	 */
	private static class NetworkDbCleanTask implements Runnable
	{
		private Context oContext;

		public NetworkDbCleanTask(Context oContext)
		{
			this.oContext = oContext;
		}

		@Override
		public void run()
		{
			DbNetworkCache.getInstance(oContext).clearOldData();
		}
	}

	/**
	 * Walks the system's saved Wi-Fi configurations and removes stale ones that were recorded as
	 * added and are not marked own.
	 */
	private static class WifiConfigCleanTask implements Runnable
	{
		private Context oContext;

		public WifiConfigCleanTask(Context oContext)
		{
			this.oContext = oContext;
		}

		@Override
		public void run()
		{
			Log.d("WiFi config CLEAN TASK started");
			NetworkNotificationsUnit oNetworkNotificationsUnit = NetworkNotificationsUnit.getInstance(oContext);
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			// A null list is logged as Wi-Fi being off, and nothing is changed.
			List<WifiConfiguration> oList = wifi.getConfiguredNetworks();
			boolean		bNeedToSave = false;

			if (oList != null)
			{
				// for each network - check if database contains info about it
				for (WifiConfiguration oConfig : oList)
					if (oConfig.status != WifiConfiguration.Status.CURRENT)
					{				//if currently connected - ignore
						Log.d("Analyzing SSID=\""+oConfig.SSID+"\"");
						Network		oNetwork	= null;
						String 		sSSID		= oConfig.SSID;
						String 		sBSSID		= oConfig.BSSID;

						if (!TextUtils.isEmpty(sSSID))
						{							//look only for ssid known networks
							// Builds the cache key from the SSID without its quotes: "Cafe" with
							// no BSSID gives Cafe%, a pattern for readBestNetworkLike, and with a
							// BSSID gives Cafe: followed by the BSSID for an exact readNetwork
							// lookup.
							String sKey = sSSID.replaceAll("\"", "") + (TextUtils.isEmpty(sBSSID)? "%" : (":" + sBSSID));
							//search network in ixmeno db
							if (TextUtils.isEmpty(sBSSID))
								oNetwork = DbNetworkCache.getInstance(oContext).readBestNetworkLike(sKey);
							else 
								oNetwork = DbNetworkCache.getInstance(oContext).readNetwork(sKey);

							// Only networks that are both found in the cache and recorded in
							// DBNetworksInSystem are candidates; any other saved configuration is
							// left alone.
							if ((oNetwork != null) && (DBNetworksInSystem.getInstance(oContext).contains(oNetwork)))
							{				//if network is created by ixmeno - may delete
								Log.d("Network is created by IXMENO.\n" + oNetwork.getNetworkFullDesc());
								if (oNetwork.isOwn())
								{
									Log.d(" - is OWN. Skipping.");
								}
								else
								{		
									boolean bOpen = false;
									//identify time for removing old connections
									//	if an open network
									long nTTL = 60 * 60 * 1000;
									// Open means no key management (KeyMgmt.NONE) and no auth
									// algorithms. Open networks get 1 hour, or 14 days
									// (1,209,600,000 ms) with additional info.
									if (oConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && oConfig.allowedAuthAlgorithms.isEmpty())
									{
										bOpen = true;
										nTTL = oNetwork.getHasAdditionalInfo() ? 14 * 24 * 60 * 60 * 1000 : nTTL; //two weeks or hour
									}
									else	//if password protected
										bOpen = false;
									long nNow = Dates.getTimeNow();
									// Stale means not connected for longer than the TTL (open) or
									// 3 days, 259,200,000 ms (protected), and not updated in the
									// last 15 minutes; an open network without extra info, last
									// connected 2 hours ago and updated 20 minutes ago, is
									// deleted.
									if ((nNow - oNetwork.getLastTimeConnected() > (bOpen? nTTL : 3 * 24 * 60 * 60 * 1000)) && 
											(nNow - oNetwork.getLastTimeUpdated() > 15 * 60 * 1000)
											)
									{
										Log.d(" - is OLD. Deleting.");
										// These three removals keep the system config, the
										// added-networks record and the notifications unit in
										// step.
										wifi.removeNetwork(oConfig.networkId);
										bNeedToSave = true;
										DBNetworksInSystem.getInstance(oContext).deleteNetwork(oNetwork);
										oNetworkNotificationsUnit.cropConnection(oNetwork);
									}
								}
							}
						}
					}
				// Saves the configuration once after the loop, and only when something was
				// removed.
				if (bNeedToSave)
					wifi.saveConfiguration();
			}
			else
			{
				Log.d("WiFi is off");
			}
		}
	}
}
