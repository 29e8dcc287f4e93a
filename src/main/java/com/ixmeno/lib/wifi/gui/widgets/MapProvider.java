/*
 * Drives a home-screen map widget. On each update a background thread takes a recent location,
 * builds a static-map image URL with a marker for the user and coloured markers for nearby
 * hotspots read from a local square cache, downloads the image and posts it into the widget views
 * on the main looper. Squares missing from the cache are posted in batches of 40 to the map
 * service on another thread and stored. An UPDATE_MAP_WIDGET broadcast back to this provider then
 * triggers a redraw. The last location and its time are passed from broadcast to broadcast as
 * intent extras, and a static flag lets only one refresh run at a time.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.map.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Square;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapProvider extends AppWidgetProvider 
{
	/**
	 * Static, so it is shared by every provider instance in the process. refreshWidgets sets it,
	 * and the worker's finally block clears it.
	 */
	private static boolean refreshing = false;
	/**
	 * Restored from the "LastLocTime" extra in onReceive and written back into refreshIntent, so
	 * the value travels with the broadcasts.
	 */
	private long lastLocationTime;
	private Location lastLocation;
	
	/**
	 * The requests run one after another on the calling thread; each result sits at the same index
	 * as its request, and a null request yields null.
	 */
	public static String[] postRequests(JSONObject jaRequests[])
	{
		String asResults[] = new String[jaRequests.length];
		for (int i=0; i < jaRequests.length; i++) asResults[i] = postJson(jaRequests[i]);
		return asResults;
	}

	/**
	 * Posts the JSON body to MAP_SQUARES_URL and joins the response lines without separators,
	 * because readLine strips them. A null request returns null, and a protocol or I/O failure
	 * returns "". A read error partway through keeps the lines read so far.
	 */
	public static String postJson( JSONObject jRequest )
	{
		String sResponse = null;
	    
		if (jRequest == null)
			return null;
		
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(SettingsWifi.MAP_SQUARES_URL);
		post.setHeader("Accept","application/json");
		post.setHeader("Content-type","application/json");
	    try 
	    {
	    	Log.v("POST DATA: "+jRequest);
	    	// Get the response
	    	post.setEntity(new StringEntity(jRequest.toString()));
	    	HttpResponse response = client.execute(post);
	    	BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    	String line = "";
	    	StringBuilder builder = new StringBuilder();
	    	try 
	    	{
	    		while ((line = rd.readLine()) != null) 
	    		{
	    			builder.append(line);
	    		}
	    	} catch (Exception e) {}
	    	sResponse = builder.toString();
	    	Log.v("GOT DATA: "+sResponse);
	    	
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    	sResponse = "";
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	sResponse = "";
	    }
	    return sResponse;
	}
	
	/**
	 * Splits the square ids into batches of at most 40, each wrapped as {"messages":[{"a":"map
	 * get","squares":[...]}]}; a JSONException makes the whole result null.
	 */
	public static JSONObject[] buildRequests(HashSet<String> squares)
	{
		JSONObject jaRequest[] = null;
		try
		{
			final int COUNT = 40;
			
			// The division is integer, so the next line rounds up: for 85 squares, 85/40 gives 2,
			// and 2*40=80 is less than 85, so 3 requests are made, holding 40, 40 and 5 ids. An
			// empty set gives an empty array.
			int nReqCount = (int) Math.ceil(squares.size() / COUNT);
			
			if (nReqCount * COUNT < squares.size()) nReqCount++;
			
			jaRequest = new JSONObject[nReqCount];

			HashSet<String> requests = new HashSet<String>();
			
			int nCurCount = 0;
			int nReqIndex = 0;
			for (String sSquare : squares)
			{
				requests.add(sSquare);
				nCurCount++;
				
				// The nCurCount check flushes the last, partly filled batch once every id has been
				// seen.
				if ((requests.size() >= COUNT) || (nCurCount == squares.size()))
				{
					JSONObject jRequest = new JSONObject();
					jRequest.put("a", "map get");
					jRequest.put("squares", new JSONArray(requests));

					JSONArray jaMessages = new JSONArray();
					jaMessages.put(jRequest);

					jaRequest[nReqIndex] = new JSONObject();
					jaRequest[nReqIndex].put("messages", jaMessages);
					nReqIndex++;
					requests.clear();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jaRequest = null;
		}

		return jaRequest;
	}
	
	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);

		updateAll(context, true);
		
		// The install event is sent only once per enable cycle; onDeleted clears the flag so that
		// a later install reports again.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MapBig_event", false))
		{
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MapBig_event", true).commit();
			if (SettingsCommon.bUseGoogleAnalytics)
				EventCollector.createGAEvent("widgets", "install", "map_big_install", 1L);
		}
	}

	@Override 
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		updateWidgets(context, appWidgetManager, appWidgetIds, false);
	}

	/**
	 * Refreshes every placed instance of this widget, not only the ids carried by the triggering
	 * broadcast.
	 */
	public void updateAll(Context context, boolean forced)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, MapProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		updateWidgets(context, appWidgetManager, allWidgetIds, forced);
	}
	
	
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] curAppWidgetIds, boolean forced)
	{
		refreshWidgets(context, appWidgetManager, curAppWidgetIds);
	}

	private PendingIntent refreshIntent(Context context)
	{
		// Request code 99 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are
		// overwritten with the latest location each time. It is mutable so the location manager
		// can add the fix it delivers. The refresh button and the location requests both use it.
		Intent intent = new Intent("com.ixmeno.wifil.intents.UPDATE_MAP_WIDGET").setClass(context, MapProvider.class);
		intent.putExtra("LastLocTime", lastLocationTime);
		if (lastLocation != null)
		{
			intent.putExtra("LastLocLat", lastLocation.getLatitude());
			intent.putExtra("LastLocLng", lastLocation.getLongitude());
		}
		
		return PendingIntent.getBroadcast(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
	
	private PendingIntent mapIntent(Context context)
	{
		Intent intent = new Intent(context, MapProvider.class);
		intent.setAction("ActionWifiReceiver_Go2");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Taps go back to this provider as a broadcast, and onReceive then opens PortalActivity at
		// the map.
		return PendingIntent.getBroadcast(context.getApplicationContext(), 98, intent, PendingIntent.FLAG_IMMUTABLE);		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		// The location values live on the intent rather than in the provider. Latitude and
		// longitude are restored only when both extras are present.
		if (intent.hasExtra("LastLocTime"))
			lastLocationTime = intent.getLongExtra("LastLocTime", 0);
		if (intent.hasExtra("LastLocLat")&&(intent.hasExtra("LastLocLng")))
		{
			lastLocation = new Location("");
			lastLocation.setLatitude(intent.getDoubleExtra("LastLocLat", 0d));
			lastLocation.setLongitude(intent.getDoubleExtra("LastLocLng", 0d));
		}
		String sAction = intent.getAction();

		// The update action needs no work besides the common refresh at the end; the Go2 action
		// also opens the portal with "open_map".
		if ((!TextUtils.isEmpty(sAction)) && (sAction.equals("com.ixmeno.wifil.intents.UPDATE_MAP_WIDGET")));
		// redrawing items here
		else if ("ActionWifiReceiver_Go2".equals(sAction))
		{
			if (SettingsCommon.bUseGoogleAnalytics)
				EventCollector.createGAEvent("widgets", "map_big_go", "map_big: open map", 1L);

			Intent oIntent = new Intent(context, PortalActivity.class);
			oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			oIntent.putExtra("open_map", true);
			context.startActivity(oIntent);
		}
		// Every broadcast ends with a refresh of all widgets, including standard widget actions
		// that super.onReceive has already dispatched. The "force" extra defaults to false.
		updateAll(context, intent.getBooleanExtra("force", false));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("MapBig_event", false).commit();
		if (SettingsCommon.bUseGoogleAnalytics)
			EventCollector.createGAEvent("widgets", "delete", "map_big_delete", 1L);
	}

	/**
	 * Builds a 480x480 static-map URL. With a null location the URL gets only the size and the
	 * trailing parameters, with no markers. The user marker is added first, then the hotspot
	 * groups from whichever cache is used.
	 */
	private String buildMapUrl(Context context, Location loc)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(SettingsWifi.MAP_IMAGE_URL).append("?size=480x480");
		
		if (loc != null)
		{
			ArrayList<Location> pointsMe = new ArrayList<Location>(1);
			pointsMe.add(loc);
			appendMarkers(sb, -1, pointsMe);
	
			// The other app's cache is used when it is ready, with squares at its own level.
			// Otherwise the library cache is used at level 20, and squares it lacks are fetched.
			if (com.ixmeno.wifilight.db.DbGeoCache.getInstance(context).isReady())
			{
				com.ixmeno.wifilight.db.DbGeoCache spotsDb = com.ixmeno.wifilight.db.DbGeoCache.getInstance(context);
				try
				{
					int nRadiusMeters = 100;

					ArrayList<Location> pointsGood = new ArrayList<Location>();
					ArrayList<Location> pointsPoorWEP = new ArrayList<Location>();
					ArrayList<Location> pointsOpen = new ArrayList<Location>();
					
					HashSet<String> squareIds = new HashSet<String>();
					Cursor cursor = null;

					boolean bFound = false;
					// widen the search radius until any hotspot is found or 300 squares were searched
					do
					{
						// The radius doubles from 100 m (100, 200, 400, ...) until any hotspot
						// lies within it or the square set reaches 300.
						HashSet<String> squareIdsNew = GeoManager.getNearestSquares(loc.getLatitude(), loc.getLongitude(), nRadiusMeters, spotsDb.getLevel());
						
						// The cache is queried again only when the number of candidate squares
						// changes; an equal count is taken as the same set, and the open cursor is
						// reused.
						if (!((squareIds.size() > 0) && (squareIdsNew.size() == squareIds.size())))
						{
							squareIds.clear();
							squareIds.addAll(squareIdsNew);
							if (cursor != null) cursor.close();
							cursor = spotsDb.getReadSquaresCursor(squareIds);
						}
						
						// Points are added only on the pass that ends the loop, so rescanning the
						// cursor from the start does not duplicate markers.
						if (cursor.moveToFirst())
						{
							int squareIdIndex = cursor.getColumnIndex("SQUARE"),
									messageIndex = cursor.getColumnIndex("SPOTS");
							do
							{
								Square sqd = new Square(cursor.getString(squareIdIndex), cursor.getString(messageIndex));
								for (String key: sqd.oPointsList)
								{
									Point hsp = sqd.oPoints.get(key);

									Location location = hsp.getLocation();
									
									// A square can extend beyond the radius, so each point is also
									// filtered by its true distance from the user.
									if (location.distanceTo(loc) < nRadiusMeters )
									{
										// Type 0 becomes a grey open marker, types 1 and 2 become
										// green, and type 3 becomes orange; other types are left
										// off the map.
										if (hsp.nType == 0)
										{
											pointsOpen.add(location);
										}
										else if ((hsp.nType == 1)||(hsp.nType == 2))
										{
											pointsGood.add(location);
										}
										else if (hsp.nType == 3)
										{
											pointsPoorWEP.add(location);
										}
									}
								}
								
							} while(cursor.moveToNext());
						}
						bFound = (pointsGood.size() > 0)||(pointsPoorWEP.size() > 0)||(pointsOpen.size() > 0);

						if (!bFound)
							nRadiusMeters *= 2;
					}
					while(!bFound && (squareIds.size() < 300));
					cursor.close();

					// The URL is capped by length in appendMarkers, so the groups appended first
					// win the space: the user, then good, then poor, then open.
					appendMarkers(sb, 1, pointsGood);
					appendMarkers(sb, 3, pointsPoorWEP);
					appendMarkers(sb, 0, pointsOpen);
					
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				DbGeoCache cacheDb = DbGeoCache.getInstance(context);
				try
				{
					final int MAX_SQUARES_FETCH = 300;
					int nRadiusMeters = 200;

					ArrayList<Location> pointsGood = new ArrayList<Location>();
					ArrayList<Location> pointsPoorWEP = new ArrayList<Location>();
					ArrayList<Location> pointsOpen = new ArrayList<Location>();
					
					HashSet<String> squareIds = new HashSet<String>();
					HashSet<String> newSquares = new HashSet<String>();
					Cursor cursor = null;

					boolean squaresFetched = false;
					boolean bFound = false;
					do
					{
						Log.v("WORK: radius="+nRadiusMeters);
						
						// The radius doubles from 200 m here.
						HashSet<String> squareIdsNew = GeoManager.getNearestSquares(loc.getLatitude(), loc.getLongitude(), nRadiusMeters, 20);
						
						// A set of 300 or more squares is never queried, so the cursor stays the
						// one from the previous pass.
						if (!((squareIds.size() > 0) && (squareIdsNew.size() == squareIds.size()))&&(squareIdsNew.size() < MAX_SQUARES_FETCH))
						{
							squareIds.clear();
							squareIds.addAll(squareIdsNew);
							if (cursor != null) cursor.close();
							cursor = cacheDb.getReadSquaresCursor(squareIds, 0);
						}
						
						// squares that are not stored locally yet
						newSquares.clear();
						// Every candidate starts as missing; each row read from the cache removes
						// its id, and what is left has to be fetched.
						newSquares.addAll(squareIdsNew);
						
						if (cursor.moveToFirst())
						{
							int squareIdIndex = cursor.getColumnIndex("square_id"),
									messageIndex = cursor.getColumnIndex("square");
							do
							{
								try
								{
									// A row that fails to parse is logged and skipped, and the
									// scan goes on with the next row.
									Square sqd = new Square(new JSONObject(cursor.getString(messageIndex)));
									for (String key: sqd.oPointsList)
									{
										Point hsp = sqd.oPoints.get(key);

										Location location = hsp.getLocation();
										
										if (location.distanceTo(loc) < nRadiusMeters )
										{
											if (hsp.nType == 0)
											{
												pointsOpen.add(location);
											}
											else if ((hsp.nType == 1)||(hsp.nType == 2))
											{
												pointsGood.add(location);
											}
											else if (hsp.nType == 3)
											{
												pointsPoorWEP.add(location);
											}
										}
									}
								}
								catch (Exception e) { e.printStackTrace(); }
								try
								{
									newSquares.remove(cursor.getString(squareIdIndex));
								}
								catch (Exception e) { e.printStackTrace(); }
								
							} while(cursor.moveToNext());
						}
						if (newSquares.size() > 0)
						{
							// The fetch runs on its own thread. Counting it as found ends the loop
							// at once, so the widget draws the local points now and redraws after
							// the fetch broadcasts UPDATE_MAP_WIDGET.
							fetchSquares(context, newSquares);
							squaresFetched = true;
						}
						bFound = (pointsGood.size() > 0)||(pointsPoorWEP.size() > 0)||(pointsOpen.size() > 0)||(squaresFetched);

						if (!bFound)
							nRadiusMeters *= 2;
						
						// For example, with nothing cached nearby and no fetch needed, the radius
						// grows 200, 400, 800 and so on until the candidate set reaches 300, and
						// then whatever was found is drawn.
						if (bFound || (squareIdsNew.size() >= MAX_SQUARES_FETCH))
						{
							appendMarkers(sb, 1, pointsGood);
							appendMarkers(sb, 3, pointsPoorWEP);
							appendMarkers(sb, 0, pointsOpen);
							cursor.close();
							break;
						}
					}
					while(true);
					
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		sb.append("&sensor=true");
		sb.append("&key=YOUR_API_KEY");

		Log.i("LINK: "+sb.toString());

		return sb.toString();
	}
	

	/**
	 * Adds one "&markers=" parameter with the group's icon, followed by the points, each set off
	 * by %7C, the URL-encoded '|'. An empty list or an unknown type adds nothing.
	 */
	private void appendMarkers(StringBuilder sb, int markerType, ArrayList<Location> points)
	{
		if ((points == null)||(points.size()==0)) return;
		switch (markerType)
		{
			case -1:
				sb.append("&markers=icon:http://static.example/pin-myloc.png");
				break;
			case 0:
				sb.append("&markers=icon:http://static.example/pin-gray.png");
				break;
			case 1:
			case 2:
				sb.append("&markers=icon:http://static.example/pin-green.png");
				break;
			case 3:
				sb.append("&markers=icon:http://static.example/pin-orange.png");
				break;
			default:
				return;
		}

		// keep the URL within the static map length limit
		for (Location point: points)
			if (sb.toString().length() < 1960)
				sb.append("%7C").append(point.getLatitude()).append(",").append(point.getLongitude());
			else 
				break;
	}

	/**
	 * Fixes older than five minutes are dropped, and the newer of the GPS and network fixes wins.
	 * For example, GPS at 2 min old and network at 1 min old gives the network fix.
	 */
	private Location getLastLocation(Context context)
	{
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		Location locGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if ((locGps != null)&&(locGps.getTime() < Dates.getTimeNow() - 5*60*1000))
			locGps = null;
			
		if ((locNet != null)&&(locNet.getTime() < Dates.getTimeNow() - 5*60*1000))
			locNet = null;

		Location location = null;
		if ((locGps == null)&&(locNet != null)) location = locNet;
		else if ((locGps != null)&&(locNet == null)) location = locGps;
		else if ((locGps != null)&&(locNet != null)) 
			location = (locNet.getTime() < locGps.getTime()) ? locGps : locNet;
		else 
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// With no usable fix, a single fix from each provider is requested at most once every
			// ten minutes. Each is delivered through refreshIntent, which redraws the widget, and
			// null is returned meanwhile.
			if ((!settings.contains("map_provider_ask_loc"))||
					(settings.getLong("map_provider_ask_loc", 0) < Dates.getTimeNow() - 10*60*1000))
			{
				
				settings.edit().putLong("map_provider_ask_loc", Dates.getTimeNow()).commit();
				lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, refreshIntent(context));
				lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, refreshIntent(context));
			}
		}
		
		return location;
	}
	
	public void refreshWidgets(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) 
	{
		// Returns at once when no widgets are placed or another refresh is still running.
		if (appWidgetIds.length == 0) return; // NO WIDGETS TO UPDATE
		if (refreshing) return;
		refreshing = true;
		
		final Looper uiLooper = Looper.getMainLooper();

		new Thread(new Runnable() 
		{
			public void run() 
			{
				RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_map);
				InputStream stream = null;
				try
				{
					// The first update hides the refresh button while work is in progress; the
					// finally block shows it again and pushes the final views.
					updateViews.setViewVisibility(R.id.btn_refresh, View.GONE);
					updateViews.setOnClickPendingIntent(R.id.im_map, mapIntent(context));
					updateViews.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent(context));
					new Handler(uiLooper).post(new Runnable()
					{
						@Override
						public void run() 
						{
							// updates widgets
							AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, updateViews);
						}
					});

					//set image
					Location loc = getLastLocation(context);
					// The GPS-lost image is shown when there is no current fix and the carried
					// location is missing or more than an hour old. A fresher carried location
					// leads instead to buildMapUrl(null), a map without markers.
					if (((loc == null)&&(lastLocation != null)&&(lastLocationTime < Dates.getTimeNow() - 60*60*1000))||
							((loc == null)&&(lastLocation == null)))
					{
						updateViews.setImageViewResource(R.id.im_map, R.drawable.error_gpslost);
					}
					else
					{	
						// The image is downloaded on this worker thread; only the widget updates
						// are posted to the main looper.
						URL url = new URL(buildMapUrl(context, loc));
						URLConnection connection = url.openConnection();
						stream = connection.getInputStream();
						Bitmap bmp = BitmapFactory.decodeStream(stream);
						updateViews.setImageViewBitmap(R.id.im_map, bmp);

						// The time label is set only after an image has been downloaded and
						// decoded without an exception.
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yy", Locale.getDefault());
						updateViews.setTextViewText(R.id.tv_time, sdf.format(new Date()));
					}
					
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					try { if (stream != null) stream.close(); } catch (IOException e) {}
					updateViews.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
					new Handler(uiLooper).post(new Runnable()
					{
						@Override
						public void run() 
						{
							try {
								// updates widgets
								AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, updateViews);
							} catch (Exception e) 
							{
							}
						}
					});
					// Cleared right after the final update is posted, so a new refresh may start
					// before that update has run.
					refreshing = false;
					
				}
			}
		}).start();
	}

	private void fetchSquares(final Context context, final HashSet<String> newSquares) 
	{
		// A null or empty set does nothing; otherwise the network work runs on a new thread.
		if ((newSquares == null)||(newSquares.size()<=0)) return;
		new Thread(new Runnable() {

					public void run() 
					{
						String[] asResponses = postRequests(buildRequests(newSquares));

						try 
						{
							if (asResponses != null) 
							{
								// A response that fails to parse, such as the "" returned on
								// failure, ends the loop through the JSONException, and then no
								// redraw broadcast is sent.
								for (String sResp: asResponses)
									storeMessages(context, new JSONObject(sResp));
								context.sendBroadcast(new Intent("com.ixmeno.wifil.intents.UPDATE_MAP_WIDGET").setClass(context, MapProvider.class));
							}
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				}).start();
		
	}

	private void storeMessages(Context context, JSONObject json) 
	{
		try {
			// A missing "messages" array fails on its first use and is caught below, so nothing is
			// stored.
			JSONArray messages = json.optJSONArray("messages");
			
			for (int i = 0; i < messages.length(); i++) 
			{
				JSONObject jMessage = messages.getJSONObject(i);
				String square = jMessage.getString("square");
				int flags = jMessage.getInt("flags");
				// derive the marker type from the square's flags
				int markerType;
				// The flag bits are tested in order: flags 5 gives 0 because bit 1 comes first, 12
				// gives 1, 24 gives 2, and 8 alone falls through to 0.
				if ((flags & 1) == 1)
				{
					markerType = 0;
				}
				else if ((flags & 4) == 4)
				{
					markerType = 1;
				}
				else if (((flags & 8) == 8)&&
						(flags & 16) == 16)
				{
					markerType = 2;
				}
				else
				{
					markerType = 0;
				}

				String sMessage = jMessage.toString();
				// The whole message is stored as JSON text together with the marker type derived
				// from its flags.
				DbGeoCache.getInstance(context).insertSquare(square, sMessage, markerType);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
}
