/*
 * Runs the main portal screen: a slide-down menu that opens the map, network list, speed test,
 * settings and help, plus a Wi-Fi toggle, a rating prompt, ad removal and a compass arrow that
 * points at the nearest known access point. While the Wi-Fi button is in WS_SEARCH, startCompass
 * starts location and orientation listeners and four timers. Each usable location runs
 * updateNearest on a worker thread, which asks GeoManager for squares, and squareCallback fills
 * nearbyPoints under pointsLock. A 100 ms timer then runs updateArrow, which picks the closest
 * point and rotates and pads the arrow and label on the UI thread. handlePendingIntent reads
 * notification extras, and notifyPending opens the target screen once the splash dialog is out of
 * the way.
 */
package com.ixmeno.lib.wifi.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Images;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdsHelper;
import com.ixmeno.lib.wifi.gui.ar.ARActivity;
import com.ixmeno.lib.wifi.gui.common.FilteredWifiButton;
import com.ixmeno.lib.wifi.gui.common.GrandActivity2PB;
import com.ixmeno.lib.wifi.gui.common.WifiButton;
import com.ixmeno.lib.wifi.gui.map.MainMapActivity;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.service.ForcedExchange;
import com.ixmeno.lib.wifi.service.GeoUnit;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.speedtest.SpeedTestManager;
import com.ixmeno.lib.wifi.utils.DelayedStarter;
import com.ixmeno.lib.wifi.utils.OrientationUnit;
import com.ixmeno.lib.wifi.utils.ScanCache;
import com.ixmeno.lib.wifi.utils.ServerConfig;
import com.ixmeno.lib.wifi.utils.SettingsWifi;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;
import com.ixmeno.lib.wifi.utils.WifiActivityListener;
import com.ixmeno.lib.wifi.utils.map.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.PointData;
import com.ixmeno.lib.wifi.utils.map.Square;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/** Портал. Главное меню.*/
public class PortalActivity extends GrandActivity2PB implements SplashDialog.Callback
{

	/** ссылка на кнопку удаления рекламы, если она отображается */
	private TextView			removeAdView	= null;
	/** половина высоты иконки вайфай для расчета смещения стрелки компаса */
	private int wifiIconHalfHeight;
	/** тег активности для отложенного открытия */
	private String pendingTarget = "";
	
	/**
	 * Passed to openByTag as its flag argument by notifyPending, and reset to false after that
	 * call.
	 */
	private boolean pendingNotifyFlag	= false;
	
	/**
	 * Set true by handlePendingIntent when the extras carry a usable "act_pend_id". onCreate hands
	 * it to initAdsOnCreate, and onResume parses the intent again only while it is false.
	 */
	private boolean hasPendingIntent = false;
	/** контроллер стартовых событий */
	private AdsHelper startupController;
	
    /**
     * загружает квадраты и ищет в них точки
     */
    private GeoManager pointFinder;
    /** настройки приложения */
    private SharedPreferences preferences;
    /** таймер для автообновления координат местонахождения */
    private Timer locationCheckTimer;
    /** таймер для проверки точности показаний компаса */
    private Timer accuracyCheckTimer;
    /** слушатель событий компаса */
    private OrientationUnit orientationSensor;
    /** фильтр для сглаживания показаний датчика */
    private ARActivity.LowpassFilter filterX, filterY, filterZ;
    /** контейнер для показа ближайшей точки */
    private View nearestLayout;
    /** объект, запрашивающий текущие координаты местонахождения */
    private GeoUnit locationUpdater;
    /** список всех обнаруженных поблизости точек, для которых есть данные на сервере*/
    private TreeSet<PointData> nearbyPoints = new TreeSet<PointData>(new DistanceComparator());
    /** Объект для синхронизации обращений к nearbyPoints*/
    private Object pointsLock = new Object();
    /** Ближайшая точка (или нулл) */
    private PointData nearestPoint = null;
    /** Расстояние до ближайшей точки на экране, в метрах */
    private int nearestDist;

    /** ImageView со стрелочкой в середине вайфая */ 
    private ImageView arrowView;
    /** TextView с подписью ближайшей точки */
    private TextView nearestNameView, nearestDistView;
    /** Последние сведения о местоположении и место последнего поиска */
    private Location lastLocation, searchLocation;
    /** Id квадратов, запрошенных при последнем поиске */
    private HashSet<String> nearbySquareIds = new HashSet<String>();
    /** Id проверенных квадратов */
    private HashSet<String> checkedSquares = new HashSet<String>();
    /** магнитное склонение в месте последнего определения координат */
    private float magneticDeclination;
    /** таймер для обновления экрана стрелки компаса */
    private Timer compassTimer;
    /** Таймер для обновления информации о ближайшей точке */
    private Timer nearestTimer;
    /** отступ стрелки от края вайфая */
    private int arrowPadding;
    /** ширина поля с названием точки */
    private int nameWidth;
    /** высота поля с названием точки */
    private int nameHeight;
    
	/** контейнер для меню */
	private View menuFrame;
	/** контент меню */
	private View menuContent;

	/** объект, управляющий Wi-Fi подключением */
	private FilteredWifiButton oWiFiController;
	/** монитор состояния сети */
	private WifiActivityListener oNetworkMonitor;
	/**
	 * Splash shown from onStart while SettingsCommon.bSplashShown is false. The runnable posted in
	 * onResume sets it back to null after dismissing it, and whether it is null decides if
	 * notifyPending runs at once.
	 */
	private SplashDialog oSplashDialog;
	/** менеджер разрешений */
	private PermissionHelper					oPermissionChecker;
	
	// Параметры для показа поп-апа с просьбой оценить на маркете (или отправить мыло) 
	/** диалог с просьбой об оценке */
	private RelativeLayout rate_container;
	/** хранилище настроек оценки */
	private DelayedStarter rateTimeStore;
	/** Флаг бета-версии: показывает версию и трафик */
	private boolean debug = false;
	/** Анимация появления/скрытия рейтинга */
	private Animation rateAnim = null;
	private boolean isLoading = false;
	private boolean mayExit = false;
	
	/**
	 * Set when the user's tap turns Wi-Fi on from the WS_OFF state.
	 */
	private boolean wifiTurnedOnByUser = false;
	private boolean firstStart = true;
	private boolean isProgressShown = false;
	/**
	 * Set by the ads-loaded callback while the splash is showing. The runnable posted in onResume
	 * dismisses the splash only once this is true.
	 */
	private boolean splashClosed = false;
	/** искать точки в широком радиусе */
	private boolean isWideSearch = true;
	/** точность показаний датчика (-1 - нет данных) */
	private float sensorAccuracy = -1f;

    
    
