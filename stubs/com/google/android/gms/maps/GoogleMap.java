// Stand-in for Google Play services Maps' GoogleMap (gap map B6): keeps the markers added to it; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	final List<Marker> oMarkers = new ArrayList<Marker>();

	public Marker addMarker(MarkerOptions oOptions)
	{
		Marker oMarker = new Marker(oOptions, oMarkers);
		oMarkers.add(oMarker);
		return oMarker;
	}
}
