/*
 * Counts named events per activity and per timestamp (by default the start of the current UTC day)
 * in a local SQLite table, and uploads the unsent counts as one JSON packet through the service.
 * The static entry points reach a lazily opened singleton through getInstance, which needs a
 * context from setContext or the Context overload of createEvent first. insert raises the counter
 * of one row. onConnect starts send when counts are pending and the last send was over an hour
 * ago. send builds the packet, sends it, marks its rows sent and deletes them. destroy closes the
 * database and drops the singleton.
 */
package com.ixmeno.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmeno.lib.service.IIxmenoService;
import com.ixmeno.lib.service.Message;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCollector {
	private static EventCollector oSelf = null;
	private static Context oContext = null;
	private static IIxmenoService oService = null;
	
	private static long nLastSession = 0;

	public static final String KEY_ID = "id";

	private myDbHelper dbHelper;

	private SQLiteDatabase db;
	private static final String DATABASE_NAME = "ixmeno_events.db";
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_TABLE_COMMON = "events";
	public static final int MAX_SIZE = 1000;


	public EventCollector()
	{
		// Reads the static context, so an instance is only built after checkInstanceOk has
		// confirmed one is set.
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * установить контекст для сохранения событий в DB (для Application это getApplicationContext())
	 */
	public static void setContext(Context oLocContext)
	{
		// A null argument is ignored and keeps the earlier context.
		if (oLocContext!=null)
			oContext = oLocContext;
	}
	
	/**
	 * регистрация события
	 */
	public static void createEvent(final String sEventName, final String sEventActivity)
	{
		// Without a context the event is logged and dropped, not queued.
		if (!checkInstanceOk())
			return;
		
		if (getInstance()!=null)
		{
			// Using the day start makes every call on the same UTC day share one row: two calls
			// with "login", "Main" give row "login_Main_<dayStart>" with val 2.
			getInstance().insert(sEventName, sEventActivity, Dates.dayStartUTC(Dates.getTimeNow()));
		}
	}
	
	/**
	 * регистрация события
	 */
	public static void createEvent(final String sEventName, final String sEventActivity, final long nTs)
	{
		if (!checkInstanceOk())
			return;
		
		if (getInstance()!=null)
		{
			// The caller's timestamp is used as is, so each distinct value gets its own row and
			// counter.
			getInstance().insert(sEventName, sEventActivity, nTs);
		}
	}
	
	/** событие аналитики: категория.действие с меткой */
	public static void createGAEvent(String sCategory, String sAction, String sLabel, long nValue)
	{
		// nValue is not stored; createGAEvent("activity", "start", "MainActivity", 0) records name
		// "activity.start" with activity "MainActivity".
		createEvent(sCategory + "." + sAction, sLabel);
	}

	public static void createGAEventActivityStart(Activity oActivity)
	{
		createGAEvent("activity", "start", oActivity.getClass().getSimpleName(), 0);
	}

	public static void createGAEventActivityStop(Activity oActivity)
	{
		createGAEvent("activity", "stop", oActivity.getClass().getSimpleName(), 0);
	}

	/** покупка: номер транзакции (&ti) и товар (&ic) из хитов аналитики */
	public static void trackTransaction(Activity oActivity, Map<String, String> oTransaction, Map<String, String> oItem)
	{
		// A key missing from either map yields null, which string concatenation turns into "null",
		// e.g. name "transaction.null".
		createGAEvent("transaction", oItem.get("&ic"), oTransaction.get("&ti"), 0);
	}

	/**
	 * регистрация события в отдельном потоке
	 */
	public static void createEvent(final Context oLocContext, final String sEventName, final String sEventActivity)
	{
		// Unlike setContext, this only fills an empty context and never replaces an existing one.
		if (oContext==null)
		{
			oContext = oLocContext;
		}
		
		// Runs the database write and the possible network send off the caller's thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				createEvent(sEventName, sEventActivity);
				// Passes the stored service, so this only sends once some earlier onConnect call
				// has supplied one.
				EventCollector.onConnect(oService);
			}
		}).start();
	}
	
	/**
	 * можно вызывать когда устанавливается соединение с сервером - все события должны отправиться
	 */
	public static synchronized void onConnect(IIxmenoService oLocService)
	{
		Log.d("send on connect");
    		
		// The first non-null service is kept; later arguments are ignored.
		if (oService == null)
			oService = oLocService;

    	// oSelf is read directly rather than through getInstance, so nothing is sent until an
    	// event has opened the database since startup or since destroy.
    	if (oService==null || oSelf==null)
    	{
    		Log.d("oService = " + oService + " oSelf = " + oSelf);
    		return;
    	}
    	else
    	{
    		Log.d("oService.getStatus() = " + oService.getStatus());
    		
    		Log.d("Events to send = " + oSelf.getEventsCountToSend());
    		
    		// не чаще одного раза в час
    		if (oService!=null
    				&& oSelf.getEventsCountToSend() >0 
    				&& nLastSession<Dates.getTimeNow()-3600000L)
    		{
    			// nLastSession starts at 0, so the first send only needs a positive pending count.
    			oSelf.send();
    		}
    	}

	}
	
	private static boolean checkInstanceOk()
	{
		boolean bRes = true;
		if (oContext == null)
		{
			Log.d("Cannot create and save event: Context is empty. Call setContext() at first.");
			Log.vStackTrace();
			bRes = false;
		}
		return bRes;
	}

	/**
	 * получение singleton
	 */
	private static EventCollector getInstance()
	{
		if (oSelf==null)
		{
			try {
				// Any exception leaves oSelf null, so the next call tries to open again and
				// callers must check for null.
				oSelf = new EventCollector().open();
			} catch (Exception e) {
				oSelf = null;
			}
		}
		
		return oSelf;
	}

	/**
	 * выполнить при уничтожении экземпляра
	 */
	public static void destroy()
	{
		if (oSelf!=null)
		{
			// After this the next event opens a new instance.
			oSelf.close();
			oSelf = null;
		}
	}
	
	private static class myDbHelper extends SQLiteOpenHelper{

		/**
		 * id is the string name_act_ts built in insert, val holds the occurrence count, and sent
		 * is 0 until the upload.
		 */
		private final static String CREATE_TABLE_COMMON =
				"CREATE TABLE events ("
				+"id text PRIMARY KEY, "
				+"name  text, "
				+"act   text, "
				+"ts    int8, "
				+"val   int , "
				+"sent  byte);";

		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Any version change drops the table, losing counts that were not yet sent.
			recreate(_db);
		}

		public void recreate(SQLiteDatabase _db) {
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}

	/**
	 * открытие DB
	 * @throws SQLiteException
	 */
	public EventCollector open() throws SQLiteException {
		db = dbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public int getEventsCount(String sEventName, String sEventActivity, long nTs)
	{
		int nRes = 0;

		// Must match the id format in insert, or counting restarts at 1; the primary key allows at
		// most one matching row.
		String sId = sEventName + "_" + sEventActivity + "_" + nTs;

		String sWhere = KEY_ID + " =? AND sent=0";
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"val"}, sWhere, new String[] {sId}, null, null, null);
		if(oCursor.moveToFirst()){
			do{
				nRes = oCursor.getInt(0);
			}while(oCursor.moveToNext());
		}
		oCursor.close();

		return nRes;
	}
	
	/**
	 * Sums the counters rather than counting rows: unsent rows with val 3 and 2 give 5.
	 */
	private int getEventsCountToSend()
	{
		int nRes = 0;

		String sWhere = "sent=0";
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"val"}, sWhere, null, null, null, null);
		if(oCursor.moveToFirst()){
			do{
				nRes += oCursor.getInt(0);
			}while(oCursor.moveToNext());
		}
		oCursor.close();

		return nRes;
	}

	private synchronized ArrayList<Event> getEvents()
	{
		// A null column list selects all columns, which the Event constructor looks up by name.
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, "sent = 0", null, null, null, null);

		ArrayList<Event> oRes = new ArrayList<Event>(oCursor.getCount());

		if(oCursor.moveToFirst()){
			do{
				oRes.add(new Event(oCursor));
			}while(oCursor.moveToNext());
		}

		oCursor.close();

		return oRes;
	}

	/**
	 * отправляет все накопленные события и помечает их как отправленые
	 */
	private synchronized void send()
	{
		ArrayList<Event> oList = getEvents();
		
		JSONObject oPacket = PacketsBase.getNewPacket("nezabudka");
		
		JSONArray oArr = new JSONArray();
		try 
		{
			for(Event event:oList)
			{
				oArr.put(event.getJson());
			}
			
			oPacket.put("events", oArr);
		} 
		catch (Exception e1) 
		{
			// A JSON error is only printed; the packet is still sent and the rows are still marked
			// below.
			e1.printStackTrace();
		} 
		
		// Rows are marked sent and deleted right after sendJson returns, so they are not sent
		// again. The lock keeps insert from raising a counter between getEvents and markSent.
		Message oMessage = new Message(oPacket, (short) 0, oService.getNextSafePacketNumber());
		PacketsBase.sendJson(oService, oMessage);
		
		for(Event event:oList)
		{
			markSent(event);
		}
		
		// Deleting the sent rows lets the next event with the same id start again at 1.
		clearSent();
		
		// Starts the one-hour interval checked in onConnect.
		nLastSession = Dates.getTimeNow();
	}


	private synchronized void insert(String strName, String strAct, long nTs)
	{
		// Only unsent rows are counted, and "insert or replace" overwrites the row: val 4 becomes
		// 5, while a row already marked sent but not deleted is replaced with val 1 and sent 0.
		int nVal = getEventsCount(strName, strAct, nTs) + 1;

		String strId = strName + "_" + strAct + "_" + nTs;

		Log.v("insert event: " + strName + ". today count = " + nVal);
		
		db.execSQL("insert or replace into " 
				+ DATABASE_TABLE_COMMON + " ("
				+ KEY_ID + ", "
				+ "name" + ", "
				+ "act" + ", "
				+ "ts" + ", "
				+ "val" + ", "
				+ "sent)"
				+ " values (?, ?, ?, ?, ?, 0 )",
				new Object[] {strId, strName, strAct, nTs, nVal});
	}
	
	private synchronized void insert(String strName, String strAct)
	{
		long nTs = Dates.dayStartUTC(Dates.getTimeNow());
		insert(strName, strAct, nTs);
	}


	public synchronized void markSent(Event event)
	{
		Log.v("mark sent: " + event);
		db.execSQL("update " + DATABASE_TABLE_COMMON + " set sent=1 where id=?", new Object[] {event.id});
	}


	public synchronized void clearSent() {
		db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + " WHERE sent=1");
	}

	/**
	 * Removes unsent rows as well, discarding counts that were never uploaded.
	 */
	public synchronized void clearData() {
		db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
	}


	/**
	 * A snapshot of one row; getJson writes the name as "a" and val as "count", and leaves out id
	 * and sent.
	 */
	private class Event
	{
		String id;
		String name;
		String activity;
		long ts;
		int value;
		int sent;
		
		public Event(Cursor oCursor)
		{
			id = oCursor.getString(oCursor.getColumnIndex(KEY_ID));
			name = oCursor.getString(oCursor.getColumnIndex("name"));
			activity = oCursor.getString(oCursor.getColumnIndex("act"));
			ts = oCursor.getLong(oCursor.getColumnIndex("ts"));
			value = oCursor.getInt(oCursor.getColumnIndex("val"));
			sent = oCursor.getInt(oCursor.getColumnIndex("sent"));
		}
		
		public JSONObject getJson()
		{
			JSONObject oObj = new JSONObject();
			try 
			{
				oObj.put("a", name);
				oObj.put("ts", ts);
				oObj.put("count", value);
				oObj.put("act", activity);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return oObj;
		}
		
		@Override
		public String toString() 
		{
			// This JSON text is what markSent writes to the log.
			return getJson().toString();
		}
	}
}
