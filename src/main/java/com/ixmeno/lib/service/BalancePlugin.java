package com.ixmeno.lib.service;

import java.util.ArrayList;

import org.json.JSONObject;

public class BalancePlugin extends ServicePluginBase {

	public BalancePlugin() 
	{
	}

	/**
	 * Only "balance" packets that carry "reason" start an update. Every packet is still passed on
	 * to the base class.
	 */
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
	
	private void processBalanceUpdate(JSONObject oPacket)
	{
			new Thread (new Runnable()
			{
				@Override
				public void run() {
				}
			}).start();
	}
	
	@Override
	public ArrayList<String> getSendPackets() 
	{
		return null;
	}

	/**
	 * This plugin subscribes to "balance" packets only.
	 */
	@Override
	public ArrayList<String> getReceivePackets() 
	{
		ArrayList<String> oRes = new ArrayList<String>();
		oRes.add("balance");
		return oRes;
	}


}
