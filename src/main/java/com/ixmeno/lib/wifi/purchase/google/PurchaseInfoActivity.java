/*
 * Shows the purchase terms, with clickable links and an agree checkbox preset from the "value"
 * extra, and returns RESULT_OK when OK is pressed with the box checked, otherwise RESULT_CANCELED.
 */
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;

public class PurchaseInfoActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_info);

		((CheckBox)findViewById(R.id.cb_agree)).setChecked(getIntent().getBooleanExtra("value", false));
		
		((TextView)findViewById(R.id.tv_purchase_info)).setMovementMethod(LinkMovementMethod.getInstance());
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checkbox is read at click time, so the user's last change counts.
				if (((CheckBox)findViewById(R.id.cb_agree)).isChecked())
				{
				    setResult(Activity.RESULT_OK);
				} else setResult(Activity.RESULT_CANCELED);
                finish();
			}
		}); 			
		
	}
	
}
