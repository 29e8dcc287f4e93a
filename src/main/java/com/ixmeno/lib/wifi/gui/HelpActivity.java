package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;

import com.ixmeno.lib.gui.common.google.IntentFactory;
import com.ixmeno.lib.wifi.AppResources;

public class HelpActivity extends IntentFactory
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.activity_help);
	}

}
