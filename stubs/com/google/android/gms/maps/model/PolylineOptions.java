// Stand-in for Google Play services Maps' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions
{
	final List<LatLng> vPoints = new ArrayList<LatLng>();
	/**
	 * Defaults to 0, not Maps' black 0xff000000.
	 */
	int nColor;

	public PolylineOptions add(LatLng oPoint) { vPoints.add(oPoint); return this; }
	public PolylineOptions color(int nColor) { this.nColor = nColor; return this; }
	public List<LatLng> getPoints() { return vPoints; }
	public int getColor() { return nColor; }
}
