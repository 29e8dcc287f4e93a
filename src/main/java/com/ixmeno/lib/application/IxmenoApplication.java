/*
 * Configures the library once per process when the application starts. It keeps the application
 * context for static helpers and fills the static settings: identity, service and screen classes,
 * presence modes, the server address, and the check and map URLs. Each address is taken from a
 * system property when one is set, and otherwise from a string resource. readConfig reads
 * resources through the stored context, so it works only after onCreate has run.
 */
package com.ixmeno.lib.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.gui.items.ItemFactoryWifi;
import com.ixmeno.lib.wifi.service.IxmenoWifiService;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

/**
 * Старт приложения: настройка библиотеки (SettingsCommon, Intents, сборщик событий).
 * Адрес сервера и проверочной страницы - из ресурсов server_addr/server_port/check_server,
 * либо из системных свойств ixmeno.server.addr, ixmeno.server.port, ixmeno.check.server;
 * адреса сервисов виджета карты - map_image_url/map_squares_url или ixmeno.map.image.url, ixmeno.map.squares.url.
 */
public class IxmenoApplication extends Application
{
	/** кэш файлов с сервера по полному ключу, до 4 МБ */
	public static final LruCache<String, byte[]> oCache = new LruCache<String, byte[]>(4 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String sKey, byte[] vData)
		{
			// Weighs each entry by its byte length, so the 4 MB limit counts data bytes, not
			// entries. For example, two 3 MB files cannot both stay in the cache.
			return vData.length;
		}
	};

	/**
	 * Static fields start as null, so getContext returns null until onCreate has assigned this
	 * field.
	 */
	private static Context oContext;

	public static Context getContext()
	{
		return oContext;
	}

	/** (пере)читать адрес сервера: при старте и по push "read_config" */
	public static void readConfig()
	{
		// The system property wins over the resource, so the address can be overridden without
		// rebuilding.
		SettingsCommon.SERVER_ADDR.set(System.getProperty("ixmeno.server.addr", oContext.getString(R.string.server_addr)));
		// The port text must parse as an integer; otherwise Integer.parseInt throws
		// NumberFormatException to the caller.
		SettingsCommon.SERVER_PORT.set(Integer.parseInt(System.getProperty("ixmeno.server.port", oContext.getString(R.string.server_port))));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		oContext = getApplicationContext();
		EventCollector.setContext(this);
		// ads removed: the purchase stores "valer"; coins hide ads until "st" (unix time)
		SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SettingsCommon.bNoAdvPurchased = "T42cGV9hNtOLomr".equals(oPrefs.getString("valer", null));
		// The stored value is in seconds and is turned into milliseconds; a missing value gives -1
		// * 1000 = -1000.
		SettingsCommon.nTsNoAdv = oPrefs.getLong("st", -1L) * 1000L;
		// the settings are static: set once per process (Intents.setIntents prefixes the names)
		if (SettingsCommon.IDENT_APP != null)
			return;
		SettingsCommon.LOG_TAG = "wifilight";
		SettingsCommon.IDENT_APP = getPackageName();
		SettingsCommon.IDENT_VENDOR = "ixmeno";
		SettingsCommon.IDENT_PLATFORM = "android";
		// The update intent opens the store details page of this same package.
		SettingsCommon.updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		SettingsCommon.cServiceClass = IxmenoWifiService.class;
		SettingsCommon.cMainActivityClass = PortalActivity.class;
		SettingsCommon.eServicePresenceType = SettingsCommon.EServicePresenceType.SPT_PERSISTENT;
		SettingsCommon.eConnectionPresenceType = SettingsCommon.EConnectionPresenceType.CPT_PERSISTENT;
		SettingsCommon.ePingPresenceType = SettingsCommon.EPingPresenceType.PPT_PRESENT;
		readConfig();
		// Both check servers get the same address, from one property or one resource.
		SettingsWifi.SERVER1_CHECK = SettingsWifi.SERVER2_CHECK = System.getProperty("ixmeno.check.server", getString(R.string.check_server));
		SettingsWifi.PAGE_CHECK = getString(R.string.check_page);
		SettingsWifi.MAP_IMAGE_URL = System.getProperty("ixmeno.map.image.url", getString(R.string.map_image_url));
		SettingsWifi.MAP_SQUARES_URL = System.getProperty("ixmeno.map.squares.url", getString(R.string.map_squares_url));
		SettingsWifi.SEARCH_FOR = getString(R.string.check_search_for);
		// Called only after every field above is assigned.
		SettingsCommon.checkSettings();
		// Registers the Wi-Fi item types in the item registry through IItemFactory.connect.
		new ItemFactoryWifi().connect();
	}
}
