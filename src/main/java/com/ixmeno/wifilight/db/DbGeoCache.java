/*
 * Reads Wi-Fi spots from a prebuilt SQLite file that is copied out of the app assets on first use.
 * getInstance builds one shared instance whose helper first copies the asset into the databases
 * folder if no file is there, then opens it by name; every query goes through that helper.
 * getReadCursor returns raw rows for one square id, while getReadSquaresCursor gathers several
 * squares into an in-memory cursor, with each square's spots as a JSON string. The schema made in
 * onCreate is a separate table named dummy; every query here reads WIFI_SPOTS.
 */
package com.ixmeno.wifilight.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import org.json.JSONException;

public class DbGeoCache
{
	private static final String TAG = "DbGeoCache";
	private static final String DATABASE_NAME = "wifi_spots.db";

	private static final String DATABASE_TABLE_COMMON = "WIFI_SPOTS";
    private static final int DATABASE_VERSION = 1;

    /**
     * Prefix of the per-zoom square columns: queries append "_" and the zoom, giving names such as
     * square_17.
     */
    public static final String KEY_ID = "square";

	private final MyDbGeoArcHelper dbHelper;
	
    
    // Singleton
    private static DbGeoCache oAdapter = null;
    
    /**
     * The first call fixes the instance, built on the application context; later calls return it
     * whatever context they pass, until destroy clears it.
     */
    public static DbGeoCache getInstance(Context in_oContext) {
        if (oAdapter == null) {
            oAdapter = (new DbGeoCache(in_oContext.getApplicationContext())).open();
        }
        return oAdapter;
    }

    /**
     * Closes the helper and clears the instance, so the next getInstance builds a new one.
     */
    public static void destroy() {
        if (oAdapter != null){
            oAdapter.close();
            oAdapter = null;
        }
    }

    public DbGeoCache(Context context) {
        dbHelper = MyDbGeoArcHelper.checkAndCreate(context, DATABASE_NAME, null, DATABASE_VERSION);
    }	

    public void close() {
		dbHelper.close();
	}

    /**
     * Returns null only if the helper yields no database; otherwise the caller owns the cursor and
     * must close it.
     */
    public Cursor getReadCursor( String sMapSquareHash )
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if ( db == null ) {
            Log.d( TAG, "DB is null" );
            return null;
        }

        final String[] columns = null;

        // the zoom level before the first ':' selects the index column
        String[] sQuadKeyParts = sMapSquareHash.split( ":" );
        // For example "17:32768:16384" yields the clause "square_17 = ?" with that full id as its
        // single argument; the "100" limit caps the rows returned.
        final String selectionClause = KEY_ID + "_" + sQuadKeyParts[0] + " = ?";
        final String[] selectionArgs = { sMapSquareHash };

