package com.ixmeno.server;

import com.ixmeno.lib.service.ConnectionUnit;
import com.ixmeno.lib.service.Message;
import com.ixmeno.lib.utils.Crypto;
import com.ixmeno.wifilight.map.Buratino;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ixmeno server that the service reaches at SettingsCommon.SERVER_ADDR:SERVER_PORT
 * (the real one cannot be had): a small in-memory server on the loopback address, speaking
 * ConnectionUnit's framing. It keeps what clients send (users, networks, connection logs and other
 * logs, reviews, coins, files) and answers from what it keeps. A reply is named as the request
 * without " get" ("map get" -> "map") and carries the request's nRequestId; a safe packet
 * (nRequestId != 0) that has no answer of its own gets "<action> ok", so the client drops its copy.
 * Run: java -cp <classes>:<android-all jar> com.ixmeno.server.IxmenoServer PORT [SEED.json]
 * (port 0 = a free one); the seed file holds {"nets":[records as in "nets"], "reviews":[reviews
 * as in "wifi reviews add", with "author"]}. Tests use start(0, null) and getPort().
 * startSite adds the server's web pages on a port of their own: the map widget's squares address and the
 * check page fetched after joining a network.
 */
public class IxmenoServer
{
	private final ServerSocket oServer;
	private HttpServer oSite;
	public volatile String sLoginPage;												// set: the check page's address answers this login form
	private final List<Socket> vClients = new ArrayList<Socket>();
	private final Map<String, Long> mUsers = new HashMap<String, Long>();				// hid -> uid
	private final Map<Long, Integer> mCoins = new HashMap<Long, Integer>();				// uid -> balance
	private final Map<String, JSONObject> mNets = new LinkedHashMap<String, JSONObject>();	// "ssid:bssid" -> record
	private final Map<String, List<JSONObject>> mReviews = new HashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final List<JSONObject> vLogs = new ArrayList<JSONObject>();					// logs, cells, events...
	private final Map<String, Integer> mCounts = new HashMap<String, Integer>();

	public static void main(String[] args) throws Exception
	{
		IxmenoServer oServer = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("ixmeno server stand-in on 127.0.0.1:" + oServer.getPort());
	}

