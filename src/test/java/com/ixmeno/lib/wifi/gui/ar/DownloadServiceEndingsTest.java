/*
 * Checks how DownloadService ends its two DownloadManager requests, for the spots and the reviews
 * archives, when it is started twice, notified twice, given an archive cut short, or told a
 * download failed. start() launches the service and waits for both requests and its completion
 * receiver; deliver() plays the system downloader by writing gzip archives built by spots() and
 * reviews() to each request's destination and setting each status. A broadcast of
 * ACTION_DOWNLOAD_COMPLETE then makes the service act on those statuses, after which the tests
 * wait for isDownloading to clear. isDownloading and both database singletons are static, so they
 * are reset before each test.
 */
package com.ixmeno.lib.wifi.gui.ar;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifilight.Host;
import com.ixmeno.wifilight.db.DbGeoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** how the offline databases' download ends: once, whatever the starts and notices; cut short; failed.
 *  (DownloadServiceTest's own class: the service keeps the data server's address from its first load.) */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceEndingsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The one broadcast the service's receiver listens for, reused to count its receivers and to
	 * notify it.
	 */
	private final Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

	@Before
	public void setUp()
	{
		DownloadService.isDownloading = false;		// a static of the process: each test starts with none running
		// Both cache singletons are dropped so each test opens the databases afresh.
		DbGeoCache.destroy();
		DbReviewArchiveCache.destroy();
	}

	/** started again while downloading, the service keeps one receiver; told twice that both files are done, it unpacks them once */
	@Test
	public void secondStartAndSecondNoticeUnpackOnce() throws Exception
	{
		List<Throwable> errors = new ArrayList<Throwable>();
		// Errors in the service's background unpacking would reach only the default handler, so
		// they are collected here and must end up empty.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		ServiceController<DownloadService> service = start();
		// A second start of the same service must still leave exactly one completion receiver.
		service.startCommand(0, 2);
		assertEquals(1, shadowOf(app).getReceiversForIntent(complete).size());

		deliver(spots(), DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(complete);
		// The second notice arrives after both files are already done and must not unpack them
		// again.
		app.sendBroadcast(complete);
		shadowOf(Looper.getMainLooper()).idle();
		Host.await(() -> !DownloadService.isDownloading);
		// Half a second after isDownloading clears gives a second unpacking, if one were started,
		// time to raise an error.
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(Collections.emptyList(), errors);
		assertFalse(shadowOf(app).hasReceiverForIntent(complete));
		// Square 17:5:5 comes from the single row in the delivered spots archive.
		assertTrue(DbGeoCache.getInstance(app).getReadSquaresCursor(new HashSet<String>(Collections.singleton("17:5:5"))).moveToFirst());
	}

	/** a spots archive cut short unpacks to nothing: the spots the device had stay */
	@Test
	public void truncatedArchiveKeepsTheSpotsThere() throws Exception
	{
		assertTrue(DbGeoCache.getInstance(app).isReady());	// the shipped spots
		start();
		// Only the first 20 bytes of the gzip stream are written, so the spots archive is cut
		// short.
		deliver(Arrays.copyOf(spots(), 20), DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(complete);
		shadowOf(Looper.getMainLooper()).idle();
		Host.await(() -> !DownloadService.isDownloading);
		assertTrue(DbGeoCache.getInstance(app).isReady());
	}

	/** a download that fails ends the job: the receiver goes, and a later start downloads again */
	@Test
	public void failedDownloadLetsALaterOneStart() throws Exception
	{
		start();
		// No spots archive is written and reviews are still running; the failed status alone has
		// to end the job.
		deliver(null, DownloadManager.STATUS_FAILED, DownloadManager.STATUS_RUNNING);
		app.sendBroadcast(complete);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(DownloadService.isDownloading);
		assertFalse(shadowOf(app).hasReceiverForIntent(complete));

		start();
		// The shadow's count is cumulative: two requests from the first start plus two from the
		// second make 4.
		assertEquals(4, ((ShadowDownloadManager) Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount());
	}

	/** starts the service and waits for its two requests and its receiver */
	private ServiceController<DownloadService> start() throws Exception
	{
		ShadowDownloadManager dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
		int before = dm.getRequestCount();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, new Intent().putExtra("author", "test")).create().startCommand(0, 1);
		// Both requests are made and the receiver registered off the test thread, so the test
		// waits for the count to rise by two and the receiver to appear.
		Host.await(() -> dm.getRequestCount() == before + 2 && shadowOf(app).hasReceiverForIntent(complete));
		return service;
	}

	/** the system's downloader: the spots request ends with the given archive and status, the reviews request with an archive of an empty reviews table */
	private void deliver(byte[] spots, int spotsStatus, int reviewsStatus) throws Exception
	{
		ShadowDownloadManager dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
		// Ids 0 to 9 cover every request made so far; unused ids return null and are skipped.
		for (long id = 0; id < 10; id++)
		{
			DownloadManager.Request r = dm.getRequest(id);
			if (r == null) continue;
			File to = new File(shadowOf(r).getDestination().getPath());
			// The destination's file name tells the spots request from the reviews one.
			boolean isSpots = to.getName().startsWith("wifi_spots");
			byte[] archive = isSpots ? spots : reviews();
			// A null archive writes nothing, leaving the destination empty for a failed download.
			if (archive != null) Files.write(to.toPath(), archive);
			shadowOf(r).setStatus(isSpots ? spotsStatus : reviewsStatus);
		}
	}

	private static byte[] spots() throws Exception
	{
		File db = File.createTempFile("spots", ".db");
		// The empty temp file is removed so openOrCreateDatabase creates a new database at that
		// path.
		db.delete();
		SQLiteDatabase spots = SQLiteDatabase.openOrCreateDatabase(db, null);
		spots.execSQL("create table WIFI_SPOTS (id integer primary key, ssid text, bssid text, x real, y real, pass text, square_17 text)");
		spots.execSQL("insert into WIFI_SPOTS values (1, 'OfflineCafe', 'aa:bb', 2.3, 48.8, '', '17:5:5')");
		spots.close();
		return gzip(db);
	}

	private static byte[] reviews() throws Exception
	{
		File db = File.createTempFile("reviews", ".db");
		db.delete();
		SQLiteDatabase reviews = SQLiteDatabase.openOrCreateDatabase(db, null);
		reviews.execSQL("create table wifi_reviews (ID text primary key, REVIEWS text)");
		reviews.close();
		return gzip(db);
	}

	private static byte[] gzip(File f) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes))
		{
			Files.copy(f.toPath(), gz);
		}
		return bytes.toByteArray();
	}
}
