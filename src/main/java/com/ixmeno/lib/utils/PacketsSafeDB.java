/*
 * Persists safe packets in SQLite, keyed by their 1..255 request number, so they can be deleted
 * once the answer arrives or read back in id order. getNextPacketNum hands out these numbers
 * cyclically from SharedPreferences. A single instance is shared through getInstance, and callers
 * page through stored packets with getRecords.
 */
package com.ixmeno.lib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.ixmeno.lib.service.Message;

import org.json.JSONObject;

/** "безопасные" пакеты (nRequestId != 0), хранимые до ответа сервера с тем же номером */
public class PacketsSafeDB extends SQLiteOpenHelper
{
	/**
	 * Process-wide instance created on first use.
	 */
	private static PacketsSafeDB oThis = null;
	private final Context oContext;

	private PacketsSafeDB(Context oContext)
	{
		super(oContext, "ixmeno_safe_packets.db", null, 1);
		this.oContext = oContext;
	}

	public static synchronized PacketsSafeDB getInstance(Context oContext)
	{
		if (oThis == null)
			oThis = new PacketsSafeDB(oContext.getApplicationContext());
		return oThis;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The id column is the request number, so the table holds at most 255 rows.
		db.execSQL("CREATE TABLE packets (id INTEGER PRIMARY KEY, code INTEGER, type INTEGER, name TEXT, skey TEXT, json TEXT, file BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int nOld, int nNew) {}

	public void insert(Message oMessage)
	{
		ContentValues v = new ContentValues();
		v.put("id", oMessage.nRequestId);
		v.put("code", oMessage.nCode);
		// The enum ordinal is stored, so reordering EPacketType would misread rows already saved.
		v.put("type", oMessage.eType.ordinal());
		v.put("name", oMessage.sPacketName);
		v.put("skey", oMessage.sKey);
		v.put("json", oMessage.oPacket == null ? null : oMessage.oPacket.toString());
		v.put("file", oMessage.vFile);
		// REPLACE overwrites an older packet with the same number once numbering wraps around.
		getWritableDatabase().insertWithOnConflict("packets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(int nRequestId)
	{
		getWritableDatabase().delete("packets", "id = ?", new String[]{String.valueOf(nRequestId)});
	}

	/** следующий номер 1..255 (0 - не безопасный пакет), по кругу */
	public synchronized byte getNextPacketNum()
	{
		android.content.SharedPreferences p = oContext.getSharedPreferences("ixmeno_safe_packets", Context.MODE_PRIVATE);
		// Example: stored 0 gives 1, 254 gives 255, and 255 gives 255 % 255 + 1 = 1, so 0 is never
		// returned.
		int n = p.getInt("next", 0) % 255 + 1;
		p.edit().putInt("next", n).apply();
		// 255 becomes (byte) -1; the Message constructor masks it back to 255.
		return (byte) n;
	}

	/** до nCount пакетов с номером больше nStart; true - список исчерпан */
	public boolean getRecords(int nCount, int nStart, SparseArray<Message> oOut)
	{
		// The output is emptied first, so it holds only this page.
		oOut.clear();
		// Ids above nStart in ascending order, at most nCount rows. Example: nCount 10 and nStart
		// 0 give ids 1..10, and the next call passes 10 as nStart.
		Cursor c = getReadableDatabase().query("packets", null, "id > ?", new String[]{String.valueOf(nStart)},
				null, null, "id", String.valueOf(nCount));
		try
		{
			while (c.moveToNext())
			{
				Message.EPacketType eType = Message.EPacketType.values()[c.getInt(c.getColumnIndexOrThrow("type"))];
				Message oMessage = new Message(eType);
				oMessage.nRequestId = c.getInt(c.getColumnIndexOrThrow("id"));
				oMessage.nCode = (short) c.getInt(c.getColumnIndexOrThrow("code"));
				oMessage.sPacketName = c.getString(c.getColumnIndexOrThrow("name"));
				oMessage.sKey = c.getString(c.getColumnIndexOrThrow("skey"));
				String sJson = c.getString(c.getColumnIndexOrThrow("json"));
				oMessage.oPacket = sJson == null ? null : new JSONObject(sJson);
				oMessage.vFile = c.getBlob(c.getColumnIndexOrThrow("file"));
				oOut.put(oMessage.nRequestId, oMessage);
			}
			// A short page means no more rows. A full page returns false even when nothing
			// remains, and the next call then returns an empty page with true.
			return c.getCount() < nCount;
		}
		catch (Exception e)
		{
			Log.e(e.getMessage());
			// On an error paging stops, and oOut may hold the rows read before the failure.
			return true;
		}
		finally
		{
			// The cursor is closed on every path, including the error path.
			c.close();
		}
	}
}
