/*
 * Caches serialized network records in a local SQLite table behind one shared instance, keyed by
 * network key. Each row carries flags for pending upload, ownership and privacy, plus last-use and
 * write times. insertNetwork merges an incoming network with the stored one through readNetwork
 * and Network.updateBy before writing it back. Reads turn rows into Network objects through
 * readNetworkFromCursor. getNetworksForServerExchenge collects non-private rows flagged for
 * update, clearUpdates resets that flag on every row, and clearOldData trims non-own rows once the
 * table passes MAX_SIZE.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.wifi.service.Network;

import java.util.HashSet;

public class DbNetworkCache 
{
	private static final String DATABASE_NAME = "ixmeno_wifi_network_cache.db";
    private static final String DATABASE_TABLE_COMMON = "table_network_cache";
    private static final int DATABASE_VERSION = 2;
    
	public static final String KEY_ID = "network_key";
    
    public static final int MAX_SIZE = 1000;

    private Context oContext;
    
	private myDbHelper dbHelper;
	
	private static DbNetworkCache oAdapter = null;
	
	public static DbNetworkCache getInstance(Context oContext)
	{
		if (oAdapter == null) oAdapter = new DbNetworkCache(oContext).open();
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
	
    public DbNetworkCache(Context context) 
    {
        oContext = context;
        dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public DbNetworkCache open() throws SQLiteException 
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
    	return (dbHelper.getDBStatus() == SDSQLiteOpenHelper.DB_STATUS_ONLINE);
    }	    
    
    /**
     * Integer flag columns become booleans by testing > 0, so any positive value reads as true.
     * lastuse and timestamp are read as longs and passed with the network text to
     * Network.fromDbString.
     */
    private Network readNetworkFromCursor(Cursor oCursor) throws Exception
    {
		return Network.fromDbString(oCursor.getString(oCursor.getColumnIndex("network")),
							oCursor.getInt(oCursor.getColumnIndex("toupdate"))>0,
							oCursor.getInt(oCursor.getColumnIndex("isown"))>0,
							oCursor.getInt(oCursor.getColumnIndex("isprivate"))>0,
							oCursor.getLong(oCursor.getColumnIndex("lastuse")),
							oCursor.getLong(oCursor.getColumnIndex("timestamp")));
    }
    
    /**
     * The key is bound as a query argument rather than inlined. Returns null when no row matches,
     * when the database is null or when reading throws.
     */
    public Network readNetwork(String sNetworkKey)
    {
    	Network oRes = null;
    	SQLiteDatabase db = dbHelper.getDB();
	    if (db != null)
    	try {
    		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, KEY_ID + " = ?", 
    				new String[]{sNetworkKey}, null, null, null);
	    			    	
			//если нашли состояние по сети
			if( oCursor.moveToFirst() )
	    	{
				oRes = readNetworkFromCursor(oCursor);
	    	}
			else oRes = null;
			oCursor.close();
    	}
	    catch (Exception e) {
	    	Log.e("Database Exception: " + e.getMessage());
	    }
	    return oRes;
    }
    
    public boolean insertNetwork(Network oNetwork)
    {
    	boolean bResult = false;
    	
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
		try {
			String sNetworkKey = oNetwork.getKey();
			// For a stored network, the stored object takes in the new data through updateBy and
			// is what gets written. A network not yet stored is flagged for update itself, so if
			// it is not private it is picked by getNetworksForServerExchenge until clearUpdates
			// runs.
			Network oOldNetwork = readNetwork(sNetworkKey);
			if (oOldNetwork != null) oOldNetwork.updateBy(oNetwork, true);
			else 
			{
				oNetwork.setUpdate(true);
				oOldNetwork = oNetwork;
			}
			// timestamp records when this write happened, from Dates.getTimeNow, not a value taken
			// from the network; booleans are stored as "1" or "0".
			String sql = "INSERT OR REPLACE INTO "+ DATABASE_TABLE_COMMON +" ("+KEY_ID+", network, timestamp, toupdate, isown, isprivate, lastuse) VALUES (?, ?, ?, ?, ?, ?, ?)";
						
			db.execSQL(sql, new Object[]{
					sNetworkKey,
					String.valueOf(oOldNetwork.serializeToDB()),
					String.valueOf(Dates.getTimeNow()),
					String.valueOf(oOldNetwork.isUpdate() ? 1 : 0),
					String.valueOf(oOldNetwork.isOwn() ? 1 : 0),
					String.valueOf(oOldNetwork.isPrivate() ? 1 : 0),
					String.valueOf(oOldNetwork.getLastTimeConnected())});
			bResult = true;
		} catch (Exception e) {
			Log.e("Database Exception: " + e.getMessage());
			e.printStackTrace();
		}
    	
    	return bResult;
    }
    
    public void clearData()
    {
    	try {						
		    SQLiteDatabase db = dbHelper.getDB();
			if (db != null)			
				db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
		} catch (Exception e) { Log.e("Database Exception: " + e.getMessage());  }
    }
    
    /**
     * Returns the header followed by each row's full description. A null database yields only the
     * not-reached message, and if reading fails partway the text collected so far is returned.
     */
    public String getAllRecordsText()
    {
    	SQLiteDatabase db = dbHelper.getDB();
    	String sRes = "DB Networks:\n\n";
	    if( db == null ) sRes = "Databse not reached\n";
	    else
	    try {
	    	
	    	Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
	    	    	
	    	if (oCursor.moveToFirst()) 
	    	{ 
	    		do 
	    		{  
	    			sRes += readNetworkFromCursor(oCursor).getNetworkFullDesc();
	    		} 
	    		while (oCursor.moveToNext());
	    	} 
	    	oCursor.close();
	    } catch (Exception e) {
	    	Log.e("Database Exception: " + e.getMessage());
	    }
	    
    	return sRes;
    }
    
    /**
     * Returns null, not an empty set, when the database is null or reading throws; with no
     * matching rows the set is empty.
     */
    public HashSet<Network> getNetworksForServerExchenge()
    {
    	SQLiteDatabase db = dbHelper.getDB();
    	if (db == null) return null;

    	HashSet<Network> oResult = new HashSet<Network>();
    	try	{
    		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, "toupdate = 1 and isprivate = 0", null, null, null, null);
    		if( oCursor.moveToFirst() ) 
    		{ 
    			do 
    			{
    				Network oItem = readNetworkFromCursor(oCursor);
    				oResult.add(oItem);
    			}
    			while (oCursor.moveToNext()); 
    		} 
    		
    		oCursor.close();
    	} catch (Exception e) {
    		Log.d("Database Exception: " + e.getMessage());    		
    		oResult = null;
    	}
    	
    	return oResult;
    }
      
    
    public int getSize()
    {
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
    
    public void clearOldData()
    {    	
    	// getSize returns -1 on failure, so no trimming happens then; 1000 rows stay untouched and
    	// 1001 trigger the delete.
    	if (getSize() > MAX_SIZE)
    	{
    		try 
    		{
    			SQLiteDatabase db = dbHelper.getDB();
    			if (db != null)
    			{
    				// drop 30% of the foreign networks, least relevant first
    				String delete = "DELETE FROM '" + DATABASE_TABLE_COMMON + 
    						"' WHERE " + KEY_ID + " in (SELECT " + KEY_ID + " FROM '" + DATABASE_TABLE_COMMON+"' WHERE isown=0 ORDER BY toupdate ASC, lastuse ASC, timestamp ASC LIMIT '" + (MAX_SIZE*0.3) + "')";
    				// Own networks (isown=1) are never deleted here. The order puts rows whose
    				// update flag is already cleared before pending ones, then the oldest lastuse,
    				// then the oldest write time. The limit is MAX_SIZE * 0.3, the double 300.0
    				// for 1000, written into the SQL text.
    				db.execSQL(delete);
    			}
    		} catch (Exception e) { Log.e("Database Exception: " + e.getMessage());  }
    	}
    }
    
    /**
     * Once every flag is reset, getNetworksForServerExchenge returns an empty set until a later
     * insertNetwork stores a row with the flag set.
     */
    public void clearUpdates()
    {    	    	     	
    	try 
    	{
    		Log.d("database: clear updates");
    		SQLiteDatabase db = dbHelper.getDB();
			if (db != null)
			{
				db.execSQL("UPDATE '" + DATABASE_TABLE_COMMON + "' SET toupdate=0");
			}
		} catch (Exception e) { Log.e("Database Exception: " + e.getMessage());  }
    	
    }
    
    public HashSet<Network> readNetworksLike(String sKey)
    {
    	// The set comes back empty when the database is null or nothing matches; if an exception
    	// occurs, rows read before it stay in the set.
    	HashSet<Network> oSet = new HashSet<Network>();
    	SQLiteDatabase db = dbHelper.getDB();
	    if (db != null)
	    try {
    		// Quotes are doubled and underscores escaped with a backslash, so an underscore in
    		// sKey matches only itself while a percent sign stays a wildcard: "home_%" becomes
    		// 'home\_%', matching keys that start with "home_".
    		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, 
    				KEY_ID + " LIKE '" + sKey.replace("'", "''").replace("_", "\\_") + "' ESCAPE '\\'", null, null, null, null);
	    	
			if( oCursor.moveToFirst() )
	    	{
				Network oItem = readNetworkFromCursor(oCursor);
				oSet.add(oItem);
				
	    		while (oCursor.moveToNext()) 
	    		{
	    			oItem = readNetworkFromCursor(oCursor);
				 oSet.add(oItem);
	    		}
	    	}
			
			oCursor.close();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    	return oSet;    	
    }
    
    /**
     * Picks the match with the greatest last connection time; among equal times the one kept
     * depends on HashSet iteration order. Returns null when nothing matches.
     */
    public Network readBestNetworkLike(String sKey)
    {
    	Network oNetwork = null;    	
    	HashSet<Network> oSet = readNetworksLike(sKey);
    	for (Network oItem : oSet) 
    		if ((oNetwork == null) || (oNetwork.getLastTimeConnected() < oItem.getLastTimeConnected())) oNetwork = oItem;
    	return oNetwork;
    }
    
    
    
    /*
     * myDbHelper
     */
    private static class myDbHelper extends SDSQLiteOpenHelper 
    {
    	private static int nStoreMode = DB_MODE_ON_SD_DEVICE;

    	private static final String CREATE_TABLE_COMMON =
		"create table " + DATABASE_TABLE_COMMON + " ("+
		KEY_ID+" text primary key, " +
		"network text, " +
		"timestamp int8, " +
		"toupdate integer," +
		"lastuse int8, " +				//поле для сортировки по последнему использованию
		"isown integer,"+
		"isprivate integer"+
		");";
                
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
        	// Any upgrade, including the one to version 2, drops and recreates the table, so all
        	// cached networks are lost.
        	upgrade(db);
        }
        
        public void upgrade(SQLiteDatabase db)
        {
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
        	onCreate(db);
        }
    }
}
