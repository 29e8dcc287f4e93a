// Stand-in for Google Play services Maps' Marker (gap map B6): a marker of the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker
{
	private final MarkerOptions oOptions;
	private final List<Marker> oOwner;

	public Marker(MarkerOptions oOptions, List<Marker> oOwner)
	{
		this.oOptions = oOptions;
		this.oOwner = oOwner;
	}

	public LatLng getPosition() { return oOptions.oPosition; }

	public String getSnippet() { return oOptions.sSnippet; }

	public void remove() { oOwner.remove(this); }
}
