/*
 * Keeps the service's socket to the server open for as long as it is wanted. connect starts a
 * single thread that connects, reads packets until the link fails, waits ten seconds and tries
 * again while bWanted holds. Writes queued by sendMessage run one at a time on the writer
 * executor, so two packets never interleave on the stream. The unit must be built on a thread with
 * a looper, because the handler takes Looper.myLooper(). After destroy the writer is shut down and
 * the unit cannot be used again.
 */
package com.ixmeno.lib.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.SettingsCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Соединение сервиса с сервером SettingsCommon.SERVER_ADDR:SERVER_PORT.
 * Connecting, reading and reconnecting run on a thread of their own, writes and pings on one
 * writer thread; the listeners are called on the looper that created the unit (the service's).
 * One packet on the wire (big-endian): byte EPacketType ordinal, short nCode, int nRequestId,
 * then three blocks "int length (-1 = none), bytes": the JSON text (UTF-8), sKey (UTF-8), vFile.
 */
public class ConnectionUnit
{
	public interface OnConnectionChangedListener
	{
		void onConnectionChanged(IxmenoServiceBase.EConnectionStatus eStatus);
	}

	public interface OnPacketReceivedListener
	{
		void onPacketReceived(Message oMessage) throws Exception;
	}

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final long RECONNECT_DELAY_MS = 10000L;

	private final IxmenoServiceBase oService;
	private final Context oContext;
	private final Handler oHandler;
	private final ScheduledExecutorService oWriter = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Starts as ECS_NO_CARRIER and is changed only through setStatus; any thread may read it.
	 */
	private final AtomicReference<IxmenoServiceBase.EConnectionStatus> eStatus =
			new AtomicReference<IxmenoServiceBase.EConnectionStatus>(IxmenoServiceBase.EConnectionStatus.ECS_NO_CARRIER);
	/**
	 * Written on the connection thread and read on the writer thread and by callers, hence
	 * volatile.
	 */
	private volatile String sConnection = null;
	private volatile boolean bWanted = false;
	/**
	 * Volatile so that disconnect on another thread can close the socket that the connection
	 * thread is blocked on.
	 */
	private volatile Socket oSocket;
	private volatile DataOutputStream oOut;
	/**
	 * Guarded by this; null whenever no connection thread is running.
	 */
	private Thread oThread;
	private OnConnectionChangedListener oConnectionListener;
	private OnPacketReceivedListener oPacketListener;

	public ConnectionUnit(IxmenoServiceBase oService, Context oContext)
	{
		this.oService = oService;
		this.oContext = oContext;
		this.oHandler = new Handler(Looper.myLooper());
	}

	public void setOnConnectionChangedListener(OnConnectionChangedListener oListener)
	{
		oConnectionListener = oListener;
	}

	public void setPacketReceivedListener(OnPacketReceivedListener oListener)
	{
		oPacketListener = oListener;
	}

	/** keeps the connection up (reconnecting after a loss) until disconnect() */
	public synchronized void connect()
	{
		bWanted = true;
		// A thread that is already running keeps going; calling connect again only sets bWanted
		// once more.
		if (oThread != null)
			return;
		oThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runConnection();
			}
		}, "ConnectionUnit");
		oThread.start();
	}

	public synchronized void disconnect()
	{
		bWanted = false;
		// The interrupt wakes the reconnect sleep, and closing the socket breaks a blocking
		// connect or read, since socket I/O does not respond to interrupts.
		if (oThread != null)
			oThread.interrupt();
		closeSocket();
	}

	public void destroy()
	{
		disconnect();
		oConnectionListener = null;
		oPacketListener = null;
		// shutdownNow drops queued writes and stops the ping task; later calls to sendMessage
		// return at once.
		oWriter.shutdownNow();
	}

	/** queues the packet for the writer thread; without a connection it is dropped */
	public void sendMessage(final Message oMessage)
	{
		// Skips work after destroy, because execute on a shut-down executor throws
		// RejectedExecutionException.
		if (oMessage == null || oWriter.isShutdown())
			return;
		oWriter.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The stream is read when the write runs, not when it was queued, so a packet
				// queued during a reconnect goes out on the new connection if one is up by then,
				// and is dropped otherwise.
				DataOutputStream oStream = oOut;
				if (oStream == null)
					return;
				try
				{
					writeMessage(oStream, oMessage);
					// For a file packet, a 100% progress broadcast with bEof marks the upload as
					// finished once it is written.
					if (oMessage.eType == Message.EPacketType.PT_FILE)
						oContext.sendBroadcast(new Intent(Intents.INTENT_UPLOADING_PROGRESS)
								.putExtra("sKey", oMessage.sKey).putExtra("nProgress", 100).putExtra("bEof", true));
				}
				catch (IOException e)
				{
					Log.e("Exception: send " + e.getMessage());
					// Closing the socket makes the blocked read fail, which sends the connection
					// thread down its reconnect path.
					closeSocket();
				}
			}
		});
	}

	public IxmenoServiceBase.EConnectionStatus getStatusThreadSafe()
	{
		return eStatus.get();
	}

	public boolean isWifiThreadSafe()
	{
		// Uses the network type recorded at the last connect; null gives false.
		return "wifi".equals(sConnection);
	}

	/** type of the network the connection was made over ("wifi", "ethernet"... or null) */
	public String getCurrentConnection()
	{
		return sConnection;
	}

	private void runConnection()
	{
		while (true)
		{
			// The check and the clearing of oThread run under the same lock as connect. A connect
			// racing with this exit therefore either sets bWanted in time to keep the thread
			// alive, or finds oThread null and starts a new thread.
			synchronized (this)
			{
				if (!bWanted)
				{
					oThread = null;
					return;
				}
			}
			setStatus(IxmenoServiceBase.EConnectionStatus.ECS_CONNECTING);
			ScheduledFuture<?> oPing = null;
			try
			{
				Socket oNew = new Socket();
				// Published before connecting, so disconnect can close a socket that is still
				// connecting; the check below catches a disconnect that ran just before this
				// assignment.
				oSocket = oNew;
				if (!bWanted)
					throw new IOException("disconnected");
				oNew.connect(new InetSocketAddress(SettingsCommon.SERVER_ADDR.get(), SettingsCommon.SERVER_PORT.get()), CONNECT_TIMEOUT_MS);
				long nPing = SettingsCommon.PING_INTERVAL.get();
				// the server answers each ping, so silence for two intervals means a dead link
				if (SettingsCommon.ePingPresenceType == SettingsCommon.EPingPresenceType.PPT_PRESENT)
					oNew.setSoTimeout((int) (2 * nPing));
				DataInputStream oIn = new DataInputStream(new BufferedInputStream(oNew.getInputStream()));
				// The network type is recorded for each connection and read by isWifiThreadSafe
				// and getCurrentConnection.
				sConnection = PacketsCommon.getCurConnection(oContext);
				// Assigned only after the socket is connected, so queued writes never see a stream
				// of an unconnected socket.
				oOut = new DataOutputStream(new BufferedOutputStream(oNew.getOutputStream()));
				setStatus(IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED);
				// The first ping goes out after one interval and then one every interval, on the
				// writer thread; it is cancelled when this connection ends.
				oPing = oWriter.scheduleAtFixedRate(new Runnable()
				{
					@Override
					public void run()
					{
						PacketsCommon.sendPingPacket(oService);
					}
				}, nPing, nPing, TimeUnit.MILLISECONDS);
				while (true)
				{
					// Blocks until a whole packet has arrived. A timeout, end of stream, bad type
					// byte, over-limit block or bad JSON throws and ends this connection.
					final Message oMessage = readMessage(oIn);
					// Pings only keep the read timeout from firing and are never delivered.
					if (oMessage.eType != Message.EPacketType.PT_PING)
						oHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								deliver(oMessage);
							}
						});
				}
			}
			catch (Exception e)
			{
				// Every end of a connection lands here, including a disconnect that closed the
				// socket.
				Log.e("Exception: connection " + e.getMessage());
			}
			if (oPing != null)
				oPing.cancel(false);
			// Cleared before the socket is closed, so queued writes are dropped instead of writing
			// to a dead stream.
			oOut = null;
			closeSocket();
			setStatus(IxmenoServiceBase.EConnectionStatus.ECS_NO_CARRIER);
			// After a loss while the connection is still wanted, the thread waits 10 s before
			// trying again; after a disconnect the loop exits at its top without waiting.
			if (bWanted)
			{
				try
				{
					Thread.sleep(RECONNECT_DELAY_MS);
				}
				catch (InterruptedException e)
				{
					// disconnect() or a new connect(): the loop condition decides
				}
			}
		}
	}

	private void deliver(Message oMessage)
	{
		// Read once into a local, so destroy clearing the field between the check and the call
		// cannot cause a NullPointerException.
		OnPacketReceivedListener oListener = oPacketListener;
		if (oListener == null)
			return;
		try
		{
			// A listener exception is logged for that packet only and does not stop the delivery
			// of later packets.
			oListener.onPacketReceived(oMessage);
		}
		catch (Exception e)
		{
			Log.e("Exception: packet " + oMessage.sPacketName + ": " + e.getMessage());
		}
	}

	private void setStatus(final IxmenoServiceBase.EConnectionStatus eNew)
	{
		// Only real changes are posted: setting CONNECTING twice in a row notifies once.
		if (eStatus.getAndSet(eNew) == eNew)
			return;
		oHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Read once into a local, as in deliver, because destroy may clear the listener
				// meanwhile.
				OnConnectionChangedListener oListener = oConnectionListener;
				if (oListener != null)
					oListener.onConnectionChanged(eNew);
			}
		});
	}

	private void closeSocket()
	{
		// oSocket is not cleared here; closing an already closed socket has no effect.
		Socket oOld = oSocket;
		if (oOld != null)
		{
			try
			{
				oOld.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** writes one packet in the framing above (the server stand-in uses it too) */
	public static void writeMessage(DataOutputStream oOut, Message oMessage) throws IOException
	{
		// The type byte is the enum ordinal, so reordering EPacketType changes the wire format.
		oOut.writeByte(oMessage.eType.ordinal());
		oOut.writeShort(oMessage.nCode);
		oOut.writeInt(oMessage.nRequestId);
		// A null JSON, key or file is written as length -1, which differs from an empty block of
		// length 0.
		writeBlock(oOut, oMessage.oPacket == null ? null : oMessage.oPacket.toString().getBytes(StandardCharsets.UTF_8));
		writeBlock(oOut, oMessage.sKey == null ? null : oMessage.sKey.getBytes(StandardCharsets.UTF_8));
		writeBlock(oOut, oMessage.vFile);
		// The stream is buffered, so each packet is flushed. Example: JSON {} with no key and no
		// file takes 1+2+4 + (4+2) + 4 + 4 = 21 bytes.
		oOut.flush();
	}

	/** reads one packet in the framing above; sPacketName is the JSON's "a" */
	public static Message readMessage(DataInputStream oIn) throws IOException, JSONException
	{
		// readByte is signed, so a type byte above 127 gives a negative index, and any index
		// outside the enum throws ArrayIndexOutOfBoundsException.
		Message oMessage = new Message(Message.EPacketType.values()[oIn.readByte()]);
		oMessage.nCode = oIn.readShort();
		oMessage.nRequestId = oIn.readInt();
		byte[] vBlock = readBlock(oIn);
		if (vBlock != null)
		{
			oMessage.oPacket = new JSONObject(new String(vBlock, StandardCharsets.UTF_8));
			// sPacketName stays null when there is no JSON block or no "a" field.
			oMessage.sPacketName = oMessage.oPacket.optString("a", null);
		}
		vBlock = readBlock(oIn);
		if (vBlock != null)
			oMessage.sKey = new String(vBlock, StandardCharsets.UTF_8);
		oMessage.vFile = readBlock(oIn);
		return oMessage;
	}

	private static void writeBlock(DataOutputStream oOut, byte[] vBlock) throws IOException
	{
		oOut.writeInt(vBlock == null ? -1 : vBlock.length);
		if (vBlock != null)
			oOut.write(vBlock);
	}

	private static byte[] readBlock(DataInputStream oIn) throws IOException
	{
		int nLength = oIn.readInt();
		if (nLength < 0)
			return null;
		// A length above CLIENT_SIDE_PACKET_LIMIT throws before any array is allocated.
		if (nLength > SettingsCommon.CLIENT_SIDE_PACKET_LIMIT)
			throw new IOException("packet over the limit: " + nLength);
		byte[] vBlock = new byte[nLength];
		// Blocks until every byte has arrived, and throws EOFException if the stream ends first.
		oIn.readFully(vBlock);
		return vBlock;
	}
}
