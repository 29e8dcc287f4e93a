/*
 * Runs a network speed test as a bound service. onBind sets up the site and mirror URLs and an
 * empty client location. startSpeedTest then runs a TestTask on a new thread, which loads the
 * server list (falling back to the mirror), reads the client position from the site config, keeps
 * up to three near servers, picks the one with the lowest ping and downloads up to three images
 * from it. Progress and results go out as local broadcasts with action local_speed_broadcast, a
 * typename extra and a long or String value. These are sent only while running is true, and
 * stopTest sets the task's cancelled flag, which run checks between steps.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixmeno.lib.wifi.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpeedTesterService extends Service {


	private static final String TAG = SpeedTesterService.class.getSimpleName();
	/**
	 * Shared by the caller thread, the task thread and the provider thread. It guards
	 * startSpeedTest against a second run and silences every broadcast once false.
	 */
	public volatile boolean running = false;
	private TestTask testTask;
	/**
	 * Bytes per second. The broadcast versions are multiplied by 8 to give bits per second.
	 */
	public volatile long averageDownload;
	public volatile long averageUpload;
	public volatile long currentSpeed;
	private IBinder binder = new LocalBinder();
	private String downloadingLabel;
	private String uploadingLabel;
	private List<TestServer> servers;
	/**
	 * Created in onBind and filled by fetchLocation. If that fetch fails it keeps its initial
	 * coordinates, and selectClosestServers measures from there.
	 */
	private Location clientLocation;
	private String site;
	private String mirror;


	@Override
	public IBinder onBind(Intent i) {
		Log.d(TAG, "service bind: "+this);
		// startSpeedTest relies on these fields, so the service must be bound before a test
		// starts.
		clientLocation = new Location("Client");
		downloadingLabel = getResources().getString(R.string.speedtest_downloading);
		uploadingLabel = getResources().getString(R.string.speedtest_uploading);
		// the speed test site (server list, client location) is a setting: this machine unless set
		site = System.getProperty("ixmeno.speedtest.site", getString(R.string.speedtest_site));
		mirror = getString(R.string.speedtest_mirror);
		return binder;
	}


	public boolean isConnectedToWifi() {
		return isWifiConnected();
	}


	private boolean isWifiConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		// Only the active network counts. A connected Wi-Fi that is not the active network yields
		// false.
		if(activeNetwork != null && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI) {
			isConnected = activeNetwork.isConnected();
		}
		return isConnected;
	}



	public void startSpeedTest() {
		if(!running){
			running = true;	//set before the thread starts, so a second call sees it
			testTask = new TestTask();
			// testTask is kept in the field so that stopTest can cancel it.
			new Thread(testTask).start();
		}else{
			Log.w(TAG, "speed test already running");
		}

	}



	/**
	 * Downloads up to three images of growing size in order. Each byte is read one at a time while
	 * live speed is broadcast about every 200 ms. The result is a running average in which each
	 * later file weighs as much as all earlier ones combined.
	 */
	private long measureDownloadSpeed(TestServer server) throws IOException {
		List<String> sources = new ArrayList<String>();
		sources.add(server.url + "/speedtest/random500x500.jpg");
		sources.add(server.url + "/speedtest/random1000x1000.jpg");
		sources.add(server.url + "/speedtest/random1500x1500.jpg");

		int size = sources.size();
		long prevAvg = 0;
		int count;
		int total;
		long elapsed;
		long startTime;
		long time = 0;
		long interval = 200;
		for(int i= 0; i<size;i++){
			// Cancellation is checked only before each file, not during a read.
			if(testTask.isCancelled()) {
				running = false;
				break;
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(sources.get(i));
			applyHeaders(httpGet);

			HttpResponse response = httpClient.execute(httpGet);

			HttpEntity entity = response.getEntity();

			// A missing body returns 0 at once, discarding averages from earlier files.
			if(entity == null)return 0;

			startTime = System.currentTimeMillis();
			count = 0;
			total = 0;
			long startTotal = System.currentTimeMillis();
			InputStream content = entity.getContent();
			while(content.read()!=-1){
				total++;
				count++;
				long posttime = System.currentTimeMillis();
				if(posttime - startTime >= interval){
					// count bytes arrived in about 200 ms, so scaling both by 5 gives a one-second
					// rate. For example, 25000 bytes gives 125000 bytes/s, broadcast as 1000000
					// bits/s.
					broadcastSpeed("current_speed", (currentSpeed = computeSpeed(interval*5, count*5)) * 8L);
					// Completed files over the current size. With three files, i of 1 gives 33.
					broadcastStatus("percents", String.valueOf((int)(((float)i/(float)size) * 100f)));
					count = 0;
					startTime = posttime;
				}
			}
			elapsed = System.currentTimeMillis() - startTotal;
			// time accumulates over all files and drives the skip rules below.
			time += elapsed;

			Log.d(TAG, "marten test time "+time);
			long avg = computeSpeed(elapsed, total);

			// on a slow connection the larger files are skipped
			if(i==0){
				// After the first file, over 10000 ms total drops size from 3 to 1, ending the
				// loop.
				if(time > 10000)
					size -= 2;
			}else{
				// After the second file, over 10000 ms drops size from 3 to 2, skipping the third.
				if(i==1 && time > 10000)
					size -= 1;
				// For example, per-file rates of 100, 200 and 300 give 150 and then 225.
				avg = (avg + prevAvg)/2;
			}
			prevAvg = avg;
		}
		// Dropped by broadcastStatus if a cancel already cleared running.
		broadcastStatus("percents", "100");
		return prevAvg;

	}

	/**
	 * Bytes per second from the duration in milliseconds (at least 1). For example, 2500 ms and
	 * 1000000 bytes gives 400000.
	 */
	private long computeSpeed(long duration, long count) {
		long elapsed = (duration == 0)? 1: duration;
		return count * 1000 / elapsed;
	} 

	private void applyHeaders(HttpRequestBase base){
		base.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		base.setHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0");
		base.setHeader("Accept-Language", "en-us,en;q=0.5");
		base.setHeader("Connection", "keep-alive");
		base.setHeader("Accept-Encoding", "gzip, deflate");
	}


	/**
	 * Milliseconds from before opening the connection until the response code is read. A non-200
	 * reply or any exception yields 0, and only the success paths broadcast a ping.
	 */
	private long measurePing(TestServer server){
		long startTime = System.nanoTime();
		try {
			URL url = new URL(server.url);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:11.0) Gecko/20100101 Firefox/11.0");
			connection.setRequestProperty("Connection", "close");
			connection.setConnectTimeout(30000);
			connection.connect();
			long elapsed = 0;
			if(connection.getResponseCode() == 200){
				elapsed = (System.nanoTime()-startTime)/1000000;
			}else{
				elapsed = 0;
			}
			broadcastSpeed("ping", elapsed);
			return elapsed;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Scans in array order and stops at the first null slot; a server failing the HEAD check is
	 * skipped. If none passes, the result is null.
	 */
	private TestServer pickFastestServer(TestServer[] servers) {
		long minPingTime = Long.MAX_VALUE;
		TestServer closest = null;
		int count = 0;
		while(count<servers.length && servers[count]!=null){
			// An unavailable server scores Long.MAX_VALUE, which cannot pass the strict less-than
			// against the initial minimum.
			long time = isServerAvailable(servers[count])? measurePing(servers[count]) : Long.MAX_VALUE;
			if(time < minPingTime){
				closest = servers[count];
				minPingTime = time;
			}
			count++;
		}
		return closest;
	}


	/**
	 * True only when a HEAD request for the 350x350 test image answers 200. Bad URLs and I/O
	 * errors give false.
	 */
	private boolean isServerAvailable(TestServer server) {
		try{
			URL url = new URL(server.url + "/speedtest/random350x350.jpg");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("HEAD");
			connection.connect();
			boolean ret = (connection.getResponseCode() == 200);
			connection.disconnect();
			return ret;
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Keeps the last three servers that each set a new minimum distance, cycling through slots 0
	 * to 2. Distances 50, 40, 30 and 20 fill slots 0, 1 and 2, then 20 overwrites slot 0, giving
	 * 20, 40, 30. If fewer than three records occur, trailing slots stay null.
	 */
	private TestServer[] selectClosestServers(){
		Location clientLoc = clientLocation;
		Location serverLoc = new Location("ServerLocation");
		TestServer[] best = new TestServer[3];
		int count = 0;
		double distance;
		double minDistance = Double.MAX_VALUE;
		for(TestServer server : servers){
			serverLoc.setLatitude(server.latitude);
			serverLoc.setLongitude(server.longitude);
			distance = clientLoc.distanceTo(serverLoc);
			if(distance < minDistance){
				if(count==3) count = 0;
				best[count++] = server;
				minDistance = distance;
			}
		}
		return best;
	}


	/***
	 * parses the test servers from the given server list url
	 */
	private void loadServers(String url) {
		// Replaced on each call, so the mirror fallback starts from an empty list.
		servers = new ArrayList<TestServer>();

		try {
			URL sourceUrl = new URL(url);
			XmlPullParserFactory myXmlPullParserFactory = XmlPullParserFactory.newInstance(); 
			myXmlPullParserFactory.setNamespaceAware(true); 
			XmlPullParser myParser = myXmlPullParserFactory.newPullParser(); 
			myParser.setInput(sourceUrl.openStream(), null); 

			int eventType = myParser.next();
			while(eventType != XmlPullParser.END_DOCUMENT) { 
				// Only server elements that carry an id are kept.
				if(eventType == XmlPullParser.START_TAG && "server".equals(myParser.getName())) {
					String id = myParser.getAttributeValue(null, "id");
					if(id != null) {
						String name = myParser.getAttributeValue(null, "name");
						String cc = myParser.getAttributeValue(null, "cc");
						String country = myParser.getAttributeValue(null, "country");
						String lat = myParser.getAttributeValue(null, "lat");
						String lon = myParser.getAttributeValue(null, "lon");
						String serverUrl = myParser.getAttributeValue(null, "url");
						URL parsedUrl = new URL(serverUrl);
						TestServer server = new TestServer(Integer.valueOf(id), 
								name, 
								cc, 
								country, 
								Double.valueOf(lat), 
								Double.valueOf(lon), 
								"http://"+parsedUrl.getAuthority());
						servers.add(server);
					}
				}
				eventType = myParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		// The fallback runs only for the site list and only when it produced no servers.
		if((site + "/speedtest-servers-static.php").equals(url) && servers.isEmpty()){
			loadServers(mirror + "/speedtest-servers-static.php");
		}
	}

	/***
	 * fetches the provider name from the speed test site in the background
	 */
	private void fetchProvider(){
		// Runs on its own thread so the download does not wait on it. Its broadcast is dropped if
		// the test has already finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					URL url = new URL(site + "/speedtest-config.php");

					XmlPullParserFactory myXmlPullParserFactory = XmlPullParserFactory.newInstance(); 
					myXmlPullParserFactory.setNamespaceAware(true); 
					XmlPullParser myParser = myXmlPullParserFactory.newPullParser(); 
					myParser.setInput(url.openStream(), null); 
					String isp;
					int eventType = myParser.next();
					while(eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_TAG){
							if("client".equals(myParser.getName())){
								isp = myParser.getAttributeValue(null, "isp");
								broadcastStatus("provider", 
										getResources().getString(R.string.speedtest_provider) + " " + isp);
								// Only the first client element is used.
								break;
							}
						}
						eventType = myParser.next();
					}

				} catch(MalformedURLException e){
					e.printStackTrace();
				} catch(IOException e){
					e.printStackTrace();
				} catch(XmlPullParserException e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	/***
	 * gets user location points from the speed test site
	 */
	private void fetchLocation() {
		// Runs on the task thread and must finish before selectClosestServers reads
		// clientLocation.
		try{
			URL url = new URL(site + "/speedtest-config.php");
			XmlPullParserFactory myXmlPullParserFactory = XmlPullParserFactory.newInstance(); 
			myXmlPullParserFactory.setNamespaceAware(true); 
			XmlPullParser myParser = myXmlPullParserFactory.newPullParser(); 
			myParser.setInput(url.openStream(), null); 
			String lat,lon;
			int eventType = myParser.next();
			while(eventType != XmlPullParser.END_DOCUMENT) { 
				if(eventType == XmlPullParser.START_TAG && "client".equals(myParser.getName())){
					lat = myParser.getAttributeValue(null, "lat");
					lon = myParser.getAttributeValue(null, "lon");
					Log.d("loc", "getlocationfrom "+lat+ " lon "+lon);
					clientLocation.setLatitude(Double.parseDouble(lat));
					clientLocation.setLongitude(Double.parseDouble(lon));
					break;
				}
				eventType = myParser.next();
			}
		} catch(MalformedURLException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch(XmlPullParserException e){
			e.printStackTrace();
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
	}

	/**
	 * Carries out the test steps in order and checks cancelled after each step, clearing running
	 * on every exit path.
	 */
	public class TestTask implements Runnable{

		/**
		 * Set from stopTest on another thread, and also set by run itself when no server is found
		 * and when it completes.
		 */
		private boolean cancelled;

		public void setCancelled(boolean cancelled){
			this.cancelled = cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void run() {
			running = true;
			if(cancelled){
				running = false;
				return;
			}
			// Each later step depends on this one: an empty list leaves every slot null and
			// pickFastestServer returns null.
			loadServers(site + "/speedtest-servers-static.php");

			if(cancelled){
				running = false;
				return;
			}
			fetchLocation();
			if(cancelled){
				running = false;
				return;
			}
			TestServer[] bestServers = selectClosestServers();
			if(cancelled){
				running = false;
				return;
			}
			TestServer server = pickFastestServer(bestServers);
			Log.d(TAG, "fastest server "+server);
			if(server==null||server.name==null){
				// no available servers
				broadcastStatus("error", 
						getString(R.string.speedtest_no_wifi));
				// Setting cancelled makes the next check return before server is dereferenced.
				cancelled = true;

			}
			if(cancelled){
				running = false;
				return;
			}
			if(server.name != null)
				broadcastStatus("best_server", server.name);
			if(cancelled){
				running = false;
				return;
			}
			// Started only once a server has been chosen, so no provider is reported when the test
			// aborts earlier.
			fetchProvider();
			if(cancelled){
				running = false;
				return;
			}

			try {
				averageDownload = measureDownloadSpeed(server);
				broadcastSpeed("average_download", averageDownload * 8L);
			} catch (IOException e) {
				Log.d(TAG, String.valueOf(e.getMessage()));
				broadcastStatus("error", e.getMessage());
				// a failed download has no result to report
				running = false;
				return;
			}
			if(cancelled){
				running = false;
				return;
			}

			averageUpload = 1L;
			broadcastSpeed("average_upload", averageUpload * 8L);
			running = false;
			// Marks the finished task as cancelled, so isCancelled reports true afterwards.
			cancelled = true;
		}

	}


	public class LocalBinder extends Binder {

		/**
		 * Lets a caller in the same process reach the service object directly after binding.
		 */
		SpeedTesterService getService(){
			return SpeedTesterService.this;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	public void stopTest() {
		// Sent before running is cleared, because broadcastStatus drops messages once running is
		// false.
		broadcastStatus("error", getString(R.string.speedtest_stopped));

		running = false;
		// stopSelf is called only if a test was ever started.
		if(testTask != null){
			testTask.setCancelled(true);
			stopSelf();
		}
	}

	private void broadcastSpeed(String type, long speed){
		// Every speed and status message passes through this gate or the one below, so nothing is
		// broadcast outside a run.
		if(!running) return;
		Intent intent = new Intent("local_speed_broadcast");
		intent.putExtra("typename", type);
		intent.putExtra("value", speed);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	private void broadcastStatus(String type, String status){
		if(!running) return;
		Intent intent = new Intent("local_speed_broadcast");
		intent.putExtra("typename", type);
		intent.putExtra("value", status);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
