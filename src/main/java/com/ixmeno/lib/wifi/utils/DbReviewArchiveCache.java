/*
 * Reads cached reviews for a network from a local SQLite table. Each row pairs an ID with a
 * REVIEWS text that holds a JSON array of review strings. getInstance creates and opens one shared
 * instance, and destroy closes and drops it. Every query method asks the helper for the database
 * and falls back to a default (null, -1 or no action) when none is returned. getReadItems builds
 * on getReadItem, turning the stored JSON text into a string array.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class DbReviewArchiveCache implements IDbReviewsCache
{
	public static final int MAX_SIZE						= 1000;

	public static final String KEY_ID				= "ID";

	private static final String DATABASE_TABLE_COMMON		= "wifi_reviews";
	
	private static final String DATABASE_NAME				= "wifi_reviews.db";
	private static final int DATABASE_VERSION				= 1;
	
	@SuppressWarnings("unused")
	private Context oContext;
	private myDbHelper dbHelper;
	
	/**
	 * Shared instance. It stays null until getInstance runs and again after destroy, so a later
	 * getInstance builds and opens a fresh one.
	 */
	private static DbReviewArchiveCache oAdapter = null;
	
	public static DbReviewArchiveCache getInstance(Context oContext)
	{
		if(oAdapter==null)
		{
			oAdapter = new DbReviewArchiveCache(oContext).open();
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
	
	
	/**
	 * Only builds the helper; open must still run before anything can be queried, which
	 * getInstance does by chaining it onto the constructor.
	 */
	public DbReviewArchiveCache(Context oContext)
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
	public DbReviewArchiveCache open() throws SQLiteException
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
		// -1 means no count was taken, either because the helper gave no database or because the
		// query threw.
		int result = -1;
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		{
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
		}
		return result;
	}

    
	
	/**
	 * Returns all columns of the rows whose ID is in the set, or null when the helper has no
	 * database; the caller must close the cursor.
	 */
	public Cursor getReadCursor(HashSet<String> oIds) throws Exception
	{
		Cursor oCursor = null;
		String sWhere = KEY_ID+" IN (";
		String[] oArgs = new String[oIds.size()];
		int nArg = 0;
		// The placeholders and the args array are filled in the same iteration, so placeholder n
		// binds the nth ID. For two IDs the text becomes "ID IN (?, ?, )", and the replace below
		// strips the trailing comma to give "ID IN (?, ?)".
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
		if (db == null)
		{
			Log.d("db is null");
		}
		else
		{
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, new String[]{String.valueOf(sId)}, null, null, null);
			
			// Only the first matching row is read. The result stays null when no row has this ID
			// or when the database is missing.
			if (oCursor.moveToFirst())
			{
				int nCol = oCursor.getColumnIndex("REVIEWS");
				sRes = oCursor.getString(nCol);
				Log.d("read DB string: " + sRes);
			}
			oCursor.close();
		}
		return sRes;
	}
	
	@Override
	public String[] getReadItems(String sNetId)
	{
		String[] oRes = null;
		// The network ID is looked up in the ID column, so a single row carries all reviews of one
		// network as JSON array text.
		String sRes = getReadItem(sNetId);
		if (sRes == null) {
			Log.d("db string is null");
		} else {
			try {
				JSONArray oArray = new JSONArray(sRes);
				oRes = new String[oArray.length()];
				for (int index=0; index<oArray.length(); index++) {
					oRes[index] = oArray.getString(index);
				}
				Log.d("db res= "+oRes.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON gives null, the same result as a missing row, so callers cannot
				// tell the two cases apart.
				oRes = null;
			}
		}
		return oRes;
	}

	@Override
	public void insertReview(String sId, String sNetId, String sData, long nTS)
	{
	}
	
	
	@Override
	public void clearOldData()
	{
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
		private static final String CREATE_TABLE_COMMON = "create table dummy (ID text primary key, REVIEWS text );";

		// on the device, where DownloadService puts the downloaded file
		private static int nStoreMode = SDSQLiteOpenHelper.DB_MODE_ON_DEVICE;
		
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
		 * Any version change, up or down, drops the table and recreates it, losing every cached
		 * row.
		 */
		public void upgrade(SQLiteDatabase db)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(db);
		}		
	}

}
