package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.json.JSONObject;

/** HTTP-обмен вне соединения сервиса */
public class ConnectionUnit
{
	/** поток ответа на HTTP GET */
	public static InputStream getFileGetStream(URI oUri) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) oUri.toURL().openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		return c.getInputStream();
	}

	/** пакет серверу отдельным соединением (кадры как у соединения сервиса), без ожидания ответа */
	public static void sendPacket(SERVERS eServer, JSONObject oPacket)
	{
		try (Socket oSocket = new Socket())
		{
			oSocket.connect(new InetSocketAddress(SettingsCommon.SERVER_ADDR.get(), SettingsCommon.SERVER_PORT.get()), 10000);
			com.ixmeno.lib.service.ConnectionUnit.writeMessage(new DataOutputStream(new BufferedOutputStream(oSocket.getOutputStream())),
					new Message(oPacket, (short) 0, (byte) 0));
		}
		catch (IOException e)
		{
			Log.e("sendPacket " + eServer + ": " + e);
		}
	}
}
