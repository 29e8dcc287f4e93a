// Stand-in for the Amazon Maps API OverlayItem: a point with title and snippet.
package com.amazon.geo.maps;

public class OverlayItem
{
	private final GeoPoint oPoint;
	private final String sTitle, sSnippet;

	public OverlayItem(GeoPoint oPoint, String sTitle, String sSnippet)
	{
		this.oPoint = oPoint;
		this.sTitle = sTitle;
		this.sSnippet = sSnippet;
	}

	public GeoPoint getPoint() { return oPoint; }

	public String getTitle() { return sTitle; }

	public String getSnippet() { return sSnippet; }
}
