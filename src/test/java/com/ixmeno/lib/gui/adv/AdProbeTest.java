package com.ixmeno.lib.gui.adv;

import android.app.Activity;
import com.google.android.gms.ads.AdSize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdProbeTest {
	@Test public void probe() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] f = new boolean[2];
		IxmenoAdLayout l = new IxmenoAdLayout(a, new IxmenoAdMobListener(a) {
			@Override public void onAdFailedToLoad(int e) { f[0] = true; System.out.println("banner failed " + e); }
		}, AdSize.BANNER);
		l.loadAd();
		IxmenoInterstitialAd i = new IxmenoInterstitialAd(a);
		System.out.println("load=" + i.load() + " loaded=" + i.isLoaded());
		ShadowLooper.idleMainLooper();
		System.out.println("PROBE banner failed=" + f[0] + " int loaded=" + i.isLoaded());
	}
}
