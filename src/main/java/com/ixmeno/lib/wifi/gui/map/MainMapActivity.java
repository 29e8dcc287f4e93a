/*
 * Drives the map screen. onCreate builds the map fragment, the reviews list panel and the
 * own-review form, and ties them to the process-wide review manager. The screen then switches
 * between map, reviews and menu modes, with the phone or tablet layout chosen in onStart. Service
 * packets send map squares and profiles to the map fragment, review lists to the manager and the
 * user's own review to the form, and image requests follow. Results from child screens (spot type,
 * image, paid post) feed the form, and saving or restoring state covers the mode and every panel.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.common.google.ImageActivity;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdsHelper;
import com.ixmeno.lib.wifi.gui.common.GrandActivity2PB;
import com.ixmeno.lib.wifi.gui.common.IMainActivity;
import com.ixmeno.lib.wifi.permissions.CommonData;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Review;
import com.ixmeno.lib.wifi.utils.map.ReviewManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс окна отображения на карте
 */
public class MainMapActivity extends GrandActivity2PB implements IMainActivity{

	/**
	 * ViewMode ordinals are saved under "vm" and read back by index, so reordering these constants
	 * changes which mode is restored.
	 */
	private enum ViewMode { VM_MAP, VM_REVIEWS, VM_MENU };
	public enum DisplayMode { VDM_PHONE, VDM_TABLET };

	/**
	 * Null until onStart sets it; showMap, called from onCreate, therefore takes the non-phone
	 * branch on the first pass.
	 */
	private DisplayMode displayMode;
	private ViewMode viewMode = ViewMode.VM_MAP;

	private ReviewManager reviewList;
	private GoogleMapFragment mapFragment;

	private MyReviewFragment reviewDialog;

	private ReviewsFragment listController;

	//текущая точка, отзывы которой показаны на вкладке списка отзывов
	private Point currentPoint = null;
	/**
	 * Read and written through isLoading and setLoading; initReviews always resets it to false.
	 */
	public boolean loading = false;

	/**
	 * True from the review request in initReviews until a "wifi reviews" packet arrives; it drives
	 * the reviews progress indicator.
	 */
	private boolean reviewsRequested = false;

