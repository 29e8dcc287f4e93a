/*
 * Listens for "balance" packets from the service. When a packet has a "reason" field, it passes
 * the packet to MarketActivity.applyAdPeriod on a new thread, using the context saved in onCreate.
 * onCreate must therefore run first. Every packet is still handed on to the base class.
 */
package com.ixmeno.lib.service;

import android.content.Context;

import com.ixmeno.lib.wifi.gui.MarketActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class BalancePlugin extends ServicePluginBase {

	private Context oContext;

	public BalancePlugin() 
	{
	}

	@Override
	public void onCreate(IIxmenoService oService, Context oContext)
	{
		this.oContext = oContext;
	}

	@Override
	public void onReceivePacket(IIxmenoService oService, Message oMessage) 
	{ 
		if (oMessage.sPacketName.equals("balance"))
		{
			if (oMessage.oPacket.has("reason"))
			{
				processBalanceUpdate(oMessage.oPacket);
			}
		}
		super.onReceivePacket(oService, oMessage);
	}
	
	private void processBalanceUpdate(final JSONObject oPacket)
	{
			new Thread (new Runnable()
			{
				@Override
				public void run() {
					MarketActivity.applyAdPeriod(oContext, oPacket);
				}
			}).start();
	}
	
	@Override
	public ArrayList<String> getSendPackets() 
	{
		// Returns null because this plugin sends no packet types.
		return null;
	}

	@Override
	public ArrayList<String> getReceivePackets() 
	{
		ArrayList<String> oRes = new ArrayList<String>();
		oRes.add("balance");
		return oRes;
	}


}
