// Stand-in for Google Play services Maps' LatLngBounds (gap map B6).
package com.google.android.gms.maps.model;

public class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
