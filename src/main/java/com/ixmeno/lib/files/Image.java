/*
 * An image can hold encoded bytes, a decoded bitmap or both, and each is derived lazily from the
 * other when asked for. The full key adds the size ordinal, so one image in different sizes is
 * cached separately; for example, key "a" at IS_MED gives "0_a_2". The Bundle state keeps the key,
 * the size and the bytes but not the bitmap, which is decoded again from the bytes when needed.
 */
package com.ixmeno.lib.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ixmeno.lib.utils.Imaginerium;

import org.json.JSONException;
import org.json.JSONObject;

/** изображение (по ключу и размеру) */
public class Image extends FileBase
{
	public enum EImageSize {IS_NO, IS_SMALL, IS_MED, IS_BIG}

	private EImageSize eSize;
	private Bitmap oBitmap;

	public Image(String sKey, EImageSize eSize)
	{
		super(sKey);
		this.eSize = eSize;
	}

	public Image(Bundle oState)
	{
		// Reads the keys that getState writes.
		this(oState.getString("sKey"), EImageSize.values()[oState.getInt("eSize")]);
		vData = oState.getByteArray("vData");
	}

	public Image(Image oImage)
	{
		this(oImage.sKey, oImage.eSize);
		// Shares the byte array and the bitmap objects with the source instead of copying them.
		vData = oImage.vData;
		oBitmap = oImage.oBitmap;
	}

	@Override
	public EFileType getType() { return EFileType.FT_IMAGE; }

	@Override
	public String getFullKey() { return super.getFullKey() + "_" + eSize.ordinal(); }

	/** битмап; у картинки с данными (пришедшей с сервера) - декодированные данные */
	public Bitmap getBitmap()
	{
		// The bitmap is decoded once and kept; decodeByteArray returns null for bytes it cannot
		// decode, so the next call tries again.
		if (oBitmap == null && vData != null) oBitmap = BitmapFactory.decodeByteArray(vData, 0, vData.length);
		return oBitmap;
	}

	/** данные файла; у картинки, заданной только битмапом (своя аватарка), - этот битмап в JPEG */
	@Override
	public byte[] getData()
	{
		if (vData == null && oBitmap != null) vData = Imaginerium.getBitmapFile(null, oBitmap);
		return vData;
	}

	public Image setBitmap(Bitmap oBitmap)
	{
		this.oBitmap = oBitmap;
		return this;
	}

	public EImageSize getSize() { return eSize; }

	public void setSize(EImageSize eSize) { this.eSize = eSize; }

	public Bundle getState()
	{
		Bundle oRes = new Bundle();
		oRes.putString("sKey", sKey);
		oRes.putInt("eSize", eSize.ordinal());
		// Absent bytes are not stored, so the restoring constructor reads null for them.
		if (vData != null) oRes.putByteArray("vData", vData);
		return oRes;
	}

	@Override
	public JSONObject getJson() throws JSONException
	{
		return super.getJson().put("size", eSize.ordinal());
	}
}
