/*
 * Forwards log lines to android.util.Log under a single tag.
 */
package com.ixmeno.lib.utils;

/** логирование библиотеки с тэгом SettingsCommon.LOG_TAG */
public class Log
{
	private static String tag()
	{
		// Falls back to a fixed tag while SettingsCommon.LOG_TAG is unset.
		return SettingsCommon.LOG_TAG == null ? "ixmeno" : SettingsCommon.LOG_TAG;
	}

	/**
	 * String.valueOf logs a null message as the text "null".
	 */
	public static void d(String s) { android.util.Log.d(tag(), String.valueOf(s)); }

	public static void e(String s) { android.util.Log.e(tag(), String.valueOf(s)); }

	public static void i(String s) { android.util.Log.i(tag(), String.valueOf(s)); }

	public static void v(String s) { android.util.Log.v(tag(), String.valueOf(s)); }

	public static void vStackTrace()
	{
		// A new Throwable captures the current call stack, which is logged without throwing
		// anything.
		android.util.Log.v(tag(), android.util.Log.getStackTraceString(new Throwable()));
	}
}
