/*
 * Caches review JSON strings in a SQLite table keyed by review id, with each row also carrying its
 * network id and a timestamp. getInstance builds and opens one shared instance, and destroy closes
 * it. Every data method fetches the database from the helper and returns a default when there is
 * none. insertReview adds or overwrites rows, and getReadItems returns a network's reviews newest
 * first. clearOldData trims the oldest rows once getSize reports more than MAX_SIZE.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

import java.util.HashSet;

public class DbReviewCache implements IDbReviewsCache
{
	/**
	 * Row count above which clearOldData deletes the oldest 30 percent, which is 300 rows.
	 */
	public static final int MAX_SIZE						= 1000;

	public static final String KEY_ID				= "id";//unique id of the review
	private static final String KEY_NET_ID			= "net_id";//id of the net which the review connected with
	private static final String KEY_DATA			= "data";//review data, json-string
	private static final String KEY_TIME_STAMP		= "timestamp";

	private static final String DATABASE_TABLE_COMMON = "table_review_cache";
	
	private static final String DATABASE_NAME				= "ixmeno_wifi_review_cache.db";
	private static final int DATABASE_VERSION				= 4;
	
	private Context oContext;
	private myDbHelper dbHelper;
	
	/**
	 * Shared instance handed out by getInstance. After destroy it is null, so the next getInstance
	 * opens a new one.
	 */
	private static DbReviewCache oAdapter = null;
	
	public static DbReviewCache getInstance(Context oContext)
	{
		if(oAdapter==null)
		{
			oAdapter = new DbReviewCache(oContext).open();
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
	
	
	public DbReviewCache(Context oContext)
	{
		this.oContext = oContext;
		dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
    /**
     * Reopens the database.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     */
    @Override
	public DbReviewCache open() throws SQLiteException
    {
    	dbHelper.reopen();
		return this;
    }

	// ---closes the database---
    @Override
    public void close()
    {
    	dbHelper.close();
    }
    
    @Override
    public boolean isOnline()
    {
    	return (dbHelper.getDBStatus() == SDSQLiteOpenHelper.DB_STATUS_ONLINE);
    }

    
	@Override
	public int getSize()
	{
		// -1 is returned both when the helper has no database and when the count query throws.
		// clearOldData then sees no excess and deletes nothing.
		int result = -1;
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			return result;
		}
		
		try
		{
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{KEY_ID}, null, null, null, null, null);
			result = oCursor.getCount();
			oCursor.close();
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
		return result;
	}

    
	
	/**
	 * Builds "id IN (?, ?, ...)" with one bound argument per set element, in iteration order. It
	 * returns all columns, or null without a database; the caller closes the cursor.
	 */
	public Cursor getReadCursor(HashSet<String> oIds) throws Exception
	{
		Cursor oCursor = null;
		String sWhere = KEY_ID+" IN (";
		String[] oArgs = new String[oIds.size()];
		int nArg = 0;
		for (String sId : oIds)
		{
			sWhere += "?, ";
			oArgs[nArg++] = String.valueOf(sId);
		}
		sWhere += ")";
		sWhere = sWhere.replace(", )", ")");
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, oArgs, null, null, null);
		}
		return oCursor;
	}
	
	public Cursor getReadCursor() throws Exception
	{
		Cursor oCursor = null;
		
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		}
		return oCursor;
	}
    
	@Override
	public String getReadItem(String sId)
	{
		String sRes = null;
		String sWhere = KEY_ID+" = ?";
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, new String[]{String.valueOf(sId)}, null, null, null);
			
			// Because id is the primary key, at most one row matches. Its data column is returned,
			// or null when the row or the database is missing.
			if (oCursor.moveToFirst())
			{
				int nColData = oCursor.getColumnIndex(KEY_DATA);
				sRes = oCursor.getString(nColData);
			}
			oCursor.close();
		}
		return sRes;
	}
	
	@Override
	public String[] getReadItems(String sNetId)
	{
		String[] oRes = null;
		String sWhere = KEY_NET_ID+" = ?";
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			// Rows of one network are ordered by timestamp descending, so index 0 is the newest
			// review.
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, new String[]{String.valueOf(sNetId)}, null, null, KEY_TIME_STAMP+" DESC");
			// The array is sized to the row count. An unknown network therefore gives an empty
			// array, while a missing database gives null.
			oRes = new String[oCursor.getCount()];
			
			if (oCursor.moveToFirst())
			{
				int num = 0;
				do
				{
					int nColData = oCursor.getColumnIndex(KEY_DATA);
					oRes[num] = oCursor.getString(nColData);
					
					int nColTS = oCursor.getColumnIndex(KEY_TIME_STAMP);
					Log.d("DB LOAD REVIEW: [" + oRes[num] + "] TS: " + oCursor.getLong(nColTS));
					num++;
				}
				while (oCursor.moveToNext());
			}
			oCursor.close();
		}
		return oRes;
	}
	
	@Override
	public void insertReview(String sId, String sNetId, String sData, long timeStamp)
	{

		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
			try
			{
				// INSERT OR REPLACE on the primary key means a repeated review id overwrites that
				// row's network, data and timestamp instead of failing. Bound arguments keep
				// quotes in the JSON from breaking the statement.
				db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " ("+KEY_ID+", "+KEY_NET_ID+", "+KEY_DATA+", "+KEY_TIME_STAMP+") VALUES (?, ?, ?, ?)",
						new Object[]{String.valueOf(sId), String.valueOf(sNetId), String.valueOf(sData), timeStamp});
			}
			catch (Exception e)
			{
				Log.e("Database Exception:" + e.getMessage());
			}
		}
	}
	
	
	@Override
	public void clearOldData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
		{
			return;
		}
		
		try
		{
			// Example: with 1001 rows, the subquery picks the 300 rows with the smallest
			// timestamps and the table drops to 701. At exactly 1000 rows nothing is removed.
			if(getSize()>MAX_SIZE)
			{
				// drops the oldest 30% of the reviews
				db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + " WHERE " + KEY_ID 
						+ " in (SELECT " + KEY_ID + " FROM " + DATABASE_TABLE_COMMON 
						+ " ORDER BY "+KEY_TIME_STAMP+" ASC LIMIT "+(int)(MAX_SIZE*0.3d)+")");
			}
		}
		catch (Exception e)
		{
			Log.e("Exception:" + e.getMessage());
		}
	}

	@Override
	public void clearData()
	{
		try
		{
			SQLiteDatabase db = dbHelper.getDB();
			if (db != null)
			{
				db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
			}
		}
		catch (Exception e)
		{
			Log.e("Database Exception: " + e.getMessage());
		}
	}
    
    
	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		/**
		 * Schema: id is the primary key, net_id is required, data holds the JSON text and
		 * timestamp is a 64-bit integer used for ordering and trimming.
		 */
		private static final String CREATE_TABLE_COMMON = "CREATE TABLE "+DATABASE_TABLE_COMMON+" ("+
		KEY_ID+" text PRIMARY KEY, " +
		KEY_NET_ID+"    text NOT NULL, " +
		KEY_DATA+"      text , " +
		KEY_TIME_STAMP+" int8 );" + 
		"CREATE INDEX "+DATABASE_TABLE_COMMON+"_"+KEY_NET_ID+"_idx ON "+DATABASE_TABLE_COMMON+"("+KEY_NET_ID+", "+KEY_TIME_STAMP+");";

		/**
		 * Unlike the other two helpers in this package, this one asks the helper for its SD store
		 * mode.
		 */
		private static int nStoreMode = DB_MODE_ON_SD_DEVICE;
		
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
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			upgrade(db);
		}		

		/**
		 * Any version change, up or down, drops the table and recreates it, so all cached reviews
		 * are lost.
		 */
		public void upgrade(SQLiteDatabase db)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(db);
		}		
	}

}
