package com.ixmeno.lib.wifi.utils;

import android.net.wifi.ScanResult;

import java.util.List;

/** Results of the last Wi-Fi scan, kept while a screen shows them. */
public class ScanCache
{
	private static List<ScanResult> oLastScan = null;

	public static synchronized void clear()
	{
		oLastScan = null;
	}
}
