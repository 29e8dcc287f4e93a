/*
 * Builds JSON request packets for the wifi map, network, profile, review, log, speed and hints
 * exchanges, and hands them to the service through the base class's send helpers. Each sender
 * starts from getNewPacket with a request name and adds fields inside a try block that only logs
 * or prints failures. The packet is sent even when a field could not be added. Some senders call
 * sendJson with the packet and a short 0; others wrap it in a Message carrying the service's next
 * safe packet number. prepareSpeedPacket only builds and returns its packet.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsBase;
import com.ixmeno.lib.wifi.service.Network;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Review;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//json packets utilities
public class PacketsWifi extends PacketsBase
{
	/**
	 * The bit values do not follow declaration order: DETAILED is 2 and NOT_EMPTY is 4. Only
	 * ALL_TYPES, NOT_EMPTY, PRIVATE and PUBLIC are used in this class.
	 */
	public static final int MAP_FLAG_ALL_TYPES	= 1 << 0;
	public static final int MAP_FLAG_NOT_EMPTY	= 1 << 2;
	public static final int MAP_FLAG_DETAILED	= 1 << 1;
	public static final int MAP_FLAG_PRIVATE	= 1 << 3;
	public static final int MAP_FLAG_PUBLIC		= 1 << 4;
	public static final int MAP_FLAG_HALF		= 1 << 5;
	public static final int MAP_FLAG_UNKNOWN	= 1 << 6;


	/**
	 * A null set sends nothing, while an empty set still sends an empty squares array. Mode 0
	 * gives flags 1, mode 1 gives 4, and mode 2 gives 8 | 16 = 24. Any other mode leaves flags at
	 * 0, and the key is left out.
	 */
	public static void sendMapGet(IIxmenoService oService, HashSet<String> oSquares, int nMode)
	{
		if (oSquares!=null)
		{			
			JSONObject oPacket=getNewPacket("map get");
			try 
			{
				JSONArray oStringArray = new JSONArray();
				Iterator<String> oIterator=oSquares.iterator();
				while (oIterator.hasNext())
				{
					oStringArray.put(oIterator.next());
				}

				oPacket.put("squares",oStringArray);
				Log.d("nMode=" + nMode);
				// A byte is wide enough for these flags: all seven bits together make 127.
				byte flags = 0; 
				switch(nMode)
				{
					case 0:
						//all networks
						flags = MAP_FLAG_ALL_TYPES ;
						break;
					case 1:
						//not empty networks
						flags = MAP_FLAG_NOT_EMPTY ; 
						break;
					case 2:
						//brief
						flags = MAP_FLAG_PRIVATE | MAP_FLAG_PUBLIC;
						break;
					
				}
				if (flags != 0)
				{
					oPacket.put("flags", flags); 
				}
				
				
			} 
			catch (Exception e) 
			{
				Log.e( e.getMessage() );
			}
			Log.d(oPacket.toString());
			sendJson(oService, oPacket, (short) 0);			
		}
	}
	
	/**
	 * Nothing is sent for null or empty input. Only networks with geo data are included, so a set
	 * with none of them still sends an empty nets array.
	 */
	public static void sendNets(IIxmenoService oService, HashSet<Network> oNetworks)
	{
		if ( (oNetworks != null)&&(oNetworks.size() != 0) )
		{	
			JSONObject oPacket=getNewPacket("nets");
			try {
				JSONArray oNetworksArray = new JSONArray();
				Iterator<Network> oIterator = oNetworks.iterator();
				while (oIterator.hasNext())
				{
					Network oItem = oIterator.next();
					if (oItem.hasGeo())
					{
						oNetworksArray.put(oItem.getJson());
					}
				}
				
				oPacket.put("nets",oNetworksArray);
			} catch (Exception e) {
				Log.e(e.getMessage());
			}

			sendJson(oService, oPacket, (short) 0);			
		}
	}
	
	/**
	 * Unlike sendNets, every network is included, each in its short JSON form.
	 */
	public static void sendNetsGet(IIxmenoService oService, HashSet<Network> oNetworks)
	{
		if ( (oNetworks != null)&&(oNetworks.size() != 0) )
		{			
			JSONObject oPacket=getNewPacket("nets get");
			try 
			{
				JSONArray oNetworksArray = new JSONArray();
				
				Iterator<Network> oIterator = oNetworks.iterator();
				while (oIterator.hasNext())
				{
					Network oItem = oIterator.next();
					
					oNetworksArray.put(oItem.getJsonShort());
				}
				
				oPacket.put("nets",oNetworksArray);
				 
			} 
			catch (Exception e) 
			{
				Log.e(e.getMessage());
			}
			sendJson(oService, oPacket, (short) 0);			
		}
	}
	
	/**
	 * Each entry carries just the network's ssid and bssid.
	 */
	public static void sendPNetsGet(IIxmenoService oService, HashSet<Network> oNetworks)
	{
		if ( (oNetworks != null) && (oNetworks.size() != 0) )
		{		
			JSONObject oPacket=getNewPacket("pnets get");
			try 
			{
				JSONArray oNetworksArray = new JSONArray();
				
				Iterator<Network> oIterator = oNetworks.iterator();
				while (oIterator.hasNext())
				{
					Network oItem = oIterator.next();
					JSONObject oPnet = new JSONObject();
					oPnet.put("ssid", oItem.getSSID());
					oPnet.put("bssid", oItem.getBSSID());
					oNetworksArray.put(oPnet);
				}
				
				oPacket.put("nets",oNetworksArray);
				
			} 
			catch (Exception e) 
			{
				Log.e(e.getMessage());
			}
			
			sendJson(oService, oPacket, (short) 0);			
		}
	}

	/**
	 * Uses the last network-provider fix, with x set to longitude and y to latitude. With no fix,
	 * or if the lookup throws, the packet goes out without coordinates.
	 */
	public static void sendPNetsGeoGet(IIxmenoService oService, Context oContext)
	{
		JSONObject oPacket=getNewPacket("pnets geo get");
		try 
		{
			LocationManager oGeo = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
			Location oCurrentLocation = oGeo.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (oCurrentLocation != null)
			{
				oPacket.put("x", oCurrentLocation.getLongitude());
				oPacket.put("y", oCurrentLocation.getLatitude());
			}			
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}

		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		sendJson(oService, oMessage);		
	}
	
	public static void sendWifiProfileGet(IIxmenoService oService, Point.NetID oNetId) 
	{
		JSONObject oPacket=getNewPacket("wifi profile get");
		try 
		{
			oPacket.put("point",oNetId.getJson());
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		sendJson(oService, oPacket, (short) 0);		
	}


	/**
	 * Same point JSON as the profile request, but sent as a numbered Message.
	 */
	public static void sendWifiMyReviewGet(IIxmenoService oService, Point.NetID oNetId)
	{
		JSONObject oPacket=getNewPacket("wifi my review get");
		try 
		{
			oPacket.put("point",oNetId.getJson());
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		sendJson(oService, new Message(oPacket, (short) 0, oService.getNextSafePacketNumber()));		
	}

	
	
	/**
	 * The message key is the review's key. A review with files to transmit goes through
	 * sendJsonWithFiles, and any other through sendJson. If the review JSON fails, the trace is
	 * printed and the packet is still sent without it.
	 */
	public static void sendWifiReview(IIxmenoService oService, Review oReview) 
	{
		JSONObject oPacket = getNewPacket("wifi reviews add");
		try 
		{
			oPacket.put("review",oReview.getJson());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		oMessage.sKey = oReview.getKey();
		if (oReview.countFilesToTransmit()==0)
			sendJson(oService, oMessage);
		else
			sendJsonWithFiles(oService, oMessage, oReview.getFilesToTransmit(),null);
	}


	/**
	 * The review is sent in its link form, not its full JSON; top and ttl carry nToTop and
	 * nDaysToTop.
	 */
	public static void sendWifiReviewTop(IIxmenoService oService, Review oReview, int nToTop, int nDaysToTop) 
	{
		JSONObject oPacket = getNewPacket("wifi review top");
		try 
		{
			oPacket.put("review", oReview.getLinkJson());
			oPacket.put("top", nToTop);
			oPacket.put("ttl", nDaysToTop);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		sendJson(oService, oMessage);
	}

	/**
	 * Defaults to timestamp 0 and a count of 20.
	 */
	public static void sendWifiReviewsGet(IIxmenoService oService, Point.NetID oNetId)
	{
		sendWifiReviewsGet(oService, oNetId, 0, 20);
	}

	public static void sendWifiReviewsGet(IIxmenoService oService, Point.NetID oNetId, long nTimestamp, int nCount)
	{
		JSONObject oPacket = getNewPacket("wifi reviews get");
		try 
		{
			oPacket.put("point",oNetId.getJson());
			oPacket.put("ts",nTimestamp);
			oPacket.put("count",nCount);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		sendJson(oService, oPacket, (short) 0);		
	}
	

	//send log to server for debug
	public static void sendWifiLog(IIxmenoService oService, JSONObject oInfo)
	{
		JSONObject oPacket = getNewPacket("wifi log add");
		try 
		{
			oPacket.put("record",oInfo);
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		sendJson(oService, oMessage);		
	}


	/**
	 * The caller sends it (ConnectionUnit.sendPacket); the speed is in kbit/s.
	 */
	public static JSONObject prepareSpeedPacket(String sSSID, String sBSSID, long nSpeed)
	{
		JSONObject oPacket = getNewPacket("wifi speed add");
		try 
		{
			oPacket.put("ssid", sSSID);
			oPacket.put("bssid", sBSSID);
			oPacket.put("speed", nSpeed);
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		return oPacket;
	}

	/**
	 * Sends only the language code of the default locale, such as "en".
	 */
	public static void sendHintsGet(IIxmenoService oService)
	{
		JSONObject oPacket = getNewPacket("wifi hints get");
		try 
		{
			oPacket.put("locale", Locale.getDefault().getLanguage());
		} 
		catch (Exception e) 
		{
			Log.e(e.getMessage());
		}
		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		sendJson(oService, oMessage);		
	}
	
}
