/*
 * Turns Android Wi-Fi and connectivity broadcasts into calls on two optional listeners. resume()
 * registers one receiver for six actions and pause() unregisters it, so a receiver exists only
 * between those two calls. On each broadcast the receiver may first report the adapter state from
 * getWifiState(). It then always reports network state. For RSSI changes it sends the BSSID with
 * the new level from the intent. For any other action it sends the BSSID, status and RSSI that
 * getCurrentNetworkState() fills in. The listener fields are plain references read on every
 * broadcast and can be replaced at any time.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixmeno.lib.service.IxmenoServiceBase.ENetworkStatus;
import com.ixmeno.lib.service.IxmenoServiceBase.EWifiStatus;
import com.ixmeno.lib.utils.Log;

import java.util.concurrent.atomic.AtomicReference;

public class WifiActivityListener
{
	public static abstract class OnWifiStateListener
	{
		public abstract void onWifiState(EWifiStatus eState);
	}

	public static abstract class OnNetworkStateListener
	{
		public abstract void onNetworkState(String sKey, ENetworkStatus eState, int nNetworkLevel);
	}

	private Context oContext;
	private WiFiStateBroadcastReceiver oReceiver;

	OnWifiStateListener onWifiStateListener = null;
	OnNetworkStateListener onNetworkStateListener = null;

	public WifiActivityListener(Context oContext)
	{
		this.oContext = oContext;
	}

	public void resume()
	{
		// A non-null oReceiver means a registration is live, so a second resume() without a
		// pause() does not register a duplicate receiver.
		if (oReceiver == null)
		{
	        //создаем фильтр
	        IntentFilter filter = new IntentFilter();	

	        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
	        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
	        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

	        //регистрируем наш ресивер
	        oReceiver = new WiFiStateBroadcastReceiver();
	        oContext.registerReceiver(oReceiver, filter);
		}
	}
	
	public void pause()
	{
        //дерегистрируем
        oContext.unregisterReceiver(oReceiver);
        // Clearing the field lets the next resume() create and register a fresh receiver.
        oReceiver = null;
	}

	/**
	 * WiFi broadcast receiver
	 */
	public class WiFiStateBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			String sAction = intent.getAction();
			
			// Connectivity and adapter-state broadcasts both trigger a fresh query of the system
			// services rather than reading intent extras; the other four actions skip the Wi-Fi
			// state report.
			if (sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) || sAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				fireWifiState( getWifiState() );
			}

			//узнаем уровень сети, если была смена уровня
			if (sAction.equals(WifiManager.RSSI_CHANGED_ACTION))
			{
				WifiManager oWM = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
				android.net.wifi.WifiInfo oInfo = oWM.getConnectionInfo();
				// If the intent has no EXTRA_NEW_RSSI, -200 is passed on as the level.
				int nLevel = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
				// The status is null on this path, so network listeners must accept a null
				// ENetworkStatus for level-only updates. The key here is the bare BSSID, not the
				// SSID:BSSID form of getCurrentNetworkKey().
				fireNetworkState(oInfo.getBSSID(), null, nLevel);				
			}
			else
			{//или тип соединения
				// The AtomicReferences serve only as out-parameters, so one call can return three
				// values.
				AtomicReference<String> oBssid = new AtomicReference<String>();
				AtomicReference<ENetworkStatus> eStatus = new AtomicReference<ENetworkStatus>();
				AtomicReference<Integer> nLevel = new AtomicReference<Integer>();
				getCurrentNetworkState(oBssid, eStatus, nLevel);
				// getCurrentNetworkState always sets all three references, so unboxing nLevel to
				// int does not meet a null.
				fireNetworkState(oBssid.get(), eStatus.get(), nLevel.get());
			}
		}
	}

	/**
	 * Return current WiFi state (on, off, etc.)
	 * @return state
	 */
	public EWifiStatus getWifiState()
	{
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		boolean bWifiEnabled = oWifiManager.isWifiEnabled();
		EWifiStatus eState;
		if (bWifiEnabled)
		{
			ConnectivityManager oConnManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo oNetwork = oConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
			// When Wi-Fi is enabled but its NetworkInfo is not connected, the result is WS_SEARCH.
			// For example, the radio is on but no network has been joined yet.
			if (oNetwork.isConnected())
				eState = EWifiStatus.WS_CONNECTED;
			else
				eState = EWifiStatus.WS_SEARCH;
		}
		else
		{
			eState = EWifiStatus.WS_OFF;
		}

		return eState;
	}

	/**
	 * Return key (SSID:BSSID) of the currently connected WiFi network
	 * @return key or null if not connected via WiFi
	 */
	public String getCurrentNetworkKey()
	{
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo oWifiInfo = oWifiManager.getConnectionInfo();
		SupplicantState eState = oWifiInfo.getSupplicantState();
		
		// A key is returned only when both checks pass. If the supplicant has completed but mobile
		// data is the active network, the result is null.
		if (eState == SupplicantState.COMPLETED)//подключена и идентифицирована
		{
			ConnectivityManager connManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo oActNet = connManager.getActiveNetworkInfo();
			if (oActNet != null && oActNet.getType() == ConnectivityManager.TYPE_WIFI)//подключена в данный момент по WiFi!
			{
				return oWifiInfo.getSSID() + ":" + oWifiInfo.getBSSID();				
			}
		}
		
		return null;
	}

	/**
	 * Fill current WiFi network BSSID, state (connected, not connected, etc.) and RSSI level
	 */
	public void getCurrentNetworkState(AtomicReference<String> oOutBssid, AtomicReference<ENetworkStatus> oOutStatus, AtomicReference<Integer> oOutLevel)
	{
		WifiManager oWifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo oWifiInfo = oWifiManager.getConnectionInfo();
		SupplicantState eState = oWifiInfo.getSupplicantState();
		
		ENetworkStatus eOutState;
		// BSSID and RSSI are filled whatever the supplicant state, so they can describe a network
		// that is not yet connected.
		oOutBssid.set(oWifiInfo.getBSSID());
		oOutLevel.set(oWifiInfo.getRssi());
		
		Log.d("Current network: "+oWifiInfo.getSSID()+"supplicant: " + eState);
		
		// Association and handshake states map to NS_CONNECTING. COMPLETED maps to NS_CONNECTED
		// only when Wi-Fi is the active network, otherwise NS_CONNECTING. Every other state, for
		// example DISCONNECTED or SCANNING, maps to NS_NOT_CONNECTED.
		switch (eState)
		{
			case ASSOCIATED:
			case ASSOCIATING:
			case FOUR_WAY_HANDSHAKE:
			case GROUP_HANDSHAKE:
				eOutState = ENetworkStatus.NS_CONNECTING;
				break;
				
			case COMPLETED:
				ConnectivityManager connManager = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
				NetworkInfo oActNet = connManager.getActiveNetworkInfo();
				if (oActNet != null && oActNet.getType() == ConnectivityManager.TYPE_WIFI)//подключена в данный момент по WiFi!
				{
					eOutState = ENetworkStatus.NS_CONNECTED;
				}
				else
					eOutState = ENetworkStatus.NS_CONNECTING;
				
				break;	
				
			default:
				eOutState = ENetworkStatus.NS_NOT_CONNECTED;
				break;
		}
		
		oOutStatus.set(eOutState);
	}

	private void fireWifiState(EWifiStatus eState)
	{
		// Broadcasts that arrive before a listener is set are dropped, not queued.
		if (onWifiStateListener != null)
			onWifiStateListener.onWifiState(eState);
	}

	public void setOnWifiStateListener(OnWifiStateListener oListener)
	{
		onWifiStateListener = oListener;
	}

	private void fireNetworkState(String sKey, ENetworkStatus eState, int nNetworkLevel)
	{
		if (onNetworkStateListener != null)
			onNetworkStateListener.onNetworkState(sKey, eState, nNetworkLevel);
	}

	public void setOnNetworkStateListener(OnNetworkStateListener oListener)
	{
		// Replaces any earlier listener; passing null stops network reports.
		onNetworkStateListener = oListener;
	}


}
