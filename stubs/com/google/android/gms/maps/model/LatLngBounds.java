// Stand-in for Google Play services Maps' LatLngBounds.
package com.google.android.gms.maps.model;

public class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		// There is no check here; the real constructor throws IllegalArgumentException when the
		// southwest latitude is above the northeast one.
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
