/*
 * Checks the per-process store of kept packets. Packet numbers never come out as 0. Stored
 * messages come back as a page of records numbered above a given one, and deleting a record
 * changes what the next page holds and what the call answers.
 */
package com.ixmeno.lib.utils;

import android.util.SparseArray;

import com.ixmeno.lib.service.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PacketsSafeDBTest
{
	@Test
	public void safePacketsArePagedByNumberUntilAcknowledged() throws Exception
	{
		PacketsSafeDB db = PacketsSafeDB.getInstance(RuntimeEnvironment.getApplication());
		// numbers run 1..255 and wrap without ever giving 0 (0 marks a packet that is not kept)
		for (int i = 0; i < 300; i++)
			assertNotEquals(0, db.getNextPacketNum());

		SparseArray<Message> out = new SparseArray<Message>();
		// Asking for up to 255 records above 0 gathers every kept one into out. Deleting each key
		// empties the store, which other tests in the process also use.
		db.getRecords(255, 0, out); // the DB is per process: start from an empty one
		for (int i = 0; i < out.size(); i++) db.delete(out.keyAt(i));
		for (int n = 201; n <= 203; n++)
			db.insert(new Message(new JSONObject().put("a", "wifi log add").put("n", n), (short) 0, (byte) n));
		// Asks for at most 2 records numbered above 200. Of 201, 202 and 203 the first two come
		// back in key order, 203 stays out, and the call answers false.
		assertFalse(db.getRecords(2, 200, out));
		assertEquals(2, out.size());
		assertEquals(202, out.valueAt(1).nRequestId);
		assertEquals("wifi log add", out.valueAt(1).sPacketName);

		db.delete(203);
		// With 203 gone nothing lies above 202, so the call answers true. out held two entries
		// before and is empty after, so the call clears it before filling.
		assertTrue(db.getRecords(2, 202, out));
		assertEquals(0, out.size());
	}
}
