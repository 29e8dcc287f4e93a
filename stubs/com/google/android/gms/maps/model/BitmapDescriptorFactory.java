// Stand-in for Google Play services Maps' BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory
{
	public static BitmapDescriptor fromBitmap(Bitmap oBitmap)
	{
		return new BitmapDescriptor(oBitmap, 0);
	}

	public static BitmapDescriptor fromResource(int nResId)
	{
		return new BitmapDescriptor(null, nResId);
	}
}
