/*
 * Base for SharedPreferences-backed stores: a subclass names its file and writes typed values
 * through the protected setters.
 */
package com.ixmeno.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** хранилище простых значений (SharedPreferences) */
public abstract class SimpleDataBase
{
	protected SharedPreferences oData;

	protected SimpleDataBase(Context oContext, String sName)
	{
		oData = oContext.getSharedPreferences(sName, Context.MODE_PRIVATE);
	}

	/**
	 * apply writes to disk asynchronously, but reads from the same preferences object see the new
	 * value at once.
	 */
	protected void setLong(String sKey, long nValue) { oData.edit().putLong(sKey, nValue).apply(); }

	protected void setString(String sKey, String sValue) { oData.edit().putString(sKey, sValue).apply(); }

	protected void setBoolean(String sKey, boolean bValue) { oData.edit().putBoolean(sKey, bValue).apply(); }
}
