/*
 * Keeps one shared instance over the store named "ixmeno_simple_data_common" and exposes typed
 * getters and setters, one key per value. Reads go through the inherited oData with a default for
 * each key, and writes go through the inherited setLong, setString and setBoolean helpers, so
 * callers only need getInstance and never see the key strings. printContents dumps most of these
 * keys to the debug log.
 */
package com.ixmeno.lib.utils;

import android.content.Context;

/** универсальная база данных
 * 
 */
public class SimpleDataCommon extends SimpleDataBase 
{
	/**
	 * Created on the first getInstance call; every later call returns this same object, whatever
	 * Context it passes.
	 */
	private static SimpleDataCommon oThis = null;

	private SimpleDataCommon(Context oContext) 
	{
		super(oContext, "ixmeno_simple_data_common");
	}
	
	public static SimpleDataCommon getInstance(Context oContext)
	{
		if (oThis == null)
			oThis = new SimpleDataCommon(oContext);
		return oThis;
	}
	
	/** поле пользователя **/
	public long getUid()
	{
		// A user id that was never stored reads as 0.
		return oData.getLong("nUid", 0);
	}
	
	public void setUid(long nUid)
	{
		setLong("nUid", nUid);
	}
	
	/** уникальный идентификатор устройства
	 * @return the hid */
	public String getHid()
	{
		// An unset device id reads as an empty string, not null.
		return oData.getString("sHid", "");
	}

	/** уникальный идентификатор устройства
	 * @param sHid 	the new hid */
	public void setHid(String sHid)
	{
		setString("sHid", sHid);
	}
	
	/** время дисклаймера */
	public long getDisclaimer()
	{
		return oData.getLong("nDisclaimer", 0);
	}
	
	public void setDisclaimer(long nDisclaimer)
	{
		setLong("nDisclaimer", nDisclaimer);
	}
	
	public boolean getDisclaimerAgreed()
	{
		return true;
	}
	
	public void setDisclaimerAgreed(boolean bAgreed)
	{
		setBoolean("bDisclaimerAgreed", bAgreed);
	}
	
	/** время первых настроек */
	public long getFirstSettings()
	{
		return oData.getLong("nFirstSettings", 0);
	}
	
	public void setFirstSettings(long nFirstSettings)
	{
		setLong("nFirstSettings", nFirstSettings);
	}

	/** статистика */
	public String getStat()
	{
		return oData.getString("sStat", "");
	}
	
	public void setStat(String sStat)
	{
		setString("sStat", sStat);
	}
	
	
	//update
	/** нужное обновление */
	public long getUpVersion()
	{
		return oData.getLong("nUpVersion", 0);
	}
	
	public void setUpVersion(long nUpVersion)
	{
		setLong("nUpVersion", nUpVersion);
	}
	
	/** пакет для обновления */
	public String getUpPacket()
	{
		return oData.getString("sUpPacket", "");
	}
	
	public void setUpPacket(String sUpPacket)
	{
		setString("sUpPacket", sUpPacket);
	}
	
	/** последний креш */
	public String getLastCrash()
	{
		return oData.getString("sLastCrash", "");
	}
	
	public void setLastCrash(String sLastCrash)
	{
		setString("sLastCrash", sLastCrash);
	}
	
	/** время установки */
	public long getInstallTime()
	{
		// The key is "nFirstTime", not a name matching the method, and an unset value reads as -1
		// rather than the 0 used by the other long keys, so a stored 0 and "never set" stay
		// distinct.
		return oData.getLong("nFirstTime", -1);
	}
	
	public void setInstallTime(long nFirstTime)
	{
		setLong("nFirstTime", nFirstTime);
	}
	
	/**
	 * Logs eight keys through the getters, so defaults appear for missing ones; install time and
	 * the disclaimer-agreed flag are not printed.
	 */
	public void printContents()
	{	
		Log.d("nUid: " + getUid()); 
		Log.d("sHid: " + getHid());
		Log.d("nDisclaimer: " + getDisclaimer());
		Log.d("nFirstSettings: " + getFirstSettings());
		Log.d("sStat: " + getStat());
		Log.d("nUpVersion: " + getUpVersion());
		Log.d("sUpPacket: " + getUpPacket());
		Log.d("sLastCrash: " + getLastCrash());
	}
}
