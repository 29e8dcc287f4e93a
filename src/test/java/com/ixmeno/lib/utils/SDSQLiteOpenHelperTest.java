/*
 * Checks where the SD-aware open helper puts a database. External storage is mounted and has room,
 * and only the write-storage permission is granted. Under those conditions a helper built in the
 * prefer-card mode reports card placement.
 */
package com.ixmeno.lib.utils;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SDSQLiteOpenHelperTest
{
	/** with the storage permission (and no location permission) a database that prefers the card goes on the card */
	@Test
	public void storagePermissionPlacesDatabaseOnCard()
	{
		Application app = RuntimeEnvironment.getApplication();
		// a card is in, with 4 MB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The directory must exist before registerStats ties the block counts to its path.
		Environment.getExternalStorageDirectory().mkdirs();
		// 1000 blocks in all, 1000 free and 1000 available, so any free-space check the helper
		// makes sees the card nearly empty.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// onCreate and onUpgrade do nothing because the test never opens the database. It reads
		// only the placement the helper reports.
		SDSQLiteOpenHelper helper = new SDSQLiteOpenHelper(app, "card.db", null, 1, SDSQLiteOpenHelper.DB_MODE_ON_SD_DEVICE, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db) { }

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		};
		assertEquals(SDSQLiteOpenHelper.DB_STORE_SD, helper.getDBCurrentPlacement());
	}
}
