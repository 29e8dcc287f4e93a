/*
 * Asks for the password of the network described by the "sData1" extra and sends a "connect
 * network" command. The full version also has a share option: its button is enabled only while the
 * agree box is ticked, and the box starts ticked when the "nData1" extra is 1. The lite layout has
 * only the private connect button, so the share fields stay null there.
 */
package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

public class PasswordActivity extends GrandActivityBase
{
	private EditText passwordEdit;
	private CheckBox agreeCheckBox;
	private Button connectButton, connectShareButton;
	/**
	 * Network description from the launching intent, passed on unchanged in the command.
	 */
	private String networkData;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (SettingsWifi.FULL_VERSION)
		{
			setContentView(R.layout.activity_password);
		}
		else
		{
			setContentView(R.layout.activity_password_lite);
		}
		super.onCreate(savedInstanceState);
		
		networkData = getIntent().getStringExtra("sData1");

		connectButton = (Button) findViewById(R.id.butConnect);
		connectButton.setOnClickListener(connectListener);
		
		if (SettingsWifi.FULL_VERSION)
		{
			connectShareButton = (Button) findViewById(R.id.butConnectShare);
			connectShareButton.setEnabled(false);
			connectShareButton.setOnClickListener(connectShareListener);
			
			agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
			agreeCheckBox.setOnCheckedChangeListener(checkChangeListener);
			
			if (getIntent().getLongExtra("nData1", -1) == 1)
			{
				// checkChangeListener is registered just above, so ticking the box here also
				// enables the share button.
				agreeCheckBox.setChecked(true);
			}
		}
		
		passwordEdit = (EditText) findViewById(R.id.etPass);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				connectShareButton.setEnabled(true);
			}
			else
			{
				connectShareButton.setEnabled(false);
			}
		}
	};

	private View.OnClickListener connectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			connectNetwork(true);
		}
	};

	private View.OnClickListener connectShareListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			connectNetwork(false);
		}
	};

	
	protected void connectNetwork(boolean isPrivate)
	{
		// An empty password sends nothing. The fourth argument is 1 for a private connect and 0
		// for a shared one; the last slot is always -1.
		if (!TextUtils.isEmpty(passwordEdit.getText()))
		{
			sendCommand("connect network",
					networkData,
					passwordEdit.getText().toString(),
					isPrivate ? 1l : 0l,
					-1l);
		}
	}
}
