package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import com.ixmeno.lib.utils.SimpleDataCommon;

/**
 * Versions as {major, minor, build}: the installed one (versionName "1.2.3-beta") and the one the
 * server last announced in an "update" packet (ver = major*10000 + minor*100 + build).
 */
public class ServerConfig
{
	private static ServerConfig oInstance = null;
	private final Context oContext;

	private ServerConfig(Context oContext)
	{
		this.oContext = oContext.getApplicationContext();
	}

	public static synchronized ServerConfig getInstance(Context oContext)
	{
		if (oInstance == null) oInstance = new ServerConfig(oContext);
		return oInstance;
	}

	public int[] getLocalVersion()
	{
		int[] vRes = new int[3];
		try
		{
			String[] vParts = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionName.split("\\.");
			for (int i = 0; i < vRes.length && i < vParts.length; i++)
			{
				String sDigits = vParts[i].replaceAll("\\D.*", "");
				vRes[i] = sDigits.isEmpty() ? 0 : Integer.parseInt(sDigits);
			}
		} catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return vRes;
	}

	public int[] getServerVersion()
	{
		long nVer = SimpleDataCommon.getInstance(oContext).getUpVersion();
		return new int[] {(int) (nVer / 10000), (int) (nVer / 100 % 100), (int) (nVer % 100)};
	}

	/** the announced build is the installed one: the stored update is done */
	public void update()
	{
		SimpleDataCommon oData = SimpleDataCommon.getInstance(oContext);
		oData.setUpVersion(0);
		oData.setUpPacket("");
	}
}
