// Stand-in for Google Play services Maps' Polyline: a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline
{
	private final PolylineOptions oOptions;
	private final List<Polyline> oOwner;

	public Polyline(PolylineOptions oOptions, List<Polyline> oOwner)
	{
		this.oOptions = oOptions;
		this.oOwner = oOwner;
	}

	/**
	 * Live options list; Maps returns a copy.
	 */
	public List<LatLng> getPoints() { return oOptions.getPoints(); }
	public int getColor() { return oOptions.getColor(); }
	public void remove() { oOwner.remove(this); }
}