    /**
     * слушатель событий WiFi контроллера. Обновляем состояние кнопки... и запустить/выключить сканирование + компас
     */
    WifiButton.OnWifiButtonClickListener wifiStateListener = new WifiButton.OnWifiButtonClickListener() {
        // по какому-то событию меняем состояние кнопки WiFi, отображаем ее...
        @Override
        public void onClick(IxmenoServiceBase.EWifiStatus p_eWifiState) {

        	WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        	// The button's current state picks the action. WS_OFF turns the radio on and shows
        	// WS_SEARCH at once, without waiting for the network monitor. WS_CONNECTED and
        	// WS_SEARCH turn it off. Any other state changes nothing here but still reaches the
        	// permission check below.
        	switch(p_eWifiState) {
				case WS_OFF:
                    oWiFiController.setStateManual(IxmenoServiceBase.EWifiStatus.WS_SEARCH);
                    wifi.setWifiEnabled(true);
                    wifiTurnedOnByUser = true;
        			break;
				case WS_CONNECTED:
				case WS_SEARCH:
	                oWiFiController.setStateManual(IxmenoServiceBase.EWifiStatus.WS_OFF);
		            wifi.setWifiEnabled(false);
		            break;
				default:
					break;
			}

            // при смене состояния вайфая заново проверим настоки на события компаса
        	if (oPermissionChecker.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION"))
        	{
                updateCompassState();

        	}else{
        		// Without the permission the compass is not touched here. onActivityResult calls
        		// updateCompassState once a granted answer returns under
        		// CommonData.ACTIVITY_REQUEST_CODE, whatever tag it carries.
        		oPermissionChecker.requestPermissionsArray(CommonData.LOCATION, "wifi_button");
        	}
        }
    };

    /** слушатель изменений состояния сети */
    WifiActivityListener.OnWifiStateListener oNetworkStateListener = new WifiActivityListener.OnWifiStateListener() {
        @Override
        public void onWifiState(IxmenoServiceBase.EWifiStatus state) {
            // Monitor changes go through setStateAuto, and then the compass is started or stopped
            // to match. Connecting to a network stops the arrow, and dropping back to search mode
            // starts it.
            oWiFiController.setStateAuto(state);
            updateCompassState();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
        SettingsCommon.bSplashShown = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The "cbRotateEnabled" preference is written false on every creation, whatever it held
        // before.
        preferences.edit().putBoolean("cbRotateEnabled", false).apply();
        startupController = new AdsHelper(this);
        // handlePendingIntent must run before initAdsOnCreate, because it sets the
        // hasPendingIntent value that call receives. Both steps happen before super.onCreate.
        handlePendingIntent();
        startupController.initAdsOnCreate(hasPendingIntent, getIntent().getExtras());
        startupController.registerCallback(new AdsHelper.adsCallback()
        {
			@Override
			public void adsLoadedCallback()
			{
				// When ads finish loading while the splash is up, only the flag is set; the
				// dismissal itself happens in the runnable posted from onResume.
				if (oSplashDialog != null && oSplashDialog.isShowing())
					try
					{
						splashClosed = true;
					} catch (Exception x)
					{
						ACRA.log.e(getClass().getSimpleName(), x.getMessage(), x);
					}
			}
        });
        Log.d("robin flag " + firstStart);
        super.onCreate(savedInstanceState);

        oPermissionChecker = new PermissionHelper (this);

        sSharedPreferences.edit().putString("image", "__").apply();
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_portal);

        removeAdView = (TextView) findViewById(R.id.tv_remove_ad);
        rateTimeStore = new DelayedStarter(getApplicationContext(), "time_to_rate");

        
        //определим версию программы
        try
        {
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	String version = pInfo.versionName;
        	// A versionName containing "beta" or "alpha" turns on debug mode. In that mode the
        	// version and server address are shown and the traffic counter in onResume is enabled.
        	// ServerConfig.update also runs when element 2 of the local and server version arrays
        	// is equal.
        	if (version.contains("beta") || version.contains("alpha"))
        	{
        		debug = true;
        		TextView tv_beta_info = (TextView)findViewById(R.id.tv_beta_info);
        		if (tv_beta_info!=null)
        			tv_beta_info.setText("ver."+version+"\n"+"srv:"+SettingsCommon.SERVER_ADDR.get());
        		
        		if (ServerConfig.getInstance(getApplicationContext()).getLocalVersion()[2]==ServerConfig.getInstance(getApplicationContext()).getServerVersion()[2])
        			ServerConfig.getInstance(getApplicationContext()).update();
        	}
        } catch (NameNotFoundException e)
        {
            // The lookup is for this app's own package; if it fails, debug simply stays false.
            e.printStackTrace();
        }
        
        removeAdView.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) 
			{
				Intent intent = new Intent(getApplicationContext(), com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity.class);
				// Request code 7 is matched in onActivityResult, where RESULT_OK hides this link
				// and calls removeAds(true).
				startActivityForResult(intent, 7);
			}
		});

		initCommonViews();

		// The Wi-Fi button must exist before onResume, which resets its filter and feeds it the
		// monitor's state.
		oWiFiController = new FilteredWifiButton(this);
		// задаем обработчик событий нажатия на кнопку WiFi
		oWiFiController.setOnClickListener(wifiStateListener);

	    menuContent = findViewById(R.id.menu_content);
	    menuFrame = findViewById(R.id.menu_frame);
	    rate_container = (RelativeLayout) findViewById(R.id.portal_rate_container);
	    
		((RatingBar)findViewById(R.id.portal_ratingbar)).setOnRatingBarChangeListener(new OnRatingBarChangeListener() {			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// A rating of 4 or more opens the store page, and anything lower opens a feedback
				// email. Both branches store the shown flag as "time_to_rate" in the "kstr"
				// preferences with a synchronous commit. The analytics value is the rating cast to
				// long, so 4.5 is sent as 4.
				if(rating >= 4){
					if (SettingsCommon.bUseGoogleAnalytics) EventCollector.createGAEvent("helpers", "ratings_request", "rate_4_5", (long)rating);
					hideRateBar();
					SettingsCommon.bRateShown = true;
					SharedPreferences mSettings = getSharedPreferences("kstr", 0);
    	            SharedPreferences.Editor editor = mSettings.edit();
    	            editor.putBoolean("time_to_rate", SettingsCommon.bRateShown);
    	            editor.commit();
					openMarketPage();
				}
				else if(rating < 4){
					if (SettingsCommon.bUseGoogleAnalytics) EventCollector.createGAEvent("helpers", "ratings_request", "rate_1_3", (long)rating);
					hideRateBar();
					// Unlike the high-rating branch, this one sets the container GONE at once,
					// before the hide animation's end listener sets it INVISIBLE.
					rate_container.setVisibility(View.GONE);
					SettingsCommon.bRateShown = true;
					SharedPreferences mSettings = getSharedPreferences("kstr", 0);
    	            SharedPreferences.Editor editor = mSettings.edit();
    	            editor.putBoolean("time_to_rate", SettingsCommon.bRateShown);
    	            editor.commit();
					sendFeedback();
				}
				}
		});
		
		findViewById(R.id.btn_show_map).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Menu entries open their screen and then close the menu; the matching main-screen
				// buttons below only open the screen.
				openMap(false);
					toggleMenu();
			}
		});
		
		findViewById(R.id.btnMap).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openMap(false);
			}
		});
		
		findViewById(R.id.btn_show_networks).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openNetworks(false);
					toggleMenu();
			}
		});
		
		
		findViewById(R.id.btnList).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The button comes back enabled as soon as openNetworks returns, since
				// startActivity does not wait for the new screen.
				v.setEnabled(false);
				openNetworks(false);
				v.setEnabled(true);
			}
		});
		
		findViewById(R.id.btnSpeed).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				openSpeedTest(false);
			}
		});
		
		findViewById(R.id.btn_show_settings).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(PortalActivity.this, PreferencesActivity.class));
					toggleMenu();
			}
		});

		findViewById(R.id.btn_show_help).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(PortalActivity.this, HelpActivity.class));
					toggleMenu();
			}
		});


		// The disclaimer entry is hidden when SettingsCommon.region equals "china", ignoring case,
		// but its click listener is still attached.
		if (SettingsCommon.region.equalsIgnoreCase("china")) {
			findViewById(R.id.btn_show_disclaimer).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_show_disclaimer).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(PortalActivity.this, DisclaimerActivity.class);
				i.putExtra("bActivated", true);
				startActivity(i);
				toggleMenu();
			}
		});
		
		findViewById(R.id.btn_exit).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// escape hatch - выбрали из меню выход: устанавливаем флаг в данные приложения и убиваем все темы
				SimpleDataWifi.getInstance(PortalActivity.this).setServiceStopped(true);
				// Plugins are disabled and IxmenoWifiService is stopped after the stopped flag is
				// saved, and only then does the activity finish.
				Plugins.setEnabled(getApplicationContext(), false);
				stopService(new Intent(getApplicationContext(), IxmenoWifiService.class));
				finish();
			}
		});
		
		findViewById(R.id.btn_open_menu).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMenu();
			}
		});
		// The l_opened overlay is visible only while the menu is open, and tapping it closes the
		// menu.
		findViewById(R.id.l_opened).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMenu();
			}
		});
				
		findViewById(R.id.btn_share).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				shareApp();
				
			}});

		// Created last. It is resumed and paused in onResume and onPause, and its state callback
		// drives both the Wi-Fi button and the compass.
		oNetworkMonitor = new WifiActivityListener(this);
		oNetworkMonitor.setOnWifiStateListener(oNetworkStateListener);
		Log.d("ONCREATE");
	}

	/**
	 * Plays the end animation and sets the container INVISIBLE only when the animation ends, so
	 * the container keeps its layout space.
	 */
	private void hideRateBar() {
		rateAnim = AnimationUtils.loadAnimation(this, R.anim.rate_container_anim_end);
		rateAnim.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				rate_container.setVisibility(View.INVISIBLE);
				
			}
		});
		
		rate_container.startAnimation(rateAnim);
	}
	

	/**
	 * Offers a plain-text share chooser whose subject and body come from string resources.
	 */
	private void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.networks_menu_share));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.link_to_app));					
		startActivity(Intent.createChooser(sharingIntent, 		
				getString(R.string.networks_menu_share)));
		
	}
	
	@SuppressLint("NewApi")
	private void openMap(boolean fromStart) {
		// The map opens only when the market type is MT_AMAZON or Google Play Services reports as
		// available; otherwise checkPlayServices shows its own error dialog.
		if (SettingsCommon.eMarket == SettingsCommon.EMarketType.MT_AMAZON || checkPlayServices(this))	{
			Log.d("Google Map intent");
     	    // Below Android M the map opens at once. From M on it opens here only when
     	    // requestPermissionsArray returns false. When it returns true, onActivityResult opens
     	    // the map once a granted answer tagged "open_map" comes back.
     	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !oPermissionChecker.requestPermissionsArray(CommonData.LOCATION, "open_map")) {
				final Intent i = new Intent(this, MainMapActivity.class);
				i.putExtra("show_ads", true);
				// Scene transition options are passed only from Jelly Bean on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
				else
					startActivity(i);
     	    }
		}
	}

	@SuppressLint("NewApi")
	private void openNetworks(boolean fromStart) {
		// Opens are counted in "nets_open_cnt", and openSpeedTest bumps the same counter, so the
		// value is the sum of both. For example, 2 list opens and 1 speed test give 3.
		int cnt = preferences.getInt("nets_open_cnt", 0);
		preferences.edit().putInt("nets_open_cnt", cnt + 1).apply();
		final Intent i = new Intent(this, NetworksActivity.class);
		i.putExtra("show_ads", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
		else 
			startActivity(i);
	}
	
	@SuppressLint("NewApi")
	private void openSpeedTest(boolean fromStart) {
		int cnt = preferences.getInt("nets_open_cnt", 0);
		preferences.edit().putInt("nets_open_cnt", cnt + 1).apply();
		
		final Intent intent = new Intent(this, SpeedTestActivity.class);
		intent.putExtra("show_ads", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
		else
			startActivity(intent);
	}


    /** слушатель событий получения данных о местопложении */
    GeoUnit.OnUpdateLocationListener locationCallback = new GeoUnit.OnUpdateLocationListener() {
        @Override
        public void onUpdateLocation(Location location) {
        	//при каждом обновлении координат обновляем данные
        	Log.d("Event: update location");
        	// Once a location exists, updates stamped more than 60 s before now are ignored, while
        	// the first location is taken whatever its age. At a current time of 1,000,000 ms the
        	// cut-off is 940,000: an update timed 930,000 is dropped and one timed 945,000 passes.
        	if (lastLocation != null && location.getTime() < (System.currentTimeMillis() - 60*1000))
        	{
        		Log.d("Event: location is old");
        		return;
        	}

        	// An update with the same timestamp as the last one would only start another worker
        	// thread for the same position.
        	if (lastLocation != null && location.getTime() == lastLocation.getTime())
        	{
        		Log.d("Event: location is same");
        		return;
        	}

        	lastLocation = location;
        	// Below 10 m/s the position is used. At or above that speed the arrow and label are
        	// hidden, matching updateArrow, which also returns early at 10 m/s or more.
        	if (lastLocation.getSpeed() < 10) {
        		Log.d("location speed is ok. searching for AP");
        		//нужно получить наклонение поля
            	new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						
						// Magnetic declination is taken for the current fix on a worker thread.
						// updateNearest is synchronized because it runs here, off the UI thread.
						GeomagneticField mag = new GeomagneticField(Double.valueOf(lastLocation.getLatitude()).floatValue(), Double.valueOf(lastLocation.getLongitude()).floatValue(), Double.valueOf(lastLocation.getAltitude()).floatValue(), lastLocation.getTime());
						// The declination is stored before updateNearest, so updateArrow can
						// correct the azimuth with it on its next tick.
						magneticDeclination = mag.getDeclination();
			            updateNearest();
					}
				}).start();
        	} else 
        	{
				// Views are hidden only while the label is visible, so repeated fast updates after
				// the first do no further view work.
				if (nearestLayout.getVisibility()==View.VISIBLE) {
					arrowView.setVisibility(View.GONE);
					nearestLayout.setVisibility(View.GONE);
					Log.d("location is too speedy ("+lastLocation.getSpeed()+"m/s)");
				}
        	}
        }
    };

    /** слушатель событий скачивания квадратов */
    private volatile GeoManager.OnSquareGetListener squareCallback = new GeoManager.OnSquareGetListener() {
		
		@Override
		public void onSquareGet(Square square)
		{
        	Log.d("got square: "+square.sId);

    		// Squares not requested by the latest updateNearest search are ignored. Accepted ones
    		// are added to checkedSquares, which is passed to the next request.
    		if (nearbySquareIds.contains(square.sId)){
				synchronized (pointsLock) {
    				checkedSquares.add(square.sId);
                	for (String key: square.oPointsList){
                		//ищем такие точки, распределяем по списку
                		Point candidate = square.oPoints.get(key);
                		// Only points with a non-empty SSID and nType 1, 2 or 3 enter
                		// nearbyPoints. When a location exists, the distance is computed first so
                		// that DistanceComparator can sort the point into place.
                		if (!TextUtils.isEmpty(candidate.oID.sSSID) && (candidate.nType == 1 || candidate.nType == 2 || candidate.nType == 3)){
    						PointData np = new PointData(key, square.sId, candidate);
    						if (lastLocation != null){
    							np.updateGetDistance(lastLocation);
    						}
    						nearbyPoints.add(np);  
    						Log.d("add point "+key);
                		}
                		
                	}
				}
    		}
		
		}
	};

	
	/** слушатель событий компаса */
    private OrientationUnit.OnEventListener orientationCallback = new OrientationUnit.OnEventListener() {
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// Keeps the last accuracy the sensor reported. accuracyCheckTimer shows a calibration
			// toast while the value is below 2, which covers SensorManager's unreliable and low
			// levels.
			sensorAccuracy = accuracy;
		}
		
		@Override
		public void onChange()
		{
			// Readings are added under pointsLock, and updateArrow takes filterX.average() as the
			// azimuth. The null check stops readings from being added after stopCompass has
			// cleared the sensor.
			if (orientationSensor != null)
				synchronized (pointsLock) {
					 filterX.add(orientationSensor.getCurrentAzimuth());
			        filterY.add(orientationSensor.getCurrentPitch());
			        filterZ.add(orientationSensor.getCurrentRoll());
				}
		}
	};

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// pointFinder is built once per instance, since updateNearest and onPacketReceived both
		// use it. The squares it delivers go to squareCallback.
		if (pointFinder==null) {
			pointFinder = new GeoManager(this);
			pointFinder.setOnSquareGetListener(squareCallback);
		}
		// When ForcedExchange reports it is needed, a "forced exchange" packet is sent to the
		// service as a GUI client.
		if (new ForcedExchange(getApplicationContext()).isNeeded()){
			new ServiceClient(getApplicationContext(), ServiceClient.ClientType.CUT_GUI).send("forced exchange", null, null);
		}
		
		// A notification marked as pending in SettingsCommon.notificationPending is shown through
		// SpeedTestManager here.
		if (SettingsCommon.notificationPending){
			Log.d("Отправка уведомления ===");
			SpeedTestManager.getInstance(getApplicationContext()).showNotification(true);
			
		}
	}
	
	@Override
	protected void onGetState(Bundle oOutState)
	{
		super.onGetState(oOutState);
		// Only the nearest point is saved. onSetState rebuilds it from this bundle, so
		// startCompass can show the label before new location data arrive.
		if (nearestPoint!=null)
			oOutState.putBundle("nearest_point", nearestPoint.getSimpleState());
	}

	@Override
	protected void onSetState(Bundle oSavedState)
	{
		super.onSetState(oSavedState);
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Records in the activity's private preferences that a state restore took place.
		prefs.edit().putBoolean("state saved", true).apply();
		if (oSavedState != null)
			if (oSavedState.containsKey("nearest_point"))
				nearestPoint = new PointData(oSavedState.getBundle("nearest_point"));
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Ads start unless the no-ads purchase flag is set; with the flag set, only the remove-ads
		// link is hidden.
		if(!SettingsCommon.bNoAdvPurchased)	
			startupController.showAdsAfterDisclaimer();
		else
			removeAdView.setVisibility(View.INVISIBLE);
		
		// The help screen is shown once: the flag is cleared and persisted before the activity
		// starts.
		if (SettingsWifi.SHOW_HELP){
			SettingsWifi.SHOW_HELP=false;
			SimpleDataWifi.getInstance(getApplicationContext()).setShowHelpMode( SettingsWifi.SHOW_HELP);
			startActivity(new Intent(this, HelpActivity.class));
		}
		
		EventCollector.createGAEvent("activity", "portal", null, 0);
		if (getIntent()!=null && getIntent().hasExtra("open_map"))
		{
			// The extra is removed before opening, so a later onStart with the same intent does
			// not open the map again.
			getIntent().removeExtra("open_map");
			openMap(false);
		}
		
		if (!SettingsCommon.bSplashShown)
		{
			Log.d("splash started");
			SettingsCommon.bSplashShown = true;
			oSplashDialog = new SplashDialog();
			oSplashDialog.show(getSupportFragmentManager(), "splash");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CommonData.ACTIVITY_REQUEST_CODE)
		{
			// Every answer to the permission request, granted or not, is broadcast locally as
			// INTENT_PERMISSIONS_UPDATED.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Intents.INTENT_PERMISSIONS_UPDATED));
		}
		
		// A granted coarse-location answer creates the location updater if it is missing and then
		// re-evaluates the compass. Both checks read data's extras directly, so they expect a
		// result Intent that carries "perm_answer".
		if (requestCode == CommonData.ACTIVITY_REQUEST_CODE && oPermissionChecker.getPermissionFromResponce(data.getExtras().getString("perm_answer"), "android.permission.ACCESS_COARSE_LOCATION")){
			if (locationUpdater == null) {
				locationUpdater = new GeoUnit(this, true);
				locationUpdater.setOnUpdateLocationListener(locationCallback);
			}
			updateCompassState();
        }
        // A granted answer tagged "open_map" completes the map opening that openMap deferred.
        if (requestCode == CommonData.ACTIVITY_REQUEST_CODE && oPermissionChecker.getPermissionFromResponce(data.getExtras().getString("perm_answer"), "android.permission.ACCESS_COARSE_LOCATION") && data.getExtras().getString("perm_answer_tag").equals("open_map")  ){
            if (locationUpdater == null) {
                locationUpdater = new GeoUnit(this, true);
                locationUpdater.setOnUpdateLocationListener(locationCallback);
            }
            openMap(false);
        }

        // успешный результат запроса 1 не обрабатываем
		if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
			if (requestCode == 7 && resultCode == Activity.RESULT_OK){
				removeAdView.setVisibility(View.INVISIBLE);
				Toast.makeText(this, getString(R.string.purchase_no_adv_ok), Toast.LENGTH_SHORT).show();
				removeAds(true);
			} else if (requestCode == 6){
				// Code 6 removes ads when the result reports "purchased". Otherwise nTsNoAdv is
				// set to the stored "st" value times 1000, which is -1000 when nothing is stored.
				if (data != null && data.getBooleanExtra("purchased", false))
					removeAds(true);
				else SettingsCommon.nTsNoAdv = preferences.getLong("st", -1L) * 1000L;
			} else if (requestCode == 3){
				startActivity(new Intent(this, MainMapActivity.class));
			} else if (requestCode == 4){
				startForm(NetworksActivity.class, "run", null, null, -2L, -2L);
			} else if (requestCode == 5){
				Intent i = new Intent(this, MainMapActivity.class);
				i.setAction("goto_map");
				
				// Without a nearest point this throws; the exception is swallowed and the map
				// opens without point extras.
				try {
					i.putExtras(nearestPoint.oPoints.get(0).getState());
				} catch (Exception e) {
					
				}
				startActivity(i);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** метод удаления рекламы */
	private void removeAds(boolean bForceSave){	
		Log.d("request to remove adv. bForceSave=" + bForceSave + " SettingsCommon.bNoAdvPurchased=" + SettingsCommon.bNoAdvPurchased);
		// Only a forced save writes the "valer" preference and sets bNoAdvPurchased, using commit
		// so the value is written before returning. In every case the link is hidden and the
		// superclass turns ads off.
		if (bForceSave) {
			preferences.edit().putString("valer", "T42cGV9hNtOLomr").commit();			
			SettingsCommon.bNoAdvPurchased=true;
		}
		
		findViewById(R.id.tv_remove_ad).setVisibility(View.INVISIBLE);
		
		super.disableAds();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu. Only with the menu closed does it mark help as shown and
		// leave.
		if (menuContent.getVisibility() == View.VISIBLE) {
			toggleMenu();
		} else {
				if (!SettingsCommon.bHelpShown)
					markHelpShown();
				super.onBackPressed();
		}
	}
	
	/** проверяет доступность Google Play Services, при ошибке показывает диалог */
	public static boolean checkPlayServices(Activity activity) {
		boolean result = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Status 0 is ConnectionResult.SUCCESS. A user-resolvable error shows a dialog with
        // request code 0, and any other error goes to showErrorDialogFragment; both error paths
        // return false.
        int status = googleAPI.isGooglePlayServicesAvailable(activity);
        Log.d("gplay services:"+status);
        // 0 - сервисы доступны
        if (status != 0) {
            if (googleAPI.isUserResolvableError(status)) {
                googleAPI.getErrorDialog(activity, status, 0).show();
            } else {
            	googleAPI.showErrorDialogFragment(activity, status, 0);
            }
        } else {
        	result = true;
        }
        return result;
    }
	
	/** обновить режим работы компаса 
	 *  исходим из текущего состояния кнопки состояния Wi-Fi
	 *  
	 */
	private void updateCompassState() {

		// если состояние Wi-Fi WS_SEARCH, то включаем слушатель событий компаса и геолокации
    	// если состояние Wi-Fi WS_CONNECTED, то отключаем всё
		switch (oWiFiController.getState()) {
			// WS_OFF and WS_CONNECTED stop the compass and WS_SEARCH starts it; any other state
			// leaves it as it is. Calling startCompass repeatedly is fine, because it cancels its
			// old timers first.
			case WS_OFF: stopCompass(); break;
			case WS_CONNECTED: stopCompass(); break;
			case WS_SEARCH: startCompass(); break; 
			default: break;
		}
	}
	
	@Override
	protected void onResume(){
        // Once a rating has been given, the prompt stays hidden.
        if(SettingsCommon.bRateShown){
        	rate_container.setVisibility(View.INVISIBLE);
        }
		// The intent is parsed again only if no pending action was found before. Afterwards
		// "act_pend_id" is overwritten with "-1", which handlePendingIntent treats as already
		// handled, and hasPendingIntent is cleared.
		if (!hasPendingIntent) {
			handlePendingIntent();
			startupController.onResume(hasPendingIntent, getIntent().getExtras());
			getIntent().putExtra("act_pend_id", "-1");
			hasPendingIntent=false;
		}
		
		// The filter is reset and the button then gets the monitor's current state, so a change
		// made while paused shows at once.
		oWiFiController.resetFilter(); 

		oNetworkMonitor.resume();
        // обновляем указатель вайфая относительно реального его версии
		oWiFiController.setStateAuto(oNetworkMonitor.getWifiState());

		// The compass views are looked up before updateCompassState because startCompass uses
		// them. A click on the nearest-point area opens the map at that point when one is known
		// and Play Services are available.
		nearestLayout = findViewById(R.id.l_nearest);
		nearestNameView = (TextView) findViewById(R.id.tv_nearest_name);
		nearestDistView = (TextView) findViewById(R.id.tv_nearest_dist);
		arrowView = (ImageView) findViewById(R.id.im_arrow);
		
		findViewById(R.id.l_nearest_for_click).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if (nearestPoint!=null && checkPlayServices(PortalActivity.this)){
					final Intent i = new Intent(PortalActivity.this, MainMapActivity.class);
					i.setAction("goto_map");
					i.putExtras(nearestPoint.oPoints.get(0).getState());
					startActivity(i);
				}
			}
			
		});
		
		updateCompassState();


		super.onResume();
		
		onServerReady();

		if (debug)
		{
			final TextView trafficInfoView = (TextView)findViewById(R.id.tv_traffic_info);
			// Debug only: from 100 ms on, once a second, the device traffic counters are shown in
			// megabytes, rounded up to two decimals. For example, 1,000,000 bytes is 0.9537 MB,
			// times 100 is 95.37, whose ceiling 96 is shown as 0.96. Wi-Fi traffic is taken as
			// total minus mobile.
			new Timer().schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					long mobileBytes = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
					long totalTxBytes = TrafficStats.getTotalTxBytes();
					long totalBytes = TrafficStats.getTotalRxBytes() + totalTxBytes;
					final double mdata=Math.ceil(mobileBytes*1./1024/1024*100)/100;
					final double tdata=Math.ceil(1.*totalBytes/1024/1024*100)/100;
					final double wdata=Math.ceil(1.*(totalBytes-mobileBytes)/1024/1024*100)/100;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							trafficInfoView.setText("--= TRAFFIC =--\nMOB: "+mdata+"Mb\nWIFI: "+wdata+"Mb\nTOTAL:"+tdata+"Mb");
						}
					});
				}
			}, 100, 1000);
		}
		
		// Posted so it runs after the current message is handled. With no splash, the pending
		// target opens now. With a splash, the target opens only if ads have already loaded, after
		// the splash is dismissed and dropped; otherwise it waits for onSplashDismissed.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (oSplashDialog == null)
					notifyPending();
				else if (splashClosed)
				{
					try
					{
						oSplashDialog.dismiss();
					} catch (Exception e)
					{
					}
					oSplashDialog = null;
					notifyPending();
				}
			} 
		});
	}
	
	private void startCompass() {
		Log.d("init compass");
		// A nearest point kept from before or restored in onSetState is shown at once. Without
		// one, the label stays hidden until updateArrow finds a point.
		if (nearestPoint==null) {
			nearestLayout.setVisibility(View.GONE);
			Log.d("init compass: nearest point is null");
		} else {			
			Log.d("init compass: nearest point = "+nearestPoint.oPoints.get(0));
			nearestNameView.setText(shortenName(nearestPoint.oPoints.get(0).oID.sSSID));
			nearestNameView.setTextColor(
        			(nearestPoint.getType()==1 || nearestPoint.getType()==2)
        			? getResources().getColor(R.color.ar_point_green)
        					:getResources().getColor(R.color.ar_point_orange)
        			);
			nearestDistView.setText((int)nearestPoint.fDist+"m");
			nearestLayout.setVisibility(View.VISIBLE);
		}

		// Half the Wi-Fi icon height plus a fixed 12 px padding sets the radius at which
		// updateArrow places the arrow. The height reads 0 before layout, so nearestTimer measures
		// it again every second.
		wifiIconHalfHeight = findViewById(R.id.imgWifi).getHeight()/2;						
        arrowPadding =  12;

		
		if (nearestPoint==null) {
			arrowView.setVisibility(View.GONE);
		} else {			
			arrowView.setVisibility(View.VISIBLE);
		}

    	// The location updater is created only when coarse location is granted. Without it no
    	// locations arrive, so updateArrow keeps returning early.
    	if (locationUpdater==null && oPermissionChecker.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION")) {
			locationUpdater = new GeoUnit(this, true);
			locationUpdater.setOnUpdateLocationListener(locationCallback);
		}

		// New filters on every start, so smoothing does not mix readings from before a stop.
		filterX = new ARActivity.LowpassFilter();
		filterY = new ARActivity.LowpassFilter();
		filterZ = new ARActivity.LowpassFilter();
		if (orientationSensor==null) {
			orientationSensor = new OrientationUnit(this, OrientationUnit.SENSOR_DELAY_NORMAL);
			orientationSensor.setOnEventListener(orientationCallback);
		}
		// Each timer is cancelled and replaced, so repeated calls from onResume and from Wi-Fi
		// state changes do not stack copies.
		if (compassTimer!=null)
		{
			try {
				compassTimer.cancel();
			} catch (Exception e) {
			}
		}
		compassTimer = new Timer();
		// Redraws the arrow every 100 ms, starting after 300 ms. It runs on the Timer thread, so
		// updateArrow posts its view changes to the UI thread.
		compassTimer.schedule(new TimerTask(){
			@Override public void run() {
				if (!isFinishing()) updateArrow();
			} },300, 100);
		if (nearestTimer != null){
			try {
				nearestTimer.cancel();
			} catch (Exception e) {			
			}
		}
		nearestTimer = new Timer();
		// Every second while the label is shown, the icon and label sizes are measured again. The
		// label height is scaled by 1.2, so 50 px becomes 60.
		nearestTimer.schedule(new TimerTask(){
			@Override public void run() {
				if (!isFinishing() && nearestLayout.getVisibility() == View.VISIBLE){
					wifiIconHalfHeight = findViewById(R.id.imgWifi).getHeight()/2;									
			        arrowPadding =  12;
			        
			         nameHeight= (int) ((float)nearestNameView.getHeight()*1.2);
			         nameWidth = nearestNameView.getWidth();
				} }
		},200, 1000);
		if (locationCheckTimer!=null)
		{
			try {
				locationCheckTimer.cancel();
			} catch (Exception e) {			
			}
		}
		locationCheckTimer = new Timer();
		
		// After 3 s and then every 20 s, a top toast with a no-signal image is shown while no
		// location has arrived. The timer cancels itself once the activity is finishing.
		locationCheckTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				Log.d("oCheckLocTimer");
				if (PortalActivity.this != null && !isFinishing())
				{
					if (lastLocation==null) {
						Log.d("last known location is empty. show toast.");
						runOnUiThread(new Runnable(){
							@Override public void run() {
								Log.d("last known location is empty. showing toast.");
								Toast toast = Toast.makeText(getApplicationContext(), R.string.location_fetching, Toast.LENGTH_LONG);							
								toast.setGravity(Gravity.TOP, 0, 0);
								LinearLayout layout = (LinearLayout) toast.getView();
								ImageView imgView = new ImageView(getApplicationContext());
								imgView.setImageResource(R.drawable.gps_no_signal);
								// text toasts have no view from API 30 on
								if (layout != null) layout.addView(imgView,0);
								
								toast.show();
							} });
					} else {
						Log.d("last known location ok: "+lastLocation);
					}
				} else {
					Log.d("activity id destroyed. Cancelling timer");
					cancel();
				}
			}
		},3000,20000);
		
		if (accuracyCheckTimer!=null)
		{
			try {accuracyCheckTimer.cancel();} catch (Exception e) {}
		}
		accuracyCheckTimer = new Timer();
		// After 6 s and then every 10 s, a centred calibration toast is shown while the reported
		// accuracy is 0 or 1; -1 means no report yet and shows nothing. cancel() stops only later
		// runs, which is why the toast condition checks isFinishing again.
		accuracyCheckTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				Log.d("oCheckAccTimer");
				if (PortalActivity.this == null || isFinishing())
				{
					Log.d("activity id destroyed. Cancelling timer");
					cancel();
				}
				if (sensorAccuracy != -1f && sensorAccuracy < 2 && PortalActivity.this != null && ! isFinishing()){
					runOnUiThread(new Runnable(){
						@Override public void run() {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.compass_accuracy_low, Toast.LENGTH_LONG);							
							toast.setGravity(Gravity.CENTER, 0, 0);
							LinearLayout layout = (LinearLayout) toast.getView();
							ImageView imgView = new ImageView(getApplicationContext());
							imgView.setImageResource(R.drawable.compass_calibrate);
							if (layout != null) layout.addView(imgView,0);
							toast.show();
						} });
				} else {
					Log.d("Sensor accuracy is ok: " + sensorAccuracy);
				}
			}
		},6000,10000);
	}

	@Override
	protected void onPause() 
	{
		// Pausing clears the scan cache, pauses the monitor and stops every compass timer and
		// sensor. onResume restarts them through updateCompassState.
		ScanCache.clear();
		oNetworkMonitor.pause();
		stopCompass();
		Log.d("robin onPause");
		super.onPause();	
	}

	private void stopCompass() 
	{
		// Each field is null-checked because this can run before startCompass ever ran, for
		// example from the Wi-Fi button or from onPause.
		if (nearestLayout!=null) nearestLayout.setVisibility(View.GONE);
		if (arrowView!=null) arrowView.setVisibility(View.GONE);
		if (compassTimer!=null)
		try {
			if (compassTimer!=null) compassTimer.cancel(); 
			compassTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if (nearestTimer!=null)
		try {
			if (nearestTimer!=null) nearestTimer.cancel(); 
			nearestTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if (locationCheckTimer!=null)
		try {
			if (locationCheckTimer!=null) locationCheckTimer.cancel(); 
			locationCheckTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if (accuracyCheckTimer!=null)
		try {
			if (accuracyCheckTimer!=null) accuracyCheckTimer.cancel(); 
			accuracyCheckTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 

		// Sensors are destroyed and set to null, so the next startCompass builds new ones and
		// registers the callbacks again.
		if (locationUpdater != null) locationUpdater.destroy();
		if (orientationSensor != null) orientationSensor.destroy();
		locationUpdater = null;
		orientationSensor = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key toggles the slide-down menu, and returning false keeps the system options
		// menu from opening.
		toggleMenu();
		return false;
	}

	private void toggleMenu() {
		// Closing plays slide_out_top, then a background thread waits 200 ms and hides the content
		// and the overlay on the main looper, so the views stay visible while the animation runs.
		// Opening shows them at once with slide_in_top.
		if (menuContent.getVisibility()==View.VISIBLE) {
			menuFrame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					new Handler(getMainLooper()).post(new Runnable(){
							@Override
							public void run(){ menuContent.setVisibility(View.GONE);
							findViewById(R.id.l_opened).setVisibility(View.GONE);
							
						} 
					});
					
				}

			}).start();
		} else {
			menuFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
			menuContent.setVisibility(View.VISIBLE);
			findViewById(R.id.l_opened).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPacketReceived(final String topic, final JSONObject data) 
	{
		// Only two topics act. "hello ok" calls onServerReady. A "map" packet without "error" is
		// parsed into a Square on a worker thread and handed to pointFinder, which delivers it to
		// squareCallback.
		if (topic.equals("hello ok"))
		{
			onServerReady();
		} 
		else if (topic.equals("map")) 
		{
			if (!data.has("error"))
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						int rating = 0;
						Square sqdata = new Square(data);
						try
						{
							if (data.has("flags"))
							{
								// The show mode comes from the flag bits in priority order: bit 1
								// gives 0, otherwise bit 4 gives 1, otherwise bits 8 and 16
								// together give 2. Any other value, or no flags at all, leaves 0.
								// For example, 24 gives 2, 5 gives 0 and 8 alone gives 0.
								int flags = data.getInt("flags");
								if (((flags & 1) == 1)) 
									rating = 0;
								else if ((flags & 4) == 4) 
									rating = 1;
								else if (((flags & 8) == 8) && ((flags & 16) == 16)) 
									rating = 2;
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						sqdata.setPointShowMode(rating);
						pointFinder.injectSquare(sqdata);
					}
				}).start();
			}
		} 
		else if (topic.equals("balance")) 
		{

		}
	}

    @Override
    protected void onStop() {
        // The ads helper is told before the superclass stops.
        startupController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // the Wi-Fi button's search animation timer would otherwise outlive this screen
        oWiFiController.stopMidTimer();
        super.onDestroy();
    }

    /**
     * A new square search runs only for the first location or after moving more than 300 m from
     * the last search point. The wide search passes a radius argument of 500 and the archive
     * search 300, each with checkedSquares. The ids returned replace nearbySquareIds, which
     * squareCallback uses as its filter.
     */
    private synchronized void updateNearest() {
		if (lastLocation != null){
			// проверяем, не преодолели ли расстояние в 300м с момента последней загрузки данных
			if ((searchLocation == null) ||(searchLocation.distanceTo(lastLocation)>300)){
    	        Log.d("GET NEAREST.");
    	        if (isWideSearch) {
                	nearbySquareIds = pointFinder.requestNearestSquares(lastLocation.getLatitude(), lastLocation.getLongitude(), 500, checkedSquares);
     	        } else {
     	        	nearbySquareIds = pointFinder.requestArchiveNearestSquares(lastLocation.getLatitude(), lastLocation.getLongitude(), 300, checkedSquares); 
     	        }
                searchLocation = lastLocation;
            }
			// обновляем информацию о позиции; расстояния меняются, поэтому точки сортируются заново
			synchronized (pointsLock) {
				// A TreeSet keeps the order set at insertion, so after distances change the points
				// are re-added to a new set rather than updated in place. The swap happens under
				// pointsLock.
				TreeSet<PointData> sorted = new TreeSet<PointData>(new DistanceComparator());
				for (PointData point: nearbyPoints){
					point.updateGetDistance(lastLocation);
					sorted.add(point);
				}
				nearbyPoints = sorted;
			}
        }
    }

	/**
	 * Called every 100 ms from compassTimer, off the UI thread. Nothing is drawn without a
	 * location or at 10 m/s or more. The first element of nearbyPoints is the closest; the name
	 * and distance change only when that point or its whole-metre distance changes, while the
	 * angle and paddings are recomputed on every tick.
	 */
	private void updateArrow(){
		//Если скорость больше 10 м/с и выше, то информацию не отображаем
		if (lastLocation == null || lastLocation.getSpeed() >= 10) return;

    	// находим ближайшую точку; проверяем, изменилась ли она с прошлого раза
		double azimuth = filterX.average();
        if (nearbyPoints.size()>0){
        	final PointData curPoint = nearbyPoints.first();
        	// The UI text is rewritten only when the nearest point's id or its distance in whole
        	// metres changes, not on every 100 ms tick.
        	if ((nearestPoint == null) || !curPoint.sPointId.equals(nearestPoint.sPointId) || (int)curPoint.fDist != nearestDist){
        		//если изменилось, вывести на экран другой  
                nearestPoint = curPoint;
                nearestDist = (int)curPoint.fDist;
                Log.d("Nearest point = "+nearestPoint.oPoints.get(0));
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    	arrowView.setVisibility(View.VISIBLE);
                    	nearestLayout.setVisibility(View.VISIBLE);
                    	nearestNameView.setText(shortenName(nearestPoint.oPoints.get(0).oID.sSSID));
            			nearestNameView.setTextColor(
                    			(nearestPoint.getType()==1 || nearestPoint.getType()==2)
                    			? getResources().getColor(R.color.ar_point_green)
                    					:getResources().getColor(R.color.ar_point_orange)
                    			);
                        nearestDistView.setText((int)nearestPoint.fDist+"m");
                    }
                });
            }
        }
        //склонение хранится в magneticDeclination
        if (nearestPoint != null){
        	// azimuth is the smoothed X reading from filterX; declination comes from the last
        	// GeomagneticField computation.
        	float bearing = (float) nearestPoint.getAngleToAzimuth(lastLocation, azimuth, magneticDeclination);
        	// The bearing becomes an image rotation of bearing minus 90 degrees, plus paddings
        	// that push the arrow out from the icon centre. With r = wifiIconHalfHeight +
        	// arrowPadding, e.g. 40 + 12 = 52, a bearing of 90 gives padLeft 104 and the other
        	// paddings 0. A bearing of 0 gives padBottom 104. Negative products are clamped to 0,
        	// so at most one padding per axis is non-zero.
        	final BitmapDrawable drawable = Images.rotateAndScaleImageView(this, R.drawable.icon_arrow_right_white, bearing-90, 1);
			double sin = Math.sin(Math.toRadians(bearing));
			double cos = Math.cos(Math.toRadians(bearing));
			final int padLeft   = (int) 	 Math.max((wifiIconHalfHeight + arrowPadding)*2*sin,0);
			final int padRight  = (int) 	 Math.max((wifiIconHalfHeight + arrowPadding)*-2*sin,0);
			final int padTop    = (int)  	 Math.max((wifiIconHalfHeight + arrowPadding)*-2*cos,0);
			final int padBottom = (int)   	 Math.max((wifiIconHalfHeight + arrowPadding)*2*cos,0);
			// The label uses the same sine and cosine, with nameWidth added horizontally and
			// nameHeight vertically, so it sits farther out than the arrow.
			final int layPadLeft   = (int)	 Math.max((wifiIconHalfHeight + arrowPadding + nameWidth)*2*sin,0);
			final int layPadRight  = (int)	 Math.max(sin*((wifiIconHalfHeight + arrowPadding + nameWidth)*-2),0);
			final int layPadTop    = (int)	 Math.max((wifiIconHalfHeight + arrowPadding + nameHeight)*-2*cos,0);
			final int layPadBottom = (int)	 Math.max(cos*((wifiIconHalfHeight + arrowPadding + nameHeight)*2),0);
			
			
			runOnUiThread(new Runnable(){
    			@Override
    			public void run() {
   				 arrowView.setPadding(padLeft, padTop, padRight, padBottom);
   				 arrowView.setImageDrawable(drawable);
    			 nearestLayout.setPadding(layPadLeft, layPadTop, layPadRight, layPadBottom);
    			}
    		});
        }
    }

	/**
	 * Names of 10 or more characters are cut to their first 8 plus "...", so a 13-character SSID
	 * becomes 11 characters. A 9-character name is returned whole.
	 */
	protected String shortenName(String name) {
		if (name.length()>=10)
			return name.substring(0,8)+"...";
		return name;
	}

	/**
	 * Hiding uses INVISIBLE, so the link keeps its layout space.
	 */
	public void setRemoveAdVisible(boolean visible) {
		if (visible) removeAdView.setVisibility(View.VISIBLE);
		else removeAdView.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	public void onSplashDismissed() 
	{
		// When the splash is dismissed, any pending notification target opens.
		notifyPending();
	}

	private void notifyPending() 
	{
		// The stored target is opened once and then cleared, so later calls from onResume or the
		// splash do nothing until a new intent sets a target.
		if (!TextUtils.isEmpty(pendingTarget))
		{
			Log.d("robin notify activity" + pendingTarget);
			openByTag(pendingTarget, pendingNotifyFlag);
			pendingTarget="";
			pendingNotifyFlag = false;
		}
	}
	/** заполняет параметры отложенного запуска. вызывается в onCreate и onResume */
	private void handlePendingIntent() {
       	Bundle extras = getIntent().getExtras();
    	Log.d("TESTSTS 5 "+bundleToString(extras));

        if (extras != null) {
        	// вытаскиваем идентификатор
            String name = extras.getString("act_pend_id"); 
            // проверяем, можно ли игнорировать
            if (name != null && name.equals("-1"))
            {
            	return;
            	
            }
            
            boolean bAd = extras.getBoolean("act_pend_ad1");
        	if (bAd) {
        	}
        	
            if (name == null || name.isEmpty()) return;
            String link = extras.getString("act_pend_link"); 
            
            // ДЕБАГОВОЕ ОПОВЕЩЕНИЕ
            if (SettingsCommon.toLog)
            Toast.makeText(this, "DEBUG: handle notification click:\n" +
            		"name = "+name + 
            		" link = "+link, Toast.LENGTH_SHORT).show();  
            // отсылаем событие в аналитику
        	EventCollector.createGAEvent("urg."+name, "open_"+link, null, 0);
            hasPendingIntent = true;
        	if (link != null && !link.isEmpty()){
        		if (link.contains("activity://")){
        			pendingTarget = link.replace("activity://", "");
        			SettingsCommon.bSplashShown=false;
        		} else {
                    Uri sUri = Uri.parse(link);
                    try {
                    	startActivity(new Intent(Intent.ACTION_VIEW, sUri));
                    } catch (ActivityNotFoundException x) {
                    	// ДЕБАГОВОЕ ОПОВЕЩЕНИЕ
                    	if (SettingsCommon.toLog) Toast.makeText(this, "DEBUG: Activity not found", Toast.LENGTH_SHORT).show();  
                    } 
        		} 
        	} 
        }
	}
	
	/** вызывает  требуемый activity */
	private void openByTag(String sTag, boolean newFlag) 
	{	
		// Only "networks", "map" and "speedtest" open a screen. Any other tag does nothing, apart
		// from a debug toast when SettingsCommon.toLog is set.
		if (sTag.equals("networks")) {
			openNetworks(newFlag);
        } else if (sTag.equals("map")) {
        	
			openMap(newFlag);
        } else if (sTag.equals("speedtest")) {
			openSpeedTest(newFlag);
		} else {
        	// ДЕБАГОВОЕ ОПОВЕЩЕНИЕ
        	if (SettingsCommon.toLog) Toast.makeText(this, "No activity for this action", Toast.LENGTH_SHORT).show();
        }
	}
	
	private void onServerReady() 
	{	
	}

    private void markHelpShown(){
    	
		 // Sets the static flag and stores "help_shown" in the "kstr" preferences. Any exception
		 // is swallowed, so leaving the screen goes ahead regardless.
		 try{
			 SettingsCommon.bHelpShown = true;
			 final SharedPreferences mSettings =
		                getSharedPreferences("kstr", 0);
		        final SharedPreferences.Editor editor = mSettings.edit();
		        editor.putBoolean("help_shown", true);
		        editor.commit();
		 }catch (Exception e) {
			
		}
	}

    /* Метод для открытия страницы приложения на маркете */
	private void openMarketPage()
	{
		// The store page is addressed by this app's package name through the market scheme. The
		// rated flag is set before the launch, and a device with no handler simply opens nothing.
		Uri marketUri = Uri.parse("market://details?id="+this.getPackageName());
	    	        
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
	    try {
	           SettingsCommon.bRateShown = true;
	    	   startActivity(goToMarket);
	    	 } 
	    catch (android.content.ActivityNotFoundException anfe) {
	           	// Интенту не нашлось того, чем открыть страницу маркета                                         
	        }
	}
	
	
	
	/* Метод для формирования письма о проблеме */
	private void sendFeedback()
	{
	    // Opens a mail chooser with a fixed recipient and a subject taken from resources.
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
	        Uri.fromParts("mailto","feedback@mail.example", null));
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.rate_dialog_report_problem));
	    this.startActivity(Intent.createChooser(emailIntent, "Email"));
	}
	
	/**
	 * Writes each entry as " key => value;" between "Bundle{" and " }Bundle"; one key a holding 1
	 * gives "Bundle{ a => 1; }Bundle". A null bundle returns a fixed marker string instead.
	 */
	public static String bundleToString (Bundle extras) {
		String temp = "Bundle{";
		if (extras==null) return "HUI";
        for (String key : extras.keySet()) {
        	temp+= ""+" "+key+" => "+extras.get(key)+";";
        }
    	temp+=" }Bundle";
		return temp;
	}
	
	/**
	 * Orders PointData by distance for nearbyPoints, so first() is the closest point.
	 */
	class DistanceComparator implements Comparator{
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByDistance((PointData)lhs, (PointData)rhs);
		}
		
		public int compareByDistance(PointData one, PointData another){
			// The float difference is truncated to int, so 12.7 against 3.2 gives 9 and the first
			// sorts after the second. Differences under one metre give 0, which a TreeSet treats
			// as the same element, keeping only the first one added.
			return (int)(one.fDist - another.fDist);
		}
	}
}
