package com.ixmeno.lib.wifi.gui.map;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.ixmeno.lib.base.AppFlags;
import com.ixmeno.lib.base.ImageLoader;
import com.ixmeno.lib.exchange.data.types.ActionType;
import com.ixmeno.lib.exchange.log.EventLog;
import com.ixmeno.lib.exchange.stats.Analytics;
import com.ixmeno.lib.files.FileList;
import com.ixmeno.lib.gui.common.google.ImageActivity;
import com.ixmeno.lib.gui.list.ListEntry;
import com.ixmeno.lib.service.BaseNotifyService;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdHelper;
import com.ixmeno.lib.wifi.gui.base.BaseActivity;
import com.ixmeno.lib.wifi.gui.base.ReviewHost;
import com.ixmeno.lib.wifi.utils.model.HotspotPoint;
import com.ixmeno.lib.wifi.utils.model.Review;
import com.ixmeno.lib.wifi.utils.model.ReviewList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс окна отображения на карте
 */
public class MainMapActivity extends BaseActivity implements ReviewHost{

	/**
	 * The ordinal is saved under "vm" and restored by index, so reordering these constants changes
	 * which mode a restored screen opens in.
	 */
	private enum ViewMode { VM_MAP, VM_REVIEWS, VM_MENU };
	public enum DisplayMode { VDM_PHONE, VDM_TABLET };

	private DisplayMode displayMode;
	private ViewMode viewMode = ViewMode.VM_MAP;

	private ReviewList reviewList;
	private MapFragment mapFragment;

	private ReviewDialog reviewDialog;

	private ListController listController;

	//текущий отзыв, к которому находимся на вкладке списка отзывов
	private HotspotPoint currentReview = null;
	/**
	 * This field backs isLoading and setLoading; initReviews resets it to false.
	 */
	public boolean loading = false;

	private boolean reviewsRequested = false;

