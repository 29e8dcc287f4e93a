// Stand-in for Google Play services Maps' Projection: the visible region of the stand-in
// map's camera over its view (Web Mercator, 256 px tiles; 320x480 px before the view is laid out).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection
{
	private final GoogleMap oMap;

	Projection(GoogleMap oMap)
	{
		this.oMap = oMap;
	}

	public VisibleRegion getVisibleRegion()
	{
		double fScale = 256 * Math.pow(2, oMap.oCamera.zoom);
		int nW = oMap.oView.getWidth() > 0 ? oMap.oView.getWidth() : 320;
		int nH = oMap.oView.getHeight() > 0 ? oMap.oView.getHeight() : 480;
		double fX = (oMap.oCamera.target.longitude + 180) / 360 * fScale;
		double fLat = Math.toRadians(oMap.oCamera.target.latitude);
		double fY = (1 - Math.log(Math.tan(fLat) + 1 / Math.cos(fLat)) / Math.PI) / 2 * fScale;
		return new VisibleRegion(new LatLngBounds(point(fX - nW / 2., fY + nH / 2., fScale), point(fX + nW / 2., fY - nH / 2., fScale)));
	}

	private static LatLng point(double fX, double fY, double fScale)
	{
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fY / fScale)))), fX / fScale * 360 - 180);
	}
}
