/*
 * Shows the disclaimer and only lets the user pass once a checkbox is ticked. When the launching
 * intent carries "bActivated" set to true, the box is already ticked and locked, and OK just
 * closes the screen. Otherwise, ticking the box enables OK, and pressing it stores the agreement,
 * enables plugins, opens PortalActivity, sends the agreed broadcast and finishes. Foreground time
 * is summed over each resume/pause pair and sent to analytics in seconds when the screen stops,
 * but only in the first-run flow.
 */
package com.ixmeno.lib.wifi.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.service.Plugins;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.R;

public class DisclaimerActivity extends GrandActivityBase
{
	private Button agreeButton;
	private CheckBox agreeCheckBox;

	/**
	 * True when the disclaimer was accepted earlier; read from the launching intent and false when
	 * the extra is missing.
	 */
	private boolean bActivated = false;

	private long nTsResume;
	/**
	 * Total foreground milliseconds, added to on every pause; e.g. visits of 3000 ms and 4500 ms
	 * give 7500, which is reported as 7 seconds.
	 */
	private long nSpended = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.activity_disclaimer);
		super.onCreate(savedInstanceState);

		agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
		agreeButton = (Button) findViewById(R.id.btnOk);

		bActivated = getIntent().getBooleanExtra("bActivated", false);

		if (bActivated)
		{
			agreeCheckBox.setChecked(true);
			agreeCheckBox.setEnabled(false);
		}
		else
		{
			// In the first-run flow OK starts disabled, and updateAgreeButton keeps it in step
			// with the box from then on.
			agreeButton.setEnabled(false);
		}

		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				acceptDisclaimer();
			}
		});
		
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				updateAgreeButton();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		// Start of the current foreground interval; onPause adds the time elapsed since then to
		// nSpended.
		nTsResume = Dates.getTimeNow();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		nSpended += Dates.getTimeNow() - nTsResume;
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);

		TextView tvText = (TextView) findViewById(R.id.tvText);
		tvText.setText(R.string.disclaimer);
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
		
		super.onBackPressed();
	}

	
	private void updateAgreeButton()
	{
		if (agreeCheckBox.isChecked())
		{
			agreeButton.setEnabled(true);
		}
		else
		{
			agreeButton.setEnabled(false);
		}
	}
	
	private void acceptDisclaimer()
	{
		// Already accepted before, so nothing is stored or broadcast again.
		if (bActivated)
		{
			finish();
		}
		else
		{
			// The agreement is stored before PortalActivity starts and the broadcast goes out, so
			// both can already read the new state.
			SimpleDataCommon.getInstance(getApplicationContext()).setDisclaimer(1L);
			SimpleDataCommon.getInstance(getApplicationContext()).setDisclaimerAgreed(true);
			Plugins.setEnabled(getApplicationContext(), true);
			
			startActivity(new Intent(this, PortalActivity.class));
			sendBroadcast(new Intent(Intents.INTENT_DISCLAIMER_AGREED));
			
			finish();
		}
	}
	
	@Override
	protected void onStop()
	{
		if (SettingsCommon.bUseGoogleAnalytics && !bActivated)
		{
			// The label comes from the stored flag, so leaving without pressing OK counts as
			// "rejected"; the value is nSpended in whole seconds.
			EventCollector.createGAEvent("disclaimer", "actions", SimpleDataCommon.getInstance(getApplicationContext()).getDisclaimerAgreed() ? "agreed" : "rejected", nSpended / 1000);
		}
		super.onStop();
	}

}
