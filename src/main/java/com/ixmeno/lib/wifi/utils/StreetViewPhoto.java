package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.gui.common.OnGetPointInfoData;

import java.io.InputStream;
import java.net.URL;

/** фото Street View точки "lat,lng" (сервис снимков - системное свойство ixmeno.streetview.url); снимки кэшируются в StreeViewCache */
public class StreetViewPhoto extends ImageView
{
	/** размер снимка по режиму: 1 - окно карты, 2 - отзывы, 3 - весь экран */
	private static final String[] SIZES = {"320x240", "320x240", "640x320", "640x640"};

	private int nMode = 1;
	private String sKey;
	private Bitmap oBitmap;

	public StreetViewPhoto(Context context) { super(context); }

	public StreetViewPhoto(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setMode(int nMode) { this.nMode = nMode; }

	public String getKey() { return sKey; }

	public Bitmap getBitmap() { return oBitmap; }

	public void setLocation(String sLocation) { requestImage(sLocation, null); }

	public void requestImage(String sLocation) { requestImage(sLocation, null); }

	public void requestImage(final String sLocation, final OnGetPointInfoData oCallback)
	{
		sKey = sLocation;
		final String sCacheKey = nMode + ":" + sLocation;
		oBitmap = StreeViewCache.getInstance(getContext()).getPhoto(sCacheKey);
		if (oBitmap != null)
		{
			setImageBitmap(oBitmap);
			return;
		}
		final Handler oHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InputStream in = new URL(System.getProperty("ixmeno.streetview.url", "https://maps.googleapis.com/maps/api/streetview")
							+ "?size=" + SIZES[nMode % SIZES.length]
							+ "&location=" + sLocation).openStream();
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					if (bmp == null) return;
					StreeViewCache.getInstance(getContext()).putPhoto(sCacheKey, bmp);
					oHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!sLocation.equals(sKey)) return;
							oBitmap = bmp;
							setImageBitmap(bmp);
							if (oCallback != null) oCallback.onGetInfo(sLocation, bmp);
						}
					});
				}
				catch (Exception e)
				{
					Log.e("Street View: " + e.getMessage());
				}
			}
		}).start();
	}
}