	public static IxmenoServer start(int nPort, String sSeedFile) throws Exception
	{
		final IxmenoServer oServer = new IxmenoServer(nPort);
		if (sSeedFile != null)
		{
			JSONObject oSeed = new JSONObject(new String(Files.readAllBytes(Paths.get(sSeedFile)), StandardCharsets.UTF_8));
			JSONArray vNets = oSeed.optJSONArray("nets");
			for (int i = 0; vNets != null && i < vNets.length(); i++)
				oServer.putNet(vNets.getJSONObject(i));
			JSONArray vReviews = oSeed.optJSONArray("reviews");
			for (int i = 0; vReviews != null && i < vReviews.length(); i++)
				oServer.putReview(vReviews.getJSONObject(i), vReviews.getJSONObject(i).optLong("author"));
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				oServer.accept();
			}
		}, "ixmeno-server").start();
		return oServer;
	}

	private IxmenoServer(int nPort) throws Exception
	{
		oServer = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return oServer.getLocalPort();
	}

	/**
	 * The web pages on loopback (nPort 0 = a free one); answers its port. A POST of {"messages":[packets]}
	 * is answered {"messages":[replies]} as the socket answers those packets ("map get": the squares of the
	 * kept spots); a GET is the check page: the text the app looks for (its check_search_for), then the caller's address
	 * (sLoginPage in its place when set).
	 */
	public int startSite(int nPort) throws Exception
	{
		oSite = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oSite.createContext("/", oExchange -> {
			String sBody = sLoginPage != null ? sLoginPage : "ixmeno-check-ok\n" + oExchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
			try
			{
				if (oExchange.getRequestMethod().equals("POST"))
				{
					JSONArray vIn = new JSONObject(new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages"), vOut = new JSONArray();
					List<Message> vReplies = new ArrayList<Message>();
					for (int i = 0; i < vIn.length(); i++)
						handle(new Message(vIn.getJSONObject(i), (short) 0, (byte) 0), new long[1], vReplies);
					for (Message oReply : vReplies)
						vOut.put(oReply.oPacket);
					sBody = new JSONObject().put("messages", vOut).toString();
				}
			}
			catch (JSONException e)
			{
				throw new java.io.IOException(e);
			}
			byte[] vBody = sBody.getBytes(StandardCharsets.UTF_8);
			oExchange.sendResponseHeaders(200, vBody.length);
			try (OutputStream o = oExchange.getResponseBody()) { o.write(vBody); }
		});
		oSite.start();
		return oSite.getAddress().getPort();
	}

	/** how many packets of this action (or "ping") arrived */
	public synchronized int count(String sAction)
	{
		Integer n = mCounts.get(sAction);
		return n == null ? 0 : n;
	}

	/** the kept packets of this action ("push token", "log"...), each with the sender's "uid" */
	public synchronized List<JSONObject> kept(String sAction)
	{
		List<JSONObject> vRes = new ArrayList<JSONObject>();
		for (JSONObject oLog : vLogs)
			if (sAction.equals(oLog.optString("a")))
				vRes.add(oLog);
		return vRes;
	}

	public void stop() throws Exception
	{
		oServer.close();
		if (oSite != null)
			oSite.stop(0);
		synchronized (vClients)
		{
			for (Socket oClient : vClients)
				oClient.close();
		}
	}

	private void accept()
	{
		while (!oServer.isClosed())
		{
			try
			{
				final Socket oClient = oServer.accept();
				synchronized (vClients)
				{
					vClients.add(oClient);
				}
				Thread oThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						serve(oClient);
					}
				}, "ixmeno-server-client");
				oThread.setDaemon(true);
				oThread.start();
			}
			catch (Exception e)
			{
				// closed by stop()
			}
		}
	}

	private void serve(Socket oClient)
	{
		long[] nUid = {0};
		try
		{
			DataInputStream oIn = new DataInputStream(new BufferedInputStream(oClient.getInputStream()));
			DataOutputStream oOut = new DataOutputStream(new BufferedOutputStream(oClient.getOutputStream()));
			while (true)
			{
				Message oRequest = ConnectionUnit.readMessage(oIn);
				List<Message> vReplies = new ArrayList<Message>();
				handle(oRequest, nUid, vReplies);
				for (Message oReply : vReplies)
				{
					if (oReply.eType != Message.EPacketType.PT_PING)
						System.out.println("ixmeno-server: " + oRequest.sPacketName + " -> " + oReply.sPacketName);
					ConnectionUnit.writeMessage(oOut, oReply);
				}
			}
		}
		catch (EOFException e)
		{
			// client closed
		}
		catch (Exception e)
		{
			System.out.println("ixmeno-server: connection dropped: " + e);
		}
		try
		{
			oClient.close();
		}
		catch (Exception e)
		{
		}
	}

	private synchronized void handle(Message oRequest, long[] nUid, List<Message> vReplies) throws JSONException
	{
		String sAction = oRequest.eType == Message.EPacketType.PT_PING ? "ping" : oRequest.sPacketName;
		mCounts.put(sAction, count(sAction) + 1);
		if (oRequest.eType == Message.EPacketType.PT_PING)
		{
			vReplies.add(new Message(Message.EPacketType.PT_PING));
			return;
		}
		JSONObject oPacket = oRequest.oPacket;
		JSONObject oReply = null;
		String sReply = sAction.endsWith(" get") ? sAction.substring(0, sAction.length() - 4) : sAction;
		if (sAction.equals("hello"))
		{
			String sHid = oPacket.optString("h-hid", "");
			Long oUid = mCoins.containsKey(oPacket.optLong("uid")) ? Long.valueOf(oPacket.optLong("uid")) : mUsers.get(sHid);
			oReply = packet("hello ok");
			if (oUid == null)
			{
				oUid = (long) mCoins.size() + 1;
				if (sHid.isEmpty())
					sHid = "hid" + oUid;
				mUsers.put(sHid, oUid);
				mCoins.put(oUid, 0);
				oReply.put("registered", 1);
			}
			nUid[0] = oUid;
			oReply.put("uid", oUid).put("hid", sHid).put("moderator", 0).put("admin", 0);
		}
		else if (sAction.equals("nets"))
		{
			JSONArray vNets = oPacket.getJSONArray("nets");
			for (int i = 0; i < vNets.length(); i++)
				putNet(vNets.getJSONObject(i));
		}
		else if (sAction.equals("nets get") || sAction.equals("pnets get"))
		{
			JSONArray vAsked = oPacket.getJSONArray("nets"), vKnown = new JSONArray();
			for (int i = 0; i < vAsked.length(); i++)
			{
				JSONObject oNet = mNets.get(key(vAsked.getJSONObject(i)));
				if (oNet != null)
					vKnown.put(new JSONObject().put("ssid", oNet.opt("ssid")).put("bssid", oNet.opt("bssid"))
							.put("type", oNet.optInt("type")).putOpt("pass", oNet.opt("pass")));
			}
			oReply = packet(sReply).put("nets", vKnown);
		}
		else if (sAction.equals("map get"))
		{
			int nFlags = oPacket.optInt("flags");
			boolean bNotEmpty = (nFlags & 1) == 0 && (nFlags & 4) != 0;
			JSONArray vSquares = oPacket.getJSONArray("squares");
			for (int i = 0; i < vSquares.length(); i++)
			{
				String[] vId = vSquares.getString(i).split(":");
				int nZoom = Integer.parseInt(vId[0]);
				JSONArray vPoints = new JSONArray();
				for (JSONObject oNet : mNets.values())
				{
					if (oNet.has("x") && Buratino.getSquareX(oNet.getDouble("x"), nZoom) == Long.parseLong(vId[1])
							&& Buratino.getSquareY(oNet.getDouble("y"), nZoom) == Long.parseLong(vId[2])
							&& (!bNotEmpty || !reviews(key(oNet)).isEmpty()))
						vPoints.put(point(oNet));
				}
				vReplies.add(reply(packet("map").put("square", vSquares.getString(i)).put("flags", nFlags).put("points", vPoints), 0));
			}
		}
		else if (sAction.equals("wifi profile get"))
		{
			String sKey = key(oPacket.getJSONObject("point"));
			oReply = packet(sReply).put("point", oPacket.getJSONObject("point"));
			if (!mNets.containsKey(sKey) && reviews(sKey).isEmpty())
				oReply.put("error", "unknown point");
			else
				oReply.put("profile", profile(sKey)).putOpt("review", last(sKey));
		}
		else if (sAction.equals("wifi reviews get"))
		{
			long nTs = oPacket.optLong("ts");
			JSONArray vOut = new JSONArray();
			List<JSONObject> vSorted = new ArrayList<JSONObject>(reviews(key(oPacket.getJSONObject("point"))));
			vSorted.sort((a, b) -> a.optInt("top") != b.optInt("top") ? b.optInt("top") - a.optInt("top")
					: Long.compare(b.optLong("ts"), a.optLong("ts")));
			for (JSONObject oReview : vSorted)
				if ((nTs == 0 || oReview.optLong("ts") < nTs) && vOut.length() < oPacket.optInt("count", 20))
					vOut.put(oReview);
			oReply = packet(sReply).put("point", oPacket.getJSONObject("point")).put("reviews", vOut);
		}
		else if (sAction.equals("wifi my review get") || sAction.equals("wifi reviews add"))
		{
			JSONObject oPoint = sAction.equals("wifi my review get") ? oPacket.getJSONObject("point")
					: oPacket.getJSONObject("review").getJSONObject("point");
			if (sAction.equals("wifi reviews add"))
				putReview(oPacket.getJSONObject("review"), nUid[0]);
			oReply = packet("wifi my review").put("point", oPoint);
			for (JSONObject oReview : reviews(key(oPoint)))
				if (oReview.optLong("author") == nUid[0])
					oReply.put("review", oReview);
			if (!oReply.has("review"))
				oReply.put("error", "no review");
		}
		else if (sAction.equals("wifi review top"))
		{
			JSONObject oLink = oPacket.getJSONObject("review");
			for (JSONObject oReview : reviews(key(oLink.getJSONObject("point"))))
				if (oReview.optLong("author") == oLink.optLong("author"))
					oReview.put("top", oPacket.optInt("top")).put("top_from", System.currentTimeMillis()).put("top_ttl", oPacket.optInt("ttl"));
		}
		else if (sAction.equals("balance get") || sAction.equals("balance upd"))
		{
			int nCoins = mCoins.containsKey(nUid[0]) ? mCoins.get(nUid[0]) : 0;
			oReply = packet("balance");
			if (sAction.equals("balance upd"))
			{
				oReply.put("reason", oPacket.optString("reason"));
				if (nCoins + oPacket.optInt("value") < 0)
					oReply.put("error", "not enough coins");
				else
					mCoins.put(nUid[0], nCoins += oPacket.optInt("value"));
			}
			oReply.put("value", nCoins);
		}
		else if (sAction.equals("file upload"))
		{
			String sKey = Crypto.getHash(oRequest.vFile);
			mFiles.put(sKey, oRequest.vFile);
			oReply = packet("file upload res").put("code", "ok").put("id", oPacket.optString("id", oRequest.sKey)).put("key", sKey);
		}
		else if (sAction.equals("file get"))
		{
			JSONArray vFiles = oPacket.getJSONArray("files");
			for (int i = 0; i < vFiles.length(); i++)
			{
				byte[] vData = mFiles.get(vFiles.getJSONObject(i).optString("key"));
				if (vData == null)
					continue;
				Message oFile = reply(packet("file data").put("file", vFiles.getJSONObject(i)), 0);
				oFile.eType = Message.EPacketType.PT_FILE;
				oFile.sKey = vFiles.getJSONObject(i).optString("key");
				oFile.vFile = vData;
				vReplies.add(oFile);
			}
		}
		else
		{
			// "wifi log add", "log", "gsm", "nezabudka"...: kept as they came
			vLogs.add(oPacket.put("uid", nUid[0]));
		}
		if (oReply == null && oRequest.nRequestId != 0)
			oReply = packet(sAction + " ok");
		if (oReply != null)
			vReplies.add(reply(oReply, oRequest.nRequestId));
	}

	private void putNet(JSONObject oRecord) throws JSONException
	{
		JSONObject oNet = mNets.get(key(oRecord));
		if (oNet == null)
			mNets.put(key(oRecord), oNet = new JSONObject());
		for (Iterator<String> it = oRecord.keys(); it.hasNext(); )
		{
			String sName = it.next();
			oNet.put(sName, oRecord.get(sName));
		}
	}

	/** one review per author and point; the stand-in publishes it at once (status 0) */
	private void putReview(JSONObject oReview, long nAuthor) throws JSONException
	{
		oReview.put("author", nAuthor).put("status", 0);
		if (oReview.optLong("ts") == 0)
			oReview.put("ts", System.currentTimeMillis());
		List<JSONObject> vList = reviews(key(oReview.getJSONObject("point")));
		for (int i = vList.size() - 1; i >= 0; i--)
			if (vList.get(i).optLong("author") == nAuthor)
				vList.remove(i);
		vList.add(oReview);
	}

	private List<JSONObject> reviews(String sKey)
	{
		List<JSONObject> vList = mReviews.get(sKey);
		if (vList == null)
			mReviews.put(sKey, vList = new ArrayList<JSONObject>());
		return vList;
	}

	private JSONObject last(String sKey)
	{
		JSONObject oLast = null;
		for (JSONObject oReview : reviews(sKey))
			if (oLast == null || oReview.optLong("ts") > oLast.optLong("ts"))
				oLast = oReview;
		return oLast;
	}

	/** rates averaged over the point's reviews, spot type and name from the newest one */
	private JSONObject profile(String sKey) throws JSONException
	{
		int nWifi = 0, nSpot = 0;
		List<JSONObject> vList = reviews(sKey);
		for (JSONObject oReview : vList)
		{
			nWifi += oReview.optJSONObject("profile") == null ? 0 : oReview.getJSONObject("profile").optInt("wifi rate");
			nSpot += oReview.optJSONObject("profile") == null ? 0 : oReview.getJSONObject("profile").optInt("spot rate");
		}
		JSONObject oLast = last(sKey), oLastProfile = oLast == null ? null : oLast.optJSONObject("profile");
		return new JSONObject().put("wifi rate", vList.isEmpty() ? 0 : Math.round((float) nWifi / vList.size()))
				.put("spot rate", vList.isEmpty() ? 0 : Math.round((float) nSpot / vList.size()))
				.put("spot type", oLastProfile == null ? 0 : oLastProfile.optInt("spot type"))
				.put("spot name", oLastProfile == null ? "" : oLastProfile.optString("spot name"));
	}

	/** a map point (Point(JSONObject)) of a kept network */
	private JSONObject point(JSONObject oNet) throws JSONException
	{
		int nLevel = oNet.optInt("level", -70);
		String sKey = key(oNet);
		return new JSONObject().put("x", oNet.getDouble("x")).put("y", oNet.getDouble("y")).put("t", "p")
				.put("r", nLevel >= -67 ? 3 : nLevel >= -80 ? 2 : 1).put("p", oNet.optInt("type")).put("c", 1)
				.put("n", oNet.optString("ssid")).put("id", new JSONObject().put("ssid", oNet.optString("ssid")).put("bssid", oNet.optString("bssid")))
				.put("pr", profile(sKey)).putOpt("addr", oNet.opt("addr")).putOpt("lr", last(sKey));
	}

	private static String key(JSONObject oNet)
	{
		return oNet.optString("ssid") + ":" + oNet.optString("bssid");
	}

	private static JSONObject packet(String sAction) throws JSONException
	{
		return new JSONObject().put("a", sAction);
	}

	private static Message reply(JSONObject oPacket, int nRequestId)
	{
		Message oMessage = new Message(oPacket, (short) 0, (byte) 0);
		oMessage.nRequestId = nRequestId;
		return oMessage;
	}
}
