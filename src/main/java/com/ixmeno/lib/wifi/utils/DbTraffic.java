/*
 * Stores per-day mobile, wifi and total traffic counters in a SQLite table keyed by the
 * start-of-day timestamp. It sums them for today, the current week, the current month or all time.
 * getInstance creates and opens the single instance, and destroy closes it. putToday overwrites
 * any earlier row for the same day, so a day holds the last figures reported rather than a running
 * sum. Every getter returns a three-element array ordered cell, wifi, total.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

public class DbTraffic
{

	/**
	 * Holds the start of a day in milliseconds as produced by Dates.dayStart, giving one row per
	 * day.
	 */
	public static final String KEY_ID				= "ts";//timestamp
	
	private static final String DATABASE_TABLE_COMMON = "table_traffic";
	
	private static final String DATABASE_NAME				= "ixmeno_wifi_traffic.db";
	private static final int DATABASE_VERSION				= 1;
	
	private Context oContext;
	private myDbHelper dbHelper;
	
	/**
	 * Single instance, reachable only through getInstance because the constructor, open and close
	 * are private. destroy closes and clears it.
	 */
	private static DbTraffic oAdapter = null;
	
	
	public static DbTraffic getInstance(Context oContext)
	{
		if(oAdapter==null)
		{
			oAdapter = new DbTraffic(oContext).open();
		}
		return oAdapter;
	}
	
	public static void destroy()
	{
		if(oAdapter!=null)
		{
			oAdapter.close();
			oAdapter=null;
		}
	}
	
	
	private DbTraffic(Context oContext)
	{
		this.oContext = oContext;
		dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
    private DbTraffic open() throws SQLiteException
    {
    	dbHelper.reopen();
		return this;
    }

    private void close()
    {
    	dbHelper.close();
    }
    
    /**
     * Writes three sample days: 60 days back, yesterday and 20 days back. In each, wifi equals
     * total minus cell, the same split putToday makes.
     */
    public void putTest()
    {
    	putToDate(Dates.dayStart(Dates.getTimeNow()-86400000l*60), 1327771, 10886606, 12214377);
    	putToDate(Dates.dayStart(Dates.getTimeNow())-86400000l, 10327771, 109886606, 120214377);
    	putToDate(Dates.dayStart(Dates.getTimeNow())-86400000l*20, 827771, 73386606, 74214377);
    }
    
    public boolean putToday(long nTrafCell, long nTrafTotal)
    {
    	// Wifi is derived as total minus cell. For example, putToday(300, 1000) stores cell 300,
    	// wifi 700 and total 1000 under today's start.
    	return putToDate(Dates.dayStart(Dates.getTimeNow()), nTrafCell, nTrafTotal-nTrafCell, nTrafTotal);
    }

    private boolean putToDate(long nDate, long nTrafCell, long nTrafWifi, long nTrafTotal)
    {
    	boolean result=false;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			try
			{
				// The numbers are concatenated as quoted text, but the int8 columns have SQLite
				// integer affinity, so they are stored as integers. REPLACE on the ts primary key
				// keeps one row per day. true is returned only if the statement did not throw.
				db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " ("+KEY_ID+", cell, wifi, total) VALUES ('" + nDate+"', '" + nTrafCell+"', '" + nTrafWifi+"', '" + nTrafTotal+"' )");
			    result = true;
			}
			catch (Exception e)
			{
				Log.e("Database Exception: " + e.getMessage());
			}
		}
		return result;
    }
    
    public long[] getToday()
    {
    	// Logs every stored row before today's values are read.
    	showContent();
    	long[] results;
    	long nTrafCell=0, nTrafWifi=0, nTrafTotal=0;
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			// Without a database this returns three zeros, whereas getWeek, getMonth and getAll
			// return null in that case.
			results = new long[3];
		}
		else
		{
			String[] oCols = new String[] {"cell", "wifi", "total"};
			// Matches only the row whose ts equals today's start; integer affinity converts the
			// quoted value for the comparison. With no row for today, the array stays all zeros.
			String sWhere = KEY_ID+" = '"+ Dates.dayStart(Dates.getTimeNow()) +"'";
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, oCols, sWhere, null, null, null, null, null);
			if (oCursor.moveToFirst())
			{
				nTrafCell = oCursor.getLong(oCursor.getColumnIndex("cell"));
				nTrafWifi = oCursor.getLong(oCursor.getColumnIndex("wifi"));
				nTrafTotal = oCursor.getLong(oCursor.getColumnIndex("total"));
			}
			oCursor.close();
			results = new long[]{nTrafCell, nTrafWifi, nTrafTotal};
		}
		return results;
    }
    
    private void showContent()
    {
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
			if (oCursor.moveToFirst())
			{
				do
				{
					long nDate = oCursor.getLong(oCursor.getColumnIndex("ts"));
					long nTrafCell = oCursor.getLong(oCursor.getColumnIndex("cell"));
					long nTrafWifi = oCursor.getLong(oCursor.getColumnIndex("wifi"));
					long nTrafTotal = oCursor.getLong(oCursor.getColumnIndex("total"));
					Log.i(nDate+": ["+nTrafCell+","+nTrafWifi+","+nTrafTotal+"]");
				}
				while (oCursor.moveToNext());
			}
			oCursor.close();
		}
    }

    
    public long[] getWeek()
    {
    	long[] results=null;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			// Counts every stored day from the start of the current week, today included. When no
			// row matches, SUM gives NULL, which getLong reads as 0.
			String sWhere = KEY_ID+" >= '"+Dates.weekStart(Dates.getTimeNow())+"'";
			Cursor oCursor = db.rawQuery("SELECT SUM(cell) as cell, SUM(wifi) as wifi, SUM(total) as total FROM "+DATABASE_TABLE_COMMON+" WHERE "+sWhere, null);
			long nTrafCell=0, nTrafWifi=0, nTrafTotal=0;
			if (oCursor.moveToFirst())
			{
				nTrafCell = oCursor.getLong(oCursor.getColumnIndex("cell"));
				nTrafWifi = oCursor.getLong(oCursor.getColumnIndex("wifi"));
				nTrafTotal = oCursor.getLong(oCursor.getColumnIndex("total"));
			}
			oCursor.close();
			results = new long[]{nTrafCell, nTrafWifi, nTrafTotal};
		}
		return results;
    }
    
    public long[] getMonth()
    {
    	long[] results=null;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			// Same aggregation as getWeek, but from the start of the current month.
			String sWhere = KEY_ID+" >= '"+Dates.monthStart(Dates.getTimeNow())+"'";
			Cursor oCursor = db.rawQuery("SELECT SUM(cell) as cell, SUM(wifi) as wifi, SUM(total) as total FROM "+DATABASE_TABLE_COMMON+" WHERE "+sWhere, null);
			long nTrafCell=0, nTrafWifi=0, nTrafTotal=0;
			if (oCursor.moveToFirst())
			{
				nTrafCell = oCursor.getLong(oCursor.getColumnIndex("cell"));
				nTrafWifi = oCursor.getLong(oCursor.getColumnIndex("wifi"));
				nTrafTotal = oCursor.getLong(oCursor.getColumnIndex("total"));
			}
			oCursor.close();
			results = new long[]{nTrafCell, nTrafWifi, nTrafTotal};
		}
		return results;
    }
    
    public long[] getAll()
    {
    	long[] results=null;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			// No WHERE clause, so the totals cover every day ever stored.
			Cursor oCursor = db.rawQuery("SELECT SUM(cell) as cell, SUM(wifi) as wifi, SUM(total) as total FROM "+DATABASE_TABLE_COMMON, null);
			long nTrafCell=0, nTrafWifi=0, nTrafTotal=0;
			if (oCursor.moveToFirst())
			{
				nTrafCell = oCursor.getLong(oCursor.getColumnIndex("cell"));
				nTrafWifi = oCursor.getLong(oCursor.getColumnIndex("wifi"));
				nTrafTotal = oCursor.getLong(oCursor.getColumnIndex("total"));
			}
			oCursor.close();
			results = new long[]{nTrafCell, nTrafWifi, nTrafTotal};
		}
		return results;
    }
    
    
	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		/**
		 * ts is the primary key, and the three counters are 64-bit integers.
		 */
		private static final String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON + " (" + 
				KEY_ID + " int8 primary key," +
				"cell  int8," +
				"wifi  int8," +
				"total int8" + ");";

		private static int nStoreMode = DB_MODE_ON_DEVICE;
		
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version, nStoreMode, 100);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			upgrade(db);
		}

		/**
		 * A version change drops the table and recreates it, discarding the whole traffic history.
		 */
		public void upgrade(SQLiteDatabase db)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(db);
		}		
	}

}
