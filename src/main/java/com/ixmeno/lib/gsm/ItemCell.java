/*
 * Identifies one cell tower by four integers, serializes them to JSON, and compares by value, so
 * equal cells act as one key in sets and maps.
 */
package com.ixmeno.lib.gsm;

import org.json.JSONException;
import org.json.JSONObject;

/** сотовая вышка: код страны и сети, зона, номер соты */
public class ItemCell
{
	public final int nMcc, nMnc, nLac, nCid;

	public ItemCell(int nMcc, int nMnc, int nLac, int nCid)
	{
		this.nMcc = nMcc;
		this.nMnc = nMnc;
		this.nLac = nLac;
		this.nCid = nCid;
	}

	public JSONObject getJson() throws JSONException
	{
		return new JSONObject().put("mcc", nMcc).put("mnc", nMnc).put("lac", nLac).put("cid", nCid);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ItemCell)) return false;
		ItemCell c = (ItemCell) o;
		return nMcc == c.nMcc && nMnc == c.nMnc && nLac == c.nLac && nCid == c.nCid;
	}

	@Override
	public int hashCode()
	{
		// Combines the fields with multiplier 31, and overflow simply wraps. For example, mcc 1,
		// mnc 2, lac 3, cid 4 gives ((1*31+2)*31+3)*31+4 = 31810.
		return ((nMcc * 31 + nMnc) * 31 + nLac) * 31 + nCid;
	}
}
