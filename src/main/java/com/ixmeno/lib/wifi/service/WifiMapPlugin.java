/*
 * Stores map squares received from the service in a geo cache. The plugin subscribes only to "map"
 * packets and sends none. Each packet is parsed on its own new thread: its flags become a mode,
 * and the whole JSON text is stored under its square key.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.service.ServicePluginBase;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.utils.DbGeoCache;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Модуль серверной части сервиса, отвечающий за карту
 */
public class WifiMapPlugin extends ServicePluginBase {
	/**
	 * Ссылка на кэш квадратов карты
	 */
	DbGeoCache oDbGeoCache;

	@Override
	public void onCreate(IIxmenoService oService, Context oContext) {
		oDbGeoCache = DbGeoCache.getInstance(oContext);
		super.onCreate(oService, oContext);
	}

	@Override
	public void onDestroy(IIxmenoService oService) {
		super.onDestroy(oService);
		DbGeoCache.destroy();
	}

	@Override
	public void onReceivePacket(IIxmenoService oService, final Message oMessage) 
	{
		// Packets of every name, map included, still reach the base class below.
		if(oMessage.sPacketName.equals("map"))
			processMap(oMessage);
		
		super.onReceivePacket(oService, oMessage);
	}	
	
	/**
	 * Обработка полученного пакета карты в отдельном потоке
	 * @param oMessage
	 */
	private void processMap(final Message oMessage)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				// A missing or mistyped "square" or "flags" field throws here; it is logged and
				// that square is not stored.
				try
				{
					JSONObject oPacket = oMessage.oPacket;
					String 	sKey 	= oPacket.getString("square");
					int 	nFlags 	= oPacket.getInt("flags");
					int nMode = 0;
					// Set bit 0x0001 keeps mode 0. Otherwise 0x0004 gives 1, and 0x0008 with
					// 0x0010 gives 2. For example, 0x18 gives 2 and 0x05 gives 0.
					if( (nFlags & 0x0001)!=0x0001 )
					{
						if( (nFlags & 0x0004)==0x0004)
							nMode = 1;
						else if((nFlags & 0x0008)==0x0008 && (nFlags & 0x0010)==0x0010)
							nMode = 2;
					}
					String 	sSquare	= oPacket.toString();
					oDbGeoCache.insertSquare(sKey, sSquare, nMode);
				}
				catch(Exception e)
				{
					Log.e("Exception:"+e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public ArrayList<String> getSendPackets() {
		// Returns null, not an empty list.
		return null; //не шлем ничего
	}
	
	@Override
	public ArrayList<String> getReceivePackets() {
		ArrayList<String> oRes = new ArrayList<String>();
        oRes.add("map");
        return oRes;
	}
}
