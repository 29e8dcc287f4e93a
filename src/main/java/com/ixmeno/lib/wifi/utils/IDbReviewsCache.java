/*
 * Contract for a local cache of review data, keyed by item id and network id, with open, close,
 * size, timestamped inserts and clearing.
 */
package com.ixmeno.lib.wifi.utils;

import android.database.sqlite.SQLiteException;

//interface for reviews database
public interface IDbReviewsCache 
{
    public boolean isOnline();
	public IDbReviewsCache open() throws SQLiteException;
	public void close();
	public int getSize();
	public void clearData();
	public void clearOldData();
	public void insertReview(String sId, String sNetId, String sData, long nTimestamp);
	public String getReadItem(String sId);
	public String[] getReadItems(String sNetId);
}
