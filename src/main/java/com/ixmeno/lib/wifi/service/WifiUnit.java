/*
 * Tracks the device's Wi-Fi state for a service and drives connection attempts to chosen networks.
 * The constructor registers WiFiStateBroadcastReceiver, which stays active until destroy()
 * unregisters it. The receiver turns system broadcasts into listener callbacks: visible-network
 * lists, RSSI changes, connect and disconnect notices, and idle or switch-off events. connect()
 * sets the shared target fields (oCurConnectNetwork, nCurConnectCounter,
 * nLastTimeConnectionCommand), enables the system configuration, and starts CheckConnectionTask.
 * That task waits for association, probes a check page through IsReallyConnectedToInternet,
 * classifies and records the network, then clears the target fields. Most calls that change system
 * configuration only act once the disclaimer has been agreed.
 */
package com.ixmeno.lib.wifi.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.gui.AskOpenBrowserActivity;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;
import com.ixmeno.lib.wifi.utils.DBProxyPages;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * класс работает с информацией о существующей локальной сети и логическим подключением к ней
 */
public class WifiUnit
{
	/**
	 * getVisibleNetworks adds the current association, even when the scan misses it, only if its
	 * supplicant state is in this list.
	 */
	public final ArrayList<SupplicantState> 		aConnectionStateToAdd 			= new ArrayList<SupplicantState>(); 	//массив состояний подключения, для которых подключение считается попыткой подключения к сети
												
	Context 								oContext;

	/**
	 * Each listener stays null until its setter is called; most call sites test for null before
	 * use.
	 */
	OnUpdateVisibleNetworksListener 		onUpdateVisibleNetworksListener 		= null;
	OnUpdateNetworkListener 				onUpdateNetworkListener 				= null;
	OnNotificationListener					onNotificationListener					= null;
	OnNetInfoNeedListener					onNetInfoNeedListener					= null;
	OnIdleListener							onIdleListener							= null;
	OnSwitchOffListener						onSwitchOffListener						= null;
	OnConnectNewPNetListener				onConnectNewPNetListener				= null;
																					
	/**
	 * Set by connect() from elapsed realtime; isConnectedOrConnecting reports true for 10 seconds
	 * after it whatever the system says.
	 */
	private long							nLastTimeConnectionCommand				= 0;
	/**
	 * The receiver compares this network's BSSID with the current one to tell whether an
	 * authentication error belongs to our own attempt.
	 */
	private Network							oCurConnectNetwork;													//текущая сеть, к которой проиходит подключение
	/**
	 * Counts authentication errors for oCurConnectNetwork; connect() resets it, and so does the
	 * end of CheckConnectionTask.
	 */
	private int								nCurConnectCounter						= 0;
	/**
	 * Only setDontCheckTrueConnection sets this, and nothing here clears it; it makes a background
	 * login-page result start DelayedNetworkCheckTask instead of recording a failure.
	 */
	private boolean							bDontCheckTrueConnection;
	
	/**
	 * Registered in the constructor and unregistered in destroy(), so destroy() must run once for
	 * each instance.
	 */
	WiFiStateBroadcastReceiver				rcvWiFiState;
	
	/**
	 * конструктор
	 */
	@SuppressLint("NewApi")
	public WifiUnit(Context oContext)
	{
		this.oContext = oContext;
		// устанавливаем массив состояний подключения
		aConnectionStateToAdd.add(SupplicantState.FOUR_WAY_HANDSHAKE);
		// These handshake and association states count as an attempt under way, not only
		// COMPLETED.
		aConnectionStateToAdd.add(SupplicantState.GROUP_HANDSHAKE);
		aConnectionStateToAdd.add(SupplicantState.ASSOCIATED);
		aConnectionStateToAdd.add(SupplicantState.ASSOCIATING);
		aConnectionStateToAdd.add(SupplicantState.COMPLETED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// SupplicantState.AUTHENTICATING exists only from API 14, hence the version check.
			aConnectionStateToAdd.add(SupplicantState.AUTHENTICATING);
		}
		// ===========================

		// создаем приемник событий wifi
				IntentFilter oFilter = new IntentFilter();
		// These literal actions are the values of ConnectivityManager.CONNECTIVITY_ACTION and the
		// matching WifiManager constants; onReceive compares against the same strings.
		oFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		oFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		oFilter.addAction("android.net.wifi.SCAN_RESULTS");
		oFilter.addAction("android.net.wifi.RSSI_CHANGED");
		oFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		oFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		rcvWiFiState = new WiFiStateBroadcastReceiver();
		// Events start arriving as soon as the receiver is registered, on the main thread of
		// oContext.
		oContext.registerReceiver(rcvWiFiState, oFilter);
	}

	
	public void destroy()
	{
		// Android throws IllegalArgumentException when a receiver that is not registered is
		// unregistered, so a second destroy() fails.
		oContext.unregisterReceiver(rcvWiFiState);
	}

