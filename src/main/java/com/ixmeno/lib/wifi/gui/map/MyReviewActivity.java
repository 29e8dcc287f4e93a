package com.ixmeno.lib.wifi.gui.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.service.ServiceEvent;
import com.ixmeno.lib.notify.BaseNotifyService;
import com.ixmeno.lib.settings.AppFlags;
import com.ixmeno.lib.exchange.common.EventLog;
import com.ixmeno.lib.exchange.common.TimeUtil;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.base.BaseActivity;
import com.ixmeno.lib.wifi.utils.model.AdManager;
import com.ixmeno.lib.wifi.utils.model.HotspotPoint;
import com.ixmeno.lib.wifi.utils.model.Review;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReviewActivity extends BaseActivity
{
	com.ixmeno.lib.wifi.gui.map.MapController mapController;
	AdManager adManager;
	private String address = "";
	private boolean reviewShown = false;
	
	public boolean refreshPending = true;

	private com.ixmeno.lib.wifi.utils.model.HotspotPoint.NetworkId netInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		EventLog.info("ST: Creating main form "+savedInstanceState);
		
		setContentView(R.layout.activity_myreview_embedded);
		super.onCreate(savedInstanceState);

		adManager = AdManager.getInstance(this, null);

		mapController = new com.ixmeno.lib.wifi.gui.map.MapController(this);
		
		netInfo = new HotspotPoint.NetworkId();

		netInfo.ssid = getIntent().getStringExtra("ssid");
		netInfo.bssid = getIntent().getStringExtra("bssid");
		address = getIntent().getStringExtra("addr");
		EventLog.info("NetID: " + netInfo.getKey()+", address: "+address);

		TextView textSSID = (TextView) findViewById(R.id.tv_net_name);
		textSSID.setText(netInfo.ssid);

		if (!TextUtils.isEmpty(address))
		{
			TextView textAddress = (TextView) findViewById(R.id.tv_net_addr);
			textAddress.setVisibility(View.VISIBLE);
			textAddress.setText(address);
		}
		
		if (!AppFlags.premium && AppFlags.adDelayMs <= TimeUtil.now())
			fillAd(findContainer(R.id.ad_container));
	}

	@Override
	protected void onDestroy()
	{
		AdManager.release();
		super.onDestroy();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		EventLog.info("init review for "+netInfo.getKey());
	}

	@Override
	protected void onConnectionState(String action, BaseNotifyService.ConnectionState eConnected, String ssid, String interfaceAdapter, long ipAddress, long timeMs) 
	{
		super.onConnectionState(action, eConnected, ssid, interfaceAdapter, ipAddress, timeMs);
		EventLog.debug("sAction: "+action+" eConnected: "+eConnected);
		
		if ((eConnected == BaseNotifyService.ConnectionState.ECS_CONNECTED)&&(!reviewShown))
		{
			
		}
		showReview();
		
	}
	@Override
	protected void onDataChanged()
	{
		super.onDataChanged();

		if (!reviewShown)
		{
			
		}
		showReview();
	}
	
	@Override
	protected void saveState(Bundle oState)
	{
		EventLog.info("ST: onGetState !!! oState = "+oState);
		super.saveState(oState);
		oState.putString("ssid", netInfo.ssid);
		oState.putString("bssid", netInfo.bssid);
		oState.putString("bssid", netInfo.bssid);
		
		try
		{
			mapController.saveState(oState);
		}
		catch (Exception e) 
		{
		}
	}
	
	@Override
	protected void restoreState(Bundle oState)
	{
		EventLog.info("ST: onSetState !!! oState = "+oState);
		super.restoreState(oState);

		netInfo = new HotspotPoint.NetworkId();
		netInfo.ssid = oState.getString("ssid");
		netInfo.bssid = oState.getString("bssid");
		
		try
		{
			mapController.restoreState(oState);
		}
		catch (Exception e) 
		{
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if ((requestCode == 0) && (resultCode == Activity.RESULT_OK))
		{
			int value = data.getIntExtra("value", 0);
			mapController.ratingBar.setValue(Integer.valueOf(value));
			mapController.update();
		}
		else if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
		{
			mapController.handleIntent(data);
		}
		else if (requestCode == 2)
		{
			mapController.setVisible(resultCode == Activity.RESULT_OK);
		}
		else if (requestCode == 3)
		{
			mapController.handleResult(resultCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	protected void refresh()
	{
		EventLog.info("ST: Refresh");
		mapController.update();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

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
	protected void onServerMessage(String action, JSONObject jData) throws JSONException
	{
		if (action.equals("wifi my review"))
		{
			if (!jData.has("error"))
			{
				Review review = new Review(jData.getJSONObject("review"));
				if (review.getNetworkId().equals(netInfo.getKey()))
				{
					mapController.setReview(review);
				}
			}
		}
		super.onServerMessage(action, jData);
	}
	
	@Override
	public void onServiceEvent(ServiceEvent event)
	{
		super.onServiceEvent(event);
		mapController.onServiceEvent(event);
		
	}


	public void showReview()
	{
		reviewShown = true;
		refreshPending = false;

		mapController.setNetwork(netInfo);
		
		mapController.update();
	}
}
