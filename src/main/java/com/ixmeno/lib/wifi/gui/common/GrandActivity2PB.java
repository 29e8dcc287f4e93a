/*
 * Base activity that drives two progress bars from the connection state and stores the default
 * shared preferences for common use. onCreate looks up both bars after the base setup. Each setter
 * only logs when its bar is absent from the layout.
 */
package com.ixmeno.lib.wifi.gui.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;

public abstract class GrandActivity2PB extends GrandActivityBase implements IActivityPB
{
	/** общие SharedPreferences  */
	public static SharedPreferences sSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// Static, so each newly created subclass instance overwrites it with the application's
		// default preferences.
		sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		initCommonViews();
	}

	/** finds the common views again; called once more after a late setContentView */
	protected void initCommonViews()
	{
		oMapPb = (ProgressBar)findViewById(R.id.pb_connect);
		oReviewsPb = (ProgressBar)findViewById(R.id.pb_reviews);
	}

	/** hides the ad slot of the layout */
	protected void disableAds()
	{
		View oAd = findViewById(R.id.ad_container);
		if (oAd != null) oAd.setVisibility(View.GONE);
	}

	public boolean isTablet()
	{
		// A device counts as a tablet when its smallest screen width is at least 600 dp, in either
		// orientation.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** прогресс-бар подключения */
	protected ProgressBar oMapPb; 
	public void setMapPB(int nState)
	{
		Log.d("setMapPB = " + nState);
		if (oMapPb!=null)
		{
			// -1 switches to an indeterminate bar, and any other value becomes determinate
			// progress.
			if(nState == -1)
			{
				oMapPb.setIndeterminate(true);
			}
			else
			{
				oMapPb.setIndeterminate(false);
				oMapPb.setProgress(nState);
			}
		}
	}

	/** прогресс-бар обновления отзывов */
    private ProgressBar oReviewsPb; 
	/**
	 * вкл/выкл ProgressBar отзывов
	 */
	public void setReviewsPB(boolean bIsWait)
	{
		Log.d("setReviewsPB visible? " + bIsWait);
		if (oReviewsPb!=null)
		{
			if(bIsWait)
			{
				oReviewsPb.setVisibility(View.VISIBLE);
			}
			else
			{
				oReviewsPb.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onNotConnected()
	{
		Log.d("onNotConnected");
		setMapPB(0);
		super.onNotConnected();
	}

	@Override
	public void onConnected()
	{
		Log.d("onConnected");
		setMapPB(1);
		super.onConnected();
	}
	
	@Override
	protected void onIxmenoServiceConnected()
	{
		super.onIxmenoServiceConnected();
		// Once the service binds, the bar is set from the current state: connecting gives -1,
		// connected gives 1 and no carrier gives 0. Other states leave the bar unchanged.
		switch(isConnected())
		{
			case ECS_CONNECTING:
				setMapPB(-1);
				break;
			case ECS_CONNECTED:
				setMapPB(1);				
				break;
			case ECS_NO_CARRIER:
				setMapPB(0);
				break;
			default:
				break;			
		}
	}
}
