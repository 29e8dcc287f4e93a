package com.ixmeno.lib.wifi.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.utils.DBNetworksInSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Класс, управляющий wifi подключением
 */
public class WifiLogicUnit 
{
	/**
	 * Отправлять ли обновления списка сетей в GUI
	 */
	private boolean bSendNetsToGui = false;
	/**
	 * Наличие установленных больших братьев
	 */
	private boolean bBigPacketInstalled = false;
	/**
	 * Время последней проверки на сторонние приложения
	 */
	private long nLastBigPacketCheck = 0;
	/**
	 * Время последней нотификации для больших братьев
	 */
	private long nLastBigPacketNotify = 0;

	/**
	 * Слушатель выключения WiFi
	 */
	WifiUnit.OnSwitchOffListener 		onSwitchOff 			= new WifiUnit.OnSwitchOffListener()
	{
		// The cache is dumped before the visible set is emptied, so networks seen until Wi-Fi went
		// off are still present when the dump runs.
		void onSwitch() {
			//запускаем дамп сетей
			oNetworkCache.dumpNetworksNow();

			//Удаляем список видимых, т.к. WiFi выключен
			oNetworkCache.updateVisibleNetworks(new HashSet<Network>());
		}
	};
	/**
	 * Интерфейс OnIdleListener при достижении нулевой очереди
	 */
	WifiUnit.OnIdleListener 			onIdle 					= new WifiUnit.OnIdleListener()
	{
		void onIdle() {
			//очередь автоматического подключения обнулилась
			Log.d("Event: on idle");
			//проверка на большого брата
			if(checkBigBrothersPacketsForStop())
			{
				Log.d("Big packets installed. ");
				// The toast appears at most once per 60000 ms; the timestamp starts at 0, so the
				// first detection always shows it.
				if(nLastBigPacketNotify < Dates.getTimeNow()-60000) //тоаст не чаще раза в минуту
				{
					// The timestamp is updated before posting, so calls arriving before the toast
					// runs are throttled too.
					nLastBigPacketNotify = Dates.getTimeNow();
					//в UI-потоке вызыаем тоаст
					new Handler(oContext.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(oContext, 
									oContext.getString(R.string.error_big_packet_installed), Toast.LENGTH_LONG)
								 .show();
						}
					});
				}
			}
			else if(!oBatteryUnit.isOk())
				Log.d("Battery is not OK");
			//если к сети не подключено
			else if(!oWifiUnit.existConfiguredNetwork(oNetworkCache.getVisibleNetworks()))
			{
				// Candidates are taken one by one until getNextToConnect returns null or a connect
				// starts. A candidate with no configuration that cannot auto-connect or is banned
				// is skipped.
				Network oNetwork = null;
				//итерация по доступным сетям, пока не закончатся
				while((oNetwork = oNetworkCache.getNextToConnect()) != null)
				{
					Log.d("сеть для подключения: " + oNetwork.getNetworkFullDesc());
					int nConfiguredId = oWifiUnit.getNetworkConfigurationId(oNetwork);
					//если сети еще нет в конфиге - добавляем и запомним, что надо удалить
					if(nConfiguredId == -1 && oNetwork.canAutoConnect() && !oNetwork.isInBannedList())
					{
						Log.d("добавляем в конфиг");
						nConfiguredId = oWifiUnit.addToConfig(oNetwork);
						// This marks a configuration added here, so it is removed again if the
						// connect attempt fails.
						oNetwork.setRemoveFromConfig(true);
					}
					//подключаемя
					if(nConfiguredId != -1)
					{
						Log.d("соединяемся");
						// A true result only means the attempt started, and it ends the loop; a
						// false one moves on to the next candidate.
						boolean bSuccess = oWifiUnit.connect(nConfiguredId, oNetwork);
						if(bSuccess)
							break;	//выходим из этой функции, если подключение началось
						else
						{
							//а подключиться не удалось - чистим
							if(oNetwork.needRemoveFromConfig())
								oWifiUnit.removeFromConfig(oNetwork);
						}
					}
				}
			}
			else
				Log.d("System has configured network already.");
		}
	};
	/**
	 * Интерфейс OnUpdateVisibleNetworksListener при обновлении списка всех видимых сетей
	 */
	WifiUnit.OnUpdateVisibleNetworksListener onUpdateVisibleNetworks = new WifiUnit.OnUpdateVisibleNetworksListener()
	{
		void onNetworksUpdate(HashSet<Network> oNetworks) {
			oNetworkCache.updateVisibleNetworks(oNetworks);
			// The cache is always updated, but the GUI gets the list only after getGuiNetworks or
			// setGuiNeedsNetworks(true).
			if(bSendNetsToGui)
			{
				Log.d("Event: visible update");
				fireGuiNetworks(prepareGuiNetworks());
			}
		}
	};
	/**
	 * Интерфейс OnUpdateNetworkListener слушатель обновлений информации по конкретной сети
	 */
	WifiUnit.OnUpdateNetworkListener onUpdateNetwork = new WifiUnit.OnUpdateNetworkListener()
	{
		void onNetworkUpdate(Network oNetwork, boolean bSilent) {
			if(!bSilent)
				Log.d("Event: network update");
			oNetworkCache.updateNetwork(oNetwork);
		}
	};
	/**
	 * Интерфейс OnNetInfoNeedListener слушатель для получения запроса на информацию по уровню сигнала
	 */
	WifiUnit.OnNetInfoNeedListener onNetInfoNeedListener = new WifiUnit.OnNetInfoNeedListener()
	{
		@Override
		public int getSysLevel(String sKey) {
			Network oNet = oNetworkCache.getNetwork(sKey);
			//если еще не готово, отправим -200
			return oNet!= null? oNet.getSysLevel(): -200;
		}
	};
	/**
	 * Слушатель обновления информации о местоположении
	 */
	GeoUnit.OnUpdateLocationListener onUpdateLocation = new GeoUnit.OnUpdateLocationListener() {

		@Override
		public void onUpdateLocation(Location location) 
		{
			if(location.getTime() + 15000 >= System.currentTimeMillis())	//свежая, не старше 15 секунд
			{
				Log.d("Event: update location");
				ConnectionInfoUnit.setLocation(location);
				oNetworkCache.setTemporaryLocation(location);
				oWifiUnit.rescan();
			}
		}
	};
	/**
	 * Слушатель для события нотификации
	 */
	WifiUnit.OnNotificationListener onNotificationListener = new WifiUnit.OnNotificationListener() 
	{
		@Override
		public void notifyConnected(Network oNetwork) 
		{
			// Every notification but disconnect needs the disclaimer to be agreed. A connected
			// notification also needs the network to be in DBNetworksInSystem.
			if (SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
				if(DBNetworksInSystem.getInstance(oContext).contains(oNetwork))
					oNetworkNotificationsUnit.notifyConnected(oNetwork);
		}

		@Override
		public void notifyAskReview(Network oNetwork) 
		{
			if (SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
			{
				Log.d("notifyAskReview");
				//проверяем настройки
				SharedPreferences oSharedPrefs = PreferenceManager.getDefaultSharedPreferences(oContext);
				String sPrefKey = "com.ixmeno.wifi.preference.ask_reviews_for_connected";
				// An absent preference counts as enabled. The same key also gates
				// notifyNetworkChanged.
				if (oSharedPrefs.getBoolean(sPrefKey, true))
				{
					Log.d("notify, pref. is enable");
					//фаявка вывода нотификации
					oNetworkNotificationsUnit.notifyFillReview(oNetwork);
				}
			}
		}

		@Override
		public void notifyNetworkChanged(Network oNetwork)
		{
			if (SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
			{
				Log.d("notifyReviewOnNetworkChanged");
				//проверяем настройки
				SharedPreferences oSharedPrefs = PreferenceManager.getDefaultSharedPreferences(oContext);
				String sPrefKey = "com.ixmeno.wifi.preference.ask_reviews_for_connected";
				if (oSharedPrefs.getBoolean(sPrefKey, true))
				{
					Log.d("notify, pref. is enable");
					//фаявка вывода нотификации
					oNetworkNotificationsUnit.notifyNetworkChanged(oNetwork);
				}
			}
		}

		@Override
		public void notifyRSSI(int nLevel) 
		{
			if (SimpleDataCommon.getInstance(oContext).getDisclaimerAgreed())
				oNetworkNotificationsUnit.notifyRSSI(nLevel);
		}

		@Override
		public void notifyDisconnected() 
		{
			// This is forwarded even before the disclaimer is agreed.
			oNetworkNotificationsUnit.notifyDisconnected();
		}
	};
	/**
	 * Интерфейс OnConnectNewPNetListener слушатель для получения нотификации о новом подключении к сети
	 */
	WifiUnit.OnConnectNewPNetListener onConnectNewPNet = new WifiUnit.OnConnectNewPNetListener()
	{
		void onConnect(Network oNetwork) {
			Log.d("Event: new private network connect");
			// The outer listener is optional, and the event is dropped while it is null.
			if(onConnectNewPNetListener!=null)
				onConnectNewPNetListener.onConnect(oNetwork); //сообщаем другим частям системы
		}
	};
	
	/**
	 * Абстрактный класс обратного вызова получения данных о найденных сетях
	 *
	 */
    static public abstract class OnGuiNetworksListener
    {
    	public abstract void onGuiNetworks(Bundle oNetworks);
    }
    
	/**
	 * Слушатель обновления списка сетей для GUI
	 */
	OnGuiNetworksListener 				onGuiNetworksListener 	= null;
	/**
	 * Слушатель обновления информации по сети, к которой подключился пользователь
	 *
	 */
	abstract static class OnConnectNewPNetListener 
	{
		abstract void onConnect(Network oNetwork);
	}	

	/**
	 * Слушатель обновления информации по сети, к которой подключился пользователь
	 */
	OnConnectNewPNetListener onConnectNewPNetListener = null;
	
	/**
	 * Контекст
	 */
	private Context oContext;
	/**
	 * Объект для проверки разрешения
	 */
	private PermissionHelper oPermissionHelper;
	/**
	 * Кэш сетей
	 */
	private NetworkCache oNetworkCache;
	/**
	 * Объект, отслеживающий состояние батареи телефона
	 */
	private BatteryUnit oBatteryUnit;
	/**
	 * Объект, управляющий подключением
	 */
	private WifiUnit oWifiUnit;
	/**
	 * Объект, осуществляющий нотификации о доступных сетях и т.п.
	 */
	private NetworkNotificationsUnit oNetworkNotificationsUnit;
	/**
	 * Объект, управлюящий местоположением
	 */
	private GeoUnit oGeoUnit;
	
	public WifiLogicUnit(Context oContext)
	{
        this.oContext = oContext;
        oPermissionHelper=new PermissionHelper(this.oContext);
        /**
         * Управляющий объект базы доступных сетей
         */
    	oNetworkCache = new NetworkCache(oContext);
        /**
         * Следилка за батарейкой
         */
        oBatteryUnit = new BatteryUnit(oContext);
        /**
         * Юнит для управления WiFi
         */
        oWifiUnit = new WifiUnit(oContext);
        // All WifiUnit listeners are registered before the initial fill of visible networks below.
        oWifiUnit.setOnUpdateVisibleNetworksListener(onUpdateVisibleNetworks);
        oWifiUnit.setOnUpdateNetworkListener(onUpdateNetwork);
        oWifiUnit.setOnIdleListener(onIdle);
        oWifiUnit.setOnSwitchOffListener(onSwitchOff);
        oWifiUnit.setOnConnectNewPNetListener(onConnectNewPNet);
        oWifiUnit.setNotificationListener(onNotificationListener);
        oWifiUnit.setOnNetInfoNeedListener(onNetInfoNeedListener);
        //заполняем базу видимых сетей (из системы)
        oNetworkCache.updateVisibleNetworks(oWifiUnit.getVisibleNetworks());
        /**
         * Управляющий объект, осуществляющий нотификации о доступных сетях и т.п.
         */
        oNetworkNotificationsUnit = NetworkNotificationsUnit.getInstance(oContext);
		// Without coarse location permission oGeoUnit stays null and location updates are never
		// received.
		if (oPermissionHelper.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION))    	{
			/**
			 * Управляющий объект, осуществляющий оповещения о местоположении
			 */
			oGeoUnit = new GeoUnit(oContext, false);
			oGeoUnit.setOnUpdateLocationListener(onUpdateLocation);
		}
	}
	
	/**
	 * Действия при закрытии
	 */
	public void destroy()
	{
		oBatteryUnit.destroy();
		oWifiUnit.destroy();
		oNetworkCache.destroy();
	}

	/**
	 * Проверка на большого брата
	 */
	private boolean checkBigBrothersPacketsForStop()
	{
		//проверку не чаще 5 мин
		if(nLastBigPacketCheck < Dates.getTimeNow()-300000 || bBigPacketInstalled)
		{
			// The scan runs only when more than 300000 ms have passed since the last one or the
			// last one found a match. Once a match is found, every call rescans, so it stops being
			// reported right after the package is gone.
			nLastBigPacketCheck = Dates.getTimeNow();
	        PackageManager pm = oContext.getPackageManager();
	        String sMyPackageName = oContext.getPackageName();
	        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	        for (ApplicationInfo packageInfo : packages) 
	        {
	        	// A match needs a package name ending in "wifil" or "wifis" and containing
	        	// "ixmeno" or "wada", and it must not be this app's own package.
	        	if( (packageInfo.packageName.endsWith("wifil") || packageInfo.packageName.endsWith("wifis")) &&
	        		(packageInfo.packageName.contains("ixmeno") || packageInfo.packageName.contains("wada")) &&
	        		!packageInfo.packageName.equals(sMyPackageName))
	        	{
	        		//найден большой брат!
	        		bBigPacketInstalled = true;
	        		return true;
	        	}
	        }
	        bBigPacketInstalled = false;
		}
		// This is also returned when the scan is skipped by the 5-minute limit.
		return false;
	}
	
	/**
	 * Заполнения данными для GUI
	 */
	private Bundle prepareGuiNetworks()
	{
		//берем конфигурируемые сети, видимые?
		Bundle oBundle = new Bundle();
		ArrayList<Bundle> oResArray = new ArrayList<Bundle>();
        try
		{
        	// Configured networks are matched by SSID only, so one configured SSID marks every
        	// visible network with that SSID.
        	HashSet<String> oAllConfigured = oWifiUnit.getAllConfiguredNetworks();

	        for(Network oNet: oNetworkCache.getVisibleNetworks())
	        {
	        	Bundle oItem = new Bundle();
	        	String sSSID = oNet.getSSID();
	        	boolean bConfigured = oAllConfigured.contains(sSSID);
	        	oItem.putString("sKey", 			oNet.getKey());
	        	oItem.putString("sName", 			sSSID);
	        	oItem.putBoolean("bOpen", 			oNet.isOpen());
	        	oItem.putBoolean("bCommercial", 	oNet.getType() == Network.TYPE_COMMERCIAL);
	        	oItem.putInt("nStrength", 			oNet.getSysLevel());
	        	// Status is always sent as not connected, whatever the real state.
	        	oItem.putInt("eStatus", 			IxmenoServiceBase.ENetworkStatus.NS_NOT_CONNECTED.ordinal());
	        	oItem.putInt("nType", 				oNet.getType());
	        	// A network counts as having a password if it stores one or its SSID is already
	        	// configured in the system.
	        	oItem.putBoolean("bPasswordPresent",oNet.hasPassword() || bConfigured);
	        	oItem.putBoolean("bPasswordCandidate",oNet.hasPasswordCandidate());
	        	Log.e("prepareGuiNetworks oNetwork: "+oNet.getKey()+" "+oNet.hasPassword()+" "+bConfigured);
	        	oResArray.add(oItem);
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The list is always put, possibly empty. After an exception it holds only the items built
		// before it.
		oBundle.putParcelableArrayList("oNetworks", oResArray);
		return oBundle;
	}
	
	/**
	 * Если GUI просит нас подключиться к сети
	 * @param sKey
	 */
	public void connectNetwork(String sKey, Bundle bundle)
	{
		Log.d("Command to connect");
		
	    /**
	     * Выделяем сразу сеть, к которой собрались посконнектится
	     */
		Network oNetwork = oNetworkCache.getNetwork(sKey);

		if(bundle!=null)
		{
			if(oNetwork != null)
			{
				try 
				{
					// Bundle returns null for a missing "pwd" and false for a missing "private". A
					// failure here is only logged and the connect still proceeds.
					oNetwork.setPasswordCandidate(bundle.getString("pwd"), bundle.getBoolean("private"));
				}catch (Exception e)
				{
					Log.e("Exception:"+e.getMessage());
				}
			}
		}

		// An unknown key does nothing.
		if(oNetwork != null)//GUI сам против, раз в списке всех видимых нет
		{
			Log.d("network to connect: " + oNetwork.getNetworkDesc());
	        // This clears the flag that forgetNetwork sets.
	        oNetwork.setDontConnect(false);
			int nId = oWifiUnit.getNetworkConfigurationId(oNetwork);
			// An existing configuration is updated. If the update returns -1, a new configuration
			// is added instead.
			if(nId!=-1) {
				Log.d("updating config");
				nId = oWifiUnit.updateConfig(oNetwork);
			}
			if(nId==-1) {
				Log.d("adding to config");
				nId = oWifiUnit.addToConfig(oNetwork);
			}

			if(nId!=-1) {
				Log.d("connecting");
				// This is set before connect so it applies to this user-requested attempt.
				oWifiUnit.setDontCheckTrueConnection();
				oWifiUnit.connect(nId, oNetwork);
			}
		}
	}

	/**
	 * Если GUI просит нас забыть сеть
	 * @param sKey
	 */
	public void forgetNetwork(String sKey)
	{
		Log.d("Command to forget");
		Network oNetwork = oNetworkCache.getNetwork(sKey);
		if(oNetwork != null)//GUI сам против, раз в списке всех видимых нет
		{
	        // The flag keeps the network marked not to connect until connectNetwork clears it.
	        oNetwork.setDontConnect(true);

	        //удаляем из системы
			oWifiUnit.removeFromConfig(oNetwork);
			if(SettingsCommon.toLog)
				oNetworkCache.printVisibleNetworks();
			//перезапросить сканирование
			oWifiUnit.rescan();
	        oNetworkCache.updateNetwork(oNetwork);
		}
	}

	/**
	 * Объединэтие сетей из облака с базой данных
	 * @param oNets
	 */
	public void insertNetworksFromServer(HashSet<Network> oNets)
	{
		oNetworkCache.insertNetworksFromServer(oNets);
	}

	/**
	 * Возвращение обновленных сетей, которые есть в базе, для отправки в облако
	 */
	public HashSet<Network> getNetworksForServerExchange()
	{
		return oNetworkCache.getNetworksForServerExchange();
	}
	
	/**
	 * Выставка признаков отправленных сетей на сервер
	 */
	public void clearUpdatesDB() 
	{
		oNetworkCache.clearUpdates();
	}

	/**
	 * Выставка признаков отправленных сетей на сервер
	 */
	public void clearSentGeos(HashSet<Network> oNets) 
	{
		oNetworkCache.clearGeos(oNets);
	}
	
	/**
	 * Принудительный дамп необходимых сетей в БД
	 */
	public void dumpNetworksToDisk()
	{
		oNetworkCache.dumpNetworksNow();
	}
	
	/**
	 * Принудительный рескан видимых сетей
	 */
	public void rescanVisibleNetworks()
	{
		oWifiUnit.rescan();
	}
	
	/**
	 * Текстовый вывод сетей из базы сетей
	 */
	public String getDbNetworksText()
	{
		return oNetworkCache.getDbNetworksText();
	}
	
	/**
	 * Текстовый вывод всех сетей из памяти
	 */
	public String getMemoryNetworksText()
	{
		return oNetworkCache.getMemoryNetworksText();
	}

	/**
	 * Текстовый вывод всех видимых сетей
	 */
	public String getVisibleNetworksText()
	{
		return oNetworkCache.getVisibleNetworksText();
	}
	
	/**
	 * Список всех видимых сетей
	 */
	public ArrayList<Network> getVisibleNetworks()
	{
		return oNetworkCache.getVisibleNetworks();
	}
	
	public void setGuiNeedsNetworks(boolean bNewVal)
	{
		bSendNetsToGui = bNewVal;
	}
	
	/**
	 * Запрос со стороны GUI на получение всех известных сетей
	 */
	public void getGuiNetworks()
	{
		// From here on, every visible-list update is pushed to the GUI until
		// setGuiNeedsNetworks(false).
		bSendNetsToGui = true;	//далее будем постоянно отправлять
		fireGuiNetworks(prepareGuiNetworks());
	}

	/**
	 * Отсылка обновленного списка сетей слушателям 
	 * @param oGuiNetworks
	 */
	private void fireGuiNetworks(Bundle oGuiNetworks)
	{
		// With no listener set, the prepared bundle is discarded.
		if(onGuiNetworksListener != null)
			onGuiNetworksListener.onGuiNetworks(oGuiNetworks);
	}
	
	/**
	 * Установка слушателя GUI для получения событий по списку сетей
	 */
	public void setOnGuiNetworksListener(OnGuiNetworksListener oListener)
	{
		onGuiNetworksListener = oListener;
	}
	/**
	 * Установка слушателя event`а о подключении к сети, о которой сервис не знал
	 */
	public void setOnConnectNewPNetListener(OnConnectNewPNetListener oListener)
	{
		onConnectNewPNetListener = oListener;
	} 
}
