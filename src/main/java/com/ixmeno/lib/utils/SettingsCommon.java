package com.ixmeno.lib.utils;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** настройки */
public class SettingsCommon 
{
	//------тип сервиса----------------------------------------
	public enum EServicePresenceType {SPT_UNKNOWN, SPT_ON_DEMAND, SPT_PERSISTENT};
	public enum EConnectionPresenceType {CPT_UNKNOWN, CPT_ON_DEMAND, CPT_PERSISTENT};
	public enum EPingPresenceType {PPT_UNKNOWN, PPT_PRESENT, PPT_NOT_PINGING};
	
	
	//------определяющие глобальные параметры----------------------------------------
	public static String LOG_TAG = null;				//тэг для логов
	public static String IDENT_APP = null;				//имя приложения
	public static String IDENT_VENDOR = null;			//вендор приложения
	public static String IDENT_PLATFORM = null;			//имя платформы
	public static Intent updateIntent = null;			//Intent, которым запускается активити, которое позвляет провести его обновление
	public static Class<?> cServiceClass = null;		//класс сервиса
	public static Class<?> cMainActivityClass = null;	//класс главного активити (уведомления)
	public static String IDENT_EDITION = "";			//редакция приложения
	public static String region = "";					//регион пользователя
	public static boolean notificationPending = false;	//ожидается показ уведомления
	/**
	 * Each presence type starts as its UNKNOWN value, so checkSettings fails until the host app
	 * assigns a concrete value.
	 */
	public static EServicePresenceType eServicePresenceType = EServicePresenceType.SPT_UNKNOWN;		//тип сервиса - постоянный или запускающийся при необходимости
	public static EConnectionPresenceType eConnectionPresenceType = EConnectionPresenceType.CPT_UNKNOWN;	//тип соединения - постоянное или устанавливаемое при необходимости
	public static EPingPresenceType ePingPresenceType = EPingPresenceType.PPT_UNKNOWN;
	/**
	 * An empty string means "not set"; checkSettings rejects it until the host app stores a real
	 * address.
	 */
	public static AtomicReference<String> SERVER_ADDR = new AtomicReference<String>("");//default server address
	/**
	 * -2 means "not set" and is rejected by checkSettings; any other value, including -1 or 0,
	 * passes.
	 */
	public static AtomicInteger SERVER_PORT = new AtomicInteger(-2);					//default server port
	//логирование
	public static boolean toLog = false; 				//включение логов
	public static boolean toLogToDB = false;			//включение логов в базу вместо сохранения в файл
	public static boolean bUseGoogleAnalytics = false;	//включение аналитики
	//информация о приобретении лицензии
	public static EMarketType eMarket = EMarketType.MT_GOOGLEPLAY;
	public static boolean bNoAdvPurchased = false;		//оплачена ли лицензия
	public static long nTsNoAdv = -1;
	//disclaimer
	public static boolean bShowDisclaimer = false;		//показывать disclaimer
	public static Class<?> cDisclaimerClass = null;		//класс активити с дисклеймером
	public static boolean bHelpShown = false;			//показана ли помощь
	//оповщения
	public static int CLIENT_SIDE_PACKET_LIMIT = 1 * 1024 * 1024;//1M;
	public static int READ_QUEUE_SIZE = 30;								//размер очереди фактов
	public static AtomicLong PING_INTERVAL = new AtomicLong(30000);		//интервал опроса сервера
	//время кэша
	public static int CACHE_EXPIRE_TIME = 259200;					//время жизни кэша, 3 суток
	public static int IMAGE_MAXIMUM_X = 800;
	public static int IMAGE_MAXIMUM_Y = 600;
	
	//показы
	public static final String RATE_TAG = "time_to_rate";
	public static boolean bRateShown = false;
	public static boolean bTempRateShown = false;
	public static boolean bSplashShown = false;

	public static final int SERVICE_VERSION = 2;		//версия используемого сервиса
	public static final int FIRST_SETTINGS_VERSION = 1;	//версия первоначальных настроек
	public static final int DISCLAIMER_VERSION = 1;		//версия disclaimer'a


	public enum EMarketType 
	{
		MT_GOOGLEPLAY,
		EMarketType,
		MT_AMAZON,
	}

	/** проверка заданности настроек */
	public static void checkSettings()
	{
		check(LOG_TAG, 				"LOG_TAG");
		check(IDENT_APP, 			"IDENT_APP");
		check(IDENT_VENDOR, 		"IDENT_VENDOR");
		check(IDENT_PLATFORM, 		"IDENT_PLATFORM");
		check(updateIntent, 		"updateIntent");
		check(cServiceClass, 		"cServiceClass");
		check(eServicePresenceType, 		"eServicePresenceType");
		check(eConnectionPresenceType, 		"eConnectionPresenceType");
		check(SERVER_ADDR, 			"SERVER_ADDR");
		check(SERVER_PORT, 			"SERVER_PORT");
		check(ePingPresenceType, 		"ePingPresenceType");

		// cDisclaimerClass is required only when the disclaimer is enabled.
		if (bShowDisclaimer)
			check(cDisclaimerClass, 	"cDisclaimerClass");

		// This runs only after every check has passed, so IDENT_APP is non-null here.
		Intents.setIntents(IDENT_APP);

	}

	/**
	 * Only null counts as unset here; an empty string passes.
	 */
	private static void check(String sString, String sMessage)
	{
		if (sString == null)
			throw new Error("SettingsCommon not set: " + sMessage);
	}
	
	/**
	 * The holder itself must be non-null. A null string inside it makes get().equals throw
	 * NullPointerException instead of this Error.
	 */
	private static void check(AtomicReference<String> sString, String sMessage)
	{
		if (sString.get().equals(""))
			throw new Error("SettingsCommon not set: " + sMessage);
	}

	private static void check(int nInt, String sMessage)
	{
		if (nInt == -2)
			throw new Error("SettingsCommon not set: " + sMessage);
	}
	
	private static void check(AtomicInteger nInt, String sMessage)
	{
		if (nInt.get() == -2)
			throw new Error("SettingsCommon not set: " + sMessage);
	}
	
	private static void check(Class<?> cClass, String sMessage)
	{
		if (cClass == null)
			throw new Error("SettingsCommon not set: " + sMessage);
	}
	
	private static void check(Intent oIntent, String sMessage)
	{
		if (oIntent == null)
			throw new Error("SettingsCommon not set: " + sMessage);
	}

	private static void check(EServicePresenceType eType, String sMessage)
	{
		if (eType == EServicePresenceType.SPT_UNKNOWN)
			throw new Error("SettingsCommon not set: " + sMessage);
	}

	private static void check(EConnectionPresenceType eType, String sMessage)
	{
		if (eType == EConnectionPresenceType.CPT_UNKNOWN)
			throw new Error("SettingsCommon not set: " + sMessage);
	}

	private static void check(EPingPresenceType eType, String sMessage)
	{
		if (eType == EPingPresenceType.PPT_UNKNOWN)
			throw new Error("SettingsCommon not set: " + sMessage);
	}




}
