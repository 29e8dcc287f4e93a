package com.ixmeno.lib.gsm;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsBase;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class PacketsGSM extends PacketsBase{
	/**
	 * Does nothing for a null or empty set, so no packet number is taken from the service.
	 */
	public static void sendCells(IIxmenoService oService, HashSet<ItemCell> oItems) {
		if((oItems == null) || (oItems.size() == 0))
			return;
		
		JSONObject oPacket = PacketsBase.getNewPacket("gsm");

		// If building the array fails, the error is only logged and the packet is still sent,
		// without the "cells" key.
		try {				
			JSONArray oItemsArray = new JSONArray();
			for(ItemCell oItem : oItems)
				oItemsArray.put(oItem.getJson());
			oPacket.put("cells", oItemsArray);
		} catch(Exception e) {
			Log.e(e.getMessage());
		}

		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		PacketsBase.sendJson(oService, oMessage);	

	}		
}
