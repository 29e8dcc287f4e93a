package com.ixmeno.lib.gui.adv;

public interface IActivity5Adv {
	/**
	 * Ad sources to choose from; IxmenoAdLayout itself only wraps an AdMob AdView.
	 */
	public static enum EAdvModes {M_AMAZON, M_ADMOB};
	public boolean loadAd(IxmenoAdLayout oAdView); 
	public IxmenoAdLayout getAdView(int nCurrentApiVersion);
}
