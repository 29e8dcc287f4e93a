/*
 * Lets the user pick one spot type from a list of radio-button rows and returns its ordinal as the
 * "value" extra with RESULT_OK. A row is built for each enum constant, with the first constant
 * placed last. A shared click listener moves the single check mark by looking the rows up by
 * ordinal in radioButtons.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.map.Point;

import java.util.Hashtable;

public class SpotTypeDialogActivity extends Activity {
	int selectedType;
	
	/**
	 * Maps each enum ordinal to its row's radio button, so the click listener can uncheck the old
	 * choice and check the new one without walking the views.
	 */
	private Hashtable<Integer, RadioButton> radioButtons = new Hashtable<Integer, RadioButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_spot_type_dialog);
		
		// selectedType holds an EPointSpotType ordinal and is 0 when the caller passes no "value" extra.
		selectedType = getIntent().getIntExtra("value", 0);
	
		LinearLayout lv = (LinearLayout)findViewById(R.id.lv);
		
		// Starts at 1 so that constants 1 to n-1 come first and constant 0 is appended after the
		// loop; with four constants the order is 1, 2, 3, 0.
		for(int i = 1; i< Point.EPointSpotType.values().length; i++)
			lv.addView(createItemView(Point.EPointSpotType.values()[i]));
		
		lv.addView(createItemView(Point.EPointSpotType.values()[0]));
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("value", selectedType);
				setResult(RESULT_OK, i);
				finish();				
			}
		});
	}
	
	private View createItemView(Point.EPointSpotType type)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.item_spottype, null);
			RadioButton rb = (RadioButton)v.findViewById(R.id.rb);
			Log.i("spottype text = "+getResources().getStringArray(R.array.spottypes)[type.ordinal()]);
			// The label is read from the spottypes array at the type's ordinal, so that array must
			// list its entries in enum order.
			rb.setText(getResources().getStringArray(R.array.spottypes)[type.ordinal()]);
			rb.setChecked(type.ordinal() == selectedType);
			((ImageView)v.findViewById(R.id.im_spot)).setImageResource(Point.getSpotImageId(type));
			// The tag carries the ordinal that itemClickListener reads back as the new
			// selectedType.
			v.setTag(type.ordinal());
			v.setOnClickListener(itemClickListener);
			radioButtons.put(type.ordinal(), rb);
			return v;
	}
	
	private View.OnClickListener itemClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			radioButtons.get(selectedType).setChecked(false);
			selectedType = (Integer)v.getTag();
			radioButtons.get(selectedType).setChecked(true);
		}
	};
}
