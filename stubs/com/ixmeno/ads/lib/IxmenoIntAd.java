// Stand-in for the maker's ad SDK (com.ixmeno.ads, not served): an interstitial that never
// fills, so it is never loaded and never shown.
package com.ixmeno.ads.lib;

import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.lib.adv.AdvancedAd;

public class IxmenoIntAd
{
	private final IIxmenoIntAdsListener oListener;

	public IxmenoIntAd(IIxmenoIntAdsListener oListener)
	{
		this.oListener = oListener;
	}

	public void load()
	{
		oListener.onAdFailedToLoad();
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show() {}

	public AdvancedAd.AdConnState getNMode()
	{
		return AdvancedAd.AdConnState.ONLINE;
	}
}
