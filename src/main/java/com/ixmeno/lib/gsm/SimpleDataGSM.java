package com.ixmeno.lib.gsm;

import android.content.Context;

import com.ixmeno.lib.utils.SimpleDataBase;

public class SimpleDataGSM extends SimpleDataBase{
	private static SimpleDataGSM oInstance = null;
	
	/**
	 * Creates one shared instance on first use; the Context passed on any later call is ignored.
	 */
	public static SimpleDataGSM getInstance(Context oContext) {
		if(oInstance == null)
			oInstance = new SimpleDataGSM(oContext);
		return oInstance;
	}
	
	private SimpleDataGSM(Context oContext) {
		super(oContext, "ixmeno_simple_data_gsm");
	}
	
	/** Вернуть время последнего обмена с сервером
	 */
	public long getLastServerExchange() {
		// Returns 0 until a value has been stored.
		return oData.getLong("nLastServerExchange", 0);
	}
	
	/** Установить новое время последнего обмена с сервером
	 */
	public void setLastServerExchange(long nLastServerExchange) {
		setLong("nLastServerExchange", nLastServerExchange);
	}	
	
	/** Вернуть время последней очистки базы
	 */
	public long getLastCleanDb() {
		// Also 0 until the first cleaning time is stored.
		return oData.getLong("nLastCleanDb", 0);
	}
	
	/** Установить новое время последней очистки базы
	 */
	public void setLastCleanDb(long nLastCleanDb) {
		setLong("nLastCleanDb", nLastCleanDb);
	}		
}
