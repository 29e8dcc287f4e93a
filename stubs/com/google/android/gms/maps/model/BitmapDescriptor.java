// Stand-in for Google Play services Maps' BitmapDescriptor: holds the bitmap or the drawable id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor
{
	final Bitmap oBitmap;
	final int nResId;

	BitmapDescriptor(Bitmap oBitmap, int nResId)
	{
		this.oBitmap = oBitmap;
		this.nResId = nResId;
	}
}
