/*
 * Builds JSON packets for the client-server protocol and passes them to an IIxmenoService, either
 * through sendJson with a numeric code or wrapped in a Message. Most send methods start from
 * getNewPacket with an action name and add fields inside a try block that only logs JSON errors.
 * The packet is sent even when adding a field failed. getHello collects device, network, locale
 * and location data, and on API 23 and later it reads the phone and location only when those
 * permissions are held. resendSafePackets reads stored messages out of PacketsSafeDB page by page
 * and sends them again.
 */
package com.ixmeno.lib.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** формирует пакеты общего назначения
 * 
 *
 */
public class PacketsCommon extends PacketsBase
{
	public static JSONObject getAccessJson()
	{
		return getNewPacket("access set");
	}

	public static void sendAccessSet(IIxmenoService oService)
	{
		JSONObject oPacket = getAccessJson();
		// Sent with code 0, as are the stat, search, log and balance packets; hello uses 4 and
		// file requests use 302.
		sendJson(oService, oPacket, (short) 0);
	}
	/**
	 * служебный
	 * @param oService
	 */
	public static void sendPingPacket(IIxmenoService oService)
	{
		// A ping goes out only when the presence type is PPT_PRESENT; any exception from the
		// service is logged and never reaches the caller.
		if (SettingsCommon.ePingPresenceType == SettingsCommon.EPingPresenceType.PPT_PRESENT)
		{
			try
			{
				oService.sendPacket(new Message(Message.EPacketType.PT_PING));
			}
			catch (Exception e)
			{
				Log.e("Exception: "+e.getMessage());
			}
		}
	}
	
	/** посылает hello пакет в соответствии с общими настройками приложения
	 * @param oService
	 * @param oContext
	 * @param oSimpledata
	 * @param currConnectType тип текущего подключения
	 */
	public static void sendHello(IIxmenoService oService, Context oContext, SimpleDataCommon oSimpledata, String currConnectType)
	{
		sendJson(oService, getHello(oContext, oSimpledata, currConnectType), (short) 4);
	}

