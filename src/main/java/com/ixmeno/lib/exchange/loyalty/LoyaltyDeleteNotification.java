/*
 * Logs a "deleted_" analytics event with value 0, using the type tag carried by the loyalty
 * notification's delete intent when the notification is dismissed.
 */
package com.ixmeno.lib.exchange.loyalty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmeno.lib.utils.EventCollector;

public class LoyaltyDeleteNotification extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		EventCollector.createGAEvent("loyalty", "notifications", "deleted_"+intent.getStringExtra("type"), 0L);
		
	}

}
