/*
 * Builds and caches map marker bitmaps of two kinds. Bulk bubbles show a point count, with
 * optional prefix and suffix lines taken from string resources. Network pins layer a coloured
 * background, a signal icon and, for spot types other than PST_UNKNOWN, a spot icon. The single
 * shared instance keeps the Resources from the first getInstance call and ignores the argument on
 * later calls. Bitmaps are cached in SparseArrays keyed by the count or by a packed
 * spot/type/level index. Each key is therefore drawn once, and the same Bitmap object is returned
 * afterwards. The descriptor and drawable methods only wrap the cached bitmap.
 */
package com.ixmeno.lib.wifi.utils.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.map.Point.EPointSpotType;

public class MapBitmapFactory 
{
	private static MapBitmapFactory oSelf = null;
	/**
	 * Static and left at 1 until the instance is created; it converts the dp offsets in
	 * getNetworkImage into pixels.
	 */
	public static float fScaleDensity = 1;
	
	private Resources oResources;
	private SparseArray<Bitmap> oBulkBitmaps; //идентификатор - число отображаемых шаров в группе
	private SparseArray<Bitmap> oNetBitmaps; //идентификатор - сумма тип, качество, снл

	/**
	 * Filled only by getNetworkImage, so getNetworkImageSize returns null for a key whose pin has
	 * not been drawn yet.
	 */
	private SparseArray<BmpSize> oNetBitmapSizes;
		
	private MapBitmapFactory(Resources oRes)
	{
		oBulkBitmaps = new SparseArray<Bitmap>(300);
		oNetBitmaps = new SparseArray<Bitmap>(300);
		oNetBitmapSizes = new SparseArray<BmpSize>(300);
		oResources = oRes;
		fScaleDensity = oRes.getDisplayMetrics().density;
	}
	
	/**
	 * Return singleton instance. If no instance then create one
	 */
	public static MapBitmapFactory getInstance(Resources oRes)
	{
		if (oSelf == null)
			oSelf = new MapBitmapFactory(oRes);
			
		return oSelf;
	}
	
