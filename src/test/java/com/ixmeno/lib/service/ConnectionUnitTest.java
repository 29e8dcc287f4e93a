/*
 * Robolectric tests of IxmenoWifiService's link to a local IxmenoServer. The first test stores a
 * PacketsSafeDB packet and starts the service with a 1 s ping interval. It expects hello ok first,
 * uid 1, a balance reply, at least one ping and an empty store. It then expects a dropped status
 * once the server stops. The second test sends a push token on a separate ConnectionUnit
 * connection before the service exists. It checks that the uid the server stored with the token is
 * the one the service ends up with.
 */
package com.ixmeno.lib.service;

import android.content.Context;
import android.util.SparseArray;

import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.PacketsSafeDB;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.server.IxmenoServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.ixmeno.wifilight.Host.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUnitTest
{
	/** the service connects, says hello, pings, resends a stored safe packet, sees the link go */
	@Test
	public void serviceConnectsSaysHelloPingsAndResendsSafePackets() throws Exception
	{
		final IxmenoServer server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		// A 1000 ms interval lets a ping happen well within await's wait; finally restores 30000
		// for later tests.
		SettingsCommon.PING_INTERVAL.set(1000);
		Context app = RuntimeEnvironment.getApplication();
		// a safe packet left unanswered by an earlier run
		PacketsSafeDB.getInstance(app).insert(new Message(
				new JSONObject().put("a", "balance upd").put("value", 5).put("reason", "free"), (short) 0, (byte) 7));
		// The stored packet is in place before create, so the service finds it once connected and
		// resends it.
		ServiceController<IxmenoWifiService> controller = Robolectric.buildService(IxmenoWifiService.class).create();
		final IxmenoWifiService service = controller.get();
		try
		{
			final List<String> received = new ArrayList<String>();
			await(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					// Each poll drains every queued packet, recording its name and value. optInt
					// gives 0 when value is absent, hence "hello ok 0".
					for (Message m; (m = service.readPacket()) != null; )
						received.add(m.sPacketName + " " + m.oPacket.optInt("value"));
					// "balance 5" is the server's answer to the stored balance upd packet, whose
					// value was 5.
					return received.contains("balance 5") && server.count("ping") > 0;
				}
			});
			assertEquals(IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED, service.isConnected());
			assertEquals("hello ok 0", received.get(0));
			// The first device on a fresh server is given uid 1.
			assertEquals(1, SimpleDataCommon.getInstance(app).getUid());
			SparseArray<Message> left = new SparseArray<Message>();
			// Reads up to five stored records into an empty array; size 0 means the resent packet
			// left the store.
			PacketsSafeDB.getInstance(app).getRecords(5, 0, left);
			assertEquals(0, left.size());

			server.stop();
			await(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					// After the server stops, the status must leave ECS_CONNECTED within await's
					// time.
					return service.isConnected() != IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED;
				}
			});
		}
		finally
		{
			// The server is stopped again here, so it ends even if an assertion failed before the
			// first stop.
			controller.destroy();
			server.stop();
			SettingsCommon.PING_INTERVAL.set(30000);
		}
	}

	/** a packet sent on its own connection before the service's first hello keeps the uid it is given */
	@Test
	public void packetBeforeFirstHelloKeepsItsUidForTheService() throws Exception
	{
		final IxmenoServer server = IxmenoServer.start(0, null);
		SettingsCommon.SERVER_ADDR.set("127.0.0.1");
		SettingsCommon.SERVER_PORT.set(server.getPort());
		final SimpleDataCommon data = SimpleDataCommon.getInstance(RuntimeEnvironment.getApplication());
		// Sent before any service exists, so no hello has run and no uid is stored yet.
		com.ixmeno.lib.exchange.common.ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, PacketsCommon.pushToken("tok-1"));
		ServiceController<IxmenoWifiService> controller = Robolectric.buildService(IxmenoWifiService.class).create();
		try
		{
			// Two hellos, one from the standalone packet's connection and one from the service,
			// and by then a uid is stored.
			await(() -> server.count("hello") == 2 && data.getUid() != 0);
			// The uid stored with the token must equal the device's uid, so the early connection
			// and the service agree.
			assertEquals(server.kept("push token").get(0).getLong("uid"), data.getUid());
		}
		finally
		{
			controller.destroy();
			server.stop();
		}
	}
}
