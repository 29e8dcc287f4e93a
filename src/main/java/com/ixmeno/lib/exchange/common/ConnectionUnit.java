/*
 * Exchanges data with the server outside the service's long-lived connection. File reads are a
 * plain HTTP GET stream. Single packets go over a one-shot socket that first says hello with the
 * same framing as the service connection, so the server gets the same wire format from both paths.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** HTTP-обмен вне соединения сервиса */
public class ConnectionUnit
{
	/** поток ответа на HTTP GET */
	public static InputStream getFileGetStream(URI oUri) throws IOException
	{
		// The connect and read timeouts are both 10 s.
		HttpURLConnection c = (HttpURLConnection) oUri.toURL().openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		// The connection is not disconnected here; the caller owns the returned stream and must
		// close it.
		return c.getInputStream();
	}

	/**
	 * пакет серверу отдельным соединением (кадры как у соединения сервиса), без ожидания ответа на него.
	 * Before it the device introduces itself with the service's hello and waits for "hello ok", so
	 * the server ties the packet to this device's uid; the uid and hid it gives are kept.
	 */
	public static void sendPacket(SERVERS eServer, JSONObject oPacket)
	{
		try (Socket oSocket = new Socket())
		{
			// With a 10 s connect timeout and a 10 s read timeout, a dead server makes the call
			// fail after about 20 s at most.
			oSocket.connect(new InetSocketAddress(SettingsCommon.SERVER_ADDR.get(), SettingsCommon.SERVER_PORT.get()), 10000);
			oSocket.setSoTimeout(10000);
			Context oContext = IxmenoApplication.getContext();
			DataOutputStream oOut = new DataOutputStream(new BufferedOutputStream(oSocket.getOutputStream()));
			// The hello goes first, with code 4; the packet itself later uses code 0.
			com.ixmeno.lib.service.ConnectionUnit.writeMessage(oOut, new Message(PacketsCommon.getHello(oContext,
					SimpleDataCommon.getInstance(oContext), PacketsCommon.getCurConnection(oContext)), (short) 4, (byte) 0));
			// Blocks until the reply to the hello arrives, so the packet is sent only after the
			// server has answered; the reply's JSON is passed to keepIds.
			IxmenoServiceBase.keepIds(SimpleDataCommon.getInstance(oContext),
					com.ixmeno.lib.service.ConnectionUnit.readMessage(new DataInputStream(new BufferedInputStream(oSocket.getInputStream()))).oPacket);
			// The try-with-resources closes the socket right after this flushed write, so no reply
			// to the packet is ever read.
			com.ixmeno.lib.service.ConnectionUnit.writeMessage(oOut, new Message(oPacket, (short) 0, (byte) 0));
		}
		catch (IOException | JSONException e)
		{
			// Failures are only logged; the caller never learns whether the packet went out.
			Log.e("sendPacket " + eServer + ": " + e);
		}
	}
}
