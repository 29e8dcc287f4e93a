/*
 * Loads an ad through AdManager on a plain activity and advances the main looper until the
 * "SDKService" log reports " Ad Closed". It gives up after 100 passes, 10 s of looper time. The
 * joined log must then show the waterfall strategy, consent set on the AppLovin adapter, a load by
 * that adapter, and load, display and close events.
 */
package com.ixmeno.wifilight.ad;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    static String sdkLog() {
        StringBuilder log = new StringBuilder();
        // Joins the tag's messages one per line, so each contains check searches the whole log and
        // a failing assert can print it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKService")) log.append(item.msg).append('\n');
        return log.toString();
    }

    @Test
    public void startShowsAnInterstitialFromTheFirstNetworkOfTheWaterfall() throws Exception {
        // MapsActivity does the same in onCreate; a plain activity keeps the start fast under
        // Robolectric, whose first map inflation blocks the main thread longer than the load timeouts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AdManager(activity).loadAd();
        for (int i = 0; i < 100 && !sdkLog().contains(" Ad Closed"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        String log = sdkLog();
        // The log is passed as the assert message, so a failure prints everything the SDK logged.
        assertTrue(log, log.contains("Init AdStrategy : Waterfall"));
        assertTrue(log, log.contains("AppLovinAdapterTag: Set User Consent on : true"));
        assertTrue(log, log.contains("Load is Done from AppLovinAdapter"));
        assertTrue(log, log.contains(" Load Success") && log.contains(" Ad Displayed") && log.contains(" Ad Closed"));
    }
}
