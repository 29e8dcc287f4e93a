// Stand-in for Google Play services Maps' CameraUpdate: a new target and/or zoom, or a zoom step.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate
{
	private final LatLng oTarget;
	private final float fZoom, fZoomBy;

	CameraUpdate(LatLng oTarget, float fZoom, float fZoomBy)
	{
		this.oTarget = oTarget;
		this.fZoom = fZoom;
		this.fZoomBy = fZoomBy;
	}

	CameraPosition apply(CameraPosition oFrom)
	{
		float fNew = Float.isNaN(fZoom) ? oFrom.zoom + fZoomBy : fZoom;
		// Zoom is clamped to a fixed 2 to 21 here, whereas the real map's limits vary with the map
		// type and the place.
		return new CameraPosition(oTarget != null ? oTarget : oFrom.target, Math.max(2, Math.min(21, fNew)));
	}
}