	/** the hello packet (sent with code 4) by which a connection introduces the device */
	@SuppressLint("DefaultLocale")
	public static JSONObject getHello(Context oContext, SimpleDataCommon oSimpledata, String currConnectType)
	{
		// Both flags default to true, so below API 23, where permissions are granted at install,
		// the phone and location reads always run.
		boolean b_phone_access=true, b_location_access=true;
	    
	    //для объектов-разрешений (пермишенов приложения)
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	      {
	      if (ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) 
	        b_phone_access=true; else b_phone_access=false;
	      if (ContextCompat.checkSelfPermission(oContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
	        b_location_access=true; else b_location_access=false; 
	      }		
		
		JSONObject oPacket = new JSONObject();
		try {oPacket.put("a",  "hello");} catch (Exception e) {}
		
		String	sHid = null,	//IMEI
				sWifi = null;	//MAC-адрес wifi
		long nUid = oSimpledata.getUid();
		
		// tm stays null without phone permission, which leaves sHid null, so the stored hid is
		// used instead.
		TelephonyManager tm = null;
		
		if(b_phone_access)
		    tm= (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null)
			sHid = tm.getDeviceId();
		
		// An IMEI made only of zeros, such as 000000000000000, counts as missing, the same as
		// null.
		if (sHid == null || sHid.matches("^[0][0]*$")) sHid = null;
		
		try
		{
			// With no usable IMEI, h-hid gets the stored hid as is; otherwise it gets
			// Crypto.getHash of the lower-cased IMEI, while sHid keeps the unhashed value that hid
			// receives below.
			if(sHid == null)
			{
				sHid = oSimpledata.getHid();
				oPacket.put("h-hid", sHid);
			}
			else
				oPacket.put("h-hid", Crypto.getHash(sHid.toLowerCase(Locale.ENGLISH)));
		}catch (Exception e) {}

		try
		{
			// A failure anywhere in reading the MAC, including a null manager or a null address,
			// lands in the catch, and the packet then has no wifi field.
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			sWifi = wifi.getConnectionInfo().getMacAddress();
			sWifi.toLowerCase(Locale.ENGLISH);
			oPacket.put("wifi", Crypto.getHashOld(sWifi));
		}catch (Exception e) {Log.e("Exception: Bad Wifi" + e.getMessage());}

		try{oPacket.put("conn type", currConnectType);} catch (Exception e) {}
		
		// Joins the OS release and the device model with a pipe.
		String	sAgent = "Android "+Build.VERSION.RELEASE+"|"+Build.MODEL;
		
		// Only the network provider's last cached fix is read, so x and y are present only when
		// such a fix exists.
		Location oLocation = null;
		if (b_location_access)
		  oLocation = ((LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);		
		
		try
		{
			// A uid of 0 means no uid is known, and the field is then left out.
			if (nUid != 0)
				oPacket.put("uid", nUid);
			
			oPacket.put("agent", sAgent);
			
			// Each optional field has its own try, so one failing lookup drops only that field.
			try {oPacket.put("local", Locale.getDefault().getLanguage());} catch (Exception e) {}
			
			try {oPacket.put("screen", ""+oContext.getResources().getDisplayMetrics().widthPixels+"x"+oContext.getResources().getDisplayMetrics().heightPixels);} catch (Exception e) {}
			
			try {oPacket.put("client", oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionCode);} catch (Exception e) {}
			
			if (oLocation != null)
			{
				// x holds the longitude and y the latitude.
				oPacket.put("x", oLocation.getLongitude());
				oPacket.put("y", oLocation.getLatitude());
			}
			//new style hello
			try
			{
				oPacket.put("plid", SettingsCommon.IDENT_PLATFORM);
				oPacket.put("app", SettingsCommon.IDENT_APP);
				oPacket.put("vendor", SettingsCommon.IDENT_VENDOR);
				// org.json removes a key when it is put with a null value, so gid, and wid, hid,
				// ver or ctype whenever they are null, do not appear in the packet.
				oPacket.put("gid", getDefaultMail(oContext));
				oPacket.put("loc", Locale.getDefault().getLanguage());
				oPacket.put("wid", getWifiMacHash(oContext));
				oPacket.put("hid", sHid);
				oPacket.put("dev", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL );
				oPacket.put("os", Build.VERSION.RELEASE);
				oPacket.put("ver", getAppVersion(oContext));
				oPacket.put("ctype", getCurConnection(oContext));
			}catch (Exception e) {
				Log.e(e.getMessage());
			}
				
			// The protocol version is added last, outside the inner try.
			oPacket.put("prot",  1);		//версия протокола
		}
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
		}
		return oPacket;
	}
	
	/** отправить запрос статистики поиска по каталогу для сайта
	 * @param oService
	 */
	public static void sendGetServerStat(IIxmenoService oService)
	{
		JSONObject oPacket = getNewPacket("stat get");
		sendJson(oService, oPacket, (short) 0);
	}
	
	/** отправить запрос общего поиска
	 * @param oService
	 * @param sText текст для поиска
	 * @param sLocale локаль
	 * @param nPage страничка результатов
	 */
	public static void sendGlobalSearch(IIxmenoService oService, String sText, String sLocale, int nPage)
	{
		JSONObject oPacket = getNewPacket("overall search");
		try
		{
			oPacket.put("text", sText);
			oPacket.put("page", nPage);
			// The locale is sent only when one is given; otherwise the packet carries just the
			// text and the page.
			if (sLocale != null)
				oPacket.put("local", sLocale);
		}catch (Exception e) {Log.e(e.getMessage());}
		
		sendJson(oService, oPacket, (short) 0);
	}
	/** отправить лог ошибки
	 * @param oService
	 * @param sType тип лога
	 * @param sText текст лога
	 */
	public static void sendLogError(IIxmenoService oService, String sType, String sText)
	{
		/*
	{
		"a":"log",
		"log":{"a":"error","type":"msg type","text":"error text(MAY BE JSON)"}
		"type":"error",
	} 
		 */
		JSONObject oPacket = getNewPacket("log");
		try
		{
			JSONObject oLog = new JSONObject();
			oLog.put("a", "error");
			oLog.put("type", sType);
			oLog.put("text", sText);
			oPacket.put("log", oLog);
			oPacket.put("type", "error");
		}catch (Exception e) {Log.e(e.getMessage());}
		
		sendJson(oService, oPacket, (short) 0);
	}
	
	/** отправить информацию о сбое
	 * @param oService
	 * @param sCrash
	 */
	public static void sendLogCrash(IIxmenoService oService, String sCrash)
	{
		/*
	{
		"a":"log",
		"log":{"a":"crash", "text":"error text(MAY BE JSON)"}
		"type":"crash",
	} 
		 */
		JSONObject oPacket = getNewPacket("log");
		try
		{
			JSONObject oLog = new JSONObject();
			oLog.put("a", "crash");
			oLog.put("text", sCrash);
			oPacket.put("log", oLog);
			oPacket.put("type", "crash");
		}catch (Exception e) {Log.e(e.getMessage());}
		
		sendJson(oService, oPacket, (short) 0);
	}		
	/** запросить файлы с сервера (изображения)
	 * @param oService
	 * @param vRequest список изображений для запроса
	 */
	public static void sendFileGetImages(IIxmenoService oService, ImageCollection vRequest)
	{
		JSONObject oPacket = getNewPacket("file get");
		try
		{
			JSONArray aFiles = new JSONArray();
			// Each requested Image supplies its own JSON through getJson, and the array keeps the
			// collection's index order.
			for (int i=0; i<vRequest.size(); i++)
			{
				Image oReqImage = vRequest.get(i);
				JSONObject oFile = oReqImage.getJson();
				aFiles.put(oFile);
			}
			oPacket.put("files", aFiles);
		}catch (Exception e) {Log.e(e.getMessage());}
		
		sendJson(oService, oPacket, (short) 302);
	}
	
	/** попытаться возобновить посылку ранее неотосланных пакетов
	 * @param oContext
	 * @param oService
	 */
	public static void resendSafePackets(IIxmenoService oService, Context oContext)
	{
		// Reads the store five records per call and stops once getRecords returns true.
		SparseArray<Message> oList = new SparseArray<Message>();
		boolean bEndList = false;
		int nStart = 0;
		
		while(!bEndList)
		{
			bEndList = PacketsSafeDB.getInstance(oContext).getRecords(5, nStart, oList);
			if(oList == null)
			{
				Log.d("oList = null");
				bEndList = true;
				continue;
			}
			Log.d("oList.size = " + oList.size());
			for (int i=0; i<oList.size(); i++)
			{
				Message oMessage = oList.valueAt(i);
				sendJson(oService, oMessage);
				// After each batch, nStart holds the nRequestId of the last message sent, and the
				// next getRecords call starts from it.
				nStart = oMessage.nRequestId;
			}
		}
	}
	
	/** токен push-уведомлений устройства */
	public static JSONObject pushToken(String sToken)
	{
		// Only builds the packet; the caller has to send it.
		JSONObject oPacket = getNewPacket("push token");
		try {
			oPacket.put("token", sToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return oPacket;
	}
	
	/** получить баланс (таска)
	 * @param oService
	 */
	public static void sendGetBalance(IIxmenoService oService)
	{
		JSONObject oPacket = getNewPacket("balance get");
		sendJson(oService, oPacket, (short) 0);
	}
	
	/** обновить на балансе
	 * @param nCount сколько
	 * @param sReason причина
	 */
	public static void sendUpdateBalance(IIxmenoService oService, int nCount, String sReason)
	{
		JSONObject oPacket = getNewPacket("balance upd");
		try {
			oPacket.put("value", nCount);
			oPacket.put("reason", sReason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the other senders, this one wraps the packet in a Message with code 0 and a
		// number from getNextSafePacketNumber before sending.
		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		sendJson(oService, oMessage);
	}
	
	private static String getDefaultMail(Context oContext)
	{
		return null;
	}
	
	/**
	 * Returns Crypto.getHashOld of the wifi MAC, the same value as hello's wifi field, or null
	 * when the manager, connection info or address cannot be read.
	 */
	private static String getWifiMacHash(Context oContext)
	{
		String	sWifi = null;
		try
		{
			WifiManager wifi = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			sWifi = wifi.getConnectionInfo().getMacAddress();
			sWifi.toLowerCase(Locale.ENGLISH);
			sWifi = Crypto.getHashOld(sWifi);
		}catch (Exception e) {Log.e("Exception: Bad Wifi" + e.getMessage());}
		return sWifi;
	}
	
	/**
	 * Gives Crypto.getHash of the lower-cased IMEI, or null when there is no telephony service or
	 * the IMEI is null or all zeros.
	 */
	private static String getHidHash(Context oContext)
	{
		String	sHid = null;
		TelephonyManager tm = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			sHid = tm.getDeviceId();
		
		if (sHid == null || sHid.matches("^[0][0]*$")) sHid = null;
		else
			sHid = Crypto.getHash(sHid.toLowerCase(Locale.ENGLISH));
		
		return sHid;
	}		
  /**
   * Returns the package's versionName, or null when the lookup throws.
   */
  public static String getAppVersion(Context oContext)
  {
  try
  {
              return oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionName;
  }
  catch(Exception e)
  {
   return(null);
  }
 }
  
  /**
   * Maps the active network type to a short name; mobile, any other type not listed, or no active
   * network at all, each give null.
   */
  public static String getCurConnection(Context oContext) {
      ConnectivityManager oCm = (ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo oNet = oCm.getActiveNetworkInfo();
      if (oNet != null)
      {
          switch (oNet.getType()) {
          case ConnectivityManager.TYPE_ETHERNET:
        	  return "ethernet";
          case ConnectivityManager.TYPE_WIFI:
        	  return "wifi";
          case ConnectivityManager.TYPE_WIMAX:
        	  return "wimax";
          case ConnectivityManager.TYPE_BLUETOOTH:
        	  return "bluetooth";
          } // End switch
      }
          return null;
  }
  
}
