/*
 * Shows a Google map of Wi-Fi points and ties the host activity's buttons, search bar, filter menu
 * and route panel to it. onActivityCreated builds everything once. It takes the map and creates a
 * GeoManager that loads squares of points for the visible area after the camera settles, then
 * installs the marker, info-window, location and click listeners. Points arrive either through
 * GeoManager's point callback or through the inject methods. The current point is kept by
 * MainMapActivity, while the selected marker lives in oCurMarker. The connected network is
 * resolved in two passes: renewWifiState asks GeoManager for the point with that key, and the
 * callback stores the point and calls renewWifiState again. Address search runs Geocoder on its
 * own thread and returns to the UI thread through onPostExecute.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IxmenoServiceBase.EWifiStatus;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.HelpActivity;
import com.ixmeno.lib.wifi.gui.PreferencesActivity;
import com.ixmeno.lib.wifi.gui.common.MenuPopupWindow;
import com.ixmeno.lib.wifi.gui.common.OnGetPointInfoData;
import com.ixmeno.lib.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.permissions.PermissionHelper;
import com.ixmeno.lib.wifi.service.GeoUnit;
import com.ixmeno.lib.wifi.service.GeoUnit.OnUpdateLocationListener;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.DelayedStarter;
import com.ixmeno.lib.wifi.utils.WifiActivityListener;
import com.ixmeno.lib.wifi.utils.WifiActivityListener.OnWifiStateListener;
import com.ixmeno.lib.wifi.utils.map.GeoManager;
import com.ixmeno.lib.wifi.utils.map.GeoManager.OnRedrawCallback;
import com.ixmeno.lib.wifi.utils.map.MapBitmapFactory;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Square;
import com.ixmeno.lib.wifi.utils.map.route.Route;
import com.ixmeno.lib.wifi.utils.map.route.RouteManager;
import com.ixmeno.lib.wifi.utils.map.route.RouteManager.ERouteModes;
import com.ixmeno.lib.wifi.utils.map.route.RouteManager.RouteCallback;
import com.ixmeno.wifilight.map.Buratino;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//фрагмент, выполняющий роль Гугловой карты
public class GoogleMapFragment extends SupportMapFragment implements OnGetPointInfoData, ICommonMapFragment
{	private GoogleMap				oMap = null;
	/**
	 * Host activity cast from getActivity(). It holds the current point (getCurPoint/setCurPoint),
	 * the reviews view and route building, so the host must be a MainMapActivity.
	 */
	private MainMapActivity			oGrandActivity = null;
	/**
	 * Set on every camera change and by setState. The delayed redraw task compares against it to
	 * tell whether the zoom changed meanwhile. getState and the start-up camera placement read it.
	 */
	Integer 	nSavedZoom = null; 		//запомненный зум
	LatLng 		oSavedCenter = null;	//запомненный центр
	/**
	 * The route lines drawn by createRouteToPoint. Both are removed before a new route is drawn
	 * and when the route panel is closed.
	 */
	Polyline	oCarLine	= null;
	Polyline	oWalkLine	= null;
	/**
	 * Only one search pin exists at a time: gotoPlacement and the clear button remove the old one
	 * first.
	 */
	Marker	oSearchMarker = null;
	/**
	 * Decides when the rating dialog may appear. Its key "time_to_rate" is also the preference key
	 * that onRateClick writes.
	 */
	DelayedStarter rateTimer;
	
	/**
	 * True until the first my-location fix. Only that fix moves the camera and starts the
	 * connected-network lookup.
	 */
	boolean bFirstRefresh	= true;

	/**
	 * Geocoder thread of the latest search; cancelSearch interrupts it before a new search starts.
	 */
	private Thread			mSearchThread	= null;
	
	private GeoManager		oGeoManager;
	private ImageButton		oButMyLoc;
	/**
	 * Scale factor used when getInfoWindow converts the window's pixel size into an anchor.
	 */
	private float			fDensity;
	/**
	 * The point of the network the device is connected to, once GeoManager has delivered it. While
	 * it is non-null, the menu offers the Wi-Fi and review entries, and gotoNetworkLocation goes
	 * to it instead of the GPS position.
	 */
	private Point 			oConnectedPoint	= null;
	/**
	 * Key of the point last selected or navigated to; a map click resets it to an empty string.
	 * Within this code it is read only by the redraw callback's log.
	 */
	private String 			sPointToGo = "";	//будем ли идти куда-то?
	/**
	 * Cleared by map clicks and hideInfoWindow. onGetInfo, injectProfile, injectLastReviewImage
	 * and refresh call showInfoWindow on it again so its window redraws with changed data.
	 */
	private Marker			oCurMarker = null;	//текущий маркер, для которого показан инфовиндов
	private WifiActivityListener 	oWifiListener;
    private PermissionHelper pHelper;

	private View			oMapFrame;
	private View			oMenuFrame;
	private View			oBtnsLayout;
	private View			oBtnSearch, oBtnClear, oPbSearch, oSearch, oBtnMenu, oBtnFilter;
	private EditText		oEdSearch;
	private View			oBtnRoute, oRouteFrame, oRouteCarFrame, oRouteWalkFrame, oRouteWait;
	private TextView		oTvRouteCar, oTvRouteWalk;

	/**
	 * Key of the connected network as reported by WifiActivityListener; oPointGetListener matches
	 * incoming points against it.
	 */
	private String			sConnectedPoint = null;
	/**
	 * Key of a point to show once it becomes available. setPointToShow sets it, and every
	 * getInfoWindow call clears it.
	 */
	private String			sPointToShow = null;
	/**
	 * Created only after the coarse-location permission is granted in onActivityResult; it feeds
	 * location updates to onUpdateLocation.
	 */
	private GeoUnit			oGeoUnit;
	
    /**
     * The whole setup block is guarded by oMap being null, so it runs once per map, and later
     * calls only refresh the Wi-Fi state at the end. Views are looked up in the activity's layout,
     * not in this fragment's view, so the activity must contain every id used here.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{	Log.d("ST: creating map fragment. savedInstanceState="+savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		
		oGrandActivity = (MainMapActivity) getActivity();
		oMapFrame = oGrandActivity.findViewById(R.id.map_panel);
		rateTimer = new DelayedStarter(getActivity().getApplicationContext(), "time_to_rate");

        pHelper = new PermissionHelper(getActivity());
		
		if (oMap == null)
		{	oMap = getMap();
			
			//выбираем тип карты
			{	int nMapType = Integer.valueOf(oGrandActivity.getPreferences(Context.MODE_PRIVATE).getString("com.ixmeno.wifi.preference.map_mode", "1"));
				setMapType(nMapType);
			}
	
			//убираем стандартную кнопку центрирования
			oMap.getUiSettings().setMyLocationButtonEnabled(false);
	        oMap.getUiSettings().setZoomControlsEnabled(false);
	        
	        // Called only to create the shared factory with this fragment's resources before any
	        // marker bitmaps are needed.
	        MapBitmapFactory.getInstance(this.getResources());	//запускаем наш фабрику
	        
	        // The redraw callback only logs, while holding the lock of the object sPointToGo
	        // currently refers to.
	        oGeoManager = new GeoManager(oMap, oGrandActivity, new OnRedrawCallback() {
				
				@Override
				public void onRedraw()
				{	synchronized (sPointToGo) 
					{	Log.d("on redraw. sPointToGo="+sPointToGo);
					}
				}
			});
	        // Every point GeoManager resolves goes to oPointGetListener. The listener either jumps
	        // to a requested point or records the connected network.
	        oGeoManager.setOnPointGetListener(oPointGetListener);
	        
			// The Maps library calls getInfoWindow first and falls back to getInfoContents only
			// when it returns null. Each method acts only on its side of the Honeycomb check, so
			// newer devices get a fully custom window and older ones get custom contents inside
			// the default frame.
			oMap.setInfoWindowAdapter(new InfoWindowAdapter() 
			{
				@Override
				public View getInfoWindow(Marker oMarker)
				{	View oInfoView = null;
					// Opening any info window drops a pending point-to-show request. A later first
					// location fix then no longer fetches that point.
					sPointToShow = null;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					{	//для SDK >= 11
						Log.d("show infowindow for SDK >= 11");

						// нужно создать указатель на текущий обрабатываемый Point, иначе информация на infoview будет браться не совпадающей с маркером
						// причем иногда - даже с двух точек одновременно
						Point oCurPoint = oGrandActivity.getCurPoint();
						// The marker snippet carries the point key. If the activity's current
						// point is missing or belongs to another marker, it is replaced by
						// GeoManager's point for this snippet, which is null if that point is not
						// loaded.
						if (oCurPoint == null || !oCurPoint.getKey().equals(oMarker.getSnippet()))
						{	oGrandActivity.setCurPoint(oCurPoint = oGeoManager.getNetPoint(oMarker.getSnippet()));
						}
						
						if (oCurPoint != null)
						{	Display oDisplay = oGrandActivity.getWindowManager().getDefaultDisplay();
							oInfoView = oCurPoint.getInfoWindowView(oGrandActivity, GoogleMapFragment.this);
							//перерисовывем вручную всю разметку
							oInfoView.measure(oDisplay.getWidth(), oDisplay.getHeight());
							
							//и задаем точку опоры, изначально бывает смещена
							float fXpos = ((float) oInfoView.getMeasuredWidth()*1/2 / oCurPoint.nIconW) * fDensity+1;
							float fYpos = ((float) oInfoView.getMeasuredHeight() / oCurPoint.nIconH) * fDensity;
							oMarker.setInfoWindowAnchor(fXpos, fYpos);
						}
						
					}
					return oInfoView; 
				}
				
				@Override
				public View getInfoContents(Marker oMarker)
				{	View oInfoView = null;
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
					{	//для SDK < 11
						Log.d("show infowindow for SDK < 11");

						Point oCurPoint = oGrandActivity.getCurPoint();
						if (oCurPoint == null || !oCurPoint.getKey().equals(oMarker.getSnippet()))
						{	oGrandActivity.setCurPoint(oCurPoint = oGeoManager.getNetPoint(oMarker.getSnippet()));
						}
						if (oCurPoint != null)
						{	oInfoView = oCurPoint.getInfoWindowView(oGrandActivity, GoogleMapFragment.this);
						}
					}
					return oInfoView; 
				}
			});

			//при обновлении отрисовки- нужно смотреть, не подходит ли нам точка
			oMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() 
			{
				
				@Override
				public void onMyLocationChange(Location oLoc) 
				{	if (bFirstRefresh)
					{	
						// The first fix is passed in explicitly, so the connected-network lookup
						// can use it even before the map reports its own location.
						renewWifiState(null, oLoc);
						bFirstRefresh = false;
						// Zoom 9 here overrides any position restored or chosen earlier during
						// setup.
						oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oLoc.getLatitude(), oLoc.getLongitude()), 9));
						if (sPointToShow != null)
						{	Log.d("seeking for network for show: " + sPointToShow);
							// A requested point that was not loaded at start-up is fetched around
							// the first fix; oPointGetListener then moves the camera to it.
							oGeoManager.requestNetPointFromBottomLayer(sPointToShow, oLoc.getLatitude(), oLoc.getLongitude()); 
						}
					}
				}
			});
			
			//тут добавляем  заглядывание вперед
			oMap.setOnCameraChangeListener(new OnCameraChangeListener()
			{
				
				@Override
				public void onCameraChange(final CameraPosition pos)
				{
					// Bounds are captured now, so the delayed task loads squares for this view
					// even if the camera moves again before it fires.
					final LatLngBounds bounds = oMap.getProjection().getVisibleRegion().latLngBounds;
					
					//лимит зума
					int nZoom = (int) pos.zoom;
					nSavedZoom = nZoom;
					oSavedCenter = pos.target;
					
					Log.d("nSavedZoom = " + nSavedZoom);
					Log.d("oSavedCenter = " + oSavedCenter);
					
					// A zoom above 20 is pushed back to 20 without loading squares. The animation
					// raises another camera change, which then loads at 20.
					if (nZoom > 20)
					{	oMap.animateCamera(CameraUpdateFactory.zoomTo(20));
					} else
					{	final int nProcessZoom = nZoom; 
						
						// Debounce: each change schedules a task one second later, and the task
						// loads only if nSavedZoom still equals the zoom captured here. Zooming
						// quickly from 12 through 13 to 14 skips the tasks for 12 and 13. Panning
						// within one zoom level lets every scheduled task run. The task runs on
						// the Timer's own thread, not the UI thread.
						new Timer().schedule(new TimerTask() {
							
							@Override
							public void run() 
							{
								if (nSavedZoom == nProcessZoom)		//если зум не поменялся - начинаем прорисовку
								{	//нового зума нет- рисуем
											// The visible box, given as north-east then south-west
											// longitude and latitude, plus the zoom, becomes a set
											// of square keys that GeoManager then loads or draws.
											HashSet<String> oSquares = Buratino.getFitSquares(
													bounds.northeast.longitude,
													bounds.northeast.latitude,
													bounds.southwest.longitude,
													bounds.southwest.latitude,
													nProcessZoom);
											
											oGeoManager.processNewPosition(oSquares);
											
											System.gc();
									}
							}
						}, 1000L);
					}
					
				}
			});
			
			
			//при клике по маркеру- показывать инфу
			oMap.setOnMarkerClickListener(new OnMarkerClickListener(){

				@Override
				public boolean onMarkerClick(Marker oMarker) 
				{
					if (TextUtils.isEmpty(oMarker.getSnippet()))
					{	//если маркер без снипета, то это точка кластера, нужно приблизить карту
						LatLng pos = oMarker.getPosition();
						// Zooms one level deeper around the cluster marker, without animation.
						oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, oMap.getCameraPosition().zoom + 1));
					} else
					{	oMarker.showInfoWindow();
						// запрашиваем отзывы
						oGrandActivity.initReviews();

						oCurMarker = oMarker;
						// Selecting a real point records its key and makes the route button
						// available for it.
						sPointToGo = oCurMarker.getSnippet();
						oBtnRoute.setVisibility(View.VISIBLE);
					}
					// Returning true suppresses the map's default marker handling (centering and
					// its own window), since the window is opened explicitly above.
					return true;
				}
				
			});
			
            oMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker)
                {
                    // Clicking an open window switches the activity to the reviews view, then
                    // opens the window again and keeps the route button visible.
                    oCurMarker = marker;
                    oGrandActivity.showReviews();
                    oCurMarker.showInfoWindow();
                    oBtnRoute.setVisibility(View.VISIBLE);
                }
            });

			oMap.setOnMapClickListener(new OnMapClickListener()
			{
				@Override
				public void onMapClick(LatLng oLatLng)
				{	sPointToGo = "";
					if (oCurMarker != null)
					{	oCurMarker.hideInfoWindow();
						oCurMarker = null;
						oGrandActivity.showMap();
						
						oBtnRoute.setVisibility(View.GONE);
					}
				}
			});

            // Start position: a state restored by setState wins, otherwise the passive provider's
            // last known location at zoom 10. Any exception here is swallowed and the camera stays
            // where it is. With a pending point, the camera moves only if GeoManager already holds
            // that point.
            if (sPointToShow == null)
            {   try
                {   if (oSavedCenter != null && nSavedZoom != null)
                    {   oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oSavedCenter, nSavedZoom));
                    } else
                    {   LocationManager oLocMan = (LocationManager) oGrandActivity.getSystemService(Context.LOCATION_SERVICE);
                        Location oLoc = oLocMan.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (oLoc != null)
                        {   oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oLoc.getLatitude(), oLoc.getLongitude()), 10));
                        }
                    }
                } catch (Exception e)
                {
                }
            } else
			{	gotoPointLocation(sPointToShow);
			}

			//кнопка с GPS
			LocationManager oLocMan = (LocationManager) oGrandActivity.getSystemService(Context.LOCATION_SERVICE);
			// The GPS button's selected state reflects whether the GPS provider is enabled at this
			// moment. An IllegalArgumentException for an unknown provider leaves it unselected.
			boolean bHaveGPSProvider = false;
			try
			{	bHaveGPSProvider = oLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (IllegalArgumentException e)
			{	Log.e("Haven't GPS_PROVIDER");
			}
			
			View butGps = oGrandActivity.findViewById(R.id.butGps);
			butGps.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{	startGPSSettingsActivity();
				}
			});

			butGps.setSelected(bHaveGPSProvider);
			
			oButMyLoc = (ImageButton) oGrandActivity.findViewById(R.id.butGo);
			
			oButMyLoc.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{	gotoNetworkLocation();
				}
			});
			
			// Wi-Fi state changes reach renewWifiState through oWifiStateListener; onPause and
			// onResume pause and resume this listener.
			oWifiListener = new WifiActivityListener(oGrandActivity);
			oWifiListener.setOnWifiStateListener(oWifiStateListener);

			// Turns on the my-location layer now, if the coarse-location permission is already
			// granted.
			setMyLocationReset();
			
			oBtnMenu = oGrandActivity.findViewById(R.id.butMenu);

			oBtnMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{	showMenu();
				}
			});
			
			oBtnFilter = oGrandActivity.findViewById(R.id.butFilter);

			oBtnFilter.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	//создаем меню фильтрации точек
					// Ids 0 to 2 serve both as the tag returned on click and as the GeoManager
					// show-mode value. The current mode's ordinal marks the selected row.
					int[] oMenuId = {0, 1, 2};
					MenuPopupWindow oMenuWindow = new MenuPopupWindow(oGrandActivity, R.layout.menu_common, R.layout.menu_item_left,
							GoogleMapFragment.this.getResources().getStringArray(R.array.point_show_modes), null, oMenuId, oGeoManager.ePointShowMode.ordinal());
					
					oMenuWindow.setOnClick(new MenuPopupWindow.OnClick() 
					{	@Override
						public void onClick(View v) 
						{	int nId = (Integer) v.getTag();
							Log.d("SELECTED ITEM "+nId);
							setPointShowType(nId);
							
							//сохраним результат в настройках
							PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("com.ixmeno.wifi.preference.point_show_mode", ""+nId).commit();
						}
					});
					
					// The popup settings below are applied after showing. update with -1 sizes
					// keeps the current size and applies the changed flags, and the non-null
					// background lets PopupWindow close on outside touches.
					oMenuWindow.showAtLocation(v, Gravity.BOTTOM|Gravity.LEFT, 0, 0);
					
					//ClickListener close pop window
					oMenuWindow.setClippingEnabled(true);
					oMenuWindow.setOutsideTouchable(true);
					oMenuWindow.setBackgroundDrawable(new BitmapDrawable());
					oMenuWindow.setFocusable(true);
					oMenuWindow.update(v, -1, -1);
					
				 }
			});
			
			oMenuFrame = oGrandActivity.findViewById(R.id.menu_frame);
			oBtnsLayout = oGrandActivity.findViewById(R.id.lButtons);
			oEdSearch = (EditText) oGrandActivity.findViewById(R.id.edSearch);
			oSearch = oGrandActivity.findViewById(R.id.lSearch);
			oBtnSearch = oGrandActivity.findViewById(R.id.btnSearch);
			oBtnClear = oGrandActivity.findViewById(R.id.btnClear);
			oPbSearch = oGrandActivity.findViewById(R.id.pbSearch);
			
			// Clear cancels a running search, removes the search pin, empties the field and swaps
			// the search bar back for the button row.
			oBtnClear.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					cancelSearch();
					if (oSearchMarker != null)
					{	oSearchMarker.remove();
					}
					oEdSearch.setText("");
					oBtnSearch.setVisibility(View.VISIBLE);
					oPbSearch.setVisibility(View.GONE);
					
					oBtnsLayout.setVisibility(View.VISIBLE);
					oSearch.setVisibility(View.GONE);
					
					hideKeyboard();
				}
			});
			
			// The search button works in two steps. The first tap swaps the button row for the
			// search bar and opens the keyboard; a tap while the bar is visible runs the search.
			oBtnSearch.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Log.d("oSearch visibility "+oSearch.getVisibility());
					if (oSearch.getVisibility() != View.VISIBLE)
					{	oBtnsLayout.setVisibility(View.GONE);
						oSearch.setVisibility(View.VISIBLE);
						oEdSearch.requestFocus();
						showKeyboard();
					} else
					{	hideKeyboard();
						performSearch();
					}
				}
			});
	
			oEdSearch.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{	boolean bResult = false;
					// Only the keyboard's Search action is consumed; other actions return false
					// and keep their default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{	performSearch();
						bResult = true;
					}
					return bResult;
				}
			});
			
			oRouteFrame = oGrandActivity.findViewById(R.id.route_frame);
			oBtnRoute = oGrandActivity.findViewById(R.id.btn_route);
			oRouteCarFrame = oGrandActivity.findViewById(R.id.route_car_frame);
			oRouteWalkFrame = oGrandActivity.findViewById(R.id.route_walk_frame);
			oTvRouteCar = (TextView) oGrandActivity.findViewById(R.id.tv_route_car);
			oTvRouteWalk = (TextView) oGrandActivity.findViewById(R.id.tv_route_walk);
			oRouteWait = oGrandActivity.findViewById(R.id.tv_route_wait);
			
			oBtnRoute.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{   // перед вызовом createRouteToPoint(), необходимо проверить разрешение на использование местоположения
					// Without the permission, the request carries the tag "btn_route".
					// onActivityResult uses that tag to build the route once access is granted.
					if (pHelper.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION"))
					{   oGrandActivity.createRouteToPoint(oGrandActivity.getCurPoint());
					} else
					{   //вызываем разрешение на использование местоположения, в extra передаем тэг, для последующей обработки в результате
                        pHelper.requestPermissionsArray(CommonData.WIFILITE_PERMISSIONS_ARRAY, "btn_route");
					}
				}
			});
			
			oGrandActivity.findViewById(R.id.btn_route_clear).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{	oRouteFrame.setVisibility(View.GONE);
					oMenuFrame.setVisibility(View.VISIBLE);
					if (oCarLine!= null)
					{	oCarLine.remove();
					}
					if (oWalkLine!= null)
					{	oWalkLine.remove();
					}

                    // Closing a route is the point at which the rating dialog may be offered.
                    showRateDialog();
				}
			});
			
			oGrandActivity.findViewById(R.id.btn_scale_plus).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	oMap.animateCamera(CameraUpdateFactory.zoomIn());
				}
			});
				
			oGrandActivity.findViewById(R.id.btn_scale_minus).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	oMap.animateCamera(CameraUpdateFactory.zoomOut());
				}
			});

		}
		renewWifiState(null, null);
	}
	/**
	 * For each location update from GeoUnit, the my-location layer is reset on the UI thread via
	 * runOnUiThread.
	 */
	OnUpdateLocationListener onUpdateLocation = new OnUpdateLocationListener() {
		
		@Override
		public void onUpdateLocation(final Location loc)
		{
			oGrandActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setMyLocationReset();
				}
			});

		}
	};

	//получена точка от GeoManager: переходим к ней либо запоминаем как подключенную сеть
	GeoManager.OnPointGetListener oPointGetListener = new GeoManager.OnPointGetListener() {

		// Camera moves and state refreshes are posted to the main looper instead of running in the
		// callback. A point matching the pending point-to-show wins over one matching the
		// connected network. oConnectedPoint is stored before renewWifiState runs, so that call
		// takes its early return and selects the my-location button.
		@Override
		public void onPointGet(final Point oPoint)
		{	if (sPointToShow != null && oPoint.getKey().equals(sPointToShow))
			{	Log.d("goto: sPointToShow = " + sPointToShow);
				new Handler(oGrandActivity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						gotoPoint(oPoint);
					}
				});
			} else if (sConnectedPoint != null && oPoint.getKey().equals(sConnectedPoint))
			{	Log.d("GOT MyLocation network: " + oPoint.getKey());
				oConnectedPoint = oPoint;
				new Handler(oGrandActivity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						renewWifiState(null, null);
					}
				});
			}
		}
	};

    /**
     * Both checks read the permission answer from the result extras. The first creates GeoUnit
     * once for any grant of coarse location. The second also builds the route to the activity's
     * current point when the request was tagged "btn_route".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Если пользователь разрешает использовать местоположение, инициализируем GeoUnit, как источник местоположения пользователя
        if (requestCode == CommonData.ACTIVITY_REQUEST_CODE && pHelper.getPermissionFromResponce(data.getExtras().getString("perm_answer"), "android.permission.ACCESS_COARSE_LOCATION") && oGeoUnit == null)
        {   oGeoUnit = new GeoUnit(oGrandActivity, true);
            oGeoUnit.setOnUpdateLocationListener(onUpdateLocation);
        }
        // В данном случае, если пользователь дал разрешение, то можно инициализировать GeoUnit, если еще не инициализирован, и сразу же отправить запрос на построение маршрута
        if (requestCode == CommonData.ACTIVITY_REQUEST_CODE && pHelper.getPermissionFromResponce(data.getExtras().getString("perm_answer"), "android.permission.ACCESS_COARSE_LOCATION") &&
                "btn_route".equals(data.getExtras().getString(CommonData.EXTRA_PERMISSION_ANSWER_TAG)))
        {   Log.d("jdoe GMFragment on ActivityResult");
            if (oGeoUnit == null)
            {   oGeoUnit = new GeoUnit(oGrandActivity, true);
                oGeoUnit.setOnUpdateLocationListener(onUpdateLocation);
            }
            oGrandActivity.createRouteToPoint(oGrandActivity.getCurPoint());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Blank text does nothing. Otherwise any earlier search is cancelled and a new Geocoder thread
	 * starts with the map's current location (null if unknown, which gives zero distances). The
	 * search button gives way to the progress bar until onPostExecute restores it.
	 */
	protected void performSearch()
	{	String sText = oEdSearch.getText().toString();
		if (!TextUtils.isEmpty(sText))
		{	hideKeyboard();
			cancelSearch();
			mSearchThread= new Thread(new SearchRunnable(oMap.getMyLocation(), sText));
			mSearchThread.start();
			
			oBtnSearch.setVisibility(View.GONE);
			oPbSearch.setVisibility(View.VISIBLE);

			//GA
			if (SettingsCommon.bUseGoogleAnalytics)
			{	EventCollector.createGAEvent("search", "google maps search", sText, 0l);
			}
		}
	}
	
	/**
	 * Both keyboard helpers target the search field; the search button focuses it before
	 * showSoftInput is called.
	 */
	private void showKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager)
		        oGrandActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(oEdSearch, 0);
	}
	
	private void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager)
		        oGrandActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(oEdSearch.getWindowToken(), 
				0);
	}
	
	//класс, представляющий поисковый запрос
	private class SearchResult
	{	String		sName;
		LatLng		oLatLng;
		float		fDist;
		
		/**
		 * The distance in metres stays 0 when no current location was known. Address lines are
		 * joined with ", " and the leading separator is cut: lines "A" and "B" give ", A, B" and
		 * then "A, B"; with no lines the name stays empty.
		 */
		public SearchResult(Address oAddr, Location oCurLoc)
		{	Location oLoc = new Location("");
			oLoc.setLatitude(oAddr.getLatitude());
			oLoc.setLongitude(oAddr.getLongitude());
			if (oCurLoc != null)
			{	fDist = oCurLoc.distanceTo(oLoc);
			}
			oLatLng = new LatLng(oAddr.getLatitude(), oAddr.getLongitude());
			sName = "";
			for (int i = 0; i <= oAddr.getMaxAddressLineIndex(); i++) 
			{	sName+= ", "+oAddr.getAddressLine(i);
			}
			if (!TextUtils.isEmpty(sName))
			{	sName = sName.substring(2);
			}
		}

		@Override
		public String toString() 
		{	return sName+", distance: "+fDist+", location:"+oLatLng;
		}
		
	}
	//класс-нить, выполняющий поиск. Android OS не позволяет обычно коннектится в своем UI-потоке
	private class SearchRunnable implements Runnable
	{
		private Location oCurLoc;
		private String sSearch;
		
		
		/**
		 * The location is captured on the UI thread when the search starts, so the worker thread
		 * never touches the map.
		 */
		public SearchRunnable(Location myLocation, String sSearch) 
		{	oCurLoc = myLocation;
			Log.d("MyLocation is:"+myLocation);
			this.sSearch = sSearch;
		}

		@Override
		public void run() 
		{
			// Asks for at most 10 matches and keeps only those that have both coordinates. The
			// call blocks, which is why it runs on this thread.
			Geocoder oCoder = new Geocoder(oGrandActivity);
			final List<SearchResult>	oList = new ArrayList<SearchResult>();
			try 
			{
				List<Address> oAddresses = oCoder.getFromLocationName(sSearch, 10);
				
				for (Address oAddr: oAddresses)
				{	if (oAddr.hasLatitude() && oAddr.hasLongitude()){
					oList.add(new SearchResult(oAddr, oCurLoc));
					Log.d("ADDRESS: "+oAddr);
					}
					}
			} catch (IOException e) 
			{
				// On an I/O failure, a toast is posted to the main looper and onPostExecute(null)
				// restores the search buttons without showing results.
				e.printStackTrace();
				new Handler(oGrandActivity.getMainLooper()).post(new Runnable() 
				{	@Override
					public void run() 
					{	Toast.makeText(oGrandActivity, oGrandActivity.getString(R.string.map_search_torestart), Toast.LENGTH_LONG).show();
					}
				});
				onPostExecute(null);
				return;
			}

			//in onPost code
			onPostExecute(oList);
			
		}
	}
	/**
	 * Hands results back to the UI thread. A null list only restores the buttons, and an empty
	 * list shows a no-result toast. A single result is moved to directly; several open a popup of
	 * names with distances.
	 */
	protected void onPostExecute(final List<SearchResult> oList) 
	{	oGrandActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (oList != null)
				{	if (oList.size() != 0)
					{	for (SearchResult oItem: oList)
						{ Log.d("GOT SEARCH RESULT: " + oItem);	
						}
						if (oList.size() == 1)
						{	gotoPlacement(oList.get(0));
						} else
						{	final String[] oMenu = new String[oList.size()];
							final String[] oMenuDist = new String[oList.size()];
							final int [] oIds = new int[oList.size()];
							for (int i = 0; i < oList.size(); i++)
							{	oIds[i] = i;
								oMenu[i] = oList.get(i).sName;
								final float fDist = oList.get(i).fDist;
								// Distances over 1000 m are shown in whole kilometres through
								// integer division: 2345 gives round(23.45)=23, then 23/10=2,
								// "2km". Smaller ones are rounded to tens of metres: 347 gives
								// round(34.7)=35, then "350m".
								oMenuDist[i] = fDist > 1000 ? (Math.round(fDist/100)/10) + "km" : Math.round(fDist/10)*10 + "m";
							}
							
							// Ids are list indices, so the clicked row's tag indexes oList
							// directly.
							MenuPopupWindow oMenuWindow = new MenuPopupWindow(oGrandActivity, R.layout.menu_common, R.layout.menu_item_search, oMenu, oMenuDist, oIds, -1);
							
							oMenuWindow.setOnClick(new MenuPopupWindow.OnClick() 
							{	@Override
								public void onClick(View v) 
								{	int nId = (Integer) v.getTag();
									Log.d("SELECTED ITEM " + nId);
									gotoPlacement(oList.get(nId));
								}
							});
							
							// The popup is as wide as the menu frame and only as tall as its rows.
							oMenuWindow.setWidth(oMenuFrame.getWidth());
				            oMenuWindow.setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
							oMenuWindow.showAtLocation(oMenuFrame, Gravity.BOTTOM|Gravity.LEFT, 0, 0);
							
							//ClickListener close pop window
							oMenuWindow.setClippingEnabled(true);
							oMenuWindow.setOutsideTouchable(true);
							oMenuWindow.setBackgroundDrawable(new BitmapDrawable());
							oMenuWindow.setFocusable(true);
							oMenuWindow.update(oMenuFrame, -1, -1);
						}
						
					}
					else
						Toast.makeText(oGrandActivity, oGrandActivity.getString(R.string.map_search_noresult), Toast.LENGTH_LONG).show();
						
				}
				oBtnSearch.setVisibility(View.VISIBLE);
				oPbSearch.setVisibility(View.GONE);
			
			}
		});
	}

    /**
     * Runs on the UI thread because it also restores the search button. With no thread, or one
     * already interrupted, nothing changes.
     */
    protected void cancelSearch() 
	{	oGrandActivity.runOnUiThread(new Runnable() {
            @Override
			public void run() 
			{	if (mSearchThread != null && !mSearchThread.isInterrupted())
				{	mSearchThread.interrupt();
					oBtnSearch.setVisibility(View.VISIBLE);
					oPbSearch.setVisibility(View.GONE);
				}
			}
		});
	}
	
	//перейти к заданной точке и добавить в метку на карту
	public void gotoPlacement(SearchResult oPlace)
	{	if (oSearchMarker != null)
		{	oSearchMarker.remove();
		}
		// Any previous search pin is removed first. The camera then pans to the result over three
		// seconds, keeping the current zoom.
		MarkerOptions markerOptions = new MarkerOptions()
		.position(oPlace.oLatLng).title(oPlace.sName)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_search_pin));
		oSearchMarker= oMap.addMarker(markerOptions);
		oMap.animateCamera(CameraUpdateFactory.newLatLng(oPlace.oLatLng),3000, null);
	}
	
	//показать меню по нажатию кнопки
	@Override
	public void showMenu()
	{	List<Integer> oList = new ArrayList<Integer>();
		// String resource ids double as item ids, so the click handler compares the tag against
		// them. The Wi-Fi and review entries exist only while the connected network's point is
		// known.
		if (oConnectedPoint != null)
		{	oList.add(R.string.map_menu_goto_wifi);
			oList.add(R.string.map_menu_make_review);
		}
		oList.add(R.string.map_menu_help);
		oList.add(R.string.pref_title);
		oList.add(R.string.prefs_clear_cache);
		final String[] oMenu = new String[oList.size()];
		final int [] oIds = new int[oList.size()];
		for (int i = 0; i < oList.size(); i++) 
		{	oIds[i] = oList.get(i);
			oMenu[i] = getString(oList.get(i));
		}
		
		MenuPopupWindow oMenuWindow = new MenuPopupWindow(oGrandActivity, R.layout.menu_common, R.layout.menu_item_left, oMenu, null, oIds, -1);
		
		oMenuWindow.setOnClick(new MenuPopupWindow.OnClick() 
		{	@Override
			public void onClick(View v) 
			{	int nId = (Integer) v.getTag();
				Log.d("SELECTED ITEM "+nId);
				if (nId == R.string.map_menu_goto_wifi)
				{	gotoNetworkLocation();
				} else if (nId == R.string.map_menu_make_review)
				{	if (oConnectedPoint != null)
					{	Intent oIntent = new Intent(oGrandActivity, MyReviewActivity.class);
						oIntent.putExtra("ssid", oConnectedPoint.oID.sSSID);
						oIntent.putExtra("bssid", oConnectedPoint.oID.sBSSID);
					    startActivity(oIntent);
					}			
				} else 
				if (nId == R.string.map_menu_help)
				{   Intent oIntent = new Intent(oGrandActivity, HelpActivity.class);
				    startActivity(oIntent);
				} else if (nId == R.string.pref_title)
				{   Intent oIntent = new Intent(oGrandActivity, PreferencesActivity.class);
				    // Preferences are opened with request code 4.
				    startActivityForResult(oIntent, 4);
				} else if (nId == R.string.prefs_clear_cache)
				{   DbGeoCache.getInstance(oGrandActivity).clearData();
                    oGrandActivity.finish();
				}
			}

		});
		
		oMenuWindow.showAtLocation(oBtnMenu, Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
		
		//ClickListener close pop window
		oMenuWindow.setClippingEnabled(true);
		oMenuWindow.setOutsideTouchable(true);
		oMenuWindow.setBackgroundDrawable(new BitmapDrawable());
		oMenuWindow.setFocusable(true);
		oMenuWindow.update(oBtnMenu, -1, -1);
	}

	
    @Override
	public void setPointShowType(int nNewValue)
    {	oGeoManager.setPointShowMode(nNewValue);
    	// Any mode other than 0 marks the filter button as active.
    	oBtnFilter.setSelected(nNewValue > 0);
    }
    
    @Override
	public void setMapType(int nNewValue) 
    {   oMap.setMapType(nNewValue);
    }    
    /**
     * A known connected point is the target first. Otherwise, with permission and an available
     * fix, the camera goes to the map's own location at zoom 20. Without permission, the
     * permission request is made under the tag "map".
     */
    private void gotoNetworkLocation()
    {	if (oConnectedPoint != null)
	    {	sPointToGo = oConnectedPoint.getKey();
	    	Log.d("goto: "+sPointToGo);
	    	
	    	//синхронизируем событие
	    	gotoPoint(oConnectedPoint);
	    } else
	    {	//или к данным GPS
            if (pHelper.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION"))
            {   Location oPos = oMap.getMyLocation();
                Log.d("goto position: "+oPos);
                if (oPos != null)
                {   oMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oPos.getLatitude(), oPos.getLongitude()), 20), 3000, null);
                }
            } else
            {   pHelper.requestPermissionsArray(CommonData.WIFILITE_PERMISSIONS_ARRAY, "map");
            }
            
	    }

    }
    
	/**
	 * Moves only if GeoManager already holds the point; otherwise nothing happens here. Both
	 * callers pass sPointToShow, so a later arrival is handled by oPointGetListener.
	 */
	private void gotoPointLocation(String sPointKey)
	{	Point oPoint = oGeoManager.getNetPoint(sPointKey);
		if (oPoint != null)
		{	gotoPoint(oPoint);
		}
	}
	
	public void gotoPoint(Point oPoint)
	{	sPointToGo = oPoint.getKey();
		// fY is used as latitude and fX as longitude. Zoom 20 is the upper limit the camera
		// listener enforces.
		oMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oPoint.fY, oPoint.fX), 20), 3000, null);
	}
    
    
    private void startGPSSettingsActivity()
    {
	startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    
	@Override
	public void onPause() 
	{   if (oWifiListener != null)
	    {	oWifiListener.pause();
	    } 
		super.onPause();
	}

	/**
	 * Re-reads the Wi-Fi state, which may have changed while paused, and re-shows the selected
	 * marker's window.
	 */
	@Override
	public void onResume() 
	{   super.onResume();

		if (oWifiListener != null)
		{	oWifiListener.resume();
		}
		renewWifiState(null, null);
		refresh();
	}
    
	/**
	 * A null state is taken from the listener. When connected with a non-empty key, a stored point
	 * with that key is kept and the my-location button selected. Otherwise GeoManager is asked for
	 * the point near the given or map location, when either is available. Every other path leaves
	 * oConnectedPoint null until oPointGetListener fills it and calls here again.
	 */
	protected void renewWifiState(EWifiStatus eState, Location oLoc)
	{	EWifiStatus eNewState = eState;
		if ((eNewState == null) && (oWifiListener != null))
		{	eNewState = oWifiListener.getWifiState();
		}
		
		if (eNewState == EWifiStatus.WS_CONNECTED)
		{	sConnectedPoint = oWifiListener.getCurrentNetworkKey();
			if (!TextUtils.isEmpty(sConnectedPoint))
			{	if (oConnectedPoint != null && oConnectedPoint.getKey().equals(sConnectedPoint))
				{	//уже уведомили об этой точке
					oButMyLoc.setSelected(true);
					return;
				} else
				if (oMap != null && oMap.isMyLocationEnabled() || oLoc != null)
				{	if (oLoc == null)
					{	oLoc = oMap.getMyLocation();
					}
					
					if (oLoc != null)
					{	oGeoManager.requestNetPointFromBottomLayer(sConnectedPoint, oLoc.getLatitude(), oLoc.getLongitude());
						Log.d("GET DATA FROM BOTTOM LAYER");
					} else
					{	Log.d("Location is null");
					}
				} else
				{	Log.d("oMap: "+ oMap); 
					Log.d("oMap.isMyLocationEnabled(): "+ oMap.isMyLocationEnabled()); 
				}
			}
		}
		oConnectedPoint = null;
	}
	
    OnWifiStateListener oWifiStateListener = new OnWifiStateListener(){
        @Override
		public void onWifiState(EWifiStatus eState)
        {   renewWifiState(eState, null);
        }
    };
    
    /**
     * Needs a camera change to have happened first, since it unboxes nSavedZoom and reads
     * oSavedCenter. The current point's oTag must be its Marker, as refresh links it. That
     * marker's snippet and window visibility are saved for setState.
     */
    @Override
    public void getState(Bundle oState)
    {	oState.putDouble("lat", oSavedCenter.latitude);
    	oState.putDouble("lon", oSavedCenter.longitude);
    	oState.putInt("zoom", nSavedZoom);
    	oState.putInt("showpointmode", oGeoManager.ePointShowMode.ordinal());
    	
    	Point oCurPoint = oGrandActivity.getCurPoint(); 
    	if (oCurPoint != null)
    	{	oState.putString("curpoint", ((Marker)oCurPoint.oTag).getSnippet());
    		oState.putBoolean("baloon", ((Marker)oCurPoint.oTag).isInfoWindowShown());
    	}
    }
    
    /**
     * Restores the keys written by getState, with zoom defaulting to 11 and show mode to 0. Any
     * exception clears both saved values, so the start-up placement falls back to the last known
     * location.
     */
    @Override
    public void setState(Bundle oState)
    {   try
    	{	nSavedZoom = oState.getInt("zoom", 11);
	    	oSavedCenter = new LatLng(oState.getDouble("lat"), oState.getDouble("lon"));
	    	oMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oSavedCenter, nSavedZoom));
	    	oGeoManager.setPointShowMode(oState.getInt("showpointmode", 0));
	    	
	    	// The current point is looked up by the saved snippet. Its window is reopened only if
	    	// that point is loaded and already linked to a marker.
	    	oGrandActivity.setCurPoint(oGeoManager.getNetPoint(oState.getString("curpoint")));

	    	if (oState.getBoolean("baloon", false))
	    	{	Point oCurPoint = oGrandActivity.getCurPoint();
	    		if (oCurPoint != null && oCurPoint.oTag != null)
	    		{	((Marker)oCurPoint.oTag).showInfoWindow();
	    		}
	    	}
    	} catch (Exception e) 
    	{	nSavedZoom = null;
	    	oSavedCenter = null;
    	}
    }

    /**
     * Disabling and then re-enabling the my-location layer restarts it. This is skipped without a
     * map or the coarse-location permission.
     */
    @Override
    public void setMyLocationReset()
    {   if (oMap != null && pHelper.isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION"))
        {   oMap.setMyLocationEnabled(false); //сброс
            oMap.setMyLocationEnabled(true);
        }
    }

    /**
     * The show mode comes from bit tests on flags, in order: bit 4 gives 1, else bit 1 gives 0,
     * else bits 8 and 16 together give 2. No match, no flags or an unreadable value keeps 0. Flags
     * 5 give 1, 24 give 2, and 8 gives 0.
     */
    @Override
    public void injectSquare(JSONObject oPacket)
    {   Square oSquare = new Square(oPacket);
        int nMode = 0;
        try
        {   if (oPacket.has("flags"))
            {   int nFlag = oPacket.getInt("flags");
                if ((nFlag & 4) == 4) nMode = 1; else
                if ((nFlag & 1) == 1) nMode = 0; else
                if (((nFlag & 8) == 8) && ((nFlag & 16) == 16)) nMode = 2;
                
            }
        } catch (JSONException e)
        {   e.printStackTrace();
        }
        oSquare.setPointShowMode(nMode);
        oGeoManager.injectSquare(oSquare); 
    }

    /**
     * Stores the profile in GeoManager and requests the images of its last review. If the profile
     * belongs to the current point and its window is open, the window is re-shown to redraw with
     * the new data.
     */
    @Override
    public void injectProfile(JSONObject oPacket)
    {   Point oPoint = oGeoManager.injectProfile(oPacket);
		if (oPoint != null && oPoint.oLastReview != null)
    	{	Imaginerium.requestImages(oGrandActivity, oGrandActivity, oPoint.oLastReview.getFilesToRequest()); 
    	}
		Point oCurPoint = oGrandActivity.getCurPoint();
		if (oPoint != null && oCurPoint != null && oPoint.getKey().equals(oCurPoint.getKey()) && 
				oCurMarker != null && oCurMarker.isInfoWindowShown()  )
		{	oCurMarker.showInfoWindow();
		}
	}

    /**
     * Only the first image of the current point's last review is filled. The first delivered image
     * whose key matches it and is not "ban" supplies the data, then the open window is re-shown to
     * display it.
     */
    @Override
    public void injectLastReviewImage(ImageCollection oImages)
    {   Log.d("image inject");
    	if (oImages.size() == 0) Log.d("image list is empty");
    	else {
    		Point oCurPoint = oGrandActivity.getCurPoint(); 
        	if (oCurPoint != null && oCurPoint.oLastReview != null && oCurPoint.oLastReview.getImageCount()>0)
        	{	String sKey = oCurPoint.oLastReview.getImages()[0].getKey();
        		Log.d("image lastReview inject "+sKey);
				Log.d("lr ="+ oCurPoint.oLastReview.getState());

        		for (Image image : oImages) 
        		{	Log.d("image lastReview inject. key = "+ image.getKey());
        			if (!image.getKey().equalsIgnoreCase("ban") && image.getKey().equals(sKey))
        			{	oCurPoint.oLastReview.getImages()[0].setData(image.getData());
        				Log.d("image lastReview[0] bitmap = "+ image.getBitmap());
        				
        				if (oCurMarker != null && oCurMarker.isInfoWindowShown())
    	    			{	Log.d("refresh infoView");
    	    				oCurMarker.showInfoWindow();
    	    			}
        				break;
        			}
        		}
        	}
    	}
    }

    @Override
    public void show()
    {   Log.v("SHOW");
    	// show and hide only change the map panel's visibility, and only when it differs from the
    	// target.
    	if (oMapFrame != null) 
    	{	if (oMapFrame.getVisibility() != View.VISIBLE)
    		{	oMapFrame.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    @Override
    public void hide()
    {   Log.v("SHOW");
    	if (oMapFrame != null) 
    	{	if (oMapFrame.getVisibility() != View.GONE)
    		{	oMapFrame.setVisibility(View.GONE);
    		}
    	}
    }
    
    @Override
    public void destroy()
    {   if (oGeoManager != null)
        {   oGeoManager.destroy();
        }
    }
    

	@Override
	public void setPointToShow(Bundle extras) 
	{	Point oPoint = new Point(extras);
		sPointToShow = oPoint.getKey();
		if (oMap != null)
		{	gotoPointLocation(sPointToShow);
		}
	}

	@Override
	public void onGetInfo(String sKey, Bitmap oNewBitmap) 
	{
		Log.v("WE GET INFO !!! URRRAHHH");
		// Any key or bitmap triggers a redraw of the selected marker's window. The marker is
		// checked again inside the post because it may be cleared before the post runs.
		if (oCurMarker != null)
		{	new Handler(oGrandActivity.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run() 
				{	if (oCurMarker != null)
					{	oCurMarker.showInfoWindow();
					}
				}
			});
		}
		
	}
	/**
	 * обновить инфоокно текущего выбранного маркера
	 */
	public void refresh()
	{
		Log.d("ST: Refresh: oCurMarker="+oCurMarker);
		final Point oCurPoint = oGrandActivity.getCurPoint();
		// The post uses the calling thread's looper. Linking the marker to the point through oTag
		// lets getState and setState reach the marker later.
		if (oCurMarker != null && oCurPoint != null)
		{	Log.d("ST: Refresh: oCurMarker="+oCurMarker.getSnippet()+ " vis:"+oCurMarker.isVisible());
			// обновляем картинку для маркера
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// связываем поинту указатель на маркер
					if (oCurPoint.oTag == null) oCurPoint.oTag = oCurMarker;
					oCurMarker.showInfoWindow();
				}

			});
		}
	}

	@Override
	public void hideInfoWindow()
	{	
		// Unlike a map click, this keeps sPointToGo and does not switch the activity back to the
		// map view.
		if (oCurMarker != null)
		{	oCurMarker.hideInfoWindow();
			oCurMarker = null;
			oBtnRoute.setVisibility(View.GONE);
		}

	}

	public boolean isInfoWindowShown()
	{	
		return oCurMarker != null ? oCurMarker.isInfoWindowShown() : false;
	}

	@Override
	public void createRouteToPoint(Point oPoint)
	{	final Location oPos;
		if ((oPos = oMap.getMyLocation()) != null)
		{	oGrandActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{	if (oCarLine != null)
					{	oCarLine.remove();
					}
					if (oWalkLine != null)
					{	oWalkLine.remove();
					} 
					oMenuFrame.setVisibility(View.GONE);
					oRouteFrame.setVisibility(View.VISIBLE);
					oRouteCarFrame.setVisibility(View.GONE);
					oRouteWalkFrame.setVisibility(View.GONE);
					oRouteWait.setVisibility(View.VISIBLE);
				}
			});
			RouteManager.getRoutes(oPos.getLatitude(), oPos.getLongitude(), oPoint.fY, oPoint.fX, new RouteCallback()
			{
				@Override
				public void onGetRoutes(HashMap<ERouteModes, Route> oRoutes)
				{	if (oRouteFrame.getVisibility() == View.VISIBLE)
					{
						final PolylineOptions oCarLineOp = new PolylineOptions();
						final PolylineOptions oWalkLineOp = new PolylineOptions();
						final Route oRouteCar = oRoutes.get(ERouteModes.R_CAR);
						if (oRouteCar != null)
						{	for (LatLng oPnt : oRouteCar.getWay()) 
							{	oCarLineOp.add(oPnt);
							}
							oCarLineOp.color(0xcc75c9ff);
						}
						final Route oRouteWalk = oRoutes.get(ERouteModes.R_WALK);
						if (oRouteWalk != null)
						{	for (LatLng oPnt : oRouteWalk.getWay()) 
							{	oWalkLineOp.add(oPnt);
							}
							oWalkLineOp.color(0xcc5c27ad);
						}
						oGrandActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								oRouteWait.setVisibility(View.GONE);
								
								if (oCarLineOp.getPoints().size() > 0)
								{	oRouteCarFrame.setVisibility(View.VISIBLE);
									oCarLine = oMap.addPolyline(oCarLineOp);
									// The text shows the route's distance and duration on two
									// lines.
									oTvRouteCar.setText(oRouteCar.getDistance() + "\n" + oRouteCar.getDuration());
								}
								if (oWalkLineOp.getPoints().size() > 0)
								{	oRouteWalkFrame.setVisibility(View.VISIBLE);
									oWalkLine = oMap.addPolyline(oWalkLineOp);
									oTvRouteWalk.setText(oRouteWalk.getDistance() + "\n" + oRouteWalk.getDuration());
								}
							}
						});
					}
					
				}
			});
		}
	}

    private void showRateDialog()
    {
        // Shown only when neither flag is set and DelayedStarter reports that the time has come.
        // Rating stores a flag under "time_to_rate" in the "kstr" preferences; cancelling sets
        // only the in-memory flag, so the dialog can appear again after a restart.
        if (SettingsCommon.bTempRateShown == false && SettingsCommon.bRateShown == false)
        {
            if (rateTimer != null && rateTimer.isActionTime((new Date()).getTime()))
            {
                CreateRateDialog rateDialog = new CreateRateDialog();
                rateDialog.setClickListener(new CreateRateDialog.RateDialogListener()
                {
                    @Override
                    public void onRateClick()
                    {
                        SettingsCommon.bRateShown = true;           // Пользователь оценил - диалог больше не появлиться
                        // Поэтому сохраняем это значение в Preferences
                        SharedPreferences sPref = getActivity().getSharedPreferences("kstr", 0);
                        SharedPreferences.Editor sPrefEdt = sPref.edit();
                        sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
                        sPrefEdt.commit();
                    }

                    @Override
                    public void onCancelClick()
                    {
                        SettingsCommon.bTempRateShown = true;       // Отказ от оценки - диалог
                        // снова появиться при следующем запуске приложения
                    }
                });
                rateDialog.show(getActivity().getSupportFragmentManager(), "rate_me");
            }
        }

    }
}
