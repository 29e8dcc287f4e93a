/*
 * Serializes the install referrer parameters into a single JSON object string and passes it to
 * SimpleDataCommon.setStat. It uses the context kept by IxmenoApplication, so it must not run
 * before the application has started.
 */
package com.ixmeno.lib.exchange.analytics.referrer;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.utils.SimpleDataCommon;

import java.util.HashMap;

import org.json.JSONObject;

/** источник установки (utm-параметры referrer) хранится в статистике SimpleDataCommon как JSON */
public class ReferrerTracker
{
	public static void setReferrer(HashMap<String, String> mParams)
	{
		SimpleDataCommon.getInstance(IxmenoApplication.getContext()).setStat(new JSONObject(mParams).toString());
	}
}
