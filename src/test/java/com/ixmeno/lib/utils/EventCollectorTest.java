/*
 * Robolectric test of EventCollector's sending under concurrency. A stub IIxmenoService records
 * sendPacket calls. During the first call it starts two threads, one adding another tap event and
 * one calling onConnect(null), and waits for them. Expected results: exactly one packet sent, the
 * event counted mid-send left as one unsent, and after destroy a further event still written,
 * giving two unsent. unsentCount reads the events database directly.
 */
package com.ixmeno.lib.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventCollectorTest
{
	/** events sent once: a count added and a second connect, both while a send runs, are neither lost nor sent twice;
	 * after destroy an event still counts */
	@Test
	public void eventsAreSentOnceAndNoneLostWhileSending() throws Exception
	{
		final Context app = RuntimeEnvironment.getApplication();
		EventCollector.setContext(app);
		EventCollector.createEvent("tap", "map");
		final List<Message> sent = new ArrayList<Message>();
		final List<Thread> during = new ArrayList<Thread>();
		IIxmenoService service = new IIxmenoService()
		{
			public IxmenoServiceBase.EConnectionStatus isConnected() { return null; }
			public void connect() { }
			public void disconnect() { }
			public Bundle getStatus() { return new Bundle(); }
			public Message readPacket() { return null; }
			public void sendPacketWithFile(Message oFileMessage, Message oMessage) { }
			public void sendPacketWithFile(Message[] oFileMessages, Message oMessage) { }
			// Always answers 1; the other members do nothing.
			public byte getNextSafePacketNumber() { return 1; }

			public void sendPacket(Message oMessage)
			{
				sent.add(oMessage);
				// Only the first send starts the threads, and any second send would make
				// sent.size() 2.
				if (sent.size() > 1) return;
				// while the first send runs, another thread counts the event again and another connects
				during.add(new Thread(new Runnable() { public void run() { EventCollector.createEvent("tap", "map"); } }));
				during.add(new Thread(new Runnable() { public void run() { EventCollector.onConnect(null); } }));
				for (Thread t : during) t.start();
				// join waits at most 500 ms per thread, so if those threads wait for this send to
				// return, the send still ends instead of hanging.
				try { for (Thread t : during) t.join(500); } catch (InterruptedException e) { }
			}
		};
		EventCollector.onConnect(service);
		// Waits without limit for both threads before counting.
		for (Thread t : during) t.join();

		assertEquals(1, sent.size());
		// One unsent: the tap counted during sending was neither lost nor marked sent with the
		// first batch.
		assertEquals(1, unsentCount(app));

		EventCollector.destroy();
		EventCollector.createEvent("tap", "map");
		// The value grows from 1 to 2, so destroy does not stop counting.
		assertEquals(2, unsentCount(app));
	}

	private static int unsentCount(Context app)
	{
		// Opens the collector's database file directly and reads val from only the first unsent
		// row, giving 0 when there is none.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ixmeno_events.db").getPath(), null, 0);
		Cursor c = db.rawQuery("select val from events where sent=0", null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		db.close();
		return n;
	}
}
