// Stand-in for Google Play services Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory
{
	public static CameraUpdate newLatLngZoom(LatLng oTarget, float fZoom) { return new CameraUpdate(oTarget, fZoom, 0); }
	public static CameraUpdate newLatLng(LatLng oTarget) { return new CameraUpdate(oTarget, Float.NaN, 0); }
	public static CameraUpdate zoomTo(float fZoom) { return new CameraUpdate(null, fZoom, 0); }
	public static CameraUpdate zoomIn() { return new CameraUpdate(null, Float.NaN, 1); }
	public static CameraUpdate zoomOut() { return new CameraUpdate(null, Float.NaN, -1); }
}
