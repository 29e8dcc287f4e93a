// Stand-in for the maker's ad SDK (com.ixmeno.ads, not served): no ad network here, so
// initialisation completes on the main thread right after the call, no interstitial point is
// enabled and no ad ever fills.
package com.ixmeno.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.ads.lib.IxmenoAdLayout;
import com.ixmeno.ads.lib.IxmenoIntAd;

public class IxmenoAds
{
	public interface InitCompleteListener
	{
		void onComplete();
	}

	public static void init(Activity oActivity, final InitCompleteListener oListener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				oListener.onComplete();
			}
		});
	}

	public static IxmenoAdLayout getBanner(Activity oActivity, IIxmenoAdsListener oListener)
	{
		return new IxmenoAdLayout(oActivity, oListener);
	}

	public static IxmenoIntAd getInterstitial(Activity oActivity, String sUnitId, IIxmenoIntAdsListener oListener, boolean bForced)
	{
		return new IxmenoIntAd(oListener);
	}

	public static boolean getIsOnlineIntEnabled_AtStart() { return false; }
	public static boolean getIsOfflineIntEnabled_AtStart() { return false; }
	public static boolean getIsOnlineIntEnabled_AtTrans() { return false; }
	public static boolean getIsOfflineIntEnabled_AtTrans() { return false; }
	public static boolean getIsOnlineIntEnabled_AtFinish() { return false; }
	public static boolean getIsOfflineIntEnabled_AtFinish() { return false; }
}
