/*
 * Hosts the speed test screen: onCreate adds the test fragment on a fresh start, and when the
 * screen is opened from a notification it records an analytics event and shows a splash dialog.
 * Unless ad removal was purchased, it also loads an interstitial ad that replaces the splash once
 * loaded. The running test service is handed in later through setSpeedTesterService. A back press
 * either offers a one-time rating prompt after a finished test, or stops any running test and
 * leaves.
 */
package com.ixmeno.lib.wifi.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdsHelper;
import com.ixmeno.lib.wifi.gui.common.GrandActivity2PB;
import com.ixmeno.lib.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.lib.wifi.speedtest.SpeedTestFragment;
import com.ixmeno.lib.wifi.speedtest.SpeedTesterService;
import com.ixmeno.lib.wifi.utils.DelayedStarter;

import java.util.Date;

public class SpeedTestActivity extends GrandActivity2PB {

	/**
	 * Stays null until setSpeedTesterService is called, and onBackPressed treats null as no test
	 * running.
	 */
	private SpeedTesterService speedTesterService;
	private AdsHelper adHelper;
	private SplashDialog splashDialog;
	/**
	 * Answers, for a given current time, whether the rating prompt is due; it is built with the
	 * same "time_to_rate" key that onRateClick writes to preferences.
	 */
	private DelayedStarter rateTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d("Creating activity");
		// Window features must be requested before super.onCreate and setContentView, because the
		// platform rejects them once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speedtest);
		
		//показ интерстишела при зашрузке из нотифа
		if(getIntent().getBooleanExtra("from_notification", false))
		{
    		if(SettingsCommon.bUseGoogleAnalytics)
    			EventCollector.createGAEvent("notification", "click", "speed_test", 0L);
			// The ad is set up only when ad removal was not purchased, but the splash below is
			// shown in both cases, so without ads it stays until dismissed some other way.
			if(!SettingsCommon.bNoAdvPurchased)			
			{
				adHelper = new AdsHelper(this);
				adHelper.initAdsOnCreate(false, getIntent().getExtras());
				adHelper.registerCallback(new AdsHelper.adsCallback() {
					
					@Override
					public void adsLoadedCallback() {
						// The listener acts only while the splash dialog is still up. It dismisses
						// the splash first, and an ad after the splash is gone does nothing.
						if((splashDialog != null) && splashDialog.isShowing())
						{
							splashDialog.dismiss();
							adHelper.showInterstitial();
						}
						
					}
				});
			}
			splashDialog = new SplashDialog();
			splashDialog.show(getSupportFragmentManager(), "splash");
		}
		
		rateTimer = new DelayedStarter(getApplication(), "time_to_rate");
		
		// On recreation the fragment manager restores the existing fragment, so adding one here as
		// well would stack a second copy in the container.
		if(savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container_speedtest, new SpeedTestFragment())
				.commit();
		}
		
		if((getIntent() != null) && !SettingsCommon.bNoAdvPurchased && (getIntent().getExtras() != null)
				&& getIntent().getExtras().getBoolean("show_ads", false))
		{
			if(SettingsCommon.toLog)
				Toast.makeText(this, "getBoolean map", Toast.LENGTH_SHORT).show();
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// All five conditions must hold: no prompt this session, none ever accepted, no running
		// test, a finished test, and the timer reporting that the moment is due. Only then is the
		// dialog shown instead of leaving.
		if(!SettingsCommon.bTempRateShown && !SettingsCommon.bRateShown 
				&& (speedTesterService == null || !speedTesterService.running) && SpeedTestFragment.TEST_FINISH
				&& rateTimer.isActionTime(new Date().getTime()))
		{
			showRateDialog();
			// With this flag set, the next back press skips the prompt and goes to the else
			// branch.
			SettingsCommon.bTempRateShown = true;
		}
		else
		{
			if(speedTesterService != null)
				speedTesterService.stopTest();
			super.onBackPressed();
		}
	}
	
	private void showRateDialog()
	{
		CreateRateDialog rateDialog = new CreateRateDialog();
		rateDialog.setClickListener(new CreateRateDialog.RateDialogListener()
		{
			@Override
			public void onRateClick()
			{
				SettingsCommon.bRateShown = true;
				// commit() writes synchronously, so the accepted flag is stored in "rate_pref"
				// before the handler returns.
				SharedPreferences.Editor editor = getSharedPreferences("rate_pref", MODE_PRIVATE).edit();
				editor.putBoolean("time_to_rate", SettingsCommon.bRateShown);
				editor.commit();
			}

			@Override
			public void onCancelClick()
			{
				// Because bTempRateShown is already true, this back press stops any test and
				// leaves.
				onBackPressed();
			}
		});
		rateDialog.show(getSupportFragmentManager(), "rate_me");
	}

	public void setSpeedTesterService(SpeedTesterService speedTesterService)
	{
		this.speedTesterService = speedTesterService;
	}
}
