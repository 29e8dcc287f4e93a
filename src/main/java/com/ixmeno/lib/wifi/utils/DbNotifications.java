/*
 * Keeps, per Wi-Fi network name, the latest timestamp and speed in a local SQLite table and
 * returns them as JSON. getInstance lazily builds one shared instance, whose helper opens the
 * database once. putData and getData both fetch the handle from that helper and do nothing when it
 * is null. Because ssid is the primary key, each network holds one row, and each write replaces
 * the last.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс работы с БД для сохранения уведомлений
 */
public class DbNotifications
{

	public static final String KEY_ID	= "ts";


	private static final String 	DATABASE_TABLE_COMMON 	= "table_notification";

	private static final String		DATABASE_NAME 			= "ixmeno_wifi_notifications" + ".db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table.
	 */
	private static final int 		DATABASE_VERSION 	= 2;

	private static DbNotifications oAdapter = null;
	
	//служебные поля
	private Context oContext = null;
	private myDbHelper  dbHelper = null;

	
    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static DbNotifications getInstance(Context oContext)
    {
    	if(oAdapter == null)
    		oAdapter = new DbNotifications(oContext).open();
    	
    	return oAdapter;
    }


    //---creates the database helper---
	private DbNotifications(Context oContext)
	{
		this.oContext = oContext;
		dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
		Log.d("notifications db created");
	} 
	    
	//---opens the database---
	private DbNotifications open() throws SQLiteException 
	{
		dbHelper.reopen();
		return this;
	}
	    
	//---closes the database---    
	private void close() 
	{
		dbHelper.close();
	}
    

	public void putData(String sSSID, final long time, final long speed)
    {
    	//проверка ковычек в ssid
    	sSSID = sSSID.replace("'","''");
	                    	
    	SQLiteDatabase oDb = dbHelper.getDB();
    	if(oDb != null)
    		try
    		{
    			// With quotes doubled above, a name such as Bob's becomes 'Bob''s', which SQL
    			// stores as Bob's. If the table already has that ssid, INSERT OR REPLACE deletes
    			// the old row first. Errors are only logged, so the caller is never told a write
    			// failed.
    			oDb.execSQL("INSERT OR REPLACE INTO "+DATABASE_TABLE_COMMON+" " +
        				"(ssid, timestamp, speed) " +
        				"VALUES ('" + 
        				sSSID +"', '" + time + "', '" + speed + "')");
    			Log.d("marten put data "+sSSID+"  ts "+time+" speed "+speed);
    		}
    		catch(Exception e)
    		{
    			Log.e("Database Exception: "+e.getMessage());
    		}
    }

        
    /**
     * Returns null when there is no database handle. Returns an empty object when the ssid has no
     * row, otherwise an object holding timestamp and speed.
     */
    public JSONObject getData(String sSSID) 
    {
    	//проверка ковычек в ssid
    	sSSID = sSSID.replace("'","''");
    	
    	SQLiteDatabase oDb = dbHelper.getDB();
        JSONObject jObject = (oDb != null) ? new JSONObject() : null;

        // One entry names both columns; the query builder joins column entries with commas, so the
        // SQL still selects timestamp and speed.
        String[] oCols = {"timestamp, speed"};        
        String sWhere = "ssid = '"+sSSID+"'";

        if(oDb != null)
        {
	        Cursor oCursor = oDb.query(DATABASE_TABLE_COMMON, oCols, sWhere, null, null, null, null, null);
	        //берём первую найденную строку
	        if(oCursor.moveToFirst())
	        {
        	
	        	long timeStamp = oCursor.getLong(oCursor.getColumnIndex("timestamp")); 
	            long speed = oCursor.getLong(oCursor.getColumnIndex("speed")); 
	            try {
	            	jObject.put("timestamp", timeStamp);
	            	jObject.put("speed", speed);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	        oCursor.close();
        }
        return jObject;
    }

   
	
	//служебный класс работы с БД
    private static class myDbHelper extends SDSQLiteOpenHelper 
    {
        private final static String CREATE_TABLE_COMMON = 
            "create table "+DATABASE_TABLE_COMMON+" ("+
        	"ssid text primary key,"+
        	"timestamp  int8,"+
            "speed int8);";

        private static int nStoreMode = DB_MODE_ON_DEVICE;
    	
        public myDbHelper(Context context, String sName, SQLiteDatabase.CursorFactory oFactory, int nVersion) 
        {
    		super(context, sName, oFactory, nVersion, nStoreMode, 100);
        }

        @Override
        public void onCreate(SQLiteDatabase _db) 
        {
    		_db.execSQL(CREATE_TABLE_COMMON);
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) 
        {
        	//при обновлении таблица пересоздаётся, данные теряются
            upgrade(_db);
        }
        
        public void upgrade(SQLiteDatabase _db) 
    	{
    		// Dropping before onCreate is needed because the create statement has no IF NOT EXISTS
    		// and would fail on an existing table.
    		_db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_COMMON);
    		onCreate(_db);
    	}

    }
    
}
