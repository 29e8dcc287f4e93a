/*
 * Keeps the wifi module's persistent values in one shared SimpleDataBase store: exchange and
 * cleanup timestamps, the help and AR values, the service stop state and the speed notification
 * period. Each value has a getter that reads oData directly with its own default. Each has a
 * setter that delegates to the base class's setLong or setBoolean.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;

import com.ixmeno.lib.utils.SimpleDataBase;

/**
 * Single store over SimpleDataBase under the name "ixmeno_simple_data_wifi". Stored key strings
 * must stay unchanged, or saved values are lost.
 */
public class SimpleDataWifi extends SimpleDataBase
{
	private static SimpleDataWifi oInstance = null;
	
	/**
	 * The one instance is created with the first context passed; later calls ignore their context
	 * and return that instance.
	 */
	public static SimpleDataWifi getInstance(Context oContext)
	{
		if (oInstance == null)
		{
			oInstance = new SimpleDataWifi(oContext);
		}
		return oInstance;
	}
	
	private SimpleDataWifi(Context oContext)
	{
		super(oContext, "ixmeno_simple_data_wifi");
	}
	//---------------------------------------
	public long getLastServerExchange() 
	{
		// Reads 0 until a value is stored; the long-exchange and both cleanup getters share this
		// default.
		return oData.getLong("nLastServerExchange", 0);
	}
	public void setLastServerExchange(long nLastServerExchange) 
	{
		setLong("nLastServerExchange", nLastServerExchange);
	}
	//---------------------------------------
	public long getLastServerLongExchange() 
	{
		return oData.getLong("nLastServerLongExchange", 0);
	}
	public void setLastServerLongExchange(long nLastServerLongExchange) 
	{
		setLong("nLastServerLongExchange", nLastServerLongExchange);
	}
	//---------------------------------------
	public long getLastCleanNetworkDb() 
	{
		return oData.getLong("nLastCleanNetworkDb", 0);
	}
	public void setLastCleanNetworkDb(long nLastCleanNetworkDb) 
	{
		setLong("nLastCleanNetworkDb", nLastCleanNetworkDb);
	}
	//---------------------------------------
	public long getLastCleanMapDb() 
	{
		return oData.getLong("nLastCleanMapDb", 0);
	}
	public void setLastCleanMapDb(long nLastCleanMapDb) 
	{
		setLong("nLastCleanMapDb", nLastCleanMapDb);
	}
        //---------------------------------------
        public boolean getShowHelpMode()
        {
                // Unset reads as true; the key keeps its n prefix although it holds a boolean.
                return oData.getBoolean("nShowHelpMode", true);
        }
        public void setShowHelpMode(boolean bShowHelpMode)
        {
                setBoolean("nShowHelpMode", bShowHelpMode);
        }
	//---------------------------------------
	public long getReleaseTimeAR() 
	{
		// Reads -1 until set, distinct from the 0 default of the exchange and cleanup keys;
		// getFirstTimeAR shares it.
		return oData.getLong("nReleaseTimeAR", -1);
	}
	public void setReleaseTimeAR(long nReleaseTimeAR) 
	{
		setLong("nReleaseTimeAR", nReleaseTimeAR);
	}
	//---------------------------------------
	public long getFirstTimeAR() 
	{
		return oData.getLong("nFirstTimeAR", -1);
	}
	public void setFirstTimeAR(long nFirstTimeAR) 
	{
		setLong("nFirstTimeAR", nFirstTimeAR);
	}
	//---------------------------------------
	public boolean getOnlineModeAR() 
	{
		// Unset reads as online (true).
		return oData.getBoolean("bOnlineModeAR", true);
	}
	public void setOnlineModeAR(boolean bOnlineMode) 
	{
		setBoolean("bOnlineModeAR", bOnlineMode);
	}
	//---------------------------------------
	public boolean getServiceStopped() 
	{
		// Unset reads as stopped (true), so a fresh install starts in the stopped state.
		return oData.getBoolean("bStoppedMode", true);
	}
	public void setServiceStopped(boolean bStoppedMode) 
	{
		setBoolean("bStoppedMode", bStoppedMode);
	}
	//---------------------------------------
	public long getSpeedNotifyPeriod() 
	{
		// A day until set.
		return oData.getLong("nSpeedNotifyPeriod", 86400000L);
	}
	/**
	 * The period is in milliseconds, matching the 86400000 = 24 × 60 × 60 × 1000 default.
	 */
	public void setSpeedNotifyPeriod(long nSpeedNotifyPeriod) 
	{
		setLong("nSpeedNotifyPeriod", nSpeedNotifyPeriod);
	}
	//---------------------------------------
}
