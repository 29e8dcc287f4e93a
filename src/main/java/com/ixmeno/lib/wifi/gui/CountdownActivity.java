/*
 * Displays the "title" and "note" intent extras and counts down to the "timeX" extra, and the
 * button closes the screen. onResume starts a Timer whose task runs on its own thread after 200 ms
 * and then every second, posting each view change to the counter's UI thread. onPause cancels it,
 * so each resume needs a fresh Timer. Once the target passes, the counter shows zeros and then
 * alternates colors on every tick.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownActivity extends Activity
{
	private Timer oTimer;
	private TextView oTvCounter;
	/**
	 * Null until the countdown first reaches zero, then flipped each tick to choose the next blink
	 * color; it is never reset, so an expired counter keeps blinking after a resume.
	 */
	private Boolean bShow = null;
	private long nTimeX;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown);
		TextView oTv = (TextView) findViewById(R.id.tv_title);
		oTv.setText(getIntent().getStringExtra("title"));
		oTv = (TextView) findViewById(R.id.tv_note);
		oTv.setText(getIntent().getStringExtra("note"));
		// A missing extra gives 0, which is already past, so the counter opens in the finished,
		// blinking state.
		nTimeX = getIntent().getLongExtra("timeX", 0);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		oTvCounter = (TextView) findViewById(R.id.tv_counter);
		oTimer = new Timer();
		oTimer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				// Whole seconds left, truncated: 3,725,400 ms ahead gives 3725, which
				// formatElapsedTime shows as 1:02:05.
				final long nLeft = (nTimeX - Dates.getTimeNow()) / 1000;
				if(nLeft > 0)
				{
					oTvCounter.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							oTvCounter.setText(DateUtils.formatElapsedTime(nLeft));
						}
					});
				}
				else
				{
					// time is up: blink the counter between the two colors
					oTvCounter.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							if(bShow == null)
							{
								oTvCounter.setText("00:00:00");
								oTvCounter.setTextColor(getResources().getColor(R.color.countdown_counter_text_ready));
								bShow = true;
							}
							else
							{
								oTvCounter.setTextColor(bShow ? getResources().getColor(R.color.countdown_counter_text)
										: getResources().getColor(R.color.countdown_counter_text_ready));
								bShow = !bShow;
							}
						}
					});
				}
			}
		}, 200, 1000);
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(oTimer != null)
			try
			{
				oTimer.cancel();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if(SettingsCommon.bUseGoogleAnalytics)
		{
			Log.d("GA Activity start " + getClass().getCanonicalName());
			EventCollector.createGAEventActivityStart(this);
		}
	}
	
	@Override
	protected void onStop()
	{
		if(SettingsCommon.bUseGoogleAnalytics)
		{
			Log.d("GA Activity stop " + getClass().getCanonicalName());
			EventCollector.createGAEventActivityStop(this);
		}
		super.onStop();
	}
}
