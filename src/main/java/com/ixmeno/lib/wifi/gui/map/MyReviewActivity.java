/*
 * Shows and edits the user's review of one Wi-Fi network, named by the "ssid", "bssid" and "addr"
 * intent extras, and hands the form itself to a MyReviewFragment. The form is bound to the network
 * and refreshed by showReview, which runs on every service notification and on the first data
 * change. Review packets for this network, picked images and the results of launched activities
 * are all routed into the same form. The network identity is saved and restored through the base
 * class's state callbacks.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.ServiceEvent;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdsHelper;
import com.ixmeno.lib.wifi.gui.common.GrandActivity2PB;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Review;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReviewActivity extends GrandActivity2PB
{
	MyReviewFragment reviewForm;
	AdsHelper adManager;
	private String address = "";
	/**
	 * Set once showReview has run, so that onDataChanged loads the form only the first time.
	 */
	private boolean reviewShown = false;
	
	/**
	 * Cleared by showReview.
	 */
	public boolean refreshPending = true;

	private com.ixmeno.lib.wifi.utils.map.Point.NetID netInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("ST: Creating main form "+savedInstanceState);
		
		setContentView(R.layout.activity_myreview_embedded);
		super.onCreate(savedInstanceState);

		adManager = new AdsHelper(this);

		// The form is created before netInfo exists and stays unbound until showReview calls init.
		reviewForm = new MyReviewFragment(this);
		
		netInfo = new Point.NetID();

		// A missing extra leaves the field null, and the SSID label then shows nothing.
		netInfo.sSSID = getIntent().getStringExtra("ssid");
		netInfo.sBSSID = getIntent().getStringExtra("bssid");
		address = getIntent().getStringExtra("addr");
		Log.i("NetID: " + netInfo.getKey()+", address: "+address);

		TextView textSSID = (TextView) findViewById(R.id.tv_net_name);
		textSSID.setText(netInfo.sSSID);

		// The address row becomes visible only when a non-empty "addr" extra was passed, so
		// otherwise the layout's own visibility stays.
		if (!TextUtils.isEmpty(address))
		{
			TextView textAddress = (TextView) findViewById(R.id.tv_net_addr);
			textAddress.setVisibility(View.VISIBLE);
			textAddress.setText(address);
		}
		
		// The banner appears only when ad removal was not bought and the nTsNoAdv time is not
		// later than now.
		if (!SettingsCommon.bNoAdvPurchased && SettingsCommon.nTsNoAdv <= Dates.getTimeNow())
			adManager.showBanner();
	}

	@Override
	protected void onDestroy()
	{
		adManager.onStop();
		super.onDestroy();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		Log.i("init review for "+netInfo.getKey());
	}

	@Override
	protected void onNotify(String action, IxmenoServiceBase.EConnectionStatus eConnected, String sData1, String sData2, long nData1, long nData2) 
	{
		super.onNotify(action, eConnected, sData1, sData2, nData1, nData2);
		Log.d("sAction: "+action+" eConnected: "+eConnected);
		
		if ((eConnected == IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED)&&(!reviewShown))
		{
			
		}
		// This runs on every notification, whatever the connection status, so each notification
		// binds and refreshes the form again.
		showReview();
		
	}
	@Override
	protected void onDataChanged()
	{
		super.onDataChanged();

		if (!reviewShown)
		{
			showReview();
		}
	}

	@Override
	public void onImagesReceived(ImageCollection oImages)
	{
		super.onImagesReceived(oImages);
		reviewForm.injectImages(oImages);
	}
	
	@Override
	protected void onGetState(Bundle oState)
	{
		Log.i("ST: onGetState !!! oState = "+oState);
		super.onGetState(oState);
		// Only the network identity is saved here, not the address; the form's own state is added
		// after it, and any failure from the form is swallowed so that saving the base state still
		// succeeds.
		oState.putString("ssid", netInfo.sSSID);
		oState.putString("bssid", netInfo.sBSSID);
		oState.putString("bssid", netInfo.sBSSID);
		
		try
		{
			reviewForm.getState(oState);
		}
		catch (Exception e) 
		{
		}
	}
	
	@Override
	protected void onSetState(Bundle oState)
	{
		Log.i("ST: onSetState !!! oState = "+oState);
		super.onSetState(oState);

		// netInfo is rebuilt from the bundle, so a restored activity shows the saved network even
		// if the intent extras differ.
		netInfo = new Point.NetID();
		netInfo.sSSID = oState.getString("ssid");
		netInfo.sBSSID = oState.getString("bssid");
		
		try
		{
			reviewForm.setState(oState);
		}
		catch (Exception e) 
		{
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request codes map to form actions: 0 is the spot-type picker, whose "value" extra
		// defaults to 0; 1 is a picked image; 2 marks a paid post only on RESULT_OK; 3 passes on
		// the raw result code. The base class sees every result after this.
		if ((requestCode == 0) && (resultCode == Activity.RESULT_OK))
		{
			int value = data.getIntExtra("value", 0);
			reviewForm.setSpotType(value);
			reviewForm.refresh();
		}
		else if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
		{
			reviewForm.gotImage(data);
		}
		else if (requestCode == 2)
		{
			reviewForm.setPaidPost(resultCode == Activity.RESULT_OK);
		}
		else if (requestCode == 3)
		{
			reviewForm.onPayPostSent(resultCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public void refresh()
	{
		Log.i("ST: Refresh");
		reviewForm.refresh();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// The form is refreshed each time the activity comes to the front, including the first
		// start.
		refresh();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onPacketReceived(String action, JSONObject jData) throws Exception
	{
		// A reply that has an "error" key, or that carries a review for another network key, is
		// ignored here, but the base class still gets every packet.
		if (action.equals("wifi my review"))
		{
			if (!jData.has("error"))
			{
				Review review = new Review(jData.getJSONObject("review"));
				if (review.getNetKey().equals(netInfo.getKey()))
				{
					reviewForm.onReviewReceive(review);
				}
			}
		}
		super.onPacketReceived(action, jData);
	}
	
	@Override
	public void onServiceEvent(ServiceEvent event)
	{
		super.onServiceEvent(event);
		
	}


	public void showReview()
	{
		// The flags are set before init, so a notification arriving during the refresh sees the
		// review as already shown.
		reviewShown = true;
		refreshPending = false;

		reviewForm.init(netInfo);
		
		reviewForm.refresh();
	}
}
