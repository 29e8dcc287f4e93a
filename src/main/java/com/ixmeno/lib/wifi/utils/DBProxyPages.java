package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsBase;
import com.ixmeno.lib.wifi.service.Network;

import org.json.JSONArray;
import org.json.JSONObject;

/** страницы, полученные вместо проверочной (портал сети); отправляются на сервер пакетом "wifi proxy pages" */
public class DBProxyPages
{
	/** сервис для отправки; задается модулем сервиса */
	public static IIxmenoService oService;

	private static DBProxyPages oSelf = null;
	private final SharedPreferences oData;

	private DBProxyPages(Context oContext)
	{
		oData = oContext.getSharedPreferences("ixmeno_wifi_proxy_pages", Context.MODE_PRIVATE);
	}

	public static synchronized DBProxyPages getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new DBProxyPages(oContext.getApplicationContext());
		return oSelf;
	}

	public synchronized void AddPage(String sHtml, Network oNetwork)
	{
		try
		{
			JSONArray aPages = new JSONArray(oData.getString("pages", "[]"));
			aPages.put(new JSONObject().put("ssid", oNetwork.getSSID()).put("bssid", oNetwork.getBSSID()).put("html", sHtml));
			oData.edit().putString("pages", aPages.toString()).apply();
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
		}
	}

	public synchronized void sendPages()
	{
		String sPages = oData.getString("pages", "[]");
		if (oService == null || sPages.equals("[]")) return;
		try
		{
			JSONObject oPacket = PacketsBase.getNewPacket("wifi proxy pages");
			oPacket.put("pages", new JSONArray(sPages));
			PacketsBase.sendJson(oService, oPacket, (short) 0);
			oData.edit().remove("pages").apply();
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
		}
	}
}
