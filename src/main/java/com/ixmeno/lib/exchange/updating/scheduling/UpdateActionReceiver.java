/*
 * Forwards each received intent unchanged to the app's LocalBroadcastManager. sendBroadcast
 * returns false when no local receiver matches, and that case is logged as an error.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.lib.utils.Log;

public class UpdateActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocalBroadcastManager.getInstance(context).sendBroadcast(intent)) {
            Log.e("ATTENTION!!! Updater module can't work without \"" + intent.getAction() + "\" action LocalBroadcastManager.Receiver ");
        }
    }
}
