/*
 * Wires the Wi-Fi logic into the service module lifecycle. onCreate builds WifiLogicUnit and a
 * ServiceClient, then routes screen commands to onCommand and network lists back to screens. It
 * also registers the hourly alarm that runs the cleaners. Network exchange with the server happens
 * on connect, at most once an hour unless forced. Answers named "nets" come back through
 * onReceivePacket into WifiLogicUnit. onDestroy undoes onCreate, and DBProxyPages.oService is
 * shared static state that is set only while the module lives.
 */
package com.ixmeno.lib.wifi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.service.ServicePluginBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.utils.DBProxyPages;
import com.ixmeno.lib.wifi.utils.DbNetworkCache;
import com.ixmeno.lib.wifi.utils.PacketsWifi;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Модуль Wi-Fi логики сервиса: выполняет текстовые команды экранов (ServiceClient) на WifiLogicUnit,
 * обменивается сетями с сервером и раз в час запускает чистку баз.
 */
public class WifiLogicPlugin extends ServicePluginBase
{
	/** обмен сетями с сервером не чаще раза в час, кроме "forced exchange" */
	private static final long EXCHANGE_PERIOD_MS = 3600000L;

	/**
	 * Set in onCreate and used by every later callback.
	 */
	private Context oContext;
	private IIxmenoService oService;
	private WifiLogicUnit oWifiLogicUnit;
	private ServiceClient oClient;

	@Override
	public void onCreate(IIxmenoService oService, Context oContext)
	{
		this.oContext = oContext;
		this.oService = oService;
		// Constructed with the context and service; no reference is kept here.
		new ConnectionInfoUnit(oContext, oService);
		DBProxyPages.oService = oService;
		oWifiLogicUnit = new WifiLogicUnit(oContext);
		oWifiLogicUnit.setOnGuiNetworksListener(new WifiLogicUnit.OnGuiNetworksListener()
		{
			@Override
			public void onGuiNetworks(Bundle oNetworks)
			{
				// Forwards the unit's network list to screens as a "networks" message.
				oClient.send("networks", null, oNetworks);
			}
		});
		oClient = new ServiceClient(oContext, ServiceClient.ClientType.CUT_SERVICE);
		oClient.addListener(new ServiceClient.ServiceListener()
		{
			@Override
			public void onServiceMessage(String action, String data, Bundle extras)
			{
				onCommand(action, data, extras);
			}
		});
		// Not exported, so only broadcasts from this app reach the cleaners.
		oContext.registerReceiver(oAlarmReceiver, new IntentFilter(Intents.INTENT_ALARM_HOUR), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy(IIxmenoService oService)
	{
		// Undoes the onCreate registrations and clears the shared static reference.
		oContext.unregisterReceiver(oAlarmReceiver);
		oClient.disconnect();
		oWifiLogicUnit.destroy();
		DBProxyPages.oService = null;
	}

	@Override
	public void onConnect(IIxmenoService oService)
	{
		// Not forced, so the hourly limit still applies.
		exchange(false);
	}

	/** команда экрана */
	void onCommand(String sAction, String sData, Bundle oExtras)
	{
		Log.d("service command: " + sAction + " " + sData);
		// Unknown actions are only logged. Data "1" turns network updates for screens on; any
		// other value turns them off.
		if (sAction.equals("gui needs networks"))
			oWifiLogicUnit.setGuiNeedsNetworks("1".equals(sData));
		else if (sAction.equals("get networks"))
			oWifiLogicUnit.getGuiNetworks();
		else if (sAction.equals("rescan"))
			oWifiLogicUnit.rescanVisibleNetworks();
		else if (sAction.equals("connect network"))
			oWifiLogicUnit.connectNetwork(sData, oExtras);
		else if (sAction.equals("connect open"))
			oWifiLogicUnit.connectNetwork(sData, null);
		else if (sAction.equals("forget network"))
			oWifiLogicUnit.forgetNetwork(sData);
		else if (sAction.equals("forced exchange"))
			exchange(true);
		else if (sAction.equals("dump"))
			oWifiLogicUnit.dumpNetworksToDisk();
		else if (sAction.equals("get db"))
			oClient.send("show text", oWifiLogicUnit.getDbNetworksText(), null);
		else if (sAction.equals("get memory"))
			oClient.send("show text", oWifiLogicUnit.getMemoryNetworksText(), null);
		else if (sAction.equals("get visible"))
			oClient.send("show text", oWifiLogicUnit.getVisibleNetworksText(), null);
		else if (sAction.equals("clear db"))
			DbNetworkCache.getInstance(oContext).clearData();
	}

	/** отправка измененных сетей и запрос сведений о видимых */
	private void exchange(boolean bForced)
	{
		SimpleDataWifi oData = SimpleDataWifi.getInstance(oContext);
		// Example: last exchange at 10:00 and a connect at 10:40 gives 40 minutes, under an hour,
		// so nothing is sent; a forced call skips this check.
		if (!bForced && Dates.getTimeNow() - oData.getLastServerExchange() < EXCHANGE_PERIOD_MS)
			return;
		HashSet<Network> oUpdated = oWifiLogicUnit.getNetworksForServerExchange();
		// null means there are no changed networks to send.
		if (oUpdated != null)
		{
			PacketsWifi.sendNets(oService, oUpdated);
			// The update records and sent geos are cleared only after the packet has been handed
			// to the service.
			oWifiLogicUnit.clearUpdatesDB();
			oWifiLogicUnit.clearSentGeos(oUpdated);
		}
		// The visible networks are copied into a new set before being sent.
		PacketsWifi.sendNetsGet(oService, new HashSet<Network>(oWifiLogicUnit.getVisibleNetworks()));
		// The time is stored even when no changed networks were sent, which restarts the hourly
		// limit.
		oData.setLastServerExchange(Dates.getTimeNow());
	}

	/** ответ сервера "nets": сведения о сетях */
	@Override
	public void onReceivePacket(IIxmenoService oService, Message oMessage)
	{
		try
		{
			// A packet without a "nets" array throws, the error is logged, and nothing is
			// inserted.
			JSONArray aNets = oMessage.oPacket.getJSONArray("nets");
			HashSet<Network> oNets = new HashSet<Network>();
			for (int i = 0; i < aNets.length(); i++)
			{
				Network oNetwork = Network.fromJson(aNets.getJSONObject(i));
				// Entries that fromJson rejects are skipped.
				if (oNetwork != null) oNets.add(oNetwork);
			}
			oWifiLogicUnit.insertNetworksFromServer(oNets);
		}
		catch (Exception e)
		{
			Log.e("Exception: " + e.getMessage());
		}
	}

	private final BroadcastReceiver oAlarmReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Runs on the main thread in this order every time the hourly alarm intent arrives.
			Cleaners.cleanNetworkDb(oContext);
			Cleaners.cleanMapDb(oContext);
			Cleaners.cleanWifiConfig(oContext);
		}
	};

	@Override
	public ArrayList<String> getSendPackets()
	{
		// No outgoing packets are needed.
		return null;
	}

	@Override
	public ArrayList<String> getReceivePackets()
	{
		// Only "nets" packets are delivered to this module.
		ArrayList<String> oRes = new ArrayList<String>();
		oRes.add("nets");
		return oRes;
	}
}
