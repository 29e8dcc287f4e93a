/*
 * Sends a record of each new network connection, tagged with the most accurate location fix heard
 * in the next 10 seconds. The constructor stores itself, the context and the service in static
 * fields, so sendInfo works only after an instance exists and always goes through the most
 * recently built one. sendInfo snapshots the network and local addresses into a ConnectionInfo,
 * then send listens to location providers while a timer waits. When the timer fires, its task
 * stamps the best fix onto the pending info and posts its JSON through PacketsWifi.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.utils.PacketsWifi;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Connection information sending unit*/
public class ConnectionInfoUnit implements LocationListener
{
	/**
	 * These are static so that the static sendInfo and the nested ConnectionInfo can reach the
	 * latest instance and its context without a reference.
	 */
	private static ConnectionInfoUnit oSelf;
	private static Context	oContext;
	private static IIxmenoService oService;
	private static Location oLocation;

	private LocationManager oLocMan;
	private Location			oBestLocation;
	/**
	 * Holds only the latest info; the timer task reads it when it fires, not when it is scheduled.
	 */
	private AtomicReference<ConnectionInfo> oInfoToSend = new AtomicReference<ConnectionInfo>();
	private Timer oTimer;	//the pending send; a newer sendInfo replaces it

	public ConnectionInfoUnit(Context oCont, IIxmenoService oServ)
	{
		oSelf	= this;
		oContext	= oCont;
		oService	= oServ;
	}

	public static void setLocation(Location oLoc)
	{
		oLocation = oLoc;
	}

	public static void sendInfo(Network oNetwork, String sPublicIP)
	{
		oSelf.oInfoToSend.set(new ConnectionInfo(oNetwork, sPublicIP));
		oSelf.send();
	}

	private void send()
	{
		// Clears the previous best fix so that a send uses only fixes from its own window. Network
		// updates arrive at most every second or every 5 m, GPS updates too when GPS is enabled,
		// and all are delivered on the main looper.
		oBestLocation	= null;
		oLocMan		= (LocationManager)oContext.getSystemService(Context.LOCATION_SERVICE);
		boolean bGpsEnabled = oLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
		oLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5, oSelf, oContext.getMainLooper());
		if (bGpsEnabled)
			oLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, oSelf, oContext.getMainLooper());

		if (oTimer != null)
			oTimer.cancel();
		// The task captures its own timer, so it cancels itself and not whatever oTimer holds by
		// then.
		final Timer oThisTimer = oTimer = new Timer();
		TimerTask oTask = new TimerTask()
		{

			@Override
			public void run()
			{
				Log.d("location timer result");
				oThisTimer.cancel();	//one run: the timer's thread ends
				// Updates are removed before the fix is used, so a late callback cannot change
				// oBestLocation during the send.
				if (oLocMan != null)
					oLocMan.removeUpdates(oSelf);
				if (oBestLocation != null)
				{
					ConnectionInfo oInfo = oInfoToSend.get();
					oInfo.setLocation(oBestLocation);
					PacketsWifi.sendWifiLog(oService, oInfo.getJson());
					oLocMan = null;
				}
			}
		};
		// After 10 s updates stop. The packet goes out only if some fix arrived; otherwise this
		// info is not sent. A sendInfo within the 10 s cancels this timer and starts its own.
		oThisTimer.schedule(oTask, 10000); //max 10 secs
	}

	@Override
	public void onLocationChanged(Location location)
	{
		Log.d("get location: " + location);
		// A lower getAccuracy means a tighter radius: while a 30 m fix is held, a 12 m fix
		// replaces it and a 50 m one is ignored.
		if(oBestLocation == null || oBestLocation.getAccuracy()>location.getAccuracy())
		{
			Log.d("loc is better. update");
			oBestLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public static class ConnectionInfo
	{
		private String	sKey;
		private String	sSSID;
		private String	sBSSID;
		private boolean	bHasAdditionalInfo;
		private long	nTS;				//timestamp of connection
		private String	sLocalIP;
		private String	sLocalMask;
		private String	sPublicIP;
		private double	nLat;
		private double	nLon;
		private float	nAcc;
		private long	nLocTS;
		private String	sLocProv;
		private int nType;	//network type

		/**
		 * Snapshots the network fields and the current DHCP address and mask at construction; the
		 * location fields stay zero or null until setLocation is called.
		 */
		public ConnectionInfo(Network oNetwork, String sPublicIP)
		{
			nType	= oNetwork.getType();
			sKey				= oNetwork.getKey();
			sSSID				= oNetwork.getSSID();
			sBSSID				= oNetwork.getBSSID();
			bHasAdditionalInfo	= oNetwork.getHasAdditionalInfo();
			nTS					= Dates.getTimeNow();

			WifiManager wifi	= (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo oDhcp = wifi.getDhcpInfo();
			sLocalIP			= FormatIP(oDhcp.ipAddress);
			sLocalMask			= FormatIP(oDhcp.netmask);
			this.sPublicIP		= sPublicIP;
		}
		
		public void setLocation(Location oLoc)
		{
			sLocProv = oLoc.getProvider();
			nLat	= oLoc.getLatitude();
			nLon	= oLoc.getLongitude();
			nAcc	= oLoc.getAccuracy();
			nLocTS	= oLoc.getTime();
		}
		
		/**
		 * DHCP gives the address with its first octet in the low byte, so the bytes are printed
		 * from low to high: 0x0101A8C0 becomes 192.168.1.1.
		 */
		private String FormatIP(int ip)
		{
			return String.format("%d.%d.%d.%d",
					(ip & 0xff),
					(ip >> 8 & 0xff),
					(ip >> 16 & 0xff),
					(ip >> 24 & 0xff));
		}
		
		public String getKey() 			{return sKey;}
		
		/**
		 * If a put fails, the trace is printed and the partly filled object is still returned. The
		 * man field is 1 when the network has additional info and 0 otherwise.
		 */
		public JSONObject getJson()
		{
			JSONObject oData = new JSONObject();
			try
			{
				oData.put("ssid",		sSSID);
				oData.put("bssid",		sBSSID);
				oData.put("local_ip4",	sLocalIP);
				oData.put("local_mask4",sLocalMask);
				oData.put("public_ip",	sPublicIP);
				oData.put("ts",			nTS);
				oData.put("lat",		nLat);
				oData.put("lon",		nLon);
				oData.put("acc",			nAcc);
				oData.put("loc_ts",		nLocTS);
				oData.put("loc_prov",	sLocProv);
				oData.put("type",			nType);
				oData.put("man",			bHasAdditionalInfo ? 1 : 0);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return oData;
		}
		
		@Override
		public String toString()
		{
			return getJson().toString();
		}
	}
}
