// Stand-in for the maker's ad SDK (com.ixmeno.ads, not served): initialisation completes on the
// main thread right after the call and brings the ad server's answer for an app that shows ads
// (every interstitial point enabled); the ads it hands out, which never fill, are the library's
// AdMob wrappers (com.ixmeno.lib.gui.adv) with the SDK's listeners attached.
package com.ixmeno.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.lib.gui.adv.IxmenoAdLayout;
import com.ixmeno.lib.gui.adv.IxmenoAdMobListener;
import com.ixmeno.lib.gui.adv.IxmenoInterstitialAd;

public class IxmenoAds
{
	public interface InitCompleteListener
	{
		void onComplete();
	}

	/** the interstitial points as the ad server answered at init; none before */
	private static boolean bIntEnabled;

	public static void init(Activity oActivity, final InitCompleteListener oListener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				bIntEnabled = true;
				oListener.onComplete();
			}
		});
	}

	public static IxmenoAdLayout getBanner(Activity oActivity, final IIxmenoAdsListener oListener)
	{
		return new IxmenoAdLayout(oActivity, new IxmenoAdMobListener(oActivity)
		{
			@Override public void onAdLoaded() { super.onAdLoaded(); oListener.onAdLoaded(); }
			@Override public void onAdFailedToLoad(int errorCode) { super.onAdFailedToLoad(errorCode); oListener.onAdFailedToLoad(); }
			@Override public void onAdLeftApplication() { super.onAdLeftApplication(); oListener.onAdClicked(); }
		}, AdSize.BANNER);
	}

	/** The SDK decides when to show: the ad waits for show() instead of showing on load. */
	public static IxmenoInterstitialAd getInterstitial(Activity oActivity, String sUnitId, final IIxmenoIntAdsListener oListener, boolean bForced)
	{
		IxmenoInterstitialAd oAd = new IxmenoInterstitialAd(oActivity);
		oAd.showOnLoad = false;
		oAd.setAdListener(new AdListener()
		{
			@Override public void onAdOpened() { oListener.onAdOpened(); }
			@Override public void onAdLoaded() { oListener.onAdLoaded(); }
			@Override public void onAdFailedToLoad(int errorCode) { oListener.onAdFailedToLoad(); }
			@Override public void onAdClosed() { oListener.onAdClosed(); }
			@Override public void onAdLeftApplication() { oListener.onAdClicked(); }
		});
		return oAd;
	}

	public static boolean getIsOnlineIntEnabled_AtStart() { return bIntEnabled; }
	public static boolean getIsOfflineIntEnabled_AtStart() { return bIntEnabled; }
	public static boolean getIsOnlineIntEnabled_AtTrans() { return bIntEnabled; }
	public static boolean getIsOfflineIntEnabled_AtTrans() { return bIntEnabled; }
	public static boolean getIsOnlineIntEnabled_AtFinish() { return bIntEnabled; }
	public static boolean getIsOfflineIntEnabled_AtFinish() { return bIntEnabled; }
}