	//переключение режима по кнопкам карты и меню
	View.OnClickListener modeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Any other view id leaves the mode as it was but still refreshes.
			if(v.getId() == R.id.btn_map)
			{
				viewMode = ViewMode.VM_MAP;
			}
			else if(v.getId() == R.id.btn_menu)
			{
				viewMode = ViewMode.VM_MENU;
			}
			refresh();
		}
	};

	@Override
	public Point getCurPoint()
	{
		return getCurrentPoint();
	}


	@Override
	public boolean isLoading()
	{
		return loading;
	}

	@Override
	public void setLoading(boolean bLoading)
	{
		loading = bLoading;
	}

	/**
	 * получение текущей точки
	 * @return текущая точка
	 */
	public Point getCurrentPoint() {
		return currentPoint;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("ST: Creating main form " + savedInstanceState);

		setContentView(R.layout.activity_map);

		super.onCreate(savedInstanceState);

		viewMode = ViewMode.VM_MAP;

		mapFragment = new GoogleMapFragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.map, mapFragment)
		.commit();

		// The action is checked for null first; only a "goto_map" intent hands its extras to the
		// map fragment as the point to show.
		if((getIntent().getAction() != null) && (getIntent().getAction().equals("goto_map")))
		{
			mapFragment.setPointToShow(getIntent().getExtras());
		}
		
		listController = new ReviewsFragment(this);
		// the review manager is one per process: a screen's old one goes, this one is made before the
		// review form takes it, with the list panel to notify
		ReviewManager.close();
		reviewList = ReviewManager.getInstance(this, listController);
		reviewDialog = new MyReviewFragment(this);
        // After the form reports a result, the list panel switches back to its reviews view.
        reviewDialog.setOnResultListener(new MyReviewFragment.OnResultListener() {
			
			@Override
			public void onResult() {
				listController.setViewMode(ReviewsFragment.EViewReviewsMode.VRM_REVIEWS);
			}
		});
		
		initList(android.R.id.list);

			
		showMap();
		
		setProgressBarIndeterminateVisibility(true);

		// The interstitial is shown at once when the launching intent asks for "show_ads" and ad
		// removal was not purchased; the toast appears only when logging is enabled.
		if((getIntent() != null) && !SettingsCommon.bNoAdvPurchased && (getIntent().getExtras() != null)
				&& getIntent().getExtras().getBoolean("show_ads", false))
		{
			if(SettingsCommon.toLog)
				Toast.makeText(MainMapActivity.this, "getBoolean map", Toast.LENGTH_SHORT).show();
			new AdsHelper(MainMapActivity.this).showInterstitial();
		}

	}
	

	@Override
	protected void onDestroy() 
	{
		// This pairs with the close before getInstance in onCreate, so the manager made for this
		// screen does not outlive it.
		ReviewManager.close();
		mapFragment.destroy();

		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		mapFragment.showMenu();
		// Returning false tells the platform not to display the options menu; the map fragment
		// shows its own menu instead.
		return false;
	}



	@Override
	protected void onNotify(String sAction, IxmenoServiceBase.EConnectionStatus eNotifyEvent, String sData, String sDataType, long lValue1, long lValue2) 
	{
		super.onNotify(sAction, eNotifyEvent, sData, sDataType, lValue1, lValue2);
		// After the base class handles the event, the connection status sets the map progress
		// value: 1 when connected, -1 while connecting, 0 with no carrier. Other events leave it
		// unchanged.
		switch (eNotifyEvent) 
		{
		case ECS_CONNECTED:
			setMapPB(1);
			break;
		case ECS_CONNECTING:
			setMapPB(-1);
			break;
		case ECS_NO_CARRIER:
			setMapPB(0);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onGetState(Bundle oState)
	{
		super.onGetState(oState);
		// An exception from any step silently ends the saving; for example, if
		// mapFragment.getState throws, the list and form states are not written.
		try
		{
			oState.putInt("vm", viewMode.ordinal());
			mapFragment.getState(oState);
			listController.getState(oState);
			reviewDialog.getState(oState);
		}
		catch (Exception e) {
		}
		
		Log.i("ST: onGetState !!! oState = " + oState);
	}

	@Override
	protected void onSetState(Bundle oState)
	{
		Log.i("ST: onSetState !!! oState = " + oState);
		super.onSetState(oState);
		
		try
		{
			// A missing "vm" falls back to 0 (VM_MAP). An out-of-range value throws, and the catch
			// then skips restoring all three panels.
			viewMode = ViewMode.values()[oState.getInt("vm", 0)];
			mapFragment.setState(oState);
			listController.setState(oState);
			reviewDialog.setState(oState);
		}
		catch (Exception e) {
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// This check stands apart from the else-if chain below, which matches codes 0 (spot type),
		// 1 (image), 2 (paid post) and 3 (pay post sent).
		if(requestCode == CommonData.ACTIVITY_REQUEST_CODE) mapFragment.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0 && resultCode == RESULT_OK)
		{
			// This is the ordinal returned by SpotTypeDialogActivity; it falls back to 0 if the
			// extra is absent.
			int value = data.getIntExtra("value", 0);
			Log.i("SELECT SPOTTYPE RESULT = "+value);
			
			reviewDialog.setSpotType(value);
			reviewDialog.refresh();
		}
		else if(requestCode == 1 && resultCode == RESULT_OK)
		{
			reviewDialog.gotImage(data);
		}
		else if(requestCode == 2)
		{
			// Any result other than RESULT_OK, including a cancel, clears the paid-post flag.
			reviewDialog.setPaidPost(resultCode == RESULT_OK);
		}
		else if(requestCode == 3)
		{
			reviewDialog.onPayPostSent(resultCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() 
	{	
		// From the reviews or menu mode, back hides the panels and returns to map mode, and on a
		// tablet it also closes the info window. In map mode it first closes an open info window
		// and leaves the screen only when none is shown.
		if(viewMode != ViewMode.VM_MAP)
		{
			if(displayMode == DisplayMode.VDM_PHONE)
			{
				mapFragment.hide();
				listController.hide();
			}
			else
			{
				mapFragment.hide();
				mapFragment.hideInfoWindow();
				listController.hide();
			}
			
			viewMode = ViewMode.VM_MAP;
			refresh();
		}
		else
		{
			if(mapFragment.isInfoWindowShown())
			{
				mapFragment.hideInfoWindow();
			}
			else
				super.onBackPressed();
		}
			
	}

	/**
	 * отображение вкладки списка отзывов
	 */
	public void showReviews()
	{
		if(SettingsCommon.bUseGoogleAnalytics)
			EventCollector.createGAEvent("map", "show reviews", getPackageName(), 0L);
		
		viewMode = ViewMode.VM_REVIEWS;
		// A phone shows both the map fragment and the list panel, while a tablet shows only the
		// list.
		if(displayMode == DisplayMode.VDM_PHONE)
		{
			mapFragment.show();
			listController.show();
		}
		else
		{
			listController.show();
		}
	}

	/**
	 * отображение вкладки карты
	 */
	public void showMap()
	{
		viewMode = ViewMode.VM_MAP;
		if(displayMode == DisplayMode.VDM_PHONE)
		{
			mapFragment.hide();
			listController.hide();
		}
		else
		{
			listController.hide();
		}
		refresh();
	}


	/**
	 * обновление текущего отображения
	 */
	public void refresh()
	{
		Log.i("ST: Refresh");
		// the list of the screen base first: the review manager refreshes it through this method
		super.refresh();


		listController.refresh();
	}


	@Override  
	protected void onStart() 
	{
		super.onStart();

		// Tablets are locked to landscape and phones to portrait. rotate records whether the lock
		// differs from the previous request and is used only for the log line.
		boolean rotate = false;
		if(isTablet())
		{
			rotate = (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			displayMode = DisplayMode.VDM_TABLET;
		}
		else
		{
			rotate = (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			displayMode = DisplayMode.VDM_PHONE;
		}

		if(rotate) Log.i("Будет переворот");

		EventCollector.createGAEvent("action", "map", null, 0);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}


	@Override
	protected void onResume() 
	{
		Log.i("ST: Resume main form");
		mapFragment.setMyLocationReset();
		
		super.onResume();
		// These preferences hold the modes as numeric strings, with defaults "1" and "0"; a
		// non-numeric stored value makes Integer.valueOf throw.
		mapFragment.setMapType(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("com.ixmeno.wifi.preference.map_mode", "1")));
		mapFragment.setPointShowType(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("com.ixmeno.wifi.preference.point_show_mode", "0")));

		refresh();
	}
	
	
	@Override
	protected void onPacketReceived(String sAction, JSONObject oData) throws Exception
	{
		// For each action a reply containing an "error" key is ignored, and the base handler runs
		// afterwards unless an earlier step throws.
		if(sAction.equals("map"))
		{
			if(!oData.has("error"))
			{
				mapFragment.injectSquare(oData);
			}
		}
		else if(sAction.equals("wifi profile"))
		{
			if(!oData.has("error"))
			{
				mapFragment.injectProfile(oData);
			}
		}
		else if(sAction.equals("wifi my review"))
		{
			if(!oData.has("error") && currentPoint != null)
			{
				Review review = new Review(oData.getJSONObject("review"));
				// The review is accepted only when its network key matches the current point's
				// key, so a late reply for a previously selected point is dropped.
				if(review.getNetKey().equals(currentPoint.getKey()))
					reviewDialog.onReviewReceive(review);
			}
		}
		else if(sAction.equals("wifi reviews"))
		{
			if(oData.has("reviews") && !oData.has("error"))
			{
				reviewList.injectReviews(oData);
				ImageCollection files = getRequestedImages();
				Log.i("Размер запроса файлов = "+files.size()+": "+files);
				Imaginerium.requestImages(this, this, files);

			}
			// The request is marked done even when the reply has an error or no reviews, so the
			// progress indicator stops in either case.
			reviewsRequested = false;	
			setReviewsPB(reviewsRequested);
		}

		super.onPacketReceived(sAction, oData);
	}

	public void refreshReviews(boolean flag)
	{
		// true shows the indicator according to whether a request is pending; false forces it off.
		if(flag)
			setReviewsPB(reviewsRequested);
		else
			setReviewsPB(false);
	}

	@Override
	public void onImagesReceived(ImageCollection toLoad)
	{
		super.onImagesReceived(toLoad);
		// Received images go to both the review form and the map's last-review image after the
		// base class has handled them.
		reviewDialog.injectImages(toLoad);
		mapFragment.injectLastReviewImage(toLoad);
	}
	
	@Override
	protected void onEntryClick(ItemTag entry)
	{
		super.onEntryClick(entry);
		if(entry != null)
		{
			switch (entry.nType) 
			{
			// Only a type 0 entry of kind "image" opens the image viewer, passing the entry's key
			// and two values; every other entry gets only the base handling.
			case 0:
				if((entry != null) && (entry.sKind != null) && entry.sKind.equals("image"))
				{
					startForm(ImageActivity.class, "show", entry.sKey, null, entry.nValue1, entry.nValue2);
				}
				break;
			default:
				break;
			}
		}
	}
	
	public void initReviews()
	{
		Log.d("TEST initReviews");
		loading = false;
		// currentPoint must first be set through setCurPoint; while it is null this method only
		// clears loading. Otherwise it prepares the form, asks the manager for the last review and
		// the full list, marks the request pending, requests images and refreshes both panels.
		if(currentPoint != null)
		{
			reviewDialog.init(currentPoint.oID);
			reviewList.getLastReview(currentPoint);
			reviewList.getReviews(currentPoint.oID, false);
			reviewsRequested = true;
			setReviewsPB(reviewsRequested);
			ImageCollection files = getRequestedImages();
			Log.i("Размер запроса файлов = "+files.size()+": "+files);
			Log.d("TEST requestImages");
			Imaginerium.requestImages(this, this, files);
			listController.refresh();
			reviewDialog.refresh();
		}
	}
	
	public void showReview(Object point)
	{
		// The argument must be a Point; any other type throws ClassCastException.
		mapFragment.gotoPoint((Point)point);
	}
	
	@Override
	public void setCurPoint(Object point)
	{
		// Null is accepted; it clears the current point, so the own-review packets and initReviews
		// then do nothing.
		this.currentPoint = (Point)point;
	}

	@Override
	public void createRouteToPoint(Object oPoint)
	{
		mapFragment.createRouteToPoint((Point) oPoint);
	}

	@Override
	public boolean hasPaidPost()
	{
		// The paid-post state is read straight from the form's field.
		return reviewDialog.bIsMyPaidPost;
	}

	@Override
	public void setPaidPost(boolean bSet)
	{
		reviewDialog.setPaidPost(bSet);
	}

}
