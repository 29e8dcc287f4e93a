// Stand-in for the maker's ad SDK (com.ixmeno.lib.adv, not served): its ad modes.
package com.ixmeno.lib.adv;

public class AdvancedAd
{
	public enum AdConnState {ONLINE, OFFLINE}

	public enum AdNotifMode {NOTIBAR_ONCONN, OPEN_GP_ONCONN, NONE}

	public static AdNotifMode eOpenMode = AdNotifMode.NONE;
}
