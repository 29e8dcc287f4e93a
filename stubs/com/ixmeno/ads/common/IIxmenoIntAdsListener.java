// Stand-in for the maker's ad SDK (com.ixmeno.ads, not served): interstitial events.
package com.ixmeno.ads.common;

public interface IIxmenoIntAdsListener
{
	void onAdOpened();
	void onAdLoaded();
	void onAdFailedToLoad();
	void onAdClosed();
	void onAdClicked();
}
