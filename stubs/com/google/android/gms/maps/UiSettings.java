// Stand-in for Google Play services Maps' UiSettings (gap map B6): the stand-in map has no controls to hide.
package com.google.android.gms.maps;

public class UiSettings
{
	public void setMyLocationButtonEnabled(boolean bEnabled) {}
	public void setZoomControlsEnabled(boolean bEnabled) {}
}
