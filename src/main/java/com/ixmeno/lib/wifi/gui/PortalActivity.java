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
import com.ixmeno.lib.core.Actions;
import com.ixmeno.lib.core.AppFlags;
import com.ixmeno.lib.core.ImageUtils;
import com.ixmeno.lib.core.ServiceClient;
import com.ixmeno.lib.exchange.ExchangeSettings;
import com.ixmeno.lib.exchange.data.events.ActivityEvent;
import com.ixmeno.lib.exchange.stats.Analytics;
import com.ixmeno.lib.exchange.util.EventLog;
import com.ixmeno.lib.exchange.util.SessionInfo;
import com.ixmeno.lib.net.WifiStatus;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.base.BaseActivity;
import com.ixmeno.lib.wifi.gui.base.WifiController;
import com.ixmeno.lib.wifi.gui.base.WifiStateHelper;
import com.ixmeno.lib.wifi.gui.map.MainMapActivity;
import com.ixmeno.lib.wifi.gui.sensors.filters.LowPassFilter;
import com.ixmeno.lib.wifi.permissions.PermissionChecker;
import com.ixmeno.lib.wifi.permissions.PermissionConstants;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.service.ForcedExchange;
import com.ixmeno.lib.wifi.service.LocationProvider;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.service.WifiServiceManager;
import com.ixmeno.lib.wifi.speedtest.SpeedTestManager;
import com.ixmeno.lib.wifi.startup.StartupController;
import com.ixmeno.lib.wifi.utils.AppPrefs;
import com.ixmeno.lib.wifi.utils.CompassProvider;
import com.ixmeno.lib.wifi.utils.NetworkStateMonitor;
import com.ixmeno.lib.wifi.utils.RatePrefs;
import com.ixmeno.lib.wifi.utils.ScanCache;
import com.ixmeno.lib.wifi.utils.ServerConfig;
import com.ixmeno.lib.wifi.utils.Thresholds;
import com.ixmeno.lib.wifi.utils.points.HotspotPoint;
import com.ixmeno.lib.wifi.utils.points.NearbyPoint;
import com.ixmeno.lib.wifi.utils.points.SquareData;
import com.ixmeno.lib.wifi.utils.points.SquareLoader;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/** Портал. Главное меню.*/
public class PortalActivity extends BaseActivity implements SplashDialog.Callback
{
	/** ссылка на кнопку удаления рекламы, если она отображается */
	private TextView			removeAdView	= null;
	/** половина высоты иконки вайфай для расчета смещения стрелки компаса */
	private int wifiIconHalfHeight;
	/** тег активности для отложенного открытия */
	private String pendingTarget = "";
	
	private boolean pendingNotifyFlag	= false;
	
	private boolean hasPendingIntent = false;
	/** контроллер стартовых событий */
	private StartupController startupController;
	
    /**
     * загружает квадраты и ищет в них точки
     */
    private SquareLoader pointFinder;
    /** настройки приложения */
    private SharedPreferences preferences;
    /** таймер для автообновления координат местонахождения */
    private Timer locationCheckTimer;
    /** таймер для проверки точности показаний компаса */
    private Timer accuracyCheckTimer;
    /** слушатель событий компаса */
    private CompassProvider orientationSensor;
    /** фильтр для сглаживания показаний датчика */
    private LowPassFilter filterX, filterY, filterZ;
    /** контейнер для показа ближайшей точки */
    private View nearestLayout;
    /** объект, запрашивающий текущие координаты местонахождения */
    private LocationProvider locationUpdater;
    /** список всех обнаруженных поблизости точек, для которых есть данные на сервере*/
    private TreeSet<NearbyPoint> nearbyPoints = new TreeSet<NearbyPoint>(new DistanceComparator());
    /** Объект для синхронизации обращений к nearbyPoints*/
    private Object pointsLock = new Object();
    /** Ближайшая точка (или нулл) */
    private NearbyPoint nearestPoint = null;

    /** ImageView со стрелочкой в середине вайфая */ 
    private ImageView arrowView;
    /** TextView с подписью ближайшей точки */
    private TextView nearestNameView, nearestDistView;
    /** Последние сведения о местоположении и место последнего поиска */
    private Location lastLocation, searchLocation;
    /** Id квадратов, запрошенных при последнем поиске */
    private HashSet<String> nearbyNetworkIds = new HashSet<String>();
    /** Id проверенных квадратов */
    private HashSet<String> checkedSquares = new HashSet<String>();
    /** показатель наклонения датчика магнитного поля */
    private float magneticInclination;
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
	private WifiController oWiFiController;
	/** монитор состояния сети */
	private NetworkStateMonitor oNetworkMonitor;
	private SplashDialog oSplashDialog;
	/** менеджер разрешений */
	private PermissionChecker					oPermissionChecker;
	
