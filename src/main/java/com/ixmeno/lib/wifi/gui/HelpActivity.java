/*
 * A plain screen that shows the static help layout; all other behaviour comes from
 * GrandActivityBase.
 */
package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.wifi.R;

public class HelpActivity extends GrandActivityBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

}
