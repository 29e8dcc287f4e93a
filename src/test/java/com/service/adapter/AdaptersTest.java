/*
 * Robolectric tests that drive UnityAdsAdapter and VungleAdapter through load and show and check
 * the exact order of their callbacks. Each test hands one Events list to the adapter as both the
 * load and the show callback, so every report lands in a single sequence that is compared by its
 * toString form. Each call whose answer is posted to the main looper is followed by idle(), which
 * runs the queued tasks before the next step. The Vungle tests also wait in real time and use
 * reflection on VungleAds to reach timed-out and failed loads.
 */
package com.service.adapter;

import android.app.Activity;
import android.os.Looper;

import com.service.adapter.unityads.UnityAdsAdapter;
import com.service.adapter.vungle.VungleAdapter;
import com.service.sdk.ad.callbacks.load.AdLoadMediatorCallback;
import com.service.sdk.ad.callbacks.show.AdShowRewardedMediatorCallback;
import com.unity3d.ads.UnityAds;
import com.vungle.ads.VungleAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /** Records what an adapter reports, load and show alike. */
    static class Events extends ArrayList<String> implements AdLoadMediatorCallback, AdShowRewardedMediatorCallback {
        public void onLoaded() { add("loaded"); }
        public void onLoadFailed(String message) { add("failed"); }
        public void onDisplayed() { add("displayed"); }
        public void onClicked() { add("clicked"); }
        public void onClosed() { add("closed"); }
        public void onDisplayFailed(String message) { add("display failed"); }
        public void onReward() { add("reward"); }
    }

    /**
     * Built and set up once per test instance; JUnit makes a new instance for each test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unityRewardsOnlyAnAdWatchedToTheEnd() {
        UnityAdsAdapter unity = new UnityAdsAdapter();
        unity.init(activity, "game", "unit");
        Events events = new Events();
        unity.loadReward(events);
        idle();
        // Only the first show may end skipped: the expected list has a reward after the second
        // show alone, so this setting must not carry over to that show.
        UnityAds.nextCompletion = UnityAds.UnityAdsShowCompletionState.SKIPPED;
        unity.showReward(events);
        idle();
        unity.loadReward(events);
        idle();
        unity.showReward(events);
        idle();
        assertEquals("[loaded, displayed, loaded, displayed, reward]", events.toString());
    }

    @Test
    public void vungleReportsALoadAfterOneThatTimedOut() throws Exception {
        VungleAdapter vungle = new VungleAdapter();
        vungle.init(activity, "app", "unit");
        Events late = new Events();
        vungle.load(late);
        Thread.sleep(3300); // the ad arrives only after the load's timer ran out
        idle();
        Events next = new Events();
        vungle.load(next);
        idle();
        // The load that timed out reports nothing at all, neither loaded nor failed, while the
        // next load still reports loaded.
        assertEquals("[]", late.toString());
        assertEquals("[loaded]", next.toString());
    }

    @Test
    public void vungleInterstitialStaysShowableWhenARewardedLoadFails() throws Exception {
        VungleAdapter vungle = new VungleAdapter();
        vungle.init(activity, "app", "unit");
        Events events = new Events();
        vungle.load(events);
        idle();
        // appId is a static field, so it is read and set with a null target; it is put back before
        // show so that only the rewarded load fails.
        Field appId = VungleAds.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(null, null); // the SDK can't load the rewarded ad
        vungle.loadReward(events);
        idle();
        appId.set(null, "app");
        vungle.show(events);
        idle();
        assertEquals("[loaded, failed, displayed, closed]", events.toString());
    }
}
