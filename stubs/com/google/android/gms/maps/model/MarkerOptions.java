// Stand-in for Google Play services Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	LatLng oPosition;
	BitmapDescriptor oIcon;
	String sSnippet;
	String sTitle;
	boolean bFlat;
	float fAnchorU = 0.5f, fAnchorV = 1f;

	public MarkerOptions position(LatLng oPosition) { this.oPosition = oPosition; return this; }

	public MarkerOptions icon(BitmapDescriptor oIcon) { this.oIcon = oIcon; return this; }

	public MarkerOptions snippet(String sSnippet) { this.sSnippet = sSnippet; return this; }

	public MarkerOptions title(String sTitle) { this.sTitle = sTitle; return this; }

	public MarkerOptions flat(boolean bFlat) { this.bFlat = bFlat; return this; }

	public MarkerOptions anchor(float u, float v) { fAnchorU = u; fAnchorV = v; return this; }
}
