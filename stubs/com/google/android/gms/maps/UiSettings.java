// Stand-in for Google Play services Maps' UiSettings: the stand-in map has no controls to hide.
package com.google.android.gms.maps;

public class UiSettings
{
	public void setMyLocationButtonEnabled(boolean bEnabled) {}
	public void setZoomControlsEnabled(boolean bEnabled) {}
}
