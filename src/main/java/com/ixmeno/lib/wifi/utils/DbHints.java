/*
 * Keeps a small SQLite cache of text hints behind one shared instance, with a counter per hint of
 * how many times it was handed out. getInstance builds and opens the instance on first use.
 * destroy closes it and clears the reference, so the next getInstance opens a fresh one. addHint
 * stores a hint with a zero counter, and getHint returns the least-handed-out hint and raises its
 * counter. getNonUsedCount counts hints never handed out, and deleteHints removes hints handed out
 * two or more times. Every method asks the helper for the database and skips its work when it gets
 * null.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

public class DbHints {
	private static final String DATABASE_NAME = "ixmeno_wifi_hint_cache.db";
    private static final String DATABASE_TABLE_COMMON = "table_hint_cache";
    private static final int DATABASE_VERSION = 1;
    
	public static final String KEY_ID = "hint";
    
    public static final int MAX_SIZE = 100;

    private Context oContext;
    
	private myDbHelper dbHelper;
	
	private static DbHints oAdapter = null;
	
	/**
	 * The context given on the first call is kept for the life of the instance; contexts passed on
	 * later calls are ignored until destroy.
	 */
	public static DbHints getInstance(Context oContext)
	{
		if (oAdapter == null) oAdapter = new DbHints(oContext).open();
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
	
    private DbHints(Context context) {
        this.oContext = context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    private DbHints open() throws SQLiteException {
    	dbHelper.reopen();
        return this;
    }

    private void close() {
    	dbHelper.close();
    }
    
    /**
     * Because the hint is the primary key, INSERT OR REPLACE on an existing hint overwrites its
     * row and resets its counter to 0. Returns false when the database is null or the statement
     * throws.
     */
    public boolean addHint(String sHint)
    {
    	boolean bResult = false;
    	SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		try {							
			String insert = "INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + 
					" ("+KEY_ID+", used) VALUES (?, 0 )";
			db.execSQL(insert, new Object[]{sHint});
			bResult = true;
			
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
		}
    	return bResult;
    }
    
    /**
     * getHint raises the counter by one per hand-out, so a hint is removed here only after its
     * second hand-out: added at 0, returned twice to reach 2, then deleted.
     */
    public void deleteHints()
    {
    	SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		try {							
			String delete = "DELETE FROM " + DATABASE_TABLE_COMMON + 
					" WHERE used >= 2";
			db.execSQL(delete);
		} catch (Exception e) {
			Log.e("Exception:" + e.getMessage());
		}
    }
    
    public int getNonUsedCount()
    {
    	// -1 is returned when the database is null or the query throws, while an empty table gives
    	// 0.
    	int nCount = -1;
    	SQLiteDatabase db = dbHelper.getDB();
	    if (db == null) nCount = -1;
	    else
	    try {
	    	Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{KEY_ID}, 
	    			"used = 0", null, null, null, null);
	    	nCount = oCursor.getCount();
	    	oCursor.close();		
	    } catch (Exception e) {
	    	Log.e("Database Exception: " + e.getMessage());
	    }
    	return nCount;
    }
    
    /**
     * Reads one row with the lowest counter, and among equal counters SQLite may pick any. The new
     * counter is written from the value read, e.g. a hint read with used 1 is set to 2. Returns
     * null when the table is empty or the database is null.
     */
    public String getHint()
    {
    	String sHint = null;
    	SQLiteDatabase db = dbHelper.getDB();
	    if (db != null)
	    {
    		// least used hint first
    		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, "used ASC", "1");
	    	int nUsed = 0;
			if( oCursor.moveToFirst() ) 
	    	{
				sHint = oCursor.getString(oCursor.getColumnIndex(KEY_ID));
				nUsed = oCursor.getInt(oCursor.getColumnIndex("used"));
	    	}
			oCursor.close();
			
			if (!TextUtils.isEmpty(sHint))
			{
				String sql = "UPDATE "+DATABASE_TABLE_COMMON+" SET used = "+(nUsed+1)+" WHERE "+KEY_ID+" = ?";	
				db.execSQL(sql, new Object[]{sHint});
			}
	    }
		
    	return sHint;
    }
    
    /*
     * myDbHelper
     */
    private static class myDbHelper extends SDSQLiteOpenHelper {
    	
    	private static int nStoreMode = DB_MODE_ON_SD_DEVICE;

    	private static final String CREATE_TABLE_COMMON =
		"create table " + DATABASE_TABLE_COMMON + " ("+
		KEY_ID+" text primary key," +
		"used integer" +
		");";
                
        public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
        {
        	super(context, name, factory, version, nStoreMode, MAX_SIZE);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	db.execSQL(CREATE_TABLE_COMMON);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	upgrade(db);
        }
        
        public void upgrade(SQLiteDatabase db)
        {
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
        	onCreate(db);
        }
    }
    
}
