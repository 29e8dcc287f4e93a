/*
 * Displays a text payload in one TextView: the layout is inflated in onCreate, and each "show
 * text" notification replaces the shown text with its data string before the base class handles
 * the notification.
 */
package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;
import android.widget.TextView;

import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.wifi.R;

public class ShowTextActivity extends GrandActivityBase{
	
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_text);
		
		// onNotify writes to this view without a null check, so it must be found here before any
		// notification arrives.
		textView = (TextView)findViewById(R.id.tvText);
	}
	@Override
	protected void onNotify(String sAction, IxmenoServiceBase.EConnectionStatus eNotifyEvent, String sData, String sDataType, long lValue1, long lValue2) {
		if(sAction.equals("show text"))
		{
			textView.setText(sData);
		}
		super.onNotify(sAction, eNotifyEvent, sData, sDataType, lValue1, lValue2);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