	//переключение режима по кнопкам карты и меню
	View.OnClickListener modeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Only the map and menu buttons change the mode. Any other view just triggers a
			// refresh.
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
	public Object getCurrentItem()
	{
		return getCurrentReview();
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
	 * получение текущего отзыва
	 * @return текущий отзыв
	 */
	public HotspotPoint getCurrentReview() {
		return currentReview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		EventLog.info("ST: Creating main form " + savedInstanceState);

		setContentView(R.layout.activity_map);

		super.onCreate(savedInstanceState);

		viewMode = ViewMode.VM_MAP;

		mapFragment = new MapFragment();
		f().a()
		.b(R.id.map, mapFragment)
		.a();

		// Extras reach the map fragment only when the activity is started with the "goto_map"
		// action.
		if((getIntent().getAction() != null) && (getIntent().getAction().equals("goto_map")))
		{
			mapFragment.setArgs(getIntent().getExtras());
		}
		
		listController = new ListController(this);
		reviewDialog = new ReviewDialog(this);
        reviewDialog.setListener(new ReviewDialog.Listener() {
			
			@Override
			public void onClick() {
				listController.setMode(ListController.Mode.VRM_REVIEWS);
			}
		});
		
		initList(android.R.id.list);

		reviewList = ReviewList.create(this, listController);
			
		// displayMode is still null here because it is assigned in onStart. showMap therefore
		// takes its non-phone branch.
		showMap();
		
		setProgressBarIndeterminateVisibility(true);

		if((getIntent() != null) && !AppFlags.adsDisabled && (getIntent().getExtras() != null)
				&& getIntent().getExtras().getBoolean("show_ads", false))
		{
			if(AppFlags.debugMode)
				Toast.makeText(MainMapActivity.this, "getBoolean map", Toast.LENGTH_SHORT).show();
			AdHelper ah = new AdHelper(MainMapActivity.this);
			ah.showAd();
		}

	}
	

	@Override
	protected void onDestroy() 
	{
		// Shared review data is cleared before the map fragment is released.
		ReviewList.clear();
		mapFragment.release();

		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		mapFragment.updateMenu();
		// Returning false stops the options menu from being shown, but updateMenu still runs on
		// every prepare.
		return false;
	}



	@Override
	protected void onNotify(String sAction, BaseNotifyService.ConnectionState eNotifyEvent, String sData, String sDataType, long lValue1, long lValue2) 
	{
		super.onNotify(sAction, eNotifyEvent, sData, sDataType, lValue1, lValue2);
		// The indicator is 1 when connected, -1 while connecting and 0 with no carrier. Other
		// states leave it unchanged.
		switch (eNotifyEvent) 
		{
		case ECS_CONNECTED:
			setConnectionIndicator(1);
			break;
		case ECS_CONNECTING:
			setConnectionIndicator(-1);
			break;
		case ECS_NO_CARRIER:
			setConnectionIndicator(0);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onGetState(Bundle oState)
	{
		super.onGetState(oState);
		// Exceptions are swallowed. A failing step silently skips every step after it, which is
		// why the view mode is saved first.
		try
		{
			oState.putInt("vm", viewMode.ordinal());
			mapFragment.saveState(oState);
			listController.saveState(oState);
			reviewDialog.saveState(oState);
		}
		catch (Exception e) {
		}
		
		EventLog.info("ST: onGetState !!! oState = " + oState);
	}

	@Override
	protected void onSetState(Bundle oState)
	{
		EventLog.info("ST: onSetState !!! oState = " + oState);
		super.onSetState(oState);
		
		try
		{
			// A missing "vm" defaults to 0, which is VM_MAP. An out-of-range ordinal throws, and
			// the remaining restores are then skipped.
			viewMode = ViewMode.values()[oState.getInt("vm", 0)];
			mapFragment.restoreState(oState);
			listController.restoreState(oState);
			reviewDialog.restoreState(oState);
		}
		catch (Exception e) {
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Code 111 goes only to the map fragment. Codes 0 to 3 feed the review dialog, and super
		// always runs last.
		if(requestCode == 111) mapFragment.handleActivityResult(requestCode, resultCode, data);
		if(requestCode == 0 && resultCode == RESULT_OK)
		{
			// "value" is the SpotType ordinal returned by SpotTypeDialogActivity, defaulting to 0.
			int value = data.getIntExtra("value", 0);
			EventLog.info("SELECT SPOTTYPE RESULT = "+value);
			
			reviewDialog.typeSelector.setValue(value);
			reviewDialog.refresh();
		}
		else if(requestCode == 1 && resultCode == RESULT_OK)
		{
			reviewDialog.handleIntent(data);
		}
		else if(requestCode == 2)
		{
			reviewDialog.setVisible(resultCode == RESULT_OK);
		}
		else if(requestCode == 3)
		{
			reviewDialog.handleAction(resultCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() 
	{	
		// From the reviews or menu mode, back returns to the map, and a tablet also closes
		// details. On the map, open details close before the activity itself exits.
		if(viewMode != ViewMode.VM_MAP)
		{
			if(displayMode == DisplayMode.VDM_PHONE)
			{
				mapFragment.hidePanel();
				listController.showMapList();
			}
			else
			{
				mapFragment.hidePanel();
				mapFragment.closeDetails();
				listController.showMapList();
			}
			
			viewMode = ViewMode.VM_MAP;
			refresh();
		}
		else
		{
			if(mapFragment.hasOpenDetails())
			{
				mapFragment.closeDetails();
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
		if(AppFlags.useAnalytics)
			Analytics.track("map", "show reviews", getPackageName(), 0L);
		
		viewMode = ViewMode.VM_REVIEWS;
		if(displayMode == DisplayMode.VDM_PHONE)
		{
			mapFragment.showPanel();
			listController.showReviewList();
		}
		else
		{
			listController.showReviewList();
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
			mapFragment.hidePanel();
			listController.showMapList();
		}
		else
		{
			listController.showMapList();
		}
		refresh();
	}


	/**
	 * обновление текущего отображения
	 */
	protected void refresh()
	{
		EventLog.info("ST: Refresh");


		listController.reload();
	}


	@Override  
	protected void onStart() 
	{
		super.onStart();

		boolean rotate = false;
		if(isTablet())
		{
			// Tablets are locked to landscape and phones to portrait. rotate is true when the
			// requested orientation changes, which can restart the activity.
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

		if(rotate) EventLog.info("Будет переворот");

		Analytics.track(ActionType.ACT_MAP);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}


	@Override
	protected void onResume() 
	{
		EventLog.info("ST: Resume main form");
		mapFragment.resume();
		
		super.onResume();
		// Both preferences are stored as strings and parsed to integers, with defaults "1" and
		// "0". A non-numeric value throws NumberFormatException.
		mapFragment.setMapMode(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("com.ixmeno.wifi.preference.map_mode", "1")));
		mapFragment.setPointShowMode(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("com.ixmeno.wifi.preference.point_show_mode", "0")));

		refresh();
	}
	
	
	@Override
	protected void onServerResponse(String sAction, JSONObject oData) throws JSONException
	{
		if(sAction.equals("map"))
		{
			if(!oData.has("error"))
			{
				mapFragment.onMapData(oData);
			}
		}
		else if(sAction.equals("wifi profile"))
		{
			if(!oData.has("error"))
			{
				mapFragment.onProfileData(oData);
			}
		}
		else if(sAction.equals("wifi my review"))
		{
			// A "my review" reply is applied only when its owner id matches the current point. It
			// is dropped when no point is selected.
			if(!oData.has("error") && currentReview != null)
			{
				Review review = new Review(oData.getJSONObject("review"));
				if(review.getOwnerId().equals(currentReview.getId()))
					reviewDialog.setReview(review);
			}
		}
		else if(sAction.equals("wifi reviews"))
		{
			if(oData.has("reviews") && !oData.has("error"))
			{
				reviewList.parse(oData);
				FileList files = getFilesToLoad();
				EventLog.info("Размер запроса файлов = "+files.size()+": "+files);
				ImageLoader.load(this, this, files);

			}
			// The pending flag clears on every reviews reply, error or not, so the progress
			// indicator always stops.
			reviewsRequested = false;	
			setProgressVisible(reviewsRequested);
		}

		// The base class sees every response after the local handling.
		super.onServerResponse(sAction, oData);
	}

	public void refreshReviews(boolean flag)
	{
		// With true, progress shows only while a reviews request is pending; with false, it is
		// always hidden.
		if(flag)
			setProgressVisible(reviewsRequested);
		else
			setProgressVisible(false);
	}

	@Override
	public void onFilesLoaded(FileList toLoad)
	{
		super.onFilesLoaded(toLoad);
		reviewDialog.setFiles(toLoad);
		mapFragment.setFiles(toLoad);
	}
	
	@Override
	protected void onEntryClick(ListEntry entry)
	{
		super.onEntryClick(entry);
		if(entry != null)
		{
			switch (entry.type) 
			{
			case 0:
				// Only entries of type 0 with kind "image" open the image viewer, which receives
				// the url and both values.
				if((entry != null) && (entry.kind != null) && entry.kind.equals("image"))
				{
					startForm(ImageActivity.class, "show", entry.url, null, entry.value1, entry.value2);
				}
				break;
			default:
				break;
			}
		}
	}
	
	public void initReviews()
	{
		EventLog.debug("TEST initReviews");
		loading = false;
		// Nothing is requested when no point is selected. Otherwise reviewsRequested stays true
		// until the "wifi reviews" reply arrives.
		if(currentReview != null)
		{
			reviewDialog.setPoint(currentReview.pointData);
			reviewList.setPoint(currentReview);
			reviewList.load(currentReview.pointData, false);
			reviewsRequested = true;
			setProgressVisible(reviewsRequested);
			FileList files = getFilesToLoad();
			EventLog.info("Размер запроса файлов = "+files.size()+": "+files);
			EventLog.debug("TEST requestImages");
			ImageLoader.load(this, this, files);
			listController.reload();
			reviewDialog.refresh();
		}
	}
	
	@Override
	public void showReview(Object review)
	{
		// The argument must be a HotspotPoint; any other type throws ClassCastException.
		mapFragment.showPoint((HotspotPoint)review);
	}
	
	public void setCurrentReview(Object review)
	{
		this.currentReview = (HotspotPoint)review;
	}

}
