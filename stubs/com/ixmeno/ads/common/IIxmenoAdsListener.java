// Stand-in for the maker's ad SDK (com.ixmeno.ads, not served): banner events.
package com.ixmeno.ads.common;

public interface IIxmenoAdsListener
{
	void onAdLoaded();
	void onAdFailedToLoad();
	void onAdClicked();
}
