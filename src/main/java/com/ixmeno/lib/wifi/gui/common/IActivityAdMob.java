/*
 * One-method contract through which an activity hands out an AdMob AdRequest.
 */
package com.ixmeno.lib.wifi.gui.common;

import com.google.android.gms.ads.AdRequest;

public interface IActivityAdMob
{
	public AdRequest getAdMobRequest();
}
