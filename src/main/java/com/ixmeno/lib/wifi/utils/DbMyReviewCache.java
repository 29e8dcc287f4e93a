/*
 * Caches reviews as JSON text in a local SQLite table behind one shared instance, keyed by review
 * id and looked up by network id. getInstance opens the instance against the application context,
 * and destroy closes it and drops the reference. updateReview reads the stored review for the same
 * network through getReadItem and writes the new one only if none exists or its timestamp is
 * newer. clearOldData trims the table once it grows past MAX_SIZE rows. Every method asks the
 * helper for the database and skips its work when that is null.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.utils.map.Review;

import org.json.JSONException;
import org.json.JSONObject;

public class DbMyReviewCache
{
	private static final String DATABASE_NAME = "ixmeno_wifi_myreview_cache.db";
    private static final String DATABASE_TABLE_COMMON = "table_review_cache";
    private static final int DATABASE_VERSION = 1;
    
	public static final String KEY_ID = "id";
    
    public static final int MAX_SIZE = 1000;

    private long nUid;
    
    private Context oContext;
	private myDbHelper dbHelper;
	
	private static DbMyReviewCache oAdapter = null;
	
	public static DbMyReviewCache getInstance(Context oContext)
	{
		// Using the application context keeps the long-lived shared instance from holding on to an
		// activity or other short-lived context.
		if (oAdapter == null) oAdapter = new DbMyReviewCache(oContext.getApplicationContext()).open();
		return oAdapter;
	}
	
	public static void destroy()
	{
		if (oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}
	
    public DbMyReviewCache(Context context) 
    {
        oContext = context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
        nUid = SimpleDataCommon.getInstance(context).getUid();        
    }
    
    public DbMyReviewCache open() throws SQLiteException 
    {
    	dbHelper.reopen();
        return this;
    }

    public void close() 
    {
    	dbHelper.close();
    }
    
    public boolean isOnline()
    {
    	// True only when the helper reports DB_STATUS_ONLINE.
    	return (dbHelper.getDBStatus() == SDSQLiteOpenHelper.DB_STATUS_ONLINE);
    }
    
    
    public int getSize()
    {
    	// Returns -1 when the database is null or the query throws, otherwise the number of rows.
    	int nRes = -1;
    	SQLiteDatabase db = dbHelper.getDB();
	    if (db == null) nRes = -1;
	    else
	    try {		    	
	    	Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{KEY_ID}, 
	    			null, null, null, null, null);
	    	nRes = oCursor.getCount();					
			oCursor.close();		
	    } catch (Exception e) {
	    	Log.e("Database Exception: " + e.getMessage());
	    }
    	return nRes;
    }
    
    
    public Review getReadItem(String sId)
    {
    	Review oRes = null;
    	// The network id is inlined into the WHERE text with single quotes doubled, so an id like
    	// O'Brien becomes 'O''Brien' and stays one string literal.
    	String sWhere = "net_id = '" + sId.replace("'", "''") + "'";
    	
    	SQLiteDatabase db = dbHelper.getDB();
	    if (db != null)
	    {
    		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
	    	String sJData = null;
			// Only the first matching row is read; if its data column is empty or its JSON fails
			// to parse, null is returned.
			if( oCursor.moveToFirst() ) 
	    	{
				sJData = oCursor.getString(oCursor.getColumnIndex("data"));
				Log.d("FOUND SAVED:"+sJData);
	    	}
			oCursor.close();
			
			if (!TextUtils.isEmpty(sJData))
			{
				try
				{
					oRes = new Review(new JSONObject(sJData));
				}
				catch( JSONException e ) 
				{
					e.printStackTrace();
				}
			}
	    }
    	return oRes;
    }
    
    
    
    public void updateReview(Review oReview)
    {
    	Review oSavedReview = getReadItem(oReview.getNetKey());
    	// A strictly newer timestamp is required, so a review carrying the same timestamp as the
    	// saved one is not written.
    	if ((oSavedReview == null) || (oSavedReview.getTimestamp() < oReview.getTimestamp()))
    	{
			SQLiteDatabase db = dbHelper.getDB();
			Log.d("updateReview (db == null) " + (db == null));
			if (db != null)
			try {							
				String insert = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + 
						" ("+KEY_ID+", net_id, data, timestamp)" +
						" VALUES (?, ?, ?, ?)";
				// Values bind in column order: the review key as id, the network key, the review's
				// JSON text, and the timestamp as a decimal string.
				db.execSQL(insert, new Object[]{oReview.getKey(), oReview.getNetKey(), oReview.getJson().toString(), String.valueOf(oReview.getTimestamp())});
			} catch (Exception e) {
				Log.e("Database Exception:" + e.getMessage());
			}
    	}
    }
    
    public void clearOldData()
    {
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		try {
			// getSize returns -1 on failure, which never exceeds MAX_SIZE, so nothing is deleted
			// then.
			if (getSize() > MAX_SIZE)
			{
				// drop the oldest 30% of the records
				String delete = "DELETE FROM '" + DATABASE_TABLE_COMMON + 
						"' WHERE " + KEY_ID + " in (SELECT " + KEY_ID + " FROM '" + DATABASE_TABLE_COMMON+"' ORDER BY timestamp ASC LIMIT '" + (MAX_SIZE*0.3) + "')";
				// The row limit is built from MAX_SIZE * 0.3, which for 1000 is the double 300.0
				// written into the SQL text; rows with the smallest timestamp are chosen first.
				db.execSQL(delete);
			}
		} catch (Exception e) {
			Log.e("Exception:" + e.getMessage());
		}
    }
    
    /**
     * Removes every row but keeps the table; failures are only logged.
     */
    public void clearData()
    {
    	try {						
		    SQLiteDatabase db = dbHelper.getDB();
			if (db != null) db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		} catch (Exception e) { Log.e("Database Exception: " + e.getMessage());  }
    }
    
    /*
     * myDbHelper
     */
    private static class myDbHelper extends SDSQLiteOpenHelper 
    {
    	private static int nStoreMode = DB_MODE_ON_DEVICE;

    	private static final String CREATE_TABLE_COMMON =
		"CREATE TABLE " + DATABASE_TABLE_COMMON + " ("+
		KEY_ID+" text PRIMARY KEY, " +
		"net_id    text NOT NULL, " +
		"data      text , "+
		"timestamp int8 "+                
		");"+
		"CREATE INDEX "+DATABASE_TABLE_COMMON+"_net_id_idx"+
		" ON "+DATABASE_TABLE_COMMON+"(net_id);";

                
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
         * Any version change, up or down, drops the table and recreates it empty, so cached
         * reviews are discarded rather than migrated.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {     	
        	upgrade(db);        	
        }   
        
        public void upgrade(SQLiteDatabase db)
        {
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);        	
        	onCreate(db);
        }

    }
    
}
