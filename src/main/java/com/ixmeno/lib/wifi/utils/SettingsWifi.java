package com.ixmeno.lib.wifi.utils;

/**
 * Process-wide mutable static settings. The values here hold until code assigns others.
 */
public class SettingsWifi 
{
	public static boolean FULL_VERSION = false;
	public static boolean COLLECT_PROXY_PAGES = false;
	
	/**
	 * Levels are negative, so a network at -100 falls below this threshold.
	 */
	public static int MINIMAL_SIGNAL_LEVEL_TO_SHOW = -95;//minimal signal level (dB) to show

	public static String SERVER1_CHECK = "";
	public static String SERVER2_CHECK = "";
	public static String PAGE_CHECK = "";
	public static String SEARCH_FOR = "";
	public static boolean SERVER_EXCHANGE_AGRESSIVE_MODE = false;
	public static String MAP_IMAGE_URL = "";	//static-map picture service of the map widget
	public static String MAP_SQUARES_URL = "";	//squares service of the map widget
	
	public static enum ENotifyMode{NM_NONE, NM_VIBRO, NM_VIBRO_SOUND};
	public static ENotifyMode NOTIFY_MODE = ENotifyMode.NM_NONE;
	public static boolean SHOW_HELP = true;
	
}
