/*
 * Runs DownloadService end to end against a local DataServer that serves two SQLite databases from
 * a temp directory, reached through the ixmeno.data.url property, then checks that the spots and
 * reviews caches read the new data and that REFRESH_SPOTS is broadcast. The service's requests are
 * fetched from their URIs by hand, standing in for the system downloader, before the completion
 * broadcast is sent. A second test drives GetInternetFile alone, checking that its finish listener
 * counts only an archive it could unpack.
 */
package com.ixmeno.lib.wifi.gui.ar;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;
import com.ixmeno.server.DataServer;
import com.ixmeno.wifilight.db.DbGeoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
	/** an old archive and a newer one on the server: both files download, are extracted, opened and announced */
	@Test
	public void oldArchiveIsReplacedByTheServersOne() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("data-server").toFile();
		// The server serves these files under their names, so they are written into its directory
		// before it starts.
		SQLiteDatabase spots = SQLiteDatabase.openOrCreateDatabase(new File(dir, "wifi_spots.db"), null);
		spots.execSQL("create table WIFI_SPOTS (id integer primary key, ssid text, bssid text, x real, y real, pass text, square_17 text)");
		spots.execSQL("insert into WIFI_SPOTS values (1, 'OfflineCafe', 'aa:bb', 2.3, 48.8, '', '17:5:5')");
		spots.close();
		SQLiteDatabase reviews = SQLiteDatabase.openOrCreateDatabase(new File(dir, "wifi_reviews.db"), null);
		reviews.execSQL("create table wifi_reviews (ID text primary key, REVIEWS text)");
		// The review is stored as a JSON array whose item is itself a JSON text, which
		// getReadItems returns unchanged.
		reviews.execSQL("insert into wifi_reviews values ('net1', ?)", new Object[] {"[\"{\\\"text\\\":\\\"fast\\\"}\"]"});
		reviews.close();
		DataServer server = DataServer.start(0, dir.getPath());
		System.setProperty("ixmeno.data.url", server.getUrl());
		try
		{
			DbGeoCache.destroy();
			DbReviewArchiveCache.destroy();
			DbReviewArchiveCache.getInstance(app).close();	// the map, closing, leaves an empty archive file (table dummy)
			SimpleDataWifi.getInstance(app).setFirstTimeAR(1L);
			assertTrue(DbGeoCache.getInstance(app).isReady());	// the shipped spots, 40 days old
			// Ageing the shipped file by 40 days is what makes isTimeToDownload true.
			app.getDatabasePath("wifi_spots.db").setLastModified(System.currentTimeMillis() - 40 * 86400000L);
			assertTrue(DownloadService.isTimeToDownload(app));

			Robolectric.buildService(DownloadService.class, new Intent().putExtra("author", "test")).create().startCommand(0, 1);
			ShadowDownloadManager dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
			// Up to 100 rounds of 50 ms, about 5 s, for the service to make its two requests.
			for (int i = 0; i < 100 && dm.getRequestCount() < 2; i++) Thread.sleep(50);
			Thread.sleep(200);	// the receiver is registered after the second request
			// the system's downloader: fetch each request to its destination
			for (long id = 0; id < 10; id++)
			{
				DownloadManager.Request r = dm.getRequest(id);
				if (r == null) continue;
				// Each request's URI points at the data server, and its body is copied to the
				// request's destination.
				try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream())
				{
					Files.copy(in, new File(shadowOf(r).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			}
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			shadowOf(Looper.getMainLooper()).idle();
			// Up to about 5 s for the background unpacking to clear isDownloading.
			for (int i = 0; i < 100 && DownloadService.isDownloading; i++) Thread.sleep(50);

			// The last broadcast sent must be REFRESH_SPOTS for this package.
			assertEquals(app.getPackageName() + ".intents.REFRESH_SPOTS", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
			Cursor c = DbGeoCache.getInstance(app).getReadSquaresCursor(new HashSet<String>(Collections.singleton("17:5:5")));
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(c.getColumnIndex("SPOTS")).contains("OfflineCafe"));
			// The first review for net1 comes from the server's archive, not from the empty file
			// left by the map.
			assertEquals("{\"text\":\"fast\"}", DbReviewArchiveCache.getInstance(app).getReadItems("net1")[0]);
			// The new file's time is now, so another download is not yet due.
			assertFalse(DownloadService.isTimeToDownload(app));	// fresh now
		}
		finally
		{
			server.stop();
			DbGeoCache.destroy();	// later tests read the shipped spots
		}
	}

	/** unpacking a downloaded database: a whole archive is reported done, a missing one is not */
	@Test
	public void unpackReportsDoneOnlyForAWholeFile() throws Exception
	{
		// A set-up activity serves as the context for getFile.
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		File dir = Files.createTempDirectory("unpack").toFile();
		File gz = new File(dir, "spots.gz");
		try (java.io.OutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz)))
		{
			out.write("spots".getBytes());
		}
		// A one-item array lets the anonymous listener count calls.
		final int[] finished = {0};
		com.ixmeno.lib.wifi.utils.GetInternetFile unpack = new com.ixmeno.lib.wifi.utils.GetInternetFile(Looper.getMainLooper());
		unpack.setOnFinishListener(new com.ixmeno.lib.wifi.utils.GetInternetFile.OnFinishListener()
		{
			public void onFinish() { finished[0]++; }
		});
		unpack.getFile(a, gz.getPath(), new File(dir, "spots.db").getPath());
		// A whole archive finishes once, and the count is read straight after getFile returns.
		assertEquals(1, finished[0]);
		// A source that does not exist leaves the count at 1, so the listener was not called.
		unpack.getFile(a, new File(dir, "missing.gz").getPath(), new File(dir, "other.db").getPath());
		assertEquals(1, finished[0]);
	}
}
