package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;

import com.ixmeno.lib.gui.common.google.IntentFactory;
import com.ixmeno.lib.wifi.R;

public class HelpActivity extends IntentFactory
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

}
