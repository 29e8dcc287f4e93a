package com.ixmeno.lib.wifi.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixmeno.lib.app.AppState;
import com.ixmeno.lib.core.Actions;
import com.ixmeno.lib.core.AppFlags;
import com.ixmeno.lib.core.ServiceRegistry;
import com.ixmeno.lib.exchange.stats.Analytics;
import com.ixmeno.lib.exchange.util.TimeUtils;
import com.ixmeno.lib.gui.common.google.IntentFactory;
import com.ixmeno.lib.wifi.R;

public class DisclaimerActivity extends IntentFactory
{
	private Button agreeButton;
	private CheckBox agreeCheckBox;

	private boolean bActivated = false;

	private long nTsResume;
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
		nTsResume = TimeUtils.now();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		nSpended += TimeUtils.now() - nTsResume;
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
		if (bActivated)
		{
			finish();
		}
		else
		{
			WifiPrefs.setDisclaimerState(1L);
			WifiPrefs.setDisclaimerAccepted(true);
			AppState.disclaimerAgreed = true;
			ServiceRegistry.getInstance(getApplicationContext()).setEnabled(true);
			
			startActivity(new Intent(this, PortalActivity.class));
			sendBroadcast(new Intent(Actions.ACTION_STATE_CHANGED));
			
			finish();
		}
	}
	
	@Override
	protected void onStop()
	{
		if (AppFlags.analyticsEnabled && !bActivated)
		{
			Analytics.sendEvent("disclaimer", "actions", AppState.disclaimerAgreed ? "agreed" : "rejected", nSpended / 1000);
		}
		super.onStop();
	}

}
