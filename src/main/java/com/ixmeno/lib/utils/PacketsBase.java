/*
 * Builds JSON packets whose action name is under "a" and passes them to the service. File uploads
 * become one file message per image, and all of them are handed over together with the main
 * packet.
 */
package com.ixmeno.lib.utils;

import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;

import org.json.JSONObject;

/** основа построителей пакетов: пакет - JSON с именем действия в "a" */
public class PacketsBase
{
	public static JSONObject getNewPacket(String sAction)
	{
		JSONObject oPacket = new JSONObject();
		// A JSONException is ignored here; the key is a constant.
		try {oPacket.put("a", sAction);} catch (Exception e) {}
		return oPacket;
	}

	public static void sendJson(IIxmenoService oService, JSONObject oPacket, short nCode)
	{
		// Request id 0 marks the packet as not safe, so it is not kept until an answer arrives.
		oService.sendPacket(new Message(oPacket, nCode, (byte) 0));
	}

	public static void sendJson(IIxmenoService oService, Message oMessage)
	{
		oService.sendPacket(oMessage);
	}

	/** файлы уходят пакетами "file upload" (PT_FILE, данные в vFile), затем сам пакет */
	public static void sendJsonWithFiles(IIxmenoService oService, Message oMessage, Image[] vImages, Object oUnused)
	{
		// One message per image, kept in the same order; an empty array still sends the main
		// packet with no files.
		Message[] vFiles = new Message[vImages.length];
		for (int i = 0; i < vImages.length; i++)
		{
			Message oFile = new Message(Message.EPacketType.PT_FILE);
			oFile.sPacketName = "file upload";
			oFile.sKey = vImages[i].getKey();
			oFile.vFile = vImages[i].getData();
			oFile.oPacket = getNewPacket("file upload");
			// If this fails, the error is logged and the file message goes out without the "id"
			// and "file" fields.
			try {oFile.oPacket.put("id", oFile.sKey).put("file", vImages[i].getJson());} catch (Exception e) {Log.e(e.getMessage());}
			vFiles[i] = oFile;
		}
		oService.sendPacketWithFile(vFiles, oMessage);
	}
}