	/**
	 * возвращает список доступных сетей
	 * 
	 * @return
	 */
	public HashSet<Network> getVisibleNetworks()
	{
		// Scan results come first; the current association is appended only when no scan result
		// has the same key. Any exception returns the set built so far, which may be empty.
		HashSet<Network> oRes = new HashSet<Network>();
		try
		{
			// получаем доступные сети
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo oInfo = wifi.getConnectionInfo();
			List<ScanResult> wfList;
			String sCurNetKey = "";
			boolean bAddCurrent = false;
			// A null BSSID means no access point is associated, so nothing is added.
			if ((oInfo != null) && (oInfo.getBSSID() != null) && (aConnectionStateToAdd.contains(oInfo.getSupplicantState())))
			{
				bAddCurrent = true;
				// The key is the unquoted SSID, a colon, then the BSSID; duplicates are found only
				// when Network.getKey() builds the same form.
				sCurNetKey = Network.RemoveQuotation(oInfo.getSSID())+":"+oInfo.getBSSID();
				Log.e("NEED to add current network: "+sCurNetKey+" == "+oInfo);
			}
			
			wfList = wifi.getScanResults();
			for (int i = 0; i < wfList.size(); i++)
			{
				ScanResult net = wfList.get(i);
				Network oNetwork = new Network(net);
				oRes.add(oNetwork);
				// Once a scan result matches the current key, the extra entry is no longer needed.
				if ((bAddCurrent) && (oNetwork.getKey().equals(sCurNetKey))) bAddCurrent = false;
			}
			if (bAddCurrent)
			{
				// The scan missed the network we are on, so it is built from WifiInfo and given
				// the RSSI that WifiInfo reports.
				Network oNetwork = new Network(oInfo.getSSID(), oInfo.getBSSID());
				oNetwork.setSysLevel(oInfo.getRssi());
				oRes.add(oNetwork);
			}

		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return oRes;
	}

	
		public void rescan()
		{
			// Results arrive later as a SCAN_RESULTS broadcast; the receiver then pushes
			// getVisibleNetworks() to the listener.
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			wifi.startScan();
		}
	
	/**
	 * находится ли устройство на этапе подключения к сети
	 * @return
	 */
	public boolean isConnectedOrConnecting()
	{
		boolean bRes = false;
		try
		{
			NetworkInfo networkWiFi = ((ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// Example: connect() at elapsed 100000 ms and a check at 105000 gives 100000 > 95000,
			// so true. A check at 111000 gives 100000 > 101000, which is false, so the system
			// NetworkInfo decides.
			if ((nLastTimeConnectionCommand > Dates.getElapsedRealtimeMillis()-10000) || //если недавно посылалась команда подключения и наш статус не изменился
					((networkWiFi != null) && (networkWiFi.isConnectedOrConnecting()))) {
				bRes = true;
			}
		}
		catch (Exception e)
		{
			// Any failure yields false, which lets fireOnIdleIfNotWorking report idle.
			Log.e("Ошибка определения есть ли подключение. Считаем что его нет");
		}
		return bRes;
	}

	/**
	 * возвращает номер конфигурации сети по SSID
	 * 
	 * @param oNetwork
	 * @return
	 */
	public int getNetworkConfigurationId(Network oNetwork)
	{
		// Matches on SSID alone with every double quote removed. The first configuration found
		// wins, so BSSID is ignored. -1 means no match or an exception.
		try
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> Configured = wifi.getConfiguredNetworks();

			for (WifiConfiguration wfconfig : Configured)
			{
				// replaceAll strips every quote, not only the surrounding pair, so a configured
				// SSID "\"Cafe\"" compares as Cafe.
				String sSSID = wfconfig.SSID.replaceAll("\"", "");
				if (oNetwork.getSSID().equals(sSSID))
				{
					Log.d("found configured " + wfconfig.networkId + " SSID: " + wfconfig.SSID + " BSSID: " + wfconfig.BSSID);
					return wfconfig.networkId;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		return -1;
	}
	
	/**
	 * возвращает все сконфигурированные сети системы
	 * @return
	 */
	public HashSet<String> getAllConfiguredNetworks()
	{
		// Collects unquoted SSIDs; entries that repeat an SSID collapse into one. An exception
		// returns what was collected so far.
		HashSet<String> oRes = new HashSet<String>();
		try
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> Configured = wifi.getConfiguredNetworks();

			for (WifiConfiguration wfconfig : Configured)
			{
				String sSSID = wfconfig.SSID.replaceAll("\"", "");
				Log.d(sSSID);
				oRes.add(sSSID);
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		return oRes;
	}
	
	/**
	 * Returns true for the first configuration with this SSID unless its status is DISABLED.
	 * Returns false when there is no match or when an error occurs.
	 */
	public boolean getNetworkIsEnabled(String sNetSSID)
	{
		try
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);

			List<WifiConfiguration> Configured = wifi.getConfiguredNetworks();

			for (WifiConfiguration wfconfig : Configured)
			{
				String sSSID = wfconfig.SSID.replaceAll("\"", "");
				if (sNetSSID.equals(sSSID))
				{
					Log.d("found configured " + wfconfig.networkId + " SSID: " + wfconfig.SSID + " BSSID: " + wfconfig.BSSID);
					return wfconfig.status == WifiConfiguration.Status.DISABLED? false:true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
		return false;
	}
	
	public boolean existConfiguredNetwork(ArrayList<Network> oVisibles)
	{
		boolean bRes = false;
		// Read once up front, while getNetworkIsEnabled below reads the configured list again for
		// each candidate.
		HashSet<String> oConfigured = getAllConfiguredNetworks();
		
		for (Network oNet : oVisibles)
		{
			// True as soon as one non-null visible network has an enabled system configuration
			// under the same SSID.
			if ((oNet != null) && (oConfigured.contains(oNet.getSSID())) && (getNetworkIsEnabled(oNet.getSSID())))
			{
				bRes = true;
				break;
			}
		}
		
		return bRes;
	}
	
	public void setDontCheckTrueConnection()
	{
		// One-way switch that changes how CheckConnectionTask handles a login-page result when no
		// activity is in front.
		bDontCheckTrueConnection = true;
	}

	/**
	 * подключаемся к сети
	 * 
	 * @param oNetwork
	 * @return
	 */
	public boolean connect(int nConfiguredId, Network oNetwork)
	{
		// Returns true only when the system accepts enableNetwork; the check result comes later
		// through listeners. The target fields are set before any system call, so the receiver can
		// attribute authentication errors that arrive during the attempt.
		boolean bRes = false;
		if (SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
		{
			try
			{
				oCurConnectNetwork = oNetwork;
				nCurConnectCounter = 0; 	//сброс счетчика попыток
				// Starts the 10-second window in which isConnectedOrConnecting reports true.
				nLastTimeConnectionCommand = Dates.getElapsedRealtimeMillis();

				WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);

				wifi.disconnect();

				Log.d("trying to enable network " + nConfiguredId);
				// The second argument true disables every other configured network, so the system
				// tries only this one.
				if (!wifi.enableNetwork(nConfiguredId, true))
				{
					Log.d("cannot enable network");
				}
				else
				{
					// The task runs in the background, so connect() returns without waiting for
					// the outcome.
					wifi.reconnect();
					Log.d("should check connection: "+oNetwork.getNetworkFullDesc());
					//запускаем задачу - проверить коннект.
					checkConnection(oNetwork);
					bRes = true;
				}
			}
			catch (Exception e)
			{
				Log.e("Exception: " + e.getMessage());
			}
		}
		return bRes;
	}
	
	/**
	 * проверка подключения к интернету
	 */
	private void checkConnection(Network oNetwork)
	{	//асинхронный таск на дожидаемся доступа к интернет
		Log.d("checking connection: "+oNetwork.getNetworkFullDesc());
		// AsyncTask.execute runs tasks one after another on a shared background thread on current
		// Android versions, so a later check waits for an earlier one.
		new CheckConnectionTask().execute(oNetwork);
	}
	

	/**
	 * добавляет сеть в конфигурацию
	 * 
	 * @param oNetwork
	 */
	public int addToConfig(Network oNetwork)
	{
		// Returns the new system network id, or -1 when the disclaimer is not agreed, addNetwork
		// fails, or an exception occurs.
		int nRes = -1;
		if (!SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
		{
			return nRes;
		}
		try
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration oWifiConfig = oNetwork.getWifiConfig();
			nRes = wifi.addNetwork(oWifiConfig);
			// The local record is written only after the system accepted the configuration,
			// keeping the two stores in step.
			if (nRes != -1)
			{	
				DBNetworksInSystem.getInstance(oContext).addNetwork(oNetwork);
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			nRes = -1;
		}
		return nRes;
	}

	
	/**
	 * обновляет конфигурацию
	 * @param oNetwork
	 * @return
	 */
	public int updateConfig(Network oNetwork)
	{
		int nRes = -1;
		try
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration oWifiConfig = oNetwork.getWifiConfig();
			// the update names the existing configuration by its id
			oWifiConfig.networkId = getNetworkConfigurationId(oNetwork);
			// If no configuration has this SSID, the id set above is -1 and -1 is returned. This
			// method does not check the disclaimer.
			nRes = wifi.updateNetwork(oWifiConfig);
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			nRes = -1;
		}
		return nRes;
	}
	

	/**
	 * удаляет сеть из конфигурации
	 * 
	 * @param oNetwork
	 */
	public void removeFromConfig(Network oNetwork)
	{
		// Runs from onPostExecute on the main thread and from the receiver after repeated
		// authentication errors.
		if (!SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
		{
			return;
		}
		
		WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);

		// Found by SSID, so a configuration with the same SSID but another BSSID is removed too.
		int nId = getNetworkConfigurationId(oNetwork);
		if (nId != -1) wifi.removeNetwork(nId);
		// The removal flag is cleared whether or not a system configuration existed, so a later
		// onPostExecute does not remove it again.
		oNetwork.setRemoveFromConfig(false);
		try
		{
			if (DBNetworksInSystem.getInstance(oContext).contains(oNetwork))
			{
				DBNetworksInSystem.getInstance(oContext).deleteNetwork(oNetwork);
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		// The listener gets the network even when neither the system nor the local record held it.
		if (onUpdateNetworkListener != null) onUpdateNetworkListener.onNetworkUpdate(oNetwork, false);//обновляем в списке на карте сеть
	}

	
	/**
	 * проверить состояние WiFi и оповестить об этом
	 * @return true если wifi-соединение имеется
	 */
	public boolean getWifiStateAndNotify()
	{
		// When a notification listener is set, each call sends exactly one notice: notifyConnected
		// when Wi-Fi is enabled and connected, otherwise notifyDisconnected.
		boolean bIsConnected = false;
		WifiManager wifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
		boolean bWifiEnabled = wifiManager.isWifiEnabled();
		if (bWifiEnabled)
		{
			NetworkInfo oActiveNetwork = ((ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((oActiveNetwork != null) && (oActiveNetwork.isConnected()))
			{
				WifiInfo oInfo = wifiManager.getConnectionInfo();
				Network oNet = new Network(oInfo.getSSID(), oInfo.getBSSID());	//запрошенная сеть
				oNet.setSysLevel(oInfo.getRssi());
				// The network is stamped as connected now, before the listener sees it.
				oNet.updateLastTimeConnected(Dates.getTimeNow());
				if (onNotificationListener!=null) onNotificationListener.notifyConnected(oNet);
				bIsConnected = true;
			}
		}
		if ((!bIsConnected) && (onNotificationListener!=null)) onNotificationListener.notifyDisconnected();
		return bIsConnected;
	}
	
	
	// устанавливаем на изменение видимых сетей
	public void setOnUpdateVisibleNetworksListener(OnUpdateVisibleNetworksListener oListener)
	{
		onUpdateVisibleNetworksListener = oListener;
	}

	// устанавливаем на обновление информации о сети
	public void setOnUpdateNetworkListener(OnUpdateNetworkListener oListener)
	{
		onUpdateNetworkListener = oListener;
	}

	// устанавливаем на уведомления
	public void setNotificationListener(OnNotificationListener oListener)
	{
		onNotificationListener = oListener;
	}
	
	public void setOnNetInfoNeedListener(OnNetInfoNeedListener oListener)
	{
		onNetInfoNeedListener = oListener;
	}

	private void fireOnIdleIfNotWorking()
	{
		// A connected Wi-Fi counts as working, so idle fires only while disconnected and outside
		// the 10-second window after connect().
		if ((!isConnectedOrConnecting()) && (onIdleListener != null))
		{
			onIdleListener.onIdle();
		}
	}

	// устанавливаем на завершение всех действий
	public void setOnIdleListener(OnIdleListener oListener)
	{
		onIdleListener = oListener;
	}

	// устанавливаем на выключение WiFi
	public void setOnSwitchOffListener(OnSwitchOffListener oListener)
	{
		onSwitchOffListener = oListener;
	}

	/**
	 * Callback type that takes a network, a flag meaning only the signal level changed, and a
	 * status value from IxmenoServiceBase.
	 */
	abstract static class onCurrentConnectionUpdateListener
	{
		abstract void onUpdate(Network oCurrentNetwork, boolean bRssiOnly, IxmenoServiceBase.ENetworkStatus oStatus);
	}

	// устанавливаем на подключение к новой сети
	public void setOnConnectNewPNetListener(OnConnectNewPNetListener oListener)
	{
		onConnectNewPNetListener = oListener;
	}


	// Подключаемся к внешнему серверу c целью проверки работы интернета, чтобы отчитаться о подключении
	private EConnectionTrace IsReallyConnectedToInternet(Network oNetwork)
	{
		// Blocks on network I/O and sleeps, so it must run off the main thread. It makes at most
		// three attempts and stops at the first CT_CONNECT or CT_LOGIN. A missing answer is
		// returned as CT_ERROR, never as null.
		EConnectionTrace eRes = null;
		int nCounter = 0;
		
		// Attempts alternate between the two check servers: the first uses SERVER1, and after a
		// failed attempt an odd counter switches to SERVER2 and an even one back to SERVER1.
		String url = "http://" + SettingsWifi.SERVER1_CHECK + SettingsWifi.PAGE_CHECK;
		
		do {	//пока либо не удалось подключиться к одному хосту

			WifiManager wifiman = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi = wifiman.getConnectionInfo();

			ConnectivityManager conman = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conman.getActiveNetworkInfo();

			nCounter++;
			Log.v("Checking HTTP #"+nCounter);
			// The probe is made only over Wi-Fi to the same BSSID as the target, so a check page
			// reached through mobile data or another access point is not credited.
			if (wifi != null
					&& info != null
					&& info.getType() == ConnectivityManager.TYPE_WIFI
					&& wifi.getBSSID() != null
					&& wifi.getBSSID().equals(oNetwork.getBSSID())) {		//проверяем, что мы подключены к той сети, к которой хотели

				try {
					InputStream oInStream = ConnectionUnit.getFileGetStream(new URI(url));
					final BufferedReader reader = new BufferedReader(new InputStreamReader(oInStream));

					// Only the first line decides the result. A response with no body gives null
					// here, and the contains call then throws into the catch below, which counts
					// as a failed attempt.
					final String sRes = reader.readLine();
					if (SettingsCommon.toLog) {
						// This code runs on a worker thread, and Toast needs a Looper, so the
						// message is posted to the main looper.
						new Handler(oContext.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(oContext, "response code = " + sRes, Toast.LENGTH_LONG).show();

							}
						});
					}
					Log.d("http get string \"" + sRes + "\"");

					if (sRes.contains(SettingsWifi.SEARCH_FOR)) {
						eRes = EConnectionTrace.CT_CONNECT;
						//отпраляем информацию о сети
						ConnectionInfoUnit.sendInfo(oNetwork, reader.readLine());
						// The second response line (null when there is none) is sent with the
						// network to ConnectionInfoUnit.sendInfo before the reader closes.
						reader.close();
					} else {
						// Any other first line means something answered in place of the check
						// page, treated as a login page that blocks access until the user signs
						// in.
						eRes = EConnectionTrace.CT_LOGIN;	//страница прочитана, но не та: вход через страницу авторизации

						if (SettingsWifi.COLLECT_PROXY_PAGES)    //если ничего не соответствует, но нужно скачать весь html, при необходимости
						{
							try {
								// Lines are joined without separators before being stored in
								// DBProxyPages with the network.
								StringBuilder sb = new StringBuilder(sRes);
								String line;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								Log.d("Получена страница: \n" + sb.toString());
								DBProxyPages.getInstance(oContext).AddPage(sb.toString(), oNetwork);

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				} catch (SocketException e) {
					Log.e("SOCKET ERROR in checking");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("ERROR checking");
					e.printStackTrace();
				}

				// CT_LOGIN ends the loop at once; only a failed read moves to the other server.
				if ((eRes == null) || (eRes == EConnectionTrace.CT_ERROR)) {
					if (nCounter % 2 == 0) {
						url = "http://" + SettingsWifi.SERVER1_CHECK + SettingsWifi.PAGE_CHECK;
					} else {
						url = "http://" + SettingsWifi.SERVER2_CHECK + SettingsWifi.PAGE_CHECK;
					}
				}
			}
			else {
				// Not yet on the target access point; the attempt still counts, and the 2-second
				// pause gives the association time. Three such attempts take about 6 seconds and
				// end in CT_ERROR.
				Log.v("wrong type of connection ");
				eRes = null;
				try
				{
					Thread.sleep(2000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}while ((nCounter <= 2) && ((eRes == null) || (eRes == EConnectionTrace.CT_ERROR)));
		
		// Callers therefore always receive one of the three values.
		if (eRes == null)
		{
			eRes = EConnectionTrace.CT_ERROR;
		}
		Log.v("HTTP check to host = "+eRes);
		return eRes;
	}

	/*
	 * запрашивает у сервиса геокодирования адреса по координатам
	 */
	public static String getAddressesByCoordinates(String latLngString)
	{
		// Returns the raw response text, or "" on any exception. A read error partway through
		// still returns the text read so far.
		String sResp = "";
		try
		{
			// The base URL can be replaced through the system property ixmeno.geocode.url.
			// latLngString is appended as is, in a form such as 55.75,37.61, and the language
			// comes from the default locale.
			String url = System.getProperty("ixmeno.geocode.url", "http://maps.googleapis.com/maps/api/geocode/json") + "?latlng=" + latLngString
					+ "&sensor=false&language=" + Locale.getDefault().getLanguage();
			Log.d("URL: " + url);
			InputStream oInStream = ConnectionUnit.getFileGetStream(new URI(url));
			BufferedReader reader = new BufferedReader(new InputStreamReader(oInStream));
			StringBuilder sb = new StringBuilder();
			try
			{
				// An empty body appends the text null, and JSON parsing then fails, which gives an
				// empty address.
				sb.append(reader.readLine());
				String line;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			reader.close();
			sResp = sb.toString();
		}
		catch (Exception e)
		{
			Log.e("ERROR in address obtaining");
			e.printStackTrace();
		}
		return sResp;
	}

	/**
	 * CT_CONNECT: the check page was recognized. CT_LOGIN: some other page answered. CT_ERROR:
	 * nothing usable after all attempts.
	 */
	public enum EConnectionTrace
	{
		CT_CONNECT,
		CT_LOGIN,
		CT_ERROR;
	}

	/**
	 * Обратная связь для получения силы сигнала
	 */
	abstract static class OnNetInfoNeedListener
	{
		/**
		 * Gives the current signal level for a network key; CheckConnectionTask uses it to decide
		 * whether a failed connection is recorded against the network.
		 */
		public abstract int getSysLevel(String sNetKey);
	}


	

	/**
	 * обратная связь для процесса завершения
	 */
	abstract static class OnIdleListener
	{
		/**
		 * Fired when no Wi-Fi connection is up and no connect() command was sent in the last 10
		 * seconds.
		 */
		abstract void onIdle();
	}

	/**
	 * обратная связь для выключения WiFi
	 */
	abstract static class OnSwitchOffListener
	{
		/**
		 * Fired when the broadcasts show Wi-Fi turned off.
		 */
		abstract void onSwitch();
	}

	/**
	 * обратная связь для уведомления
	 */
	abstract static class OnNotificationListener
	{
		/**
		 * These callbacks are made from the receiver on the main thread, and from worker and timer
		 * threads during the checks.
		 */
		public abstract void notifyAskReview(Network oNetwork);

		public abstract void notifyRSSI(int nRSSI);

		public abstract void notifyNetworkChanged(Network oNetwork);
		
		public abstract void notifyConnected(Network oNet);
		
		public abstract void notifyDisconnected();
	}

	/**
	 * обратная связь для получения информации о новой подключаемой сети
	 */
	static abstract class OnConnectNewPNetListener
	{
		/**
		 * Gets the network after a successful association when updateFromCandidate reported
		 * changes to pass on.
		 */
		abstract void onConnect(Network oNewNetwork);
	}

	/**
	 * обратная связь для обновления информации о сети
	 */
	abstract static class OnUpdateNetworkListener
	{
		/**
		 * The flag is true when only the signal level changed, as in RSSI broadcasts.
		 */
		abstract void onNetworkUpdate(Network oNetwork, boolean bRssiOnly);
	}

	/**
	 * обратная связь для обновления списка видимых сетей
	 */
	abstract static class OnUpdateVisibleNetworksListener
	{
		/**
		 * Gets the full visible set after scan results arrive or after association completes.
		 */
		abstract void onNetworksUpdate(HashSet<Network> oNetworks);
	}


	/*
	 * получает с сайта по его координатам адрес, если он существует. 
	 * в противном случае адрес - пустой
	 */
	public class GetNetworkAddressTask extends AsyncTask<Network, Void, String>
	{

		@Override
		protected String doInBackground(Network... params)
		{
			Network oNetwork = params[0];
			String sAddr = "";
			Log.d("want to get address");
			// A network without coordinates gets an empty address, which is still stored and
			// announced.
			if (oNetwork.hasGeo())
			{
				Log.d("has geo. make question.");
				String sAddresses = getAddressesByCoordinates(oNetwork.getLatLngString());
				sAddr = obtainAddrFromResponse(sAddresses);
				Log.d("ADDR: "+sAddr);
			}
			oNetwork.updateAddress(sAddr);
			// Runs on the AsyncTask worker thread, so the listener is called off the main thread.
			if (WifiUnit.this.onNotificationListener != null) WifiUnit.this.onNotificationListener.notifyNetworkChanged(oNetwork);
			return sAddr;
		}

		
		/**
		 * Takes the formatted_address of the first result whose types, read as JSON text, contain
		 * street. For example ["street_address"] matches and ["route"] does not. Returns "" if
		 * status is not OK, nothing matches, or parsing fails.
		 */
		private String obtainAddrFromResponse(String sResp)
		{
			String sAddr = "";
			try
			{
				JSONObject oResp = new JSONObject(sResp);
				// getString throws JSONException when status is missing; the catch turns that into
				// an empty address.
				if (oResp.getString("status").equals("OK"))
				{	//если запрос успешен
					JSONArray oArr = oResp.getJSONArray("results");
					for (int i = 0; i < oArr.length(); i++)
					{
						JSONObject oResItem = oArr.getJSONObject(i);
						if (oResItem.getString("types").contains("street"))
						{	//если это результат с информацией об улице
							sAddr = oResItem.getString("formatted_address");
							break;
						}
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return sAddr;
		}
	}


	
	
	class CheckConnectionTask extends AsyncTask<Network, Integer, Network>
	{
		/**
		 * Returns the same network after recording the outcome; onPostExecute then decides on
		 * removal and notifies. The target fields are cleared on every path that reaches the
		 * return.
		 */
		@Override
		protected Network doInBackground(Network...oNetworks)
		{
			boolean bRes = false;
			Network oNetwork = oNetworks[0];
			Log.v("Начинаем проверку подключения: "+oNetwork.getNetworkFullDesc());
			try {
				// Gives the reconnect issued by connect() time to begin before the first poll.
				Thread.sleep(5000);
			} catch (InterruptedException e)
			{
				Log.e("sleeping error");
				e.printStackTrace();
			}

			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo oWifiInfo = wifi.getConnectionInfo();
			// Without a BSSID there is no association to wait for, so the check fails at once.
			if (oWifiInfo.getBSSID() != null)
			{
				try {
					long nTime = 0;
					ConnectivityManager cm = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Polls at nTime 0, 3, 6, 9, 12, 15 and 18: seven polls over about 21 seconds,
					// after the first 5-second wait.
					while ((nTime < 20 ) && (!bRes))
					{
		
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
								SupplicantState ss = wifi.getConnectionInfo().getSupplicantState();	//состояние на момент проверки
							Log.d("Checking connection: " + activeNetwork+ " \nSS: "+ss);
			
						// Success needs the supplicant to be COMPLETED and the active network to
						// be connected and of Wi-Fi type. Which access point is checked later by
						// the probe.
						if ((ss.equals(SupplicantState.COMPLETED)) && (activeNetwork != null)
								&& (activeNetwork.isConnected())) {		//проверяем, что подключение установлено
							if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
								bRes = true;
							}
						}
						else {
							bRes = false;
						}
						if (bRes)	break;
						Thread.sleep(3000);
						nTime += 3;
					}
				}
				catch (Exception e)
				{
					Log.e("Exceptionconnection");
					e.printStackTrace();
					bRes = false;
				}
			}
			
			Log.v("Прошла проверка подключения: RES="+bRes+"\n"+oNetwork.getNetworkFullDesc());
			if (bRes) {
				// Its result decides, near the end, whether onConnectNewPNetListener is told about
				// this network.
				boolean bToTransmit = oNetwork.updateFromCandidate();	//запоминаем изменения
				EConnectionTrace eIsReallyConnected = IsReallyConnectedToInternet(oNetwork);
				if ((eIsReallyConnected != null) && (eIsReallyConnected != EConnectionTrace.CT_ERROR)) {
					// A login page with additional info known opens the fixed browser page, but
					// only when IxmenoWifiService.isActivityOnTop reports the app's activity in
					// front.
					if (eIsReallyConnected == EConnectionTrace.CT_LOGIN) {

						if (oNetwork.getHasAdditionalInfo()) {
							if (IxmenoWifiService.isActivityOnTop(oContext)) {
								oContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.wifivendor.example")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						} else {
							// An open network that shows a login page is reclassified as
							// commercial.
							if (oNetwork.getType() == Network.TYPE_OPEN) {
								oNetwork.updateType(Network.TYPE_COMMERCIAL, Dates.getTimeNow());
							}
							if (IxmenoWifiService.isActivityOnTop(oContext)) {
								Intent oIntent = new Intent(oContext, AskOpenBrowserActivity.class);
								oIntent.putExtra("id", oNetwork.getKey());
								// Starting an activity from a non-activity context requires
								// FLAG_ACTIVITY_NEW_TASK.
								oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	//из сервиса: экрану нужна своя задача

								oContext.startActivity(oIntent);
							} else {
								// With no activity in front, the user cannot be asked: either keep
								// probing later, or flag the network for removal and record a
								// failed check.
								if (bDontCheckTrueConnection) {
									new DelayedNetworkCheckTask(oNetwork);
								} else {
									Log.v("Нет реального подключения.");
									oNetwork.setRemoveFromConfig(true);
									oNetwork.updateCheck(Network.CHECK_FAIL, Dates.getTimeNow());
								}
							}
						}
					} else if (eIsReallyConnected == EConnectionTrace.CT_CONNECT) {
						// The check page loaded, so the network is kept and marked successful; its
						// type follows whether additional info is held.
						oNetwork.setRemoveFromConfig(false);
						if (TextUtils.isEmpty(oNetwork.getAddress())) {	//обновляем адрес сети для нее самой, если ее еще нет
							new GetNetworkAddressTask().execute(oNetwork);
						}
						// Without additional info the network becomes OPEN; with it, PRIVATE. Each
						// is written only when the type differs.
						if ((oNetwork.getType() != Network.TYPE_OPEN) && (!oNetwork.getHasAdditionalInfo())) {
							oNetwork.updateType(Network.TYPE_OPEN, Dates.getTimeNow());
						} else if (oNetwork.getHasAdditionalInfo() && (oNetwork.getType() != Network.TYPE_PRIVATE)) {
							oNetwork.updateType(Network.TYPE_PRIVATE, Dates.getTimeNow());
						}
						oNetwork.updateCheck(Network.CHECK_SUCCESS, Dates.getTimeNow());
						if (oNetwork.haveConnectionInfo()) {
							onNotificationListener.notifyAskReview(oNetwork);
						}
					}
				} else {
					// Only CT_ERROR reaches here: no usable answer, so the network is flagged for
					// removal.
					oNetwork.setRemoveFromConfig(true);
					oNetwork.updateCheck(Network.CHECK_FAIL, Dates.getTimeNow());
				}


				if (bToTransmit) {
					if (onConnectNewPNetListener != null)
						onConnectNewPNetListener.onConnect(oNetwork);    //передаем сеть, к которой только что подключились
				}

				// Clearing the target stops the receiver from counting further authentication
				// errors against this network.
				oCurConnectNetwork = null;
				nCurConnectCounter = 0;
				Log.v("Сеть после апдейтов: " + oNetwork.getNetworkFullDesc());
			}
			else{
					// A failure is recorded only when no level source is set or the level is above
					// Network.MINIMUM_SIGNAL_STRENGTH. A weak signal is not held against the
					// network.
					if ((onNetInfoNeedListener == null)||(onNetInfoNeedListener.getSysLevel(oNetwork.getKey())>Network.MINIMUM_SIGNAL_STRENGTH))
					{
						oNetwork.updateCheck(Network.CHECK_FAIL, Dates.getTimeNow());
					}
				oCurConnectNetwork = null;
				nCurConnectCounter = 0;

			}
			return oNetwork;	
		}
		
		
		@Override
		protected void onPostExecute(Network oNetwork)
		{
			// Runs on the main thread after doInBackground and finishes the attempt: removal or
			// stamping, the listener update, then the idle check.
			if (oNetwork.needRemoveFromConfig())
			{
				Log.d("need to remove network from config");
				// A network that has connected before is kept even when flagged.
				if (oNetwork.getLastTimeConnected() > 0) {
					Log.d("network is useful. don't remove.");
				} else {
					removeFromConfig(oNetwork);
				}
			}
			else {
				Log.d("update network that connected: " + oNetwork);
				oNetwork.updateLastTimeConnected(Dates.getTimeNow());
				// Proxy pages collected during the probe are sent after a network passes without a
				// removal flag.
				DBProxyPages.getInstance(oContext).sendPages();
			}
			
			if (onUpdateNetworkListener != null)
			{
				Log.v("Возвращаем из коннекта: " + oNetwork.getNetworkFullDesc());
				if (onUpdateNetworkListener != null) onUpdateNetworkListener.onNetworkUpdate(oNetwork, false);//обновляем в списке на карте сеть
			}
			
			// Idle is reported here only if Wi-Fi ended up disconnected.
			fireOnIdleIfNotWorking();
		}
		
	}
	
	/*
	 * задача для проверки соеденнеия по прошествии некоторого времени (асинхронно). считает количество проверок.
	 */
	private class DelayedNetworkCheckTask
	{
		/**
		 * The object is not stored anywhere; its Timer thread keeps it working until cancel. The
		 * first check runs after 30 seconds, then every 30 seconds.
		 */
		public DelayedNetworkCheckTask(Network oNetwork)
		{
			this.oNetwork = oNetwork;
			// Timer.schedule with a period uses fixed delay, so a slow probe pushes the next run
			// back instead of overlapping it.
			oTimer.schedule(oCheckTask, 30000, 30000);
		}

		private int nCounter = 0;
		/**
		 * Each instance owns one Timer thread, and run executes there, so the blocking probe does
		 * not hold up the main thread.
		 */
		private final Timer oTimer = new Timer();	
		private final Network oNetwork;
		
		private final TimerTask oCheckTask = new TimerTask(){
	
			public void run()
			{
				// A single probe can take several seconds because of its 2-second waits.
				EConnectionTrace eIsConnected = IsReallyConnectedToInternet(oNetwork);
				
				if (eIsConnected == null)	//если неизвестно, прекращаем проверки
				{
					nCounter = 10;
				}
				else
				{
					if (eIsConnected == EConnectionTrace.CT_CONNECT)
					{
						// A later success marks the network as having additional info and pushes
						// it to the listener.
						oNetwork.setHasAdditionalInfo();
						if (onUpdateNetworkListener!=null) onUpdateNetworkListener.onNetworkUpdate(oNetwork, false);
						if (oNetwork.haveConnectionInfo())
						{
							onNotificationListener.notifyAskReview(oNetwork);
						}
					}
					else
					{
						nCounter++;
					}
				}
				// Example: results LOGIN, ERROR, LOGIN, LOGIN raise nCounter to 1, 2, 3, 4, and
				// the fourth run cancels, about 120 seconds after creation plus probe time.
				if ((eIsConnected == EConnectionTrace.CT_CONNECT) || (nCounter > 3))	//если удалось либо 4 раза не удалось
				{
					oTimer.cancel();
				}
			}};
	}

	/*
	 * приемник событий wifi
	 */
	public class WiFiStateBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			// Actions are matched against the literal strings registered in the constructor.
			if (sAction.equals("android.net.wifi.supplicant.STATE_CHANGE"))
			{
				Log.d("SUPPLICANT_STATE_CHANGED_ACTION");
				// The literal key is the value of WifiManager.EXTRA_NEW_STATE.
				SupplicantState oState = intent.getParcelableExtra("newState");
				Log.d("EXTRA_NEW_STATE = " + oState);
				if (intent.hasExtra("supplicantError"))
				{
					int err = intent.getIntExtra("supplicantError", 0);
					Log.d("EXTRA_SUPPLICANT_ERROR = " + err);
					// An authentication error is counted only while a connect()
					// target is set and the current BSSID is that target's.
					if (err == WifiManager.ERROR_AUTHENTICATING)	//ошибка аутентификации
					{
						WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
						WifiInfo oInfo = wifi.getConnectionInfo();
						if ((oCurConnectNetwork != null) && (oInfo != null)
								&& (oCurConnectNetwork.getBSSID().equals(oInfo.getBSSID())))
						{
							nCurConnectCounter++;
							// The first failure only counts. The second, for example
							// nCurConnectCounter going from 1 to 2, marks the password incorrect,
							// drops the candidate data and removes the configuration.
							if (nCurConnectCounter >= 2)	//после второй неудачи считаем пароль неверным
							{
								Log.d("ПАРОЛЬ НЕ ПОДОШЕЛ к сети " + oCurConnectNetwork.getNetworkFullDesc());
								oCurConnectNetwork.updateCheck(Network.CHECK_PASSWORD_INCORRECT, Dates.getTimeNow());
								oCurConnectNetwork.resetCandidate();
								removeFromConfig(oCurConnectNetwork);
							}
						}
					}
				}
				switch (oState)
				{
					case COMPLETED:
						// After association completes, the visible list is rebuilt so that the
						// network now connected appears in it.
						if (onUpdateVisibleNetworksListener != null)
						{
							onUpdateVisibleNetworksListener.onNetworksUpdate(getVisibleNetworks());
						}
						break;
					case INTERFACE_DISABLED:
					case UNINITIALIZED:
					{
						// setPackage limits the widget refresh broadcast to this app.
						oContext.sendBroadcast(new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(oContext.getPackageName()));
						WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
						boolean bWifiEnabled = wifi.isWifiEnabled();
						// The switch-off and disconnect callbacks fire only if Wi-Fi itself is
						// off, not merely the interface state.
						if (!bWifiEnabled)
						{
							if (onSwitchOffListener != null) onSwitchOffListener.onSwitch();
							if (onNotificationListener != null) onNotificationListener.notifyDisconnected();
						}
						break;
					}
					default:
						break;
				}
			}
			else if (sAction.equals("android.net.wifi.supplicant.CONNECTION_CHANGE"))
			{
				Log.d("SUPPLICANT_CONNECTION_CHANGE_ACTION");
				// Re-reads the connection and sends exactly one connected or disconnected notice.
				getWifiStateAndNotify();
				oContext.sendBroadcast(new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(oContext.getPackageName()));
			}
			else if (sAction.equals("android.net.wifi.RSSI_CHANGED"))
			{
				WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo oInfo = wifi.getConnectionInfo();
				Network oNet = new Network(oInfo.getSSID(), oInfo.getBSSID());
				// Defaults to 0 when the newRssi extra is missing. The Network object carries only
				// SSID, BSSID and level, hence the RSSI-only flag below.
				oNet.setSysLevel(intent.getIntExtra("newRssi", 0));
				if (onUpdateNetworkListener != null) onUpdateNetworkListener.onNetworkUpdate(oNet, true);
				if (onNotificationListener != null) onNotificationListener.notifyRSSI(oNet.getSysLevel());
			}
			else if (sAction.equals("android.net.wifi.SCAN_RESULTS"))
			{
				Log.d("SCAN_RESULTS_AVAILABLE_ACTION");
				if (onUpdateVisibleNetworksListener != null)
				{
					onUpdateVisibleNetworksListener.onNetworksUpdate(getVisibleNetworks());
				}
				// Scan results may come while nothing is connecting, so idle is checked here.
				fireOnIdleIfNotWorking();
			}
			else if (sAction.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			{
				Log.d("CONNECTIVITY_ACTION " + sAction);
				// getWifiStateAndNotify sends its notice first; the idle check follows only when
				// Wi-Fi is not connected.
				if (!getWifiStateAndNotify())
				{
					fireOnIdleIfNotWorking();
				}
				oContext.sendBroadcast(new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(oContext.getPackageName()));
			}
			else if (sAction.equals("android.net.wifi.WIFI_STATE_CHANGED"))
			{
				Log.d("WIFI_STATE_CHANGED_ACTION " + sAction);
				oContext.sendBroadcast(new Intent(Intents.INTENT_UPDATE_WIDGETS).setPackage(oContext.getPackageName()));
				WifiManager wifiManager = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
				boolean bWifiEnabled = wifiManager.isWifiEnabled();
				// Only the disabled state fires the switch-off callbacks; enabling fires nothing
				// except the widget refresh.
				if (!bWifiEnabled)
				{
					if (onSwitchOffListener != null) onSwitchOffListener.onSwitch();
					if (onNotificationListener != null) onNotificationListener.notifyDisconnected();
				}
			}
		}
	}
}
