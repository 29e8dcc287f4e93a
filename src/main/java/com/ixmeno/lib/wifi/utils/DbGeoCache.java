package com.ixmeno.lib.wifi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.utils.SettingsCommon;

import java.util.HashSet;

/**
 * Кэш квадратов карты, полученных с сервера: square_id, mode, square (JSON пакета "map"), timestamp.
 */
public class DbGeoCache
{
	private static final String TABLE = "geo_squares";
	private static DbGeoCache oSelf = null;
	private final MyDbHelper dbHelper;

	private DbGeoCache(Context oContext)
	{
		dbHelper = new MyDbHelper(oContext);
		dbHelper.reopen();
	}

	public static synchronized DbGeoCache getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new DbGeoCache(oContext.getApplicationContext());
		return oSelf;
	}

	public static synchronized void destroy()
	{
		if (oSelf != null)
			oSelf.dbHelper.close();
		oSelf = null;
	}

	public boolean isOnline()
	{
		return dbHelper.getDBStatus() == SDSQLiteOpenHelper.DB_STATUS_ONLINE && dbHelper.getDB() != null;
	}

	public void insertSquare(String sId, String sSquare, int nMode)
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null) return;
		ContentValues v = new ContentValues();
		v.put("square_id", sId);
		v.put("mode", nMode);
		v.put("square", sSquare);
		v.put("timestamp", Dates.getTimeNow());
		db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Cursor getReadSquaresCursor(HashSet<String> oIds, int nMode)
	{
		String[] vArgs = new String[oIds.size() + 1];
		StringBuilder sIn = new StringBuilder();
		int i = 0;
		for (String sId : oIds)
		{
			sIn.append(i == 0 ? "?" : ",?");
			vArgs[i++] = sId;
		}
		vArgs[i] = String.valueOf(nMode);
		return dbHelper.getDB().query(TABLE, new String[]{"square_id", "mode", "square", "timestamp"},
				"square_id IN (" + sIn + ") AND mode = ?", vArgs, null, null, null);
	}

	public void clearData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null) db.delete(TABLE, null, null);
	}

	/** удаление квадратов старше SettingsCommon.CACHE_EXPIRE_TIME */
	public void clearOldData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null) return;
		int n = db.delete(TABLE, "timestamp < ?",
				new String[]{String.valueOf(Dates.getTimeNow() - SettingsCommon.CACHE_EXPIRE_TIME * 1000L)});
		Log.d("geo cache: old squares deleted " + n);
	}

	private static class MyDbHelper extends SDSQLiteOpenHelper
	{
		MyDbHelper(Context context)
		{
			super(context, "ixmeno_wifi_geo.db", null, 1, DB_MODE_ON_DEVICE, 100);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE + " (square_id TEXT, mode INTEGER, square TEXT, timestamp INTEGER, PRIMARY KEY (square_id, mode))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int nOld, int nNew)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
