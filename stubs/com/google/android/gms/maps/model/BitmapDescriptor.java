// Stand-in for Google Play services Maps' BitmapDescriptor (gap map B6): holds the bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor
{
	final Bitmap oBitmap;

	BitmapDescriptor(Bitmap oBitmap)
	{
		this.oBitmap = oBitmap;
	}
}
