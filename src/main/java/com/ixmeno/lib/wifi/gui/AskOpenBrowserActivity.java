/*
 * Shows a dialog titled with the network id from the intent, offering to open the check page in a
 * browser. The activity has no layout of its own and finishes when the dialog closes.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

/**
 * Сеть (extra "id") подключена, но интернет закрыт страницей входа: предлагает открыть браузер.
 */
public class AskOpenBrowserActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra("id"))
				.setMessage(R.string.ask_open_browser)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the check page over plain http, with the address built from the
						// SettingsWifi server and page constants.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + SettingsWifi.SERVER1_CHECK + SettingsWifi.PAGE_CHECK)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Any dismissal, whether OK, Cancel, Back or a tap outside, ends the
						// activity, so the empty activity is not left behind.
						finish();
					}
				})
				.show();
	}
}
