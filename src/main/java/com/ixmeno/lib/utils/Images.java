package com.ixmeno.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class Images {

	/**
	 * берет нужный ресурс, поворачивает его и распада в соответствии с параметрами
	 * @param oContext - контекст приложения
	 * @param nDrawableId - ID-шник ресурса с нужной картинкой
	 * @param rotate - в градусах на сколько повернуть
	 * @param scale - во сколько раз увеличить
	 * @return - BitmapDrawable готовый для использования с ImageView, кнопками и т.д.
	 */
	public static BitmapDrawable rotateAndScaleImageView(Context oContext, int nDrawableId, float rotate, float scale)
	{
		Bitmap bitmapOrg = BitmapFactory.decodeResource(oContext.getResources(), nDrawableId);

		return rotateBitmap(oContext, bitmapOrg, rotate, scale);
	}
	
	/**
	 * поворачивает переданный битмап и масштабирует в соответствии с параметрами
	 * @param oContext - контекст приложения
	 * @param bitmapOrg - битмап, на который нужно наложить преобразования
	 * @param rotate - в градусах на сколько повернуть
	 * @param scale - во сколько раз увеличить
	 * @return - BitmapDrawable готовый для использования с ImageView, кнопками и т.д.
	 */
	public static BitmapDrawable rotateBitmap(Context oContext, Bitmap bitmapOrg, float rotate, float scale)
	{
		BitmapDrawable res = null;

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		// A zero-sized bitmap gives null instead of a drawable.
		if (width!=0 && height!=0)
		{

		    Matrix matrix = new Matrix();

		    // The remainder keeps its sign: 450 gives 90, and -90 stays -90.
		    float fRot = rotate%360.f;
		    // Rotation pivots on the bottom-right corner; createBitmap moves the result to its own
		    // bounds, so the pivot only changes the translation.
		    if (fRot != 0)
		    	matrix.postRotate(fRot, width, height);

		    // A factor of exactly 1 adds no scaling.
		    if (scale!=1)
		    	matrix.postScale(scale, scale);

			Bitmap rotatedBitmap = null;
		    try
		    {
			    // Filtering is on; a failure here returns null to the caller.
			    rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		    }
		    catch (Exception e) 
		    {
		    	e.printStackTrace();
		    	return null;
			}

		    res = new BitmapDrawable(oContext.getResources(), rotatedBitmap);
		}

		return res;
	}

}
