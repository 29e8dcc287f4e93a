/*
 * Shows a photo view for a location key passed as the "key" extra; the view is set up in onCreate,
 * and on every resume the key is applied unless it is null or empty.
 */
package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;
import android.text.TextUtils;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.StreetViewPhoto;

public class StreetViewActivity extends GrandActivityBase {

	private StreetViewPhoto photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_streetview);
		
		photoView = (StreetViewPhoto) findViewById(R.id.im_image);
		
		photoView.setMode(3);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		String sKey = getIntent().getStringExtra("key");
		
		if(!TextUtils.isEmpty(sKey))
		{
			photoView.setLocation(sKey);
		}
	}
}
