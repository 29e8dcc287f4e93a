/*
 * Keeps two gzip-compressed offline databases, spots and reviews, up to date from a data server.
 * isTimeToDownload decides whether a refresh is due by comparing the local geo database date with
 * the server's timestamp from getFilesInfo. onStartCommand runs a thread that queues both files
 * with DownloadManager and registers oDwnReadyReceiver. Once both downloads succeed, the receiver
 * extracts them into the app's database paths on another thread, reopens the caches, broadcasts a
 * refresh and stops the service. The static isDownloading and the per-instance bReceiverSet keep
 * one job running and stop its completion from being handled twice.
 */
package com.ixmeno.lib.wifi.gui.ar;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;
import com.ixmeno.wifilight.db.DbGeoCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class DownloadService extends Service
{

	private            Runnable		oServiceRunnable;
	private            Thread		oThread;
	private DownloadManager 		oDManager;

	private            long			nSpotsDownloadId;
	private            long			nReviewsDownloadId;
	/**
	 * Static so that every instance sees a job in progress; it is cleared only when the receiver
	 * finishes or fails the job.
	 */
	public static      boolean		isDownloading = false;
	/**
	 * True while this instance is still waiting for the downloads to complete; the receiver clears
	 * it before unregistering.
	 */
	private            boolean		bReceiverSet;
	/** data server (file list and databases): setting ixmeno.data.url, this machine by default */
	private final static String 	sServerUrl = System.getProperty("ixmeno.data.url", "http://127.0.0.1:7796/");
	
	private final String 			sSpotsFile = "wifi_spots.db";
	private final String 			sReviewsFile = "wifi_reviews.db";
	private String					sServiceAuthor;
	
	/**
	 * True only when AR has been used (getFirstTimeAR() is not -1), the local data is ready and
	 * more than 30 days old, and the server data is more than 7 days newer than it. For example,
	 * with the local date D and now D+31 days, a server ts of D+8 days in seconds gives true, but
	 * D+5 days gives false. Makes a blocking HTTP request with one-second timeouts, so the calling
	 * thread waits for it.
	 */
	public static boolean isTimeToDownload(Context context)
	{
		boolean result = false;
		
		SimpleDataWifi oSd = SimpleDataWifi.getInstance(context);
		if(oSd.getFirstTimeAR() != -1)
		{
			DbGeoCache oDb = DbGeoCache.getInstance(context);
			oDb.open();
			
			Log.d("ARC DATA: ready=" + oDb.isReady() + " date=" + oDb.getDate());
			Log.d("ARC expires at: " + (oDb.getDate() + (long)2592000000l) + " now is " + Dates.getTimeNow());
			if(oDb.isReady() && Dates.getTimeNow() > oDb.getDate() + (long)2592000000l) //30 days
			{
				JSONObject oServDataInfo = getFilesInfo();
				if(oServDataInfo != null && oServDataInfo.optString("res").equals("ok") && 
						(long)oServDataInfo.optLong("ts") * 1000 > oDb.getDate() + (long)604800000l) //7 days
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	public DownloadService()
	{
		super();
		
		// Built here but run only on the thread started by onStartCommand, when the service
		// context is ready for getString and getSystemService.
		oServiceRunnable = new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				Log.d("download started");
				
				DownloadManager.Request oRequest = new DownloadManager.Request(Uri.parse(sServerUrl + sSpotsFile + ".gz"));
				oRequest.setDescription(getString(R.string.ar_dwn_notify_description));
				oRequest.setTitle("WI-FI. " + getString(R.string.ar_dwn_notify_title));
				if(Build.VERSION.SDK_INT >= 11)
				{
					oRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				}
				else
				{
					oRequest.setVisibleInDownloadsUi(false);
				}
				// Saved to the root of the app's external files folder under the server's file
				// name.
				oRequest.setDestinationInExternalFilesDir(getApplicationContext(), "", sSpotsFile + ".gz");
				oDManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				nSpotsDownloadId = oDManager.enqueue(oRequest);
				
				oRequest = new DownloadManager.Request(Uri.parse(sServerUrl + sReviewsFile + ".gz"));
				oRequest.setDescription(getString(R.string.ar_dwn_notify_description));
				oRequest.setTitle("WI-FI. " + getString(R.string.ar_dwn_notify_title));
				if(Build.VERSION.SDK_INT >= 11)
				{
					oRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				}
				else
				{
					oRequest.setVisibleInDownloadsUi(false);
				}
				oRequest.setDestinationInExternalFilesDir(getApplicationContext(), "", sReviewsFile + ".gz");
				nReviewsDownloadId = oDManager.enqueue(oRequest);
				
				
				// Registered only after both enqueue calls, so both ids are set before onReceive
				// queries them.
				registerReceiver(oDwnReadyReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));				
			}
		};

	}

	/**
	 * Only the first line of the response is read and parsed as JSON. Any failure, such as a
	 * timeout, a refused connection or a body that is not JSON, is caught and returns null.
	 */
	public static JSONObject getFilesInfo()
	{
		JSONObject json;
		
		try
		{
			String url = sServerUrl + "info.php";
			HttpParams	oHttpParameters = new BasicHttpParams();
			int timeoutConnection = 1000;
			HttpConnectionParams.setConnectionTimeout(oHttpParameters, timeoutConnection);         
			int timeoutSocket = 1000;
			HttpConnectionParams.setSoTimeout(oHttpParameters, timeoutSocket);	
			
			HttpClient httpclient = new DefaultHttpClient(oHttpParameters);
			HttpContext localContext = new BasicHttpContext();
			HttpGet httpget = new HttpGet(url); 
		
			HttpResponse response = httpclient.execute(httpget, localContext);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							response.getEntity().getContent() 
					));
			String sRes = reader.readLine();
			reader.close();
			Log.d("http get string \"" + sRes + "\"");
			
			json = new JSONObject(sRes);
		}
		catch(Exception e)
		{
			Log.e("SOCKET ERROR in checking");
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	/**
	 * Decompresses gzip from sPathIn into sPathOut + ".part" through a 2 MiB buffer, then renames
	 * it onto sPathOut, so the final path only ever holds a complete file. Returns false on an I/O
	 * error, including a failed rename.
	 */
	public boolean extract(String sPathIn, String sPathOut)
	{
		Log.d("start decompress file " + sPathIn);
		try
		{
			FileInputStream oFis = new FileInputStream(sPathIn);
			GZIPInputStream oInflGz = new GZIPInputStream(oFis);
			BufferedInputStream oInBfr = new BufferedInputStream(oInflGz);
			final int BUFFER = 2*1024*1024;
			OutputStream out = new FileOutputStream(sPathOut + ".part");
			long nSize = oFis.getChannel().size();
			Log.d("in file size = " + nSize);
			long nFileRead = 0;
			byte[] data = new byte[BUFFER];
			
			int count;
			while ((count = oInBfr.read(data)) != -1)
			{
				nFileRead += count;
				out.write(data, 0, count);
				{
					final int nProgress = (int)(nFileRead / nSize) ;
					Log.d("decompress file progress " + nFileRead + " / " + nSize + 
							" = " + nProgress );
				}
			}
			out.flush();
			out.close();
			oInBfr.close();
			if (!new File(sPathOut + ".part").renameTo(new File(sPathOut)))
				throw new IOException("cannot replace " + sPathOut);
		}
		catch (BufferOverflowException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		Log.d("finish decompress file " + sPathIn);
		return true;
	}
	
	private String getExternalPath()
	{
		String sResult = "";
		File oDir = Environment.getExternalStorageDirectory();

		if (oDir.exists() && oDir.isDirectory()) //SD card exists 
		{
			sResult=oDir + "/Android/data/"+getPackageName();
			oDir=new File(sResult);
			if (!oDir.exists() || !oDir.isDirectory()) //directory not found    
			{
				oDir.mkdirs();
				oDir.mkdir();
			}
		}
		return sResult;
	}
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("Download service start command");
		// A null intent comes from a START_STICKY restart, which starts no new job and only
		// registers the receiver again if this instance has not done so.
		if(!isDownloading && intent!= null)
		{
			isDownloading = true;
			// Set before the thread starts so that a repeated start command does not register the
			// receiver a second time.
			bReceiverSet = true;
			sServiceAuthor = intent.getStringExtra("author");
			oThread = new Thread(oServiceRunnable);
			oThread.start();
		}
		else if(!bReceiverSet)
		{
			bReceiverSet = true;
			registerReceiver(oDwnReadyReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		// START_STICKY asks the system to recreate the service after killing it, with a null
		// intent.
		return START_STICKY;
	}
	
	@Override
	public void onCreate()
	{
		Log.d("Download service created");
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("Download service destroyed");
		
		super.onDestroy();
	}
	

	/**
	 * Each ACTION_DOWNLOAD_COMPLETE is delivered for a single download, so both ids are queried
	 * every time. If spots finishes first, reviews is still running, so neither flag is set and
	 * nothing happens; the second notice finds both successful and starts extraction.
	 */
	BroadcastReceiver oDwnReadyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sAction = intent.getAction();
			boolean bSpotsReady = false;
			boolean bReviewsReady = false;
			boolean bFailed = false;
			
			if(oDManager == null)
				oDManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			
			String sSpotsLocalPath = null;
			String sReviewsLocalPath = null;
			
			if(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(sAction))
			{
				DownloadManager.Query oQuery = new DownloadManager.Query();
				oQuery.setFilterById(nSpotsDownloadId);
				Cursor oCursor = oDManager.query(oQuery);
				if(oCursor.moveToFirst())
				{
					int nColIndex = oCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if(DownloadManager.STATUS_SUCCESSFUL == oCursor.getInt(nColIndex))
					{
						bSpotsReady = true;
						if(Build.VERSION.SDK_INT >= 11)
						{
							nColIndex = oCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
							sSpotsLocalPath = Uri.parse(oCursor.getString(nColIndex)).getPath();
						}
						else
						{
							sSpotsLocalPath = sServerUrl + sSpotsFile + ".gz";
						}
					}
					else
						bFailed |= DownloadManager.STATUS_FAILED == oCursor.getInt(nColIndex);
				}
				else
					bFailed = true;	// no row: the download was cancelled
				
				oQuery.setFilterById(nReviewsDownloadId);
				oCursor = oDManager.query(oQuery);
				if(oCursor.moveToFirst())
				{
					int nColIndex = oCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if(DownloadManager.STATUS_SUCCESSFUL == oCursor.getInt(nColIndex))
					{
						bReviewsReady = true;
						if(Build.VERSION.SDK_INT >= 11)
						{
							nColIndex = oCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
							sReviewsLocalPath = Uri.parse(oCursor.getString(nColIndex)).getPath();
						}
						else
						{
							sReviewsLocalPath = sServerUrl + sReviewsFile + ".gz";
						}
					}
					else
						bFailed |= DownloadManager.STATUS_FAILED == oCursor.getInt(nColIndex);
				}
				else
					bFailed = true;
			}
			
			// bReceiverSet makes only the first notice that finds both files ready start
			// extraction.
			if(bSpotsReady && bReviewsReady && bReceiverSet)
			{
				bReceiverSet = false;	// a later notice of the same downloads is not handled again
				final String sSpotsPath = sSpotsLocalPath;
				final String sReviewsPath = sReviewsLocalPath;
				// The receiver runs on the main thread, so the long extraction is done on a
				// separate thread.
				new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						DbGeoCache oGeoCache = DbGeoCache.getInstance(context);
						// The geo cache is closed before its file is overwritten and reopened
						// afterwards, so readers never hold the old file during the swap.
						oGeoCache.close();
						// where the readers open them: the app's databases folder
						extract(sSpotsPath, getDatabasePath(sSpotsFile).getPath());
						new File(sSpotsPath).delete();
						extract(sReviewsPath, getDatabasePath(sReviewsFile).getPath());
						new File(sReviewsPath).delete();
						DbGeoCache.getInstance(context).open();
						DbReviewArchiveCache.getInstance(context).open();
						PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), PortalActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						// Unregistered, then the refresh broadcast sent, before isDownloading is
						// cleared and the service stops itself.
						unregisterReceiver(oDwnReadyReceiver);
						sendBroadcast(new Intent(getPackageName() + ".intents.REFRESH_SPOTS"));
						isDownloading = false;
						
						if(SettingsCommon.bUseGoogleAnalytics)
						{
							Log.d("GA Activity stop " + getClass().getCanonicalName());
							EventCollector.createGAEvent("map", "offline db download", sServiceAuthor, 1L);
						}
						stopSelf();
					}
				}).start();
			}
			else if(bFailed && bReceiverSet)
			{
				// a failed or cancelled file ends the job, so a later start downloads again
				bReceiverSet = false;
				unregisterReceiver(oDwnReadyReceiver);
				isDownloading = false;
				stopSelf();
			}
		}
	};
	

}
