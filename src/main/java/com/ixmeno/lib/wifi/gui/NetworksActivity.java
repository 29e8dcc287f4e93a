/*
 * Lists the Wi-Fi networks in the background service's latest scan, followed by map points from
 * nearby squares that are not in that scan, filtered by an "all" or "open" mode. Service
 * "networks" messages go to updateNetworks, which rebuilds the network sets and moves any point
 * whose SSID is now scanned out of the point sets. Location updates request nearby squares, and
 * each delivered square adds its points through squareListener. refreshList then rebuilds the
 * adapter from the sets that match the mode. While the activity is resumed, a timer thread calls
 * updateVisibleIcons every 100 ms to redraw the compass arrows on point rows, posting view changes
 * to the main thread; updateNetworks, refreshList and updateVisibleIcons synchronize on the
 * activity because they share these collections.
 */
package com.ixmeno.lib.wifi.gui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.common.ServiceClient.ClientType;
import com.ixmeno.lib.common.ServiceClient.ServiceListener;
import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.IxmenoServiceBase.EConnectionStatus;
import com.ixmeno.lib.service.IxmenoServiceBase.ENetworkStatus;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdsHelper;
import com.ixmeno.lib.wifi.gui.common.GrandActivity2PB;
import com.ixmeno.lib.wifi.gui.common.MenuPopupWindow;
import com.ixmeno.lib.wifi.gui.items.ItemFactoryWifi;
import com.ixmeno.lib.wifi.gui.items.ItemWifiNetwork;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.service.GeoUnit;
import com.ixmeno.lib.wifi.utils.GetAddressesRunnable;
import com.ixmeno.lib.wifi.utils.OrientationUnit;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.WifiActivityListener;
import com.ixmeno.lib.wifi.utils.map.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Square;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworksActivity extends GrandActivity2PB
{
	private GeoManager squareLoader;
	private ServiceClient serviceClient;
	private GeoUnit locationProvider;
	private OrientationUnit compassProvider;
	private WifiActivityListener networkStateMonitor;
	private Location location;
	private Mode mode;
	private View allButton, openButton;
	private ListView listView;
	private Timer timer;
	private boolean menuShowing = false;
	
	
	/**
	 * Networks from the latest scan, keyed by item key. signalComparator reads levels from here,
	 * so a key must be put into this map before it is added to allNetworks or openNetworks.
	 */
	private volatile HashMap<String, Item> networksBySsid = new HashMap<String, Item>();
	/**
	 * Map points keyed by SSID. The shown code only adds to this map and never removes from it.
	 * distanceComparator reads fDist from here.
	 */
	private volatile HashMap<String, Item> pointsBySsid = new HashMap<String, Item>();
	/**
	 * openNetworks is the subset of allNetworks shown in open mode. Both are ordered strongest
	 * signal first.
	 */
	private volatile TreeSet<String> openNetworks, allNetworks;
	/**
	 * Points whose SSID is not in the current scan, so a network and its point are never listed
	 * twice.
	 */
	private volatile TreeSet<String> openPoints, allPoints;
	/**
	 * Points held back because their network is in the current scan. updateNetworks puts them back
	 * into the point sets before it checks them against each new scan.
	 */
	private volatile HashSet<String> openPointsVisible, pointsVisible;
	/**
	 * The ids from the previous request are passed back to requestNearestSquares, and the returned
	 * set replaces them.
	 */
	private HashSet<String> nearbySquareIds;

	/**
	 * Limits the low-compass-accuracy toast to one every 10 seconds.
	 */
	private long lastToastTime = 0;
	PermissionHelper permissions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_networks);
		listView = (ListView) findViewById(android.R.id.list);
		
		// A TreeSet sorts each key only on insertion, so later level changes do not reorder it.
		// updateNetworks clears and refills these sets on every scan for that reason.
		openNetworks = new TreeSet<String>(signalComparator);
		allNetworks = new TreeSet<String>(signalComparator);

		openPoints = new TreeSet<String>(distanceComparator);
		allPoints = new TreeSet<String>(distanceComparator);

		openPointsVisible = new HashSet<String>();
		pointsVisible = new HashSet<String>();

		nearbySquareIds = new HashSet<String>();
				
		serviceClient = new ServiceClient(this, ClientType.CUT_GUI);
		serviceClient.addListener(serviceListener);
		
		squareLoader = new GeoManager(this);
		squareLoader.setOnSquareGetListener(squareListener);
		
		networkStateMonitor = new WifiActivityListener(this);
		networkStateMonitor.setOnNetworkStateListener(networkStateListener);
		
		super.onCreate(savedInstanceState);
		initList(android.R.id.list);
		
		allButton = findViewById(R.id.btn_all);
		openButton = findViewById(R.id.btn_open);
		
		if (savedInstanceState != null)
		{
			// The mode is restored from the ordinal written in onGetState, so reordering the Mode
			// constants changes which mode comes back after a restart.
			mode = Mode.values()[savedInstanceState.getInt("mode")];
		}
		else
		{
			mode = Mode.M_OPEN;
		}
		updateModeButtons();
		
		allButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mode != Mode.M_ALL)
				{
					mode = Mode.M_ALL;
					updateModeButtons();
					refreshList();
				}
			}
		});

		openButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mode != Mode.M_OPEN)
				{
					mode = Mode.M_OPEN;
					updateModeButtons();
					refreshList();
				}
			}
		});
				findViewById(R.id.btn_back).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {finish();}
				});
				findViewById(R.id.btn_menu).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {showRefreshMenu(v);}
				});
				// An interstitial is shown only when the "show_ads" extra is true and no ad-free
				// purchase is recorded.
				if(getIntent() != null && !SettingsCommon.bNoAdvPurchased &&
						getIntent().getExtras() != null &&
					getIntent().getExtras().getBoolean("show_ads", false))
				{
					if(SettingsCommon.toLog) Toast.makeText(this, "getBoolean map", Toast.LENGTH_SHORT).show();
					new AdsHelper(this).showInterstitial();
				}


				permissions = new PermissionHelper(this);
				// Without coarse location no GeoUnit is created here. One is created later, either
				// in onActivityResult after the user grants the permission or in onResume.
				if (!permissions.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					permissions.requestPermissionsArray(CommonData.LOCATION, "networks_activity");
				}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a granted location permission, starts location updates and sends
		// INTENT_PERMISSIONS_UPDATED through the local broadcast manager. super is called for
		// every request code.
		if (requestCode == CommonData.ACTIVITY_REQUEST_CODE) {
			String result = data.getStringExtra("perm_answer");
			if (permissions.getPermissionFromResponce(result, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				locationProvider = new GeoUnit(this, true);
				locationProvider.setOnUpdateLocationListener(locationListener);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Intents.INTENT_PERMISSIONS_UPDATED));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void updateModeButtons()
	{
		allButton.setSelected(mode == Mode.M_ALL);
		openButton.setSelected(mode == Mode.M_OPEN);
	}

	@Override
	protected void onGetState(Bundle outState)
	{
		outState.putInt("mode", mode.ordinal());
		super.onGetState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		showRefreshMenu(findViewById(R.id.btn_menu));
		
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        EventCollector.createGAEvent("act.open", "nets", null, 0);
	}
	
	@Override
	protected void onResume()
	{
		
		networkStateMonitor.resume();
		
		// Marks the GUI as needing networks ("1"; onPause sends "0"), then asks for the current
		// list and a new scan. The reply arrives as a "networks" message.
		serviceClient.send("gui needs networks", "1", null);
		serviceClient.send("get networks", null, null);
		serviceClient.send("rescan", null, null);

		if (permissions.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			// The provider is created only once per resume and only with the permission, because
			// onPause destroys it and sets the field to null.
			if (locationProvider == null) {
				locationProvider = new GeoUnit(this, true);
				locationProvider.setOnUpdateLocationListener(locationListener);
			}
		}
		
		// The compass is created on each resume and destroyed in onPause. updateVisibleIcons
		// returns early while it is null.
		compassProvider = new OrientationUnit(this, SensorManager.SENSOR_DELAY_NORMAL);
		compassProvider.setOnEventListener(compassListener);
		
		super.onResume();
		
		// The first run comes after 300 ms and then every 100 ms on the Timer's own thread, which
		// is why updateVisibleIcons changes views only through Handler posts.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				updateVisibleIcons();
			}
		}, 300, 100);
	}

	@Override
	protected void onPause()
	{
		networkStateMonitor.pause();
		
		serviceClient.send("gui needs networks", "0", null);
		// The provider is null when location permission was never granted.
		if(locationProvider != null)
		{
			locationProvider.destroy();
			locationProvider = null;
		}
		compassProvider.destroy();
		compassProvider = null;
		
		timer.cancel();
		timer = null;

		super.onPause();

	}

	@Override
	protected void onDestroy()
	{
		serviceClient.disconnect();
		squareLoader.destroy();
		
		super.onDestroy();
	}

	@Override
	protected void onNotify(String action, EConnectionStatus connectionState, String ssid, String password, long isPrivate, long seek)
	{
		// Connect requests are forwarded to the service with the password and a boolean private
		// flag (true for any isPrivate greater than 0). Every other action goes to the base class.
		if (action.equals("connect network"))
		{
			Bundle extras = new Bundle();
			extras.putString("pwd", password);
			extras.putBoolean("private", isPrivate > 0);
			serviceClient.send("connect network", ssid, extras);
		}
		else
			super.onNotify(action, connectionState, ssid, password, isPrivate, seek);
	}
	
	ServiceListener serviceListener = new ServiceListener()
	{
		@Override
		public void onServiceMessage(String action, String ssid, Bundle extras)
		{
			// Only "networks" messages are handled. Their list comes under "oNetworks" and
			// replaces the current scan.
			if(action.equals("networks"))
			{
				ArrayList<Bundle> networks = extras.getParcelableArrayList("oNetworks");
				updateNetworks(networks);
				refreshList();
			}
		}
	};
	
	private OrientationUnit.OnEventListener compassListener = new OrientationUnit.OnEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// The toast appears only when accuracy is below 2, the activity is not finishing, at
			// least 10 s have passed since the last toast, and there is a point whose arrow
			// depends on the compass. For example, accuracy 1 at 15000 ms after a toast at 0 shows
			// it again.
			if(accuracy < 2 && NetworksActivity.this != null && !isFinishing() && System.currentTimeMillis() - lastToastTime > 10000 && allPoints.size() > 0)
			{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.compass_accuracy_low, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView imgView = new ImageView(getApplicationContext());
				imgView.setImageResource(R.drawable.compass_calibrate);
				// The calibration image is inserted at index 0 of the toast layout, ahead of the
				// text.
				toastView.addView(imgView, 0);
				
				toast.show();
				lastToastTime = System.currentTimeMillis();

			}
		}
		@Override
		public void onChange()
		{
			
		}
	};
	
	WifiActivityListener.OnNetworkStateListener networkStateListener = new WifiActivityListener.OnNetworkStateListener()
	{
		@Override
		public void onNetworkState(String ssid, ENetworkStatus state, int level)
		{
			Log.d("NETWORK STATE: " + ssid + " - " + level + " - " + state);
			// The loop stops after the first matching network row, so later rows whose keys also
			// contain the SSID are left as they are.
			for(int i = 0; i < adapter.size(); i ++)
			{
				Item entry = adapter.get(i);
				if(entry.getType() == ItemFactoryWifi.IT_WIFI_NETWORK)
				{
					ItemWifiNetwork item = (ItemWifiNetwork) entry;
					// Because && binds tighter than ||, a null SSID matches any network row only
					// when the state is NS_NOT_CONNECTED. A non-null SSID matches rows whose key
					// contains it.
					if(ssid == null && state == ENetworkStatus.NS_NOT_CONNECTED || ssid != null
							&& item.getKey().contains(ssid))
					{
						// A status change is applied first and returns at once. The level is
						// updated only when the status is null or already equal.
						if(state != null && item.getStatus() != state)
						{
							item.setStatus(state);
							adapter.notifyDataSetChanged();
							return;
						}
						if(ssid != null)
						{
							if(level > -200 || item.getKey().contains(ssid))
							{
								item.setLevel(level);
								adapter.notifyDataSetChanged();
								return;
							}
						}
					}
				}
			}
		}
	};
	
	GeoUnit.OnUpdateLocationListener locationListener = new GeoUnit.OnUpdateLocationListener()
	{
		@Override
		public void onUpdateLocation(Location newLocation)
		{
			Log.d("Event: update location");
			// Locations more than 60 s old are dropped. For example, one stamped 90 s ago leaves
			// location unchanged and requests no squares.
			if(newLocation.getTime() < System.currentTimeMillis() - 60000)
			{
				Log.d("Event: location is old");
				return;
			}
			location = newLocation;
			updateNearest();
		}
	};
	
	private volatile GeoManager.OnSquareGetListener squareListener = new GeoManager.OnSquareGetListener()
	{
		@Override
		public void onSquareGet(Square square)
		{
			Log.d("got square: " + square.sId);
			// GetAddressesRunnable for the square starts on its own thread before the points are
			// registered.
			loadSquare(square);
			for(String key: square.oPointsList)
			{
				Point point = square.oPoints.get(key);
				// Points with an empty SSID are skipped, so they never reach the lists.
				if(!TextUtils.isEmpty(point.oID.sSSID))
				{
					pointsBySsid.put(key, point);
	    			Log.d("add point " + key);
					// A point whose network is in the current scan goes to pointsVisible rather
					// than allPoints, so it is not listed twice.
					if(networksBySsid.containsKey(key))
					{
						Log.d("is visible");
						pointsVisible.add(key);
					}
					else
					{
						Log.d("to show");
						allPoints.add(key);
					}
					
					// Points of type 1 or 2 are the ones counted as open for the open-mode list.
					if(point.nType == 1  || point.nType == 2)
					{
						if(networksBySsid.containsKey(key))
						{
							openPointsVisible.add(key);
						}
						else
						{
							openPoints.add(key);
						}
					}
				}
			}
			refreshList();
		}
	};
	
	private void updateNearest()
	{
		Log.d("GET NEAREST.");
		// Called only after location is assigned, so it is never null here. The radius is 150 in
		// whatever unit GeoManager uses.
		nearbySquareIds = squareLoader.requestNearestSquares(location.getLatitude(), location.getLongitude(), 150, nearbySquareIds);
	}

	private synchronized void updateNetworks(ArrayList<Bundle> networks)
	{
		AtomicReference<String> currentSsid = new AtomicReference<String>();
		AtomicReference<ENetworkStatus> currentState = new AtomicReference<ENetworkStatus>();
		AtomicReference<Integer> currentLevel = new AtomicReference<Integer>();
		// Fills the three references with the monitor's current SSID, status and level.
		// currentSsid stays null when there is no current network.
		networkStateMonitor.getCurrentNetworkState(currentSsid, currentState, currentLevel);
		
		// The network sets are rebuilt from scratch on every scan message.
		networksBySsid.clear();
		allNetworks.clear();
		openNetworks.clear();
		
		// points whose networks were visible go back to the point lists
		for(String s: pointsVisible)
		{
			allPoints.add(s);
		}
		for(String s: openPointsVisible)
		{
			openPoints.add(s);
		}
		// The visible sets are emptied so that the loop below rebuilds them against the new scan
		// only.
		pointsVisible.clear();
		openPointsVisible.clear();
		
		for(Bundle bundle: networks)
		{
			ItemWifiNetwork item = new ItemWifiNetwork(bundle);
			String ssid = item.getKey();
			// The current network row takes its status and level from the monitor instead of the
			// scan bundle. The match uses contains, not equality.
			if(currentSsid.get() != null && ssid.contains(currentSsid.get()))
			{
				item.setStatus(currentState.get());
				item.setLevel(currentLevel.get().intValue());
			}
			// Networks weaker than MINIMAL_SIGNAL_LEVEL_TO_SHOW are dropped, except the current
			// network.
			if(item.getLevel() < SettingsWifi.MINIMAL_SIGNAL_LEVEL_TO_SHOW && (currentSsid.get() == null || !ssid.contains(currentSsid.get())))
			{
				continue;
			}
			// Putting the item into the map before adding it to allNetworks lets signalComparator
			// find its level. Otherwise it would sort as missing.
			networksBySsid.put(ssid, item);
			allNetworks.add(ssid);
			if(allPoints.contains(ssid))
			{
				allPoints.remove(ssid);
				pointsVisible.add(ssid);
			}
			// A closed network with no password is kept out of openNetworks unless it
			// is the current one.
			if(!item.isPasswordPresent() && !item.isOpen() && (currentSsid.get() == null || !ssid.contains(currentSsid.get())))
			{
				continue;
			}
			// Open networks, networks with a stored password, and the current network reach this
			// line.
			openNetworks.add(ssid);
			if(openPoints.contains(ssid))
			{
				openPoints.remove(ssid);
				openPointsVisible.add(ssid);
			}
		}
	}

	private synchronized void refreshList()
	{
		// While a row popup menu is showing, rebuilds are skipped. The menu's click and dismiss
		// handlers clear menuShowing and refresh.
		if(!menuShowing)
		{
		clear();		
			TreeSet<String> needNetworks = mode == Mode.M_ALL? allNetworks : openNetworks;
			TreeSet<String> needPoints = mode == Mode.M_ALL? allPoints : openPoints;
			// The counter includes networks as well as points. With 15 networks, 6 points follow
			// (the count reaches 21). With 25 networks, one point is still added before the break.
			int pointsShown = 0;
			
			for(Iterator<String> iter = needNetworks.iterator(); iter.hasNext();)
			{
				String s = iter.next();
				try
				{
					// A row that fails to add is logged and skipped, so the rest of the list is
					// still built.
					adapter.addItem(networksBySsid.get(s));
					pointsShown ++;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			for(Iterator<String> iter = needPoints.iterator(); iter.hasNext();)
			{
				try
				{
					String s = iter.next();
					adapter.addItem(pointsBySsid.get(s));
					pointsShown ++;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(pointsShown > 20) break;
			}
		
		adapter.notifyDataSetChanged();
		}
	}
	
	
	protected synchronized void updateVisibleIcons()
	{
		// Returns early when there are no hidden points or while the compass is paused.
		if(allPoints.size() == 0 || compassProvider == null) return;

		float azimut = compassProvider.getCurrentAzimuth();
		
		HashSet<String> showed = new HashSet<String>();
		
		// Collects the keys of point rows whose calculateLocationFrom returns true for the current
		// location and azimuth. Only those rows are redrawn below.
		for(int i = 0; i < adapter.size(); i ++)
		{
			Item entry = adapter.get(i);
			if(entry.getType() == ItemFactoryWifi.IT_WIFI_POINT)
			{
				Point item = (Point) entry;
				if(item != null && item.calculateLocationFrom(this, location, azimut))
				{
					showed.add(item.getKey());
				}
			}
		}

		// Only rows with an attached view are updated. Their ItemTag holds the Point.ViewHolder
		// for the row.
		for(int i = 0; i < listView.getChildCount(); i ++)
		{
			try
			{
				View view = listView.getChildAt(i);
				ItemTag entry = (ItemTag) view.getTag();
				if(entry.nType == ItemFactoryWifi.IT_WIFI_POINT)
				{
					String ssid = ((Point.ViewHolder)entry.oViewHolder).sKey;
					if(showed.contains(ssid))
					{
						Point point = (Point) pointsBySsid.get(ssid);
						if(point != null)
						{
							ImageView imView = ((Point.ViewHolder)entry.oViewHolder).oImArrow;
							if(imView != null) setImageOnMain(imView, point.oArrow);
							// bIsNewAddress is cleared after posting, so each new address is
							// written to its row only once.
							if(point.bIsNewAddress)
							{
								setTextOnMain(((Point.ViewHolder)entry.oViewHolder).oTvAddr, point.sShortAddress);
								point.bIsNewAddress = false;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setImageOnMain(final ImageView imageView, final Drawable drawable)
	{
		// Posts to the main looper because this is called from the timer thread.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageDrawable(drawable);
			}
		});
	}


	private void setTextOnMain(final TextView textView, final String label) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				textView.setText(label);
			}
		});
	}

	@Override
	protected void onEntryClick(ItemTag entry)
	{
		switch (entry.nType)
		{
	       case ItemFactoryWifi.IT_WIFI_NETWORK:
	    			ItemWifiNetwork info = ((ItemWifiNetwork)entry.oItem);
	    			// Rows that are connected or connecting return before super.onEntryClick is
	    			// reached.
	    			if(info.getStatus() == ENetworkStatus.NS_CONNECTED || info.getStatus() == ENetworkStatus.NS_CONNECTING)
	    			{
	    				return;
	    			}
	    			// Networks with a password or open ones connect directly. Others open
	    			// PasswordActivity first.
	    			if(info.isPasswordPresent() || info.isOpen())
	    			{
	    				serviceClient.send("connect open", info.getKey(), null);
	    			}
	    			else
	    			{
	    				startForm(PasswordActivity.class, "run", info.getKey(), null, -1, -1);
	    			}
		       break;
		       
	       default:
	    	   break;
		}
		// Reached for every other row, including rows that are not networks.
		super.onEntryClick(entry);
	}
	
	public void onBtnActionClick(final View v)
	{
		// Each menu entry is a string resource id that serves as both caption and tag, so the
		// click handler compares tags against those ids.
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		// The row's ItemTag is stored as the tag of the button's parent view.
		View view = (View) v.getParent();
		final ItemTag entry = (ItemTag) view.getTag();
		if(entry.nType == ItemFactoryWifi.IT_WIFI_NETWORK)
		{
			ItemWifiNetwork info = ((ItemWifiNetwork)entry.oItem);
			// Connect appears only for a disconnected network, share only when no password is
			// stored, and forget always. The last two entries appear only when the network is also
			// a map point.
			if (info.getStatus() == ENetworkStatus.NS_NOT_CONNECTED)
			{
				menuItems.add(R.string.networks_menu_connect);
			}
			if (!info.isPasswordPresent())
			{
				menuItems.add(R.string.networks_menu_share);
			}
			menuItems.add(R.string.networks_menu_forget);

			if(pointsBySsid.containsKey(info.getKey()))
			{
				menuItems.add(R.string.networks_menu_goto_map);
				menuItems.add(R.string.networks_menu_review);
			}
		}
		else if(entry.nType == ItemFactoryWifi.IT_WIFI_POINT)
		{
			menuItems.add(R.string.networks_menu_goto_map);
			menuItems.add(R.string.networks_menu_review);
		}

		String[] captions = new String[menuItems.size()];
		int[] tags = new int[menuItems.size()];
		for(int i = 0; i < menuItems.size(); i ++ )
		{
			tags[i] = menuItems.get(i);
			captions[i] = getString(tags[i]);
		}

		MenuPopupWindow popupWindow = new MenuPopupWindow(this, R.layout.menu_common, R.layout.menu_item_left, captions, null, tags, -1);
		popupWindow.setOnClick(new MenuPopupWindow.OnClick()
		{
			@Override
			public void onClick(View v)
			{
				// The tag is the Integer resource id that was set in tags.
				int selected = (Integer) v.getTag();
				Log.d("SELECTED ITEM " + selected);
				if(selected == R.string.networks_menu_connect)
				{
					ItemWifiNetwork info = ((ItemWifiNetwork)entry.oItem);
					if(info.isPasswordPresent() || info.isOpen())
					{
						serviceClient.send("connect open", ((ItemWifiNetwork)entry.oItem).getKey(), null);
					}
					else
					{
						startForm(PasswordActivity.class, "run", ((ItemWifiNetwork)entry.oItem).getKey(), null, -1, -1);
					}
				}
				else if(selected == R.string.networks_menu_share)
				{
					// Opens the same form as the connect path, except that it passes 1 where
					// connect passes -1.
					startForm(PasswordActivity.class, "run", ((ItemWifiNetwork)entry.oItem).getKey(), null, 1, -1);
				}
				else if(selected == R.string.networks_menu_review)
				{
					// Does nothing when no map point is stored for the row key.
					Point point = (Point) pointsBySsid.get(entry.oItem.getKey());
					if (point != null)
					{
						Intent intent = new Intent(NetworksActivity.this, com.ixmeno.lib.wifi.gui.map.MyReviewActivity.class);
						intent.putExtra("ssid", point.oID.sSSID);
						intent.putExtra("bssid", point.oID.sBSSID);
						startActivity(intent);
					}
				}
				else if(selected == R.string.networks_menu_goto_map)
				{
					Point point = (Point) pointsBySsid.get(entry.oItem.getKey());
					// When Play Services are unavailable, checkPlayServices has already shown a
					// dialog or a notification, and no map is opened.
					if (point != null && checkPlayServices())
					{
						Intent intent = new Intent(NetworksActivity.this, com.ixmeno.lib.wifi.gui.map.MainMapActivity.class);
						intent.setAction("goto_map");
						intent.putExtras(point.getState());
						startActivity(intent);
					}
				}
				else if(selected == R.string.networks_menu_forget)
				{
					serviceClient.send("forget network", ((ItemWifiNetwork)entry.oItem).getKey(), null);
				}
				// Any choice clears the flag and rebuilds the list, because refreshList skipped
				// rebuilds while the menu was showing.
				menuShowing = false;
				refreshList();
			}
		});
		popupWindow.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				menuShowing = false;
				refreshList();
			}
		});
		// Set before the menu shows, so service messages that arrive while it is open do not
		// rebuild the list under it.
		menuShowing = true;
        popupWindow.showAtLocation(v, Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
        
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);
        
        // Opens below the button when the list has room for the menu. Otherwise it moves up by the
        // button height plus the menu height. For example, list height 800, row top 700 and button
        // bottom 60 leave 40; a 200-high menu then opens above.
        if(listView.getHeight() - (view.getTop() + v.getBottom()) >= popupWindow.getMenuHeight())
        {
        	popupWindow.update(v, 0, 0, -1, -1);
        }
        else
        {
        	popupWindow.update(v, 0, -v.getHeight() - popupWindow.getMenuHeight(), -1, -1);
        }
	}

	/**
	 * Unlike the row menu, this popup does not set menuShowing, so list refreshes continue while
	 * it is open.
	 */
	private void showRefreshMenu(View anchor) {
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		menuItems.add(R.string.refresh_networks);
		String[] captions = new String[menuItems.size()];
		int[] tags = new int[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i++) {
			tags[i] = menuItems.get(i);
			captions[i] = getString(tags[i]);
		}
		MenuPopupWindow popupWindow = new MenuPopupWindow(this, R.layout.menu_common, R.layout.menu_item_left, captions, null, tags, -1);
		popupWindow.setOnClick(new MenuPopupWindow.OnClick() {
			@Override
			public void onClick(View v) {
				int selected = (Integer) v.getTag();
				Log.d("SELECTED ITEM " + selected);
				if (selected == R.string.refresh_networks) {
					// A forced exchange is sent only when there is a connected active network.
					// Otherwise a toast asks the user to check the connection.
					if (hasInternet()) {
						serviceClient.send("forced exchange", null, null);
					} else {
						Toast.makeText(NetworksActivity.this, getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);

		popupWindow.setClippingEnabled(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.update(anchor, -1, -1);
	}

	public boolean hasInternet() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports connected. Actual reachability is
		// not tested.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	protected boolean checkPlayServices()
	{
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Log.d("gplay services:" + code);
		// Returns false on any other code, after either an error dialog with request code 0
		// (recoverable) or a notification (not recoverable).
		if (code == ConnectionResult.SUCCESS)
		{
			return true;
		}
		else
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(code))
			{
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, this, 0);
				errorDialog.show();
			}
			else
			{
				String tickerText = getResources().getString(R.string.common_google_play_services_notification_ticker);
				String contentText = getResources().getString(R.string.common_google_play_services_unknown_issue);
				IxmenoServiceBase.doNotify(getApplicationContext(), tickerText, contentText);
			}
			return false;
		}
	}
	
	/**
	 * The ordinal is stored in the saved state, so the constant order matters.
	 */
	private enum Mode
	{
		M_ALL,
		M_OPEN
	};


	Comparator<String> signalComparator = new Comparator <String>()
	{
		@Override
		public int compare(String object1, String object2)
		{
			return compareSignal(object1, object2);
		}
		
	    public int compareSignal(String object1, String object2)
	    {
	    	int result = 0;
	    	// Equal keys compare as 0. A first key with no network entry gives 200, a missing
	    	// second key gives -200, and two present keys sort the stronger first. For example,
	    	// -40 against -70 gives -70 - (-40) = -30, so -40 comes first.
	    	if(object1 == null || object2 == null || !object1.equals(object2))
	    	{
	    		result = -200;
	    		ItemWifiNetwork item1 = (ItemWifiNetwork) networksBySsid.get(object1);
	    		ItemWifiNetwork item2 = (ItemWifiNetwork) networksBySsid.get(object2);
	    		if (item1 == null)
	    			result = 200;
	    		else if (item2 != null)
	    		{
	    			int signal1 = (item1 == null)? -200 : item1.getLevel();
		    		int signal2 = (item2 == null)? -200 : item2.getLevel();
	    			result = signal2 - signal1;
	    			// equal signals must not collapse two different networks into one set entry
	    			if(result == 0 && object1 != null && object2 != null) result = object1.compareTo(object2);
	    		}
	    	}
	    	return result;
	    }
	};

	Comparator<String> distanceComparator = new Comparator <String>()
	{
		@Override
		public int compare(String object1, String object2)
		{
			return compareDistance(object1, object2);
		}
	    
		public int compareDistance(String object1, String object2)
	    {
			int result = 0;
	    	// Larger fDist sorts first, and a missing point counts as distance 0. The int cast
	    	// truncates, so 10.4 against 10.9 gives 0 and falls back to name order. An exception
	    	// leaves the result at 0.
	    	if(object1 == null || object2 == null || !object1.equals(object2))
	    	{
	    		try
	    		{
					Point point1 = (Point) pointsBySsid.get(object1);
					Point point2 = (Point) pointsBySsid.get(object2);
					float dist1 = point1 == null? 0 : point1.fDist;
					float dist2 = point2 == null? 0 : point2.fDist;
					result = (int) (dist2 - dist1);
					if(result == 0) result = object1.compareTo(object2);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
	    	return result;
	    }
	};

	
	public void loadSquare(Square sq)
	{
		// Each square gets its own thread running GetAddressesRunnable with the square loader.
		new Thread(new GetAddressesRunnable(this, squareLoader, sq)).start();
	}
	

	@Override
	protected void onPacketReceived(String topic, JSONObject json) throws Exception
	{
    	// Only "map" packets without an "error" key become squares. super is called for every
    	// packet.
    	if(topic.equals("map") && !json.has("error"))
    	{
    		Square sq_data = new Square(json);
    		int squareMode = 0;
    		try
    		{
	        	if(json.has("flags"))
	        	{
	        		// Bit 1 selects mode 0. Otherwise bit 4 selects 1. Otherwise bits 8 and 0x10
	        		// together select 2, and anything else stays 0. For example, 0x18 gives 2,
	        		// 0x08 gives 0, and 5 gives 0 because bit 1 is checked first.
	        		int flags = json.getInt("flags");
	        		if((flags & 1) == 1)
	        		{
	        			squareMode = 0;
	        		}
	        		else if((flags & 4) == 4)
	        		{
	        			squareMode = 1;
	        		}
	        		else if((flags & 8) == 8 && (flags & 0x10) == 0x10)
	        		{
	        			squareMode = 2;
	        		}
	        	}
    		}
    		catch(JSONException e)
    		{
    			e.printStackTrace();
    		}
    		sq_data.setPointShowMode(squareMode);
	    	squareLoader.injectSquare(sq_data);
    	}
		super.onPacketReceived(topic, json);
	}

}