        return db.query(
                DATABASE_TABLE_COMMON, columns,
                selectionClause, selectionArgs,
                null /*no group*/, null /*no filter*/, null /*no order*/,
                "100" /* limits */
        );
    }

    /** the spots table came with the copied asset and holds rows */
    public boolean isReady()
    {
        try {
            // An empty table counts as not ready, and so does any failure, such as the table being
            // absent from the file.
            return DatabaseUtils.queryNumEntries( dbHelper.getReadableDatabase(), DATABASE_TABLE_COMMON ) > 0;
        } catch ( Exception e ) {
            return false;
        }
    }

    /** zoom of the square ids the archive is searched by (its square_17 column) */
    public int getLevel()
    {
        return 17;
    }

    /** when the spots file was written (ms): the shipped copy or the last download */
    public long getDate()
    {
        // The date is the file's modification time on disk, in milliseconds since the epoch, or 0
        // if the file is missing.
        return new File( dbHelper.getReadableDatabase().getPath() ).lastModified();
    }

    public boolean isOnline()
    {
        return dbHelper.getReadableDatabase().isOpen();
    }

    /**
     * One row per asked square that holds spots: SQUARE (its id) and SPOTS (a JSON array of the
     * spots as the server sends points: x, y, n, p (0 without a password, as an open network is
     * first typed, else 1, private) and id {ssid, bssid}).
     */
    public Cursor getReadSquaresCursor( HashSet<String> oIds ) throws JSONException
    {
        // The result lives in memory, so the caller can close it without touching the database;
        // each source cursor is closed once its square is read.
        MatrixCursor oRes = new MatrixCursor( new String[] { "SQUARE", "SPOTS" } );
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        for ( String sId : oIds ) {
            // Each square is looked up by the square_17 column, so the ids must be zoom-17 keys
            // like those getFitSquares builds for zoom 17.
            Cursor c = db.query( DATABASE_TABLE_COMMON, new String[] { "ssid", "bssid", "x", "y", "pass" },
                    KEY_ID + "_" + getLevel() + " = ?", new String[] { sId }, null, null, null );
            JSONArray oSpots = new JSONArray();
            while ( c.moveToNext() ) {
                JSONObject oId = new JSONObject().put( "ssid", c.getString( 0 ) ).put( "bssid", c.getString( 1 ) );
                // Column 0, the ssid, fills both n and id.ssid; x and y are read as doubles.
                oSpots.put( new JSONObject().put( "x", c.getDouble( 2 ) ).put( "y", c.getDouble( 3 ) ).put( "n", c.getString( 0 ) )
                        .put( "p", c.isNull( 4 ) || c.getString( 4 ).isEmpty() ? 0 : 1 ).put( "id", oId ) );
            }
            c.close();
            // Squares with no matching rows add nothing, so three ids where one square is empty
            // yield two rows.
            if ( oSpots.length() > 0 ) oRes.addRow( new Object[] { sId, oSpots.toString() } );
        }
        return oRes;
    }

    private static class MyDbGeoArcHelper extends SQLiteOpenHelper
    {
        public static MyDbGeoArcHelper checkAndCreate( Context context, String sDbName, SQLiteDatabase.CursorFactory factory, int nVersion)
        {
            // This is the databases folder where the helper opens files by name, so the copied
            // file and the opened database are the same file.
            String sSpotsDbPath = context.getDataDir() + "/databases/" + sDbName;

            File oSpotsDbFile = new File( sSpotsDbPath );
            // The asset is copied only when the file is absent; an existing file is kept as it is.
            if (!oSpotsDbFile.exists()) {
                copyFile( context, oSpotsDbFile.getAbsolutePath() );
            }

            return new MyDbGeoArcHelper( context, sDbName, factory, nVersion );
        }

        private static void copyFile( Context context, String sDestFilePath )
        {
            AssetManager assetManager = context.getAssets();

            try {
                InputStream openAssetInputStream = assetManager.open("spots-1000.sqlite");

                File parentFolder = new File(sDestFilePath).getParentFile();
                // The databases folder may not exist before the first open, so it is created here.
                parentFolder.mkdirs();

                OutputStream outputStream = Files.newOutputStream(Paths.get(sDestFilePath));

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int len = openAssetInputStream.read(buffer);
                while (len != -1) {
                    outputStream.write(buffer, 0, len);
                    len = openAssetInputStream.read(buffer);
                }
            }
            catch ( Exception e ) {
                // A partial copy is removed, so the next start copies the asset again.
                new File( sDestFilePath ).delete();
            }
        }

        private static final String CREATE_TABLE_COMMON =
                "create table dummy"
                + " ("
                + KEY_ID + " text primary key, "
                + "spots text "
                + ");";

		private MyDbGeoArcHelper(Context context, String sDbName, SQLiteDatabase.CursorFactory factory, int nVersion) {
			super(context, sDbName, factory, nVersion);
        }
		
		/**
		 * The helper calls onCreate only for a database file at version 0, and onUpgrade when the
		 * file's version is below DATABASE_VERSION; both touch only the dummy table and leave
		 * WIFI_SPOTS as copied.
		 */
		@Override
		public void onCreate(SQLiteDatabase sqliteDatabase) {
			sqliteDatabase.execSQL(CREATE_TABLE_COMMON);
		}

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int nOldVersion, int nNewVersion) {
            upgrade( sqLiteDatabase );
        }

		public void upgrade(SQLiteDatabase sqliteDatabase) {
            // Dropping and recreating the dummy table loses any rows it held.
            sqliteDatabase.execSQL("DROP TABLE IF EXISTS dummy");
            onCreate(sqliteDatabase);
		}
	}

	/**
	 * Returns the instance unchanged; the helper opens the database lazily on the first query.
	 */
	public DbGeoCache open() throws SQLiteException {
		return this;
	}
}
