package com.ixmeno.lib.wifi.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixmeno.lib.base.AppFlags;
import com.ixmeno.lib.exchange.log.EventLog;
import com.ixmeno.lib.exchange.stats.Analytics;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.ads.AdHelper;
import com.ixmeno.lib.wifi.gui.base.BaseActivity;
import com.ixmeno.lib.wifi.gui.dialogs.rate.RateDialog;
import com.ixmeno.lib.wifi.speedtest.SpeedTestFragment;
import com.ixmeno.lib.wifi.speedtest.SpeedTesterService;
import com.ixmeno.lib.wifi.utils.RateFlags;
import com.ixmeno.lib.wifi.utils.RatePrefs;

import java.util.Date;

public class SpeedTestActivity extends BaseActivity {

	private SpeedTesterService speedTesterService;
	private AdHelper adHelper;
	private SplashDialog splashDialog;
	private RatePrefs rateTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		EventLog.log("Creating activity");
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speedtest);
		
		//показ интерстишела при зашрузке из нотифа
		if(getIntent().getBooleanExtra("from_notification", false))
		{
    		if(AppFlags.useAnalytics)
    			Analytics.track("notification", "click", "speed_test", 0L);
			if(!AppFlags.adsDisabled)			
			{
				adHelper = new AdHelper(this);
				adHelper.init(false, getIntent().getExtras());
				adHelper.setListener(new AdHelper.OnAdClosedListener() {
					
					@Override
					public void onAdClosed() {
						// The listener acts only while the splash dialog is still up. It dismisses
						// the splash first, and a close after the splash is gone does nothing.
						if((splashDialog != null) && splashDialog.isShowing())
						{
							splashDialog.dismiss();
							adHelper.show();
						}
						
					}
				});
			}
			splashDialog = new SplashDialog();
			splashDialog.show(f(), "splash");
		}
		
		rateTimer = new RatePrefs(getApplication(), "time_to_rate");
		
		// The fragment is added only on a fresh start, when there is no saved instance state to
		// restore from.
		if(savedInstanceState == null)
		{
			f().a()
				.a(R.id.container_speedtest, new SpeedTestFragment())
				.a();
		}
		
		if((getIntent() != null) && !AppFlags.adsDisabled && (getIntent().getExtras() != null)
				&& getIntent().getExtras().getBoolean("show_ads", false))
		{
			if(AppFlags.debugMode)
				Toast.makeText(this, "getBoolean map", Toast.LENGTH_SHORT).show();
		}

		((ImageView)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener()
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
		// The rate dialog is offered at most once per process, and only when the user has not
		// rated, no test is running, the fragment is ready and the timer allows it. In every other
		// case any running test is stopped and the screen closes.
		if(!RateFlags.rateDialogShown && !RateFlags.timeToRate 
				&& (speedTesterService == null || !speedTesterService.running) && SpeedTestFragment.ready
				&& rateTimer.isTimeToRate(new Date().getTime()))
		{
			showRateDialog();
			// The flag is set here so the next back press takes the exit branch.
			RateFlags.rateDialogShown = true;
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
		RateDialog rateDialog = new RateDialog();
		rateDialog.setListener(new RateDialog.Callback()
		{
			@Override
			public void onRate()
			{
				// commit() writes the flag synchronously, so the preference is already saved when
				// the dialog closes.
				RateFlags.timeToRate = true;
				SharedPreferences.Editor editor = getSharedPreferences("rate_pref", MODE_PRIVATE).edit();
				editor.putBoolean("time_to_rate", RateFlags.timeToRate);
				editor.commit();
			}

			@Override
			public void onCancel()
			{
				// Because rateDialogShown is already true, this back press stops any test and
				// leaves.
				onBackPressed();
			}
		});
		rateDialog.show(f(), "rate_me");
	}

	/**
	 * The service may never be set; onBackPressed allows for a null value.
	 */
	public void setSpeedTesterService(SpeedTesterService speedTesterService)
	{
		this.speedTesterService = speedTesterService;
	}
}
