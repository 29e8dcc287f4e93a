// Stand-in for the Amazon Maps API GeoPoint: microdegree coordinates.
package com.amazon.geo.maps;

public class GeoPoint
{
	private final int nLat, nLon;

	public GeoPoint(int nLatE6, int nLonE6)
	{
		nLat = nLatE6;
		nLon = nLonE6;
	}

	public int getLatitudeE6() { return nLat; }

	public int getLongitudeE6() { return nLon; }
}
