/*
 * Handles an install-referrer broadcast. The "referrer" extra is URL-decoded as UTF-8 and split
 * into key/value pairs. The pairs are stored through ReferrerTracker and reported as an "install"
 * analytics event labelled with utm_source.
 */
package com.ixmeno.lib.exchange.utm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixmeno.lib.exchange.analytics.referrer.ReferrerTracker;
import com.ixmeno.lib.utils.EventCollector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class UtmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null){
            for(String key: extras.keySet()){
                if(key.equals("referrer")){
                    try {
                        if(extras.getString(key) != null) {
                            // Decoding happens before splitting, so an encoded separator becomes a
                            // real one: "utm_source=a%26b" yields utm_source "a" and drops the
                            // bare "b".
                            HashMap<String, String> referrer = parseReferrer(URLDecoder.decode(extras.getString(key), "UTF-8"));
                            ReferrerTracker.setReferrer(referrer);
                            // The event label is null when the referrer has no utm_source.
                            EventCollector.createGAEvent("install", "referrer", referrer.get("utm_source"), 0);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private HashMap<String, String> parseReferrer(String referrer){
        HashMap<String, String> params = new HashMap<>();
        String[] paramsArr = referrer.split("&");
        for(String p: paramsArr){
            int splitIndex = p.indexOf("=");
            // Only the first "=" splits, so "k=a=b" maps k to "a=b". Parts with no "=" or starting
            // with "=" are dropped, and a repeated key keeps its last value.
            if(splitIndex > 0){
                String param = p.substring(0, splitIndex);
                String value = p.substring(splitIndex + 1);
                params.put(param, value);
            }
        }
        return params;
    }

}
