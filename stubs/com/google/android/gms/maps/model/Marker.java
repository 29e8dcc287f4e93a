// Stand-in for Google Play services Maps' Marker: a marker of the stand-in GoogleMap,
// whose info window the map shows in its view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class Marker
{
	private final MarkerOptions oOptions;
	private final GoogleMap oMap;
	private final List<Marker> oOwner;
	private boolean bOnMap = true;

	public Marker(MarkerOptions oOptions, GoogleMap oMap, List<Marker> oOwner)
	{
		this.oOptions = oOptions;
		this.oMap = oMap;
		this.oOwner = oOwner;
	}

	public LatLng getPosition() { return oOptions.oPosition; }
	public String getSnippet() { return oOptions.sSnippet; }
	public String getTitle() { return oOptions.sTitle; }
	public BitmapDescriptor getIcon() { return oOptions.oIcon; }
	/**
	 * Becomes false only after remove; this Marker has no setVisible.
	 */
	public boolean isVisible() { return bOnMap; }
	/**
	 * Ignored: the info window is added to the map's frame with no anchor.
	 */
	public void setInfoWindowAnchor(float u, float v) {}
	public void showInfoWindow() { if (bOnMap) oMap.showInfoWindow(this); }
	public void hideInfoWindow() { if (isInfoWindowShown()) oMap.hideInfoWindow(); }
	public boolean isInfoWindowShown() { return oMap.isInfoWindowShown(this); }

	public void remove()
	{
		hideInfoWindow();
		bOnMap = false;
		oOwner.remove(this);
	}
}
