package com.ixmeno.lib.wifi.utils;

import android.database.sqlite.SQLiteException;

//interface for reviews database
public interface IDbReviewsCache 
{
    public boolean isOnline();
	/**
	 * Callers must handle SQLiteException from open() before using the returned cache.
	 */
	public IDbReviewsCache open() throws SQLiteException;
	public void close();
	public int getSize();
	public void clearData();
	public void clearOldData();
	public void insertReview(String sIxmenoId, String sReview, String sAuthor, long date);
	public String getReadItem(String sIxmenoId);
	public String[] getReadItems(String sIxmenoId);
}
