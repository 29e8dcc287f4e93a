/*
 * Base of the files exchanged with the server: a server key, raw bytes and a type, serialized to
 * JSON and built back from it. The cache key puts the type ordinal in front of the key, so files
 * of different types that share a server key do not collide in IxmenoApplication.oCache.
 */
package com.ixmeno.lib.files;

import org.json.JSONException;
import org.json.JSONObject;

/** файл обмена с сервером: тип, ключ (на сервере) и данные */
public abstract class FileBase
{
	public enum EFileType {FT_IMAGE, FT_OTHER}

	protected String sKey;
	protected byte[] vData;

	protected FileBase(String sKey)
	{
		this.sKey = sKey;
	}

	/** файл по описанию сервера {"type", "key", "size"} */
	public static FileBase constructFile(JSONObject oJson) throws JSONException
	{
		// The size is an EImageSize ordinal: a missing size gives 0 (IS_NO), and a value outside
		// 0..3 throws ArrayIndexOutOfBoundsException.
		return new Image(oJson.getString("key"), Image.EImageSize.values()[oJson.optInt("size", 0)]);
	}

	public abstract EFileType getType();

	public String getKey() { return sKey; }

	/** ключ в кэше */
	public String getFullKey() { return getType().ordinal() + "_" + sKey; }

	public byte[] getData() { return vData; }

	public void setData(byte[] vData) { this.vData = vData; }

	public JSONObject getJson() throws JSONException
	{
		JSONObject oRes = new JSONObject();
		// EFileType ordinals appear in the JSON and in the cache key, so reordering the enum
		// changes both.
		oRes.put("type", getType().ordinal());
		oRes.put("key", sKey);
		return oRes;
	}
}