	// Параметры для показа поп-апа с просьбой оценить на маркете (или отправить мыло) 
	/** диалог с просьбой об оценке */
	private RelativeLayout rate_container;
	/** хранилище настроек оценки */
	private RatePrefs rateTimeStore;
	/** Флаг бета-версии: показывает версию и трафик */
	private boolean debug = false;
	/** Анимация появления/скрытия рейтинга */
	private Animation rateAnim = null;
	private boolean isLoading = false;
	private boolean mayExit = false;
	
	private boolean wifiTurnedOnByUser = false;
	private boolean firstStart = true;
	private boolean isProgressShown = false;
	private boolean splashClosed = false;
	/** искать точки в широком радиусе */
	private boolean isWideSearch = true;
	/** точность показаний датчика (-1 - нет данных) */
	private float sensorAccuracy = -1f;

    
    
    /**
     * слушатель событий WiFi контроллера. Обновляем состояние кнопки... и запустить/выключить сканирование + компас
     */
    WifiStateHelper.WifiButtonListener wifiStateListener = new WifiStateHelper.WifiButtonListener() {
        // по какому-то событию меняем состояние кнопки WiFi, отображаем ее...
        @Override
        public void onWifiButtonClick(WifiStatus.WifiState p_eWifiState) {

        	WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        	switch(p_eWifiState) {
				case WS_OFF:
                    // The state is set before the radio is switched, so the button shows searching
                    // at once.
                    oWiFiController.setState(WifiStatus.WifiState.WS_SEARCH);
                    wifi.setWifiEnabled(true);
                    wifiTurnedOnByUser = true;
        			break;
				case WS_CONNECTED:
				case WS_SEARCH:
	                oWiFiController.setState(WifiStatus.WifiState.WS_OFF);
		            wifi.setWifiEnabled(false);
		            break;
				default:
					break;
			}

            // при смене состояния вайфая заново проверим настоки на события компаса
        	if (oPermissionChecker.hasPermission("android.permission.ACCESS_COARSE_LOCATION"))
        	{
                updateCompassState();

        	}else{
        		oPermissionChecker.requestPermissions(PermissionConstants.LOCATION, "wifi_button");
        	}
        }
    };

