/*
 * On any broadcast it receives, calls UpdateScheduler.schedule on Lollipop (API 21) and later. On
 * earlier versions it does nothing.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import lib.core.app.common.updates.UpdateScheduler;

public class StartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			UpdateScheduler.schedule(context);
		}
	}
}
