/*
 * Tests AdService's Waterfall strategy with fake Network adapters whose answer string decides how
 * each load replies. The load helper starts a service over the given adapters and waits up to 15
 * seconds for the first reply. It puts that reply back into results and then waits 200 ms more, so
 * a second reply would also show up in the list. Each test then checks what the caller heard, how
 * often each network was asked to load, and which network a show reaches.
 */
package com.service.sdk.ad.service;

import android.app.Activity;

import com.service.sdk.ad.adapter.IAdAdapter;
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback;
import com.service.sdk.ad.callbacks.show.AdShowMediatorCallback;
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback;
import com.service.sdk.ad.common.AdDefinitions;
import com.service.sdk.ad.common.AdRotationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdServiceWaterfallTest {

    /** A network that loads or fails at once ("ok", "fail"), loads one second late, or never answers. */
    static class Network implements IAdAdapter {
        final AdDefinitions definition;
        final String answer;
        /**
         * Volatile because a late answer sets it on its own thread, while the service reads it
         * through getAdLoadStatus.
         */
        volatile boolean loaded;
        int loads, shows;

        Network(AdDefinitions definition, String answer) {
            this.definition = definition;
            this.answer = answer;
        }

        public void init(Activity activity, String apiKey, String adUnitID) {}
        /**
         * Any other answer, such as silent, calls nothing back and leaves loaded false.
         */
        public void load(AdLoadMediatorCallback callback) {
            loads++;
            if (answer.equals("fail")) callback.onLoadFailed("no fill");
            if (answer.equals("ok")) {
                loaded = true;
                callback.onLoaded();
            }
            // The reply comes from a new thread after one second, not from the caller's thread; an
            // interrupt ends that thread without replying.
            if (answer.equals("late")) new Thread(() -> {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                loaded = true;
                callback.onLoaded();
            }).start();
        }
        public void loadReward(AdLoadMediatorCallback callback) { load(callback); }
        /**
         * Show only counts: no display, close or reward callback is ever made.
         */
        public void show(AdShowMediatorCallback callback) { shows++; }
        public void showReward(AdShowRewardedMediatorCallback callback) { shows++; }
        public AdDefinitions getAdDefinition() { return definition; }
        public void setConsent(boolean consent, long timeOfConsentDecision) {}
        public boolean getAdLoadStatus() { return loaded; }
    }

    /**
     * Four slots; ArrayBlockingQueue.add throws IllegalStateException once they are full.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);

    private AdService load(IAdAdapter... adapters) throws InterruptedException {
        AdService service = new AdService();
        service.init(Robolectric.buildActivity(Activity.class).setup().get(), Arrays.asList(adapters));
        service.setStrategy(AdRotationType.Waterfall);
        service.load(new AdLoadMediatorCallback() {
            public void onLoaded() { results.add("loaded"); }
            public void onLoadFailed(String message) { results.add(message); }
        });
        // On a timeout poll returns null, which ends up in the list as the text null.
        results.add(String.valueOf(results.poll(15, TimeUnit.SECONDS)));
        Thread.sleep(200);
        return service;
    }

    @Test
    public void loadFallsThroughInOrderAndTakesALateAnswer() throws Exception {
        Network failing = new Network(AdDefinitions.AppLovin, "fail");
        Network late = new Network(AdDefinitions.UnityAds, "late");
        Network last = new Network(AdDefinitions.Vungle, "ok");
        // failing replies no fill at once, and the service moves on to late and waits the one
        // second for it instead of trying last, whose load count stays 0.
        AdService service = load(failing, late, last);
        assertEquals("[loaded]", results.toString());
        assertEquals(0, last.loads);

        service.show(null);
        service.show(null);
        // The second show must not reach late, although late's getAdLoadStatus still returns true,
        // so one loaded ad is shown only once.
        assertEquals(1, late.shows);
        assertEquals(0, failing.shows);
    }

    @Test
    public void whenNoNetworkLoadsTheCallerIsToldOnceAndNothingIsShown() throws Exception {
        Network silent = new Network(AdDefinitions.UnityAds, "silent");
        AdService service = load(silent);
        assertEquals("[Timeout: All adapters load failed.]", results.toString());

        service.show(null);
        assertEquals(0, silent.shows);
    }
}