    /** слушатель изменений состояния сети */
    NetworkStateMonitor.StateListener oNetworkStateListener = new NetworkStateMonitor.StateListener() {
        @Override
        public void onStateChanged(WifiStatus.WifiState state) {
            // Each network change also starts or stops the compass to match the new state.
            oWiFiController.updateState(state);
            updateCompassState();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Reset on every create so that onStart shows the splash again.
        AppPrefs.splashStarted = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferences.edit().putBoolean("cbRotateEnabled", false).apply();
        startupController = new StartupController(this);
        // Must run before init, because init receives hasPendingIntent as set here.
        handlePendingIntent();
        startupController.init(hasPendingIntent, getIntent().getExtras());
        startupController.setListener(new StartupController.StartupListener()
        {
			@Override
			public void onReady()
			{
				if (oSplashDialog != null && oSplashDialog.isShowing())
					try
					{
						splashClosed = true;
					} catch (Exception x)
					{
						ACRA.log.b(getClass().getSimpleName(), x.getMessage(), x);
					}
			}
        });
        EventLog.debug("robin flag " + firstStart);
        super.onCreate(savedInstanceState);

        oPermissionChecker = new PermissionChecker (this);

        commonPrefs.edit().putString("image", "__").apply();
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_portal);

        removeAdView = (TextView) findViewById(R.id.tv_remove_ad);
        rateTimeStore = new RatePrefs(getApplicationContext(), "time_to_rate");

        
        //определим версию программы
        try
        {
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	String version = pInfo.versionName;
        	if (version.contains("beta") || version.contains("alpha"))
        	{
        		debug = true;
        		TextView tv_beta_info = (TextView)findViewById(R.id.tv_beta_info);
        		if (tv_beta_info!=null)
        			tv_beta_info.setText("ver."+version+"\n"+"srv:"+AppFlags.serverName.get());
        		
        		if (ServerConfig.getInstance(getApplicationContext()).getLocalVersion()[2]==ServerConfig.getInstance(getApplicationContext()).getServerVersion()[2])
        			ServerConfig.getInstance(getApplicationContext()).update();
        	}
        } catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        removeAdView.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) 
			{
				Intent intent = new Intent(getApplicationContext(), PurchaseNoAdvActivity.class);
				startActivityForResult(intent, 7);
			}
		});

		initCommonViews();

		oWiFiController = new WifiController(this);
		// задаем обработчик событий нажатия на кнопку WiFi
		oWiFiController.setListener(wifiStateListener);

	    menuContent = findViewById(R.id.menu_content);
	    menuFrame = findViewById(R.id.menu_frame);
	    rate_container = (RelativeLayout) findViewById(R.id.portal_rate_container);
	    
		((RatingBar)findViewById(R.id.portal_ratingbar)).setOnRatingBarChangeListener(new OnRatingBarChangeListener() {			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Ratings of 4 or more open the market page, lower ones open a feedback mail.
				// Either way the choice is saved to "kstr" with commit.
				if(rating >= 4){
					if (AppFlags.analyticsEnabled) Analytics.sendEvent("helpers", "ratings_request", "rate_4_5", (long)rating);
					hideRateBar();
					AppPrefs.timeToRate = true;
					SharedPreferences mSettings = getSharedPreferences("kstr", 0);
    	            SharedPreferences.Editor editor = mSettings.edit();
    	            editor.putBoolean("time_to_rate", AppPrefs.timeToRate);
    	            editor.commit();
					openMarketPage();
				}
				else if(rating < 4){
					if (AppFlags.analyticsEnabled) Analytics.sendEvent("helpers", "ratings_request", "rate_1_3", (long)rating);
					hideRateBar();
					rate_container.setVisibility(View.GONE);
					AppPrefs.timeToRate = true;
					SharedPreferences mSettings = getSharedPreferences("kstr", 0);
    	            SharedPreferences.Editor editor = mSettings.edit();
    	            editor.putBoolean("time_to_rate", AppPrefs.timeToRate);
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


		if (ExchangeSettings.region.equalsIgnoreCase("china")) {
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
				AppPrefs.get(PortalActivity.this).setExiting(true);
				// The exit flag is set first, then the service manager and the service are stopped
				// before the activity finishes.
				WifiServiceManager.getInstance(getApplicationContext()).stop();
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

		oNetworkMonitor = new NetworkStateMonitor(this);
		oNetworkMonitor.setListener(oNetworkStateListener);
		EventLog.debug("ONCREATE");
	}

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
		if (AppFlags.market == AppFlags.MarketType.MT_AMAZON || checkPlayServices(this))	{
			EventLog.debug("Google Map intent");
     	    // Below Android M the map opens at once. Otherwise it opens here only when
     	    // requestPermissions returns false; a request that went out is completed under code
     	    // 111 above.
     	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !oPermissionChecker.requestPermissions(PermissionConstants.LOCATION, "open_map")) {
				final Intent i = new Intent(this, MainMapActivity.class);
				i.putExtra("show_ads", true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
				else
					startActivity(i);
     	    }
		}
	}

	@SuppressLint("NewApi")
	private void openNetworks(boolean fromStart) {
		// The networks and speed test screens share one open counter.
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
		
		final Intent i2 = new Intent(this, SpeedTestActivity.class);
		i2.putExtra("show_ads", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			startActivity(i2, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
		else
			startActivity(i2);
	}


    /** слушатель событий получения данных о местопложении */
    LocationProvider.LocationListener locationCallback = new LocationProvider.LocationListener() {
        @Override
        public void onLocationUpdate(Location location) {
        	//при каждом обновлении координат обновляем данные
        	EventLog.debug("Event: update location");
        	// Once a location exists, fixes older than 60 s are dropped. The very first fix is
        	// accepted whatever its age.
        	if (lastLocation != null && location.getTime() < (System.currentTimeMillis() - 60*1000))
        	{
        		EventLog.debug("Event: location is old");
        		return;
        	}

        	// A fix with the same timestamp as the last one counts as a repeat and is skipped.
        	if (lastLocation != null && location.getTime() == lastLocation.getTime())
        	{
        		EventLog.debug("Event: location is same");
        		return;
        	}

        	lastLocation = location;
        	// Below 10 m/s (36 km/h) nearby points are searched. At or above it, the nearest-point
        	// UI is hidden, matching the speed check in updateArrow.
        	if (lastLocation.getSpeed() < 10) {
        		EventLog.debug("location speed is ok. searching for AP");
        		//нужно получить наклонение поля
            	new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						
						// Magnetic inclination is taken for the current fix on a worker thread.
						// updateNearest is synchronized because it runs here, off the UI thread.
						GeomagneticField mag = new GeomagneticField(Double.valueOf(lastLocation.getLatitude()).floatValue(), Double.valueOf(lastLocation.getLongitude()).floatValue(), Double.valueOf(lastLocation.getAltitude()).floatValue(), lastLocation.getTime());
						magneticInclination = mag.getInclination();
			            updateNearest();
					}
				}).start();
        	} else 
        	{
				if (nearestLayout.getVisibility()==View.VISIBLE) {
					arrowView.setVisibility(View.GONE);
					nearestLayout.setVisibility(View.GONE);
					EventLog.debug("location is too speedy ("+lastLocation.getSpeed()+"m/s)");
				}
        	}
        }
    };

    /** слушатель событий скачивания квадратов */
    private volatile SquareLoader.SquareListener squareCallback = new SquareLoader.SquareListener() {
		
		@Override
		public void onSquareLoaded(SquareData sData)
		{
        	EventLog.debug("got square: "+sData.id);

    		// Squares that were not requested by the latest search are ignored. This drops late
    		// answers for areas already left behind.
    		if (nearbyNetworkIds.contains(sData.id)){
				synchronized (pointsLock) {
    				checkedSquares.add(sData.id);
                	for (String key: sData.keys){
                		//ищем такие точки, распределяем по списку
                		HotspotPoint candidate = sData.points.get(key);
                		// Only points with a non-empty SSID and status 1, 2 or 3 are listed. A
                		// null network on a candidate would throw here.
                		if (!TextUtils.isEmpty(candidate.network.ssid) && (candidate.status == 1 || candidate.status == 2 || candidate.status == 3)){
    						NearbyPoint np = new NearbyPoint(key, sData.id, candidate);
    						if (lastLocation != null){
    							np.updateLocation(lastLocation);
    						}
    						nearbyPoints.add(np);  
    						EventLog.debug("add point "+key);
                		}
                		
                	}
				}
    		}
		
		}
	};

	
	/** слушатель событий компаса */
    private CompassProvider.CompassListener orientationCallback = new CompassProvider.CompassListener() {
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			sensorAccuracy = accuracy;
		}
		
		@Override
		public void onOrientationChanged()
		{
			if (orientationSensor != null)
				synchronized (pointsLock) {
					 filterX.add(orientationSensor.getX());
			        filterY.add(orientationSensor.getY());
			        filterZ.add(orientationSensor.getZ());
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
		if (pointFinder==null) {
			pointFinder = new SquareLoader(this);
			pointFinder.setListener(squareCallback);
		}
		// A forced exchange is sent to the service when one is needed at start.
		if (new ForcedExchange(getApplicationContext()).isNeeded()){
			new ServiceClient(getApplicationContext(), ServiceClient.ServiceType.CUT_SERVICE).sendCommand("forced exchange", null, null);
		}
		
		if (ExchangeSettings.notificationPending){
			EventLog.debug("Отправка уведомления ===");
			SpeedTestManager.getInstance(getApplicationContext()).showNotification(true);
			
		}
	}
	
	@Override
	protected void saveState(Bundle oOutState)
	{
		super.saveState(oOutState);
		if (nearestPoint!=null)
			oOutState.putBundle("nearest_point", nearestPoint.toBundle());
	}

	@Override
	protected void restoreState(Bundle oOutState)
	{
		super.restoreState(oOutState);
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		prefs.edit().putBoolean("state saved", true).apply();
		if (oOutState != null)
			if (oOutState.containsKey("nearest_point"))
				nearestPoint = new NearbyPoint(oOutState.getBundle("nearest_point"));
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The startup flow runs only for users who have not bought ad removal.
		if(!AppFlags.noAdvPurchased)	
			startupController.start();
		else
			removeAdView.setVisibility(View.INVISIBLE);
		
		if (Thresholds.showHelp){
			Thresholds.showHelp=false;
			AppPrefs.get(getApplicationContext()).setHelpShown( Thresholds.showHelp);
			startActivity(new Intent(this, HelpActivity.class));
		}
		
		Analytics.trackActivity(ActivityEvent.ACT_PORTAL);
		// The extra is removed before opening the map, so a later onStart does not open it again.
		if (getIntent()!=null && getIntent().hasExtra("open_map"))
		{
			getIntent().removeExtra("open_map");
			openMap(false);
		}
		
		if (!AppPrefs.splashStarted)
		{
			EventLog.debug("splash started");
			AppPrefs.splashStarted = true;
			oSplashDialog = new SplashDialog();
			oSplashDialog.show(getSupportFragmentManager(), "splash");
			if(!AppFlags.noAdvPurchased)
				startupController.onSplashShown();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 111)
		{
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(Actions.ACTION_PERMISSIONS_UPDATED));
		}
		
		// Code 111 carries the permission answer in the "perm_answer" extra; data and its extras
		// are read without a null check.
		if (requestCode == 111 && oPermissionChecker.isGranted(data.getExtras().getString("perm_answer"), "android.permission.ACCESS_COARSE_LOCATION")){
			if (locationUpdater == null) {
				locationUpdater = new LocationProvider(this, true);
				locationUpdater.setListener(locationCallback);
			}
			updateCompassState();
        }
        // When the request came from openMap (tag "open_map"), the map opens once the location
        // permission is granted.
        if (requestCode == 111 && oPermissionChecker.isGranted(data.getExtras().getString("perm_answer"), "android.permission.ACCESS_COARSE_LOCATION") && data.getExtras().getString("perm_answer_tag").equals("open_map")  ){
            if (locationUpdater == null) {
                locationUpdater = new LocationProvider(this, true);
                locationUpdater.setListener(locationCallback);
            }
            openMap(false);
        }

        // успешный результат запроса 1 не обрабатываем
		if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
			// Code 7 is the purchase screen started by the remove-ad button.
			if (requestCode == 7 && resultCode == Activity.RESULT_OK){
				removeAdView.setVisibility(View.INVISIBLE);
				Toast.makeText(this, getString(R.string.purchase_no_adv_ok), Toast.LENGTH_SHORT).show();
				removeAds(true);
			} else if (requestCode == 6){
				if (data != null && data.getBooleanExtra("purchased", false))
					removeAds(true);
				else AppFlags.serverTime = preferences.getLong("st", -1L) * 1000L;
			} else if (requestCode == 3){
				startActivity(new Intent(this, MainMapActivity.class));
			} else if (requestCode == 4){
				launchActivity(NetworksActivity.class, "run", null, null, -2L, -2L);
			} else if (requestCode == 5){
				Intent i = new Intent(this, MainMapActivity.class);
				i.setAction("goto_map");
				
				try {
					// If there is no nearest point, the exception is swallowed and the map opens
					// without point extras.
					i.putExtras(nearestPoint.hotspots.get(0).toBundle());
				} catch (Exception e) {
					
				}
				startActivity(i);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** метод удаления рекламы */
	private void removeAds(boolean b){	
		EventLog.debug("request to remove adv. bForceSave=" + b + " SettingsCommon.bNoAdvPurchased=" + AppFlags.noAdvPurchased);
		if (b) {
			// Written with commit so the flag is on disk before ads are turned off.
			preferences.edit().putString("valer", "T42cGV9hNtOLomr").commit();			
			AppFlags.noAdvPurchased=true;
		}
		
		findViewById(R.id.tv_remove_ad).setVisibility(View.INVISIBLE);
		
		super.disableAds();
	}
	
	@Override
	public void onBackPressed() {
		if (menuContent.getVisibility() == View.VISIBLE) {
			toggleMenu();
		} else {
				if (!AppFlags.helpShown)
					markHelpShown();
				super.onBackPressed();
		}
	}
	
	/** проверяет доступность Google Play Services, при ошибке показывает диалог */
	public static boolean checkPlayServices(Activity activity) {
		boolean result = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result2 = googleAPI.isGooglePlayServicesAvailable(activity);
        EventLog.debug("gplay services:"+result2);
        // 0 - сервисы доступны
        if (result2 != 0) {
            if (googleAPI.isUserResolvableError(result2)) {
                googleAPI.getErrorDialog(activity, result2, 0).show();
            } else {
            	googleAPI.showErrorDialogFragment(activity, result2, 0);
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
			case WS_OFF: stopCompass(); break;
			case WS_CONNECTED: stopCompass(); break;
			case WS_SEARCH: startCompass(); break; 
			default: break;
		}
	}
	
	@Override
	protected void onResume(){
        if(AppPrefs.timeToRate){
        	rate_container.setVisibility(View.INVISIBLE);
        }
		// onCreate has already handled the launch intent, so the first resume skips this. Setting
		// act_pend_id to "-1" makes handlePendingIntent return early for the same intent on later
		// resumes, and the flag is cleared so new intents are checked.
		if (!hasPendingIntent) {
			handlePendingIntent();
			startupController.resume(hasPendingIntent, getIntent().getExtras());
			getIntent().putExtra("act_pend_id", "-1");
			hasPendingIntent=false;
		}
		
		oWiFiController.refresh(); 

		oNetworkMonitor.start();
        // обновляем указатель вайфая относительно реального его версии
		oWiFiController.updateState(oNetworkMonitor.getState());

		nearestLayout = findViewById(R.id.l_nearest);
		nearestNameView = (TextView) findViewById(R.id.tv_nearest_name);
		nearestDistView = (TextView) findViewById(R.id.tv_nearest_dist);
		arrowView = (ImageView) findViewById(R.id.im_arrow);
		
		findViewById(R.id.l_nearest_for_click).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// A tap needs a known nearest point and Play Services; otherwise it does nothing.
				if (nearestPoint!=null && checkPlayServices(PortalActivity.this)){
					final Intent i = new Intent(PortalActivity.this, MainMapActivity.class);
					i.setAction("goto_map");
					i.putExtras(nearestPoint.hotspots.get(0).toBundle());
					startActivity(i);
				}
			}
			
		});
		
		updateCompassState();


		super.onResume();
		
		onServerReady();

		if (debug)
		{
			final TextView tv = (TextView)findViewById(R.id.tv_traffic_info);
			// Runs only on beta or alpha builds: after 100 ms, and then every second.
			new Timer().schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					long mobileBytes = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
					long totalTxBytes = TrafficStats.getTotalTxBytes();
					long totalBytes = TrafficStats.getTotalRxBytes() + totalTxBytes;
					// Bytes are converted to MB and rounded up to two decimals. For example,
					// 1,000,000 bytes is 0.9537 MB, which becomes 95.37, is raised to 96, and is
					// shown as 0.96.
					final double mdata=Math.ceil(mobileBytes*1./1024/1024*100)/100;
					final double tdata=Math.ceil(1.*totalBytes/1024/1024*100)/100;
					final double wdata=Math.ceil(1.*(totalBytes-mobileBytes)/1024/1024*100)/100;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							tv.setText("--= TRAFFIC =--\nMOB: "+mdata+"Mb\nWIFI: "+wdata+"Mb\nTOTAL:"+tdata+"Mb");
						}
					});
				}
			}, 100, 1000);
		}
		
		// Posted so it runs after this resume finishes. The splash is dismissed only once the
		// startup listener has set splashClosed; otherwise the pending target waits for
		// onSplashDismissed.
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
		EventLog.debug("init compass");
		if (nearestPoint==null) {
			nearestLayout.setVisibility(View.GONE);
			EventLog.debug("init compass: nearest point is null");
		} else {			
			EventLog.debug("init compass: nearest point = "+nearestPoint.hotspots.get(0));
			nearestNameView.setText(shortenName(nearestPoint.hotspots.get(0).network.ssid));
			// Status 1 or 2 is shown green; any other listed status (3) is shown orange.
			nearestNameView.setTextColor(
        			(nearestPoint.getStatus()==1 || nearestPoint.getStatus()==2)
        			? getResources().getColor(R.color.ar_point_green)
        					:getResources().getColor(R.color.ar_point_orange)
        			);
			nearestDistView.setText((int)nearestPoint.distance+"m");
			nearestLayout.setVisibility(View.VISIBLE);
		}

		// Before layout the view height is 0, which gives no offset. nearestTimer re-reads it
		// every second while the nearest block is visible.
		wifiIconHalfHeight = findViewById(R.id.imgWifi).getHeight()/2;						
        arrowPadding =  12;

		
		if (nearestPoint==null) {
			arrowView.setVisibility(View.GONE);
		} else {			
			arrowView.setVisibility(View.VISIBLE);
		}

    	if (locationUpdater==null && oPermissionChecker.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
			locationUpdater = new LocationProvider(this, true);
			locationUpdater.setListener(locationCallback);
		}

		filterX = new LowPassFilter();
		filterY = new LowPassFilter();
		filterZ = new LowPassFilter();
		if (orientationSensor==null) {
			orientationSensor = new CompassProvider(this, 3);
			orientationSensor.setListener(orientationCallback);
		}
		// Every timer is cancelled before it is recreated, so repeated startCompass calls (on
		// resume and on Wi-Fi state changes) never leave two copies running.
		if (compassTimer!=null)
		{
			try {
				compassTimer.cancel();
			} catch (Exception e) {
			}
		}
		compassTimer = new Timer();
		// Arrow redraws start after 300 ms and repeat every 100 ms, off the UI thread; drawing is
		// pushed back through runOnUiThread.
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
		// Sizes are re-measured after 200 ms and then every second while the nearest block is
		// shown.
		nearestTimer.schedule(new TimerTask(){
			@Override public void run() {
				if (!isFinishing() && nearestLayout.getVisibility() == View.VISIBLE){
					wifiIconHalfHeight = findViewById(R.id.imgWifi).getHeight()/2;									
			        arrowPadding =  12;
			        
			         // The name height is padded by 20 %; for example, 20 px becomes 24 px.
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
		
		// After 3 s, and then every 20 s, a toast is shown while no fix has arrived. The timer
		// cancels itself once the activity is finishing.
		locationCheckTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				EventLog.debug("oCheckLocTimer");
				if (PortalActivity.this != null && !isFinishing())
				{
					if (lastLocation==null) {
						EventLog.debug("last known location is empty. show toast.");
						runOnUiThread(new Runnable(){
							@Override public void run() {
								EventLog.debug("last known location is empty. showing toast.");
								Toast toast = Toast.makeText(getApplicationContext(), R.string.location_fetching, Toast.LENGTH_LONG);							
								toast.setGravity(Gravity.TOP, 0, 0);
								LinearLayout layout = (LinearLayout) toast.getView();
								ImageView imgView = new ImageView(getApplicationContext());
								imgView.setImageResource(R.drawable.gps_no_signal);
								layout.addView(imgView,0);
								
								toast.show();
							} });
					} else {
						EventLog.debug("last known location ok: "+lastLocation);
					}
				} else {
					EventLog.debug("activity id destroyed. Cancelling timer");
					cancel();
				}
			}
		},3000,20000);
		
		if (accuracyCheckTimer!=null)
		{
			try {accuracyCheckTimer.cancel();} catch (Exception e) {}
		}
		accuracyCheckTimer = new Timer();
		// After 6 s, and then every 10 s, low compass accuracy is reported. -1 means no accuracy
		// report yet. Values below 2 are the sensor's unreliable (0) and low (1) levels.
		accuracyCheckTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				EventLog.debug("oCheckAccTimer");
				if (PortalActivity.this == null || isFinishing())
				{
					EventLog.debug("activity id destroyed. Cancelling timer");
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
							layout.addView(imgView,0);
							toast.show();
						} });
				} else {
					EventLog.debug("Sensor accuracy is ok: " + sensorAccuracy);
				}
			}
		},6000,10000);
	}

	@Override
	protected void onPause() 
	{
		// Leaving the screen stops the network monitor, the sensors and all four timers; onResume
		// starts them again.
		ScanCache.clear();
		oNetworkMonitor.stop();
		stopCompass();
		EventLog.debug("robin onPause");
		super.onPause();	
	}

	private void stopCompass() 
	{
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

		if (locationUpdater != null) locationUpdater.stop();
		if (orientationSensor != null) orientationSensor.stop();
		// Nulled so that the next startCompass builds fresh location and compass providers.
		locationUpdater = null;
		orientationSensor = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns false so no system options menu appears; the menu key opens the custom menu
		// instead.
		toggleMenu();
		return false;
	}

	private void toggleMenu() {
		if (menuContent.getVisibility()==View.VISIBLE) {
			menuFrame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_top));
			// Hiding waits 200 ms so the slide-out animation can play, then runs on the main
			// looper.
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
	protected void onServerMessage(final String topic, final JSONObject data) 
	{
		// "map" answers are parsed on a worker thread and then handed to the square loader.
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
						SquareData sqdata = new SquareData(data);
						try
						{
							if (data.has("flags"))
							{
								int flags = data.getInt("flags");
								// Bits are tested in order and the first match wins. Bit 1 gives
								// rating 0, bit 4 gives 1, and bits 8 and 16 together give 2;
								// anything else keeps 0. For example, flags=24 gives 2, flags=5
								// gives 0 because bit 1 is checked first, and flags=8 alone gives
								// 0.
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
						sqdata.setRating(rating);
						pointFinder.addSquare(sqdata);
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
        startupController.stop();
        super.onStop();
    }

    /**
     * Locked on the activity because location updates call it from new threads.
     */
    private synchronized void updateNearest() {
		if (lastLocation != null){
			// проверяем, не преодолели ли расстояние в 300м с момента последней загрузки данных
			if ((searchLocation == null) ||(searchLocation.distanceTo(lastLocation)>300)){
    	        EventLog.debug("GET NEAREST.");
    	        if (isWideSearch) {
                	nearbyNetworkIds = pointFinder.searchSquares(lastLocation.getLatitude(), lastLocation.getLongitude(), 500, checkedSquares);
     	        } else {
     	        	nearbyNetworkIds = pointFinder.searchNearbySquares(lastLocation.getLatitude(), lastLocation.getLongitude(), 300, checkedSquares); 
     	        }
                // Recorded only when a search ran, so the 300 m is always measured from the last
                // search and not from the last fix.
                searchLocation = lastLocation;
            }
			// обновляем информацию о позиции
			for (NearbyPoint point: nearbyPoints){
				point.updateLocation(lastLocation);
			}
        }
    }

	private void updateArrow(){
		//Если скорость больше 10 м/с и выше, то информацию не отображаем
		if (lastLocation == null || lastLocation.getSpeed() >= 10) return;

    	// находим ближайшую точку; проверяем, изменилась ли она с прошлого раза
		double azimuth = filterX.getValue();
        // first() is the smallest distance under DistanceComparator.
        if (nearbyPoints.size()>0){
        	final NearbyPoint curPoint = nearbyPoints.first();
        	// The UI text is rewritten only when the nearest point's id changes, not on every 100
        	// ms tick.
        	if ((nearestPoint == null) || !curPoint.id.equals(nearestPoint.id)){
        		//если изменилось, вывести на экран другой  
                nearestPoint = curPoint;
                EventLog.debug("Nearest point = "+nearestPoint.hotspots.get(0));
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    	arrowView.setVisibility(View.VISIBLE);
                    	nearestLayout.setVisibility(View.VISIBLE);
                    	nearestNameView.setText(shortenName(nearestPoint.hotspots.get(0).network.ssid));
            			nearestNameView.setTextColor(
                    			(nearestPoint.getStatus()==1 || nearestPoint.getStatus()==2)
                    			? getResources().getColor(R.color.ar_point_green)
                    					:getResources().getColor(R.color.ar_point_orange)
                    			);
                        nearestDistView.setText((int)nearestPoint.distance+"m");
                    }
                });
            }
        }
        //наклонение хранится в magneticInclination
        if (nearestPoint != null){
        	// azimuth is the smoothed X reading from filterX; inclination comes from the last
        	// GeomagneticField computation.
        	float bearing = (float) nearestPoint.getBearing(lastLocation, azimuth, magneticInclination);
        	// The drawable points right, so subtracting 90 degrees makes bearing 0 point up.
        	final BitmapDrawable drawable = ImageUtils.getRotatedDrawable(this, R.drawable.icon_arrow_right_white, bearing-90, 1);
			double sin = Math.sin(Math.toRadians(bearing));
			double cos = Math.cos(Math.toRadians(bearing));
			// The arrow is pushed off centre by padding on the side opposite the bearing, twice
			// the radius (half icon height plus arrowPadding). Math.max keeps only the positive
			// sides. Example: half height 40 and padding 12 give 52. Bearing 90 has sin=1 and
			// cos=0, so padLeft=104 and the rest are 0, which moves the arrow to the right.
			// Bearing 0 has cos=1, so padBottom=104 and the arrow moves up.
			final int padLeft   = (int) 	 Math.max((wifiIconHalfHeight + arrowPadding)*2*sin,0);
			final int padRight  = (int) 	 Math.max((wifiIconHalfHeight + arrowPadding)*-2*sin,0);
			final int padTop    = (int)  	 Math.max((wifiIconHalfHeight + arrowPadding)*-2*cos,0);
			final int padBottom = (int)   	 Math.max((wifiIconHalfHeight + arrowPadding)*2*cos,0);
			// Same scheme for the label block, but the radius also includes the measured name
			// width (sideways) or height (vertically), so the text clears the arrow.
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

	protected String shortenName(String name) {
		// Names of 10 or more characters are cut to 8 plus "...", so "HomeNetwork1" becomes
		// "HomeNetw...". Names of 9 characters stay whole.
		if (name.length()>=10)
			return name.substring(0,8)+"...";
		return name;
	}

	public void setRemoveAdVisible(boolean b) {
		if (b) removeAdView.setVisibility(View.VISIBLE);
		else removeAdView.setVisibility(View.INVISIBLE);
		
	}
	
	@Override
	public void onSplashDismissed() 
	{
		notifyPending();
	}

	private void notifyPending() 
	{
		// The target is cleared after opening, so each pending target fires once.
		if (!TextUtils.isEmpty(pendingTarget))
		{
			EventLog.debug("robin notify activity" + pendingTarget);
			openByTag(pendingTarget, pendingNotifyFlag);
			pendingTarget="";
			pendingNotifyFlag = false;
		}
	}
	/** заполняет параметры отложенного запуска. вызывается в onCreate и onResume */
	private void handlePendingIntent() {
       	Bundle extras = getIntent().getExtras();
    	EventLog.debug("TESTSTS 5 "+bundleToString(extras));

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
        	
            // Without a name there is nothing to report or open; hasPendingIntent stays false.
            if (name == null || name.isEmpty()) return;
            String link = extras.getString("act_pend_link"); 
            
            // ДЕБАГОВОЕ ОПОВЕЩЕНИЕ
            if (AppFlags.debug)
            Toast.makeText(this, "DEBUG: handle notification click:\n" +
            		"name = "+name + 
            		" link = "+link, Toast.LENGTH_SHORT).show();  
            // отсылаем событие в аналитику
        	Analytics.sendSessionEvent("urg."+name, "open_"+link, SessionInfo.getSession());
            hasPendingIntent = true;
        	if (link != null && !link.isEmpty()){
        		if (link.contains("activity://")){
        			pendingTarget = link.replace("activity://", "");
        			AppPrefs.splashStarted=false;
        		} else {
                    // Any other link opens in an external viewer at once. A missing handler is
                    // ignored except for a debug toast.
                    Uri sUri = Uri.parse(link);
                    try {
                    	startActivity(new Intent(Intent.ACTION_VIEW, sUri));
                    } catch (ActivityNotFoundException x) {
                    	// ДЕБАГОВОЕ ОПОВЕЩЕНИЕ
                    	if (AppFlags.debug) Toast.makeText(this, "DEBUG: Activity not found", Toast.LENGTH_SHORT).show();  
                    } 
        		} 
        	} 
        }
	}
	
	/** вызывает  требуемый activity */
	private void openByTag(String sTag, boolean newFlag) 
	{	
		if (sTag.equals("networks")) {
			openNetworks(newFlag);
        } else if (sTag.equals("map")) {
        	
			openMap(newFlag);
        } else if (sTag.equals("speedtest")) {
			openSpeedTest(newFlag);
		} else {
        	// ДЕБАГОВОЕ ОПОВЕЩЕНИЕ
        	if (AppFlags.debug) Toast.makeText(this, "No activity for this action", Toast.LENGTH_SHORT).show();
        }
	}
	
	private void onServerReady() 
	{	
	}

    private void markHelpShown(){
    	
		 try{
			 AppFlags.helpShown = true;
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
		Uri marketUri = Uri.parse("market://details?id="+this.getPackageName());
	    	        
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
	    try {
	           AppPrefs.timeToRate = true;
	    	   startActivity(goToMarket);
	    	 } 
	    catch (android.content.ActivityNotFoundException anfe) {
	           	// Интенту не нашлось того, чем открыть страницу маркета                                         
	        }
	}
	
	
	
	/* Метод для формирования письма о проблеме */
	private void sendFeedback()
	{
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
	        Uri.fromParts("mailto","feedback@mail.example", null));
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.rate_dialog_report_problem));
	    this.startActivity(Intent.createChooser(emailIntent, "Email"));
	}
	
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
	 * Orders nearby points by their current distance, nearest first.
	 */
	class DistanceComparator implements Comparator{
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByDistance((NearbyPoint)lhs, (NearbyPoint)rhs);
		}
		
		public int compareByDistance(NearbyPoint one, NearbyPoint another){
			// Distances are cut to whole metres, so two points less than a metre apart compare as
			// equal. For example, 12.9 and 12.2 give (int)0.7 = 0, and the TreeSet then rejects
			// the second point as a duplicate.
			return (int)(one.distance - another.distance);
		}
	}
}