	/**
	 * Возвращает картинку пузыря для основной точки, содержащей вокруг себя описанное ей количество точек
	 * @param nCount - количество точек, видимое для основной точки
	 */
	public Bitmap getBulkImage(int nCount)
	{
		Bitmap oRes = oBulkBitmaps.get(nCount);
		
		if (oRes == null)
		{
			String sPicText;
			
			String sStringPrefix = oResources.getString(R.string.map_bubble_bulk_prefix);
			// Above 2000 the count is shown in thousands. nCount/1000 is integer division, so 2999
			// becomes 2 and the label is "2K".
			if (nCount > 2000)
				sPicText = Integer.toString(Math.round(nCount/1000)) + "K";
			else
				sPicText = Integer.toString(nCount);
			String sStringSuffix = oResources.getString(R.string.map_bubble_bulk_suffix);
			
			Bitmap oSrcBmp = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_bulk);
			oRes = Bitmap.createBitmap(oSrcBmp.getWidth(), oSrcBmp.getHeight(), Bitmap.Config.ARGB_8888);	
			Canvas oCanvas = new Canvas(oRes);

			Paint oPaint = new Paint();
			oPaint.setTextSize(oResources.getDimension(R.dimen.wifi_bubble_text));
			oPaint.setFakeBoldText(true);
			oPaint.setColor(oResources.getColor(R.color.text_bubble_netcount));
			oPaint.setStyle(Paint.Style.FILL);

			oCanvas.drawBitmap(oSrcBmp, 0, 0, null);
			
			float y_number, y_label;
			float x_number, x_label;
			float width_number, width_label;
			
			// The width of "Y" serves as the line height for all vertical placement below.
			float height = oPaint.measureText("Y");
			
			// Counts the text lines, the number plus each non-empty prefix and suffix; with both
			// present the count is 3.
			int nStringCount = 1 + (!TextUtils.isEmpty(sStringPrefix) ? 1: 0)+ (!TextUtils.isEmpty(sStringSuffix) ? 1: 0);
			
			float fYCoeff;
			
			// A prefix of "." still counts as a line in nStringCount for layout, but it is not
			// drawn.
			if (!TextUtils.isEmpty(sStringPrefix) && !sStringPrefix.equals("."))
			{
				int nLineCount = (nStringCount == 2) ? 2 : 1;
				// With two lines the prefix baseline is (H - 2h)/2, otherwise (H - h)/2. For
				// example, H=100 and h=10 give 40 or 45.
				y_label = (oSrcBmp.getHeight() - nLineCount * height)/2;
				width_label = oPaint.measureText(sStringPrefix);
				x_label = (oSrcBmp.getWidth() - width_label )/2;
				
				oCanvas.drawText(sStringPrefix, x_label, y_label, oPaint);
			}
			
			width_number = oPaint.measureText(sPicText);
			x_number = (oSrcBmp.getWidth() - width_number )/2;
			// The number sits just below centre for one or three lines. It moves further down when
			// only a prefix is shown and above centre when only a suffix is shown. For H=100 and
			// h=10: 55, 60 and 40.
			if ((nStringCount == 3) || (nStringCount == 1))//начинаем выше основной половины
				fYCoeff = 1;
			else
			if (!TextUtils.isEmpty(sStringPrefix))
				fYCoeff = 2;
			else
				fYCoeff = -2;
			y_number = (oSrcBmp.getHeight() + fYCoeff*height)/2;
			
			oCanvas.drawText(sPicText, x_number, y_number, oPaint);
			
			if (!TextUtils.isEmpty(sStringSuffix) && !sStringSuffix.equals("."))
			{
				// For H=100 and h=10, the suffix baseline is (100+40)/2=70 with two lines and
				// (100+30)/2=65 with three.
				int nLineCount = (nStringCount == 2) ? 4 : 3;
				y_label = (oSrcBmp.getHeight() + nLineCount * height)/2;
				width_label = oPaint.measureText(sStringSuffix);
				x_label = (oSrcBmp.getWidth() - width_label )/2;
				
				oCanvas.drawText(sStringSuffix, x_label, y_label, oPaint);
			}
			
			
			// The cache key is the raw count, so 2500 and 2600 are drawn and stored separately
			// even though both read "2K".
			oBulkBitmaps.put(nCount, oRes);
		}
		return oRes;
	}
	
	public BitmapDescriptor getBulkImageDescriptor(int nCount)
	{
		return BitmapDescriptorFactory.fromBitmap(getBulkImage(nCount));
	}
	
	public Drawable getBulkImageDrawable(int nCount)
	{
		return new BitmapDrawable(oResources, getBulkImage(nCount));
	}
	
	/**
	 * Возвращает значок для сетевой точки 
	 * @param eSpotType
	 * @param nType
	 * @param nLevel - качество сигнала. Не используется
	 */
	public Bitmap getNetworkImage(EPointSpotType eSpotType, int nType, int nLevel)
	{
		final int mul1 = 100, mul2 = 10;
		// The argument is overwritten, so every pin uses the level-3 signal image and the cache
		// index always ends in 3.
		nLevel = 3;//уровень не используется. Всегда показываем максимальный уровень сигнала
		
		// Packs the key as ordinal*100 + type*10 + level, for example ordinal 2 and type 3 give
		// 233. Keys stay distinct only while nType is within 0 to 9.
		int nIndex = eSpotType.ordinal() * mul1 + nType * mul2 + nLevel;
		
		Bitmap oRes = oNetBitmaps.get(nIndex);
		
		if (oRes == null)
		{
			Bitmap oBgBitmap;
			
			// Type 0 uses the gray background, type 3 the orange one and every other type the
			// green one. PST_UNKNOWN uses the plain pins and other spot types the "_h" variants.
			if (eSpotType == EPointSpotType.PST_UNKNOWN)
			{
				if (nType == 0)
					oBgBitmap = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_gray);
				else
				if (nType == 3)
					oBgBitmap = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_orange);
				else				
					oBgBitmap = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_green);
			}
			else
			{
				if (nType == 0)
					oBgBitmap = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_gray_h);
				else
				if (nType == 3)
					oBgBitmap = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_orange_h);
				else				
					oBgBitmap = BitmapFactory.decodeResource(oResources, R.drawable.net_pin_green_h);
			}
			
			oRes = Bitmap.createBitmap(oBgBitmap.getWidth(), oBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			
			Canvas oCanvas = new Canvas(oRes);
			
			Drawable oBgDrawable = new BitmapDrawable(oResources, oBgBitmap);
			oBgDrawable.setBounds(0, 0, oBgBitmap.getWidth() - 1, oBgBitmap.getHeight() - 1);
			oBgDrawable.draw(oCanvas);

			Bitmap oWifiBitmap = BitmapFactory.decodeResource(oResources, Point.getLevelImageId(nLevel));
			
			Drawable oWifiDrawable = new BitmapDrawable(oResources, oWifiBitmap);
			
			int nBgWidth = oBgBitmap.getWidth();
			int nBgHeight = oBgBitmap.getHeight();
			int nWfWidth = oWifiBitmap.getWidth();
			int nWfHeight = oWifiBitmap.getHeight();
			if (eSpotType == EPointSpotType.PST_UNKNOWN)
			{
				// For PST_UNKNOWN the signal icon is centred horizontally and ends 12dp above the
				// background's bottom. For example, a 100px background at density 2 gives a bottom
				// edge at 76.
				int nBottomBase = (int)(nBgHeight-12*fScaleDensity);
				oWifiDrawable.setBounds((nBgWidth - nWfWidth)/2, (nBottomBase - nWfHeight)/2, (nBgWidth + nWfWidth)/2, nBottomBase);
				oWifiDrawable.draw(oCanvas);
			}
			else
			{
				// Other spot types reserve 17dp at the bottom. The signal icon goes into the lower
				// half of the remaining height and the spot icon into the upper half, both with
				// the signal icon's width.
				int nBottomBase = (int)(nBgHeight-17*fScaleDensity);
				oWifiDrawable.setBounds((nBgWidth - nWfWidth)/2, nBottomBase/2 + 1 + ((nBottomBase/2) - nWfHeight)/2, (nBgWidth + nWfWidth)/2, nBottomBase - ((nBottomBase/2) - nWfHeight)/2);
				oWifiDrawable.draw(oCanvas);
				
				Bitmap oSpotBitmap = BitmapFactory.decodeResource(oResources, Point.getSpotImageId(eSpotType));
				
				if (oSpotBitmap != null)
				{
					Drawable oSpotDrawable = new BitmapDrawable(oResources, oSpotBitmap);
					oSpotDrawable.setBounds((nBgWidth - nWfWidth)/2, (nBottomBase/2 - nWfHeight)/2 + 1, (nBgWidth + nWfWidth)/2, nBottomBase/2 - (((nBottomBase/2) - nWfHeight)/2));
					oSpotDrawable.draw(oCanvas);
				}
			}
			
			oNetBitmaps.put(nIndex, oRes);
			// The size is recorded with the bitmap, so getNetworkImageSize answers only after the
			// first getNetworkImage for that key.
			oNetBitmapSizes.put(nIndex, new BmpSize().set(oRes));
		}
		
		return oRes;
	}
	
	public BitmapDescriptor getNetworkImageDescriptor(EPointSpotType eSpotType, int nType, int nLevel)
	{
		return BitmapDescriptorFactory.fromBitmap(getNetworkImage(eSpotType, nType, nLevel));
	}
	
	public Drawable getNetworkImageDrawable(EPointSpotType eSpotType, int nType, int nLevel)
	{
		return new BitmapDrawable(oResources, getNetworkImage(eSpotType, nType, nLevel));
	}
	
	public BmpSize getNetworkImageSize(EPointSpotType eSpotType, int nType, int nLevel)
	{
		final int mul1 = 100, mul2 = 10;
		nLevel = 3;	// as in getNetworkImage: the level is not used, the key holds 3
		int nIndex = eSpotType.ordinal() * mul1 + nType * mul2 + nLevel;
		return oNetBitmapSizes.get(nIndex);
	}
	
	/**
	 * Holds the pixel height and width of a cached pin; set() returns this so it can be created
	 * and filled in one expression.
	 */
	public static class BmpSize
	{
		public int H;
		public int W;
		
		public BmpSize set(Bitmap oBmp)
		{
			H = oBmp.getHeight();
			W = oBmp.getWidth();
			return this;
		}
	}

}
