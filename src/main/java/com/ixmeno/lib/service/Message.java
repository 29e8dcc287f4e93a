/*
 * Holds one packet exchanged with the server: a JSON body, a ping or a file with its key and
 * bytes.
 */
package com.ixmeno.lib.service;

import org.json.JSONObject;

/**
 * Пакет обмена с сервером: JSON-пакет (имя действия в "a"), пинг или файл.
 */
public class Message
{
	public enum EPacketType {PT_JSON, PT_PING, PT_FILE}

	public String sPacketName;
	public JSONObject oPacket;
	/** номер "безопасного" пакета; 0 - пакет не хранится до ответа */
	public int nRequestId;
	public short nCode;
	public EPacketType eType;
	/** ключ файла (PT_FILE) */
	public String sKey;
	public byte[] vFile;

	public Message(EPacketType eType)
	{
		this.eType = eType;
	}

	public Message(JSONObject oPacket, short nCode, byte nRequestId)
	{
		this.eType = EPacketType.PT_JSON;
		this.oPacket = oPacket;
		this.nCode = nCode;
		// The mask turns the signed byte into 0..255, so (byte) -1 is stored as 255 rather than
		// -1.
		this.nRequestId = nRequestId & 0xFF;
		// This is null when the JSON has no "a" key, and then Plugins delivers the message to no
		// module.
		this.sPacketName = oPacket.optString("a", null);
	}
}
