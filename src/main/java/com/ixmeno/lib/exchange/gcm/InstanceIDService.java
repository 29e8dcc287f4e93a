/*
 * Reports the current push token to the app's server and announces it inside the app.
 * onTokenRefresh reads the token from Firebase and passes it to sendTokenToServer. That method
 * runs on the Dispatcher and sends at most once per 30-minute window, using a timestamp kept in
 * the "common" shared preferences. Each run ends with a local "push token" broadcast.
 */
package com.ixmeno.lib.exchange.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dispatcher;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsCommon;

public class InstanceIDService extends FirebaseInstanceIdService {
    
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        Log.i("Refreshed token: " + token);

        sendTokenToServer(token);
    }

    public static void sendTokenToServer(final String token){
        Dispatcher.post(new Runnable(){
            @Override
            public void run() {
                Log.d("Send reg info to nezabudka server");
                // the token is sent at most once per 30 minutes
                if(getLastTokenSendTime() < Dates.getTimeNow() - 1800000){
                    //Sending to server
                    ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, PacketsCommon.pushToken(token));
                    // The timestamp is saved only after a send, so skipped calls don't push the
                    // window forward.
                    saveTokenSendTime();
                }
                // The broadcast goes out even when the send was skipped, so local listeners get
                // the token on every call.
                Intent intent = new Intent("push token");
                intent.putExtra("token", token);
                LocalBroadcastManager.getInstance(IxmenoApplication.getContext()).sendBroadcast(intent);
            }
        }, 0);
    }

    private static long getLastTokenSendTime(){
        return IxmenoApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).getLong("tsPushTokenSend", -1);
    }

    private static void saveTokenSendTime(){
        IxmenoApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putLong("tsPushTokenSend", Dates.getTimeNow()).apply();
    }
}
