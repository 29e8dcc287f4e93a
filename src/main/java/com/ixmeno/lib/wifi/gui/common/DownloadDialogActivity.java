/*
 * Shows a message dialog whose button rows are picked by boolean intent extras, and reports the
 * choice back to the launching activity. Each of mode_okcancel, mode_ok and mode_downloadnow
 * reveals its own row, so several rows can show at once. The text comes from the message extra.
 */
package com.ixmeno.lib.wifi.gui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;

public class DownloadDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_download);
		
		// Both buttons finish with result code 400, and the reply intent's sData1 extra reads ok
		// or cancel.
		if(getIntent().getBooleanExtra("mode_okcancel", false))
		{
			findViewById(R.id.l_okcancel).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok).setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(400, new Intent(DownloadDialogActivity.class.getSimpleName()).putExtra("sData1", "ok"));
					finish();									
				}
			});
			
			findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(400, new Intent(DownloadDialogActivity.class.getSimpleName()).putExtra("sData1", "cancel"));
					finish();					
				}
			});
		}
		
		if(getIntent().getBooleanExtra("mode_ok", false))
		{
			findViewById(R.id.l_ok).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_ok_single).setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The single OK button returns code 400 with no extra, so a caller can tell it
					// apart only by the missing extra.
					setResult(400, new Intent(DownloadDialogActivity.class.getSimpleName()));
					finish();									
				}
			});
		}

		if(getIntent().getBooleanExtra("mode_downloadnow", false))
		{
			findViewById(R.id.l_downloadnow).setVisibility(View.VISIBLE);
		}
		
		((TextView)findViewById(R.id.tv_message)).setText(getIntent().getStringExtra("message"));
	}
}
