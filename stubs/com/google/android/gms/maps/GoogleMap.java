// Stand-in for Google Play services Maps' GoogleMap. The real map needs Google Play
// services on the device, which this host lacks, and no served release has the getMap() form the
// code calls. This one keeps the markers, polylines, camera, listeners and the my-location layer
// (the freshest last known location of the LocationManager) and shows the info window the adapter
// builds inside the map's view; it draws no tiles. Not in the real API: getMarkers() (what the map
// shows), tapMarker(Marker) and tapMap(LatLng) (a user's tap on a marker or on the map) and the
// info-window calls of its Marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public interface InfoWindowAdapter { View getInfoWindow(Marker oMarker); View getInfoContents(Marker oMarker); }
	public interface OnMyLocationChangeListener { void onMyLocationChange(Location oLocation); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition oPosition); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker oMarker); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker oMarker); }
	public interface OnMapClickListener { void onMapClick(LatLng oLatLng); }
	public interface CancelableCallback { void onFinish(); void onCancel(); }

	final List<Marker> oMarkers = new ArrayList<Marker>();
	final List<Polyline> oLines = new ArrayList<Polyline>();
	final ViewGroup oView;
	private final UiSettings oUiSettings = new UiSettings();
	CameraPosition oCamera = new CameraPosition(new LatLng(0, 0), 2);
	private int nMapType = 1;
	private boolean bMyLocation;
	private Marker oInfoMarker;
	private View oInfoView;
	private InfoWindowAdapter oAdapter;
	private OnMyLocationChangeListener oMyLocationListener;
	private OnCameraChangeListener oCameraListener;
	private OnMarkerClickListener oMarkerListener;
	private OnInfoWindowClickListener oInfoListener;
	private OnMapClickListener oMapListener;

	GoogleMap(ViewGroup oView)
	{
		this.oView = oView;
	}

	public UiSettings getUiSettings() { return oUiSettings; }
	public void setMapType(int nType) { nMapType = nType; }
	public int getMapType() { return nMapType; }
	public void setInfoWindowAdapter(InfoWindowAdapter oAdapter) { this.oAdapter = oAdapter; }
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener oListener) { oMyLocationListener = oListener; }
	public void setOnCameraChangeListener(OnCameraChangeListener oListener) { oCameraListener = oListener; }
	public void setOnMarkerClickListener(OnMarkerClickListener oListener) { oMarkerListener = oListener; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener oListener) { oInfoListener = oListener; }
	public void setOnMapClickListener(OnMapClickListener oListener) { oMapListener = oListener; }
	public CameraPosition getCameraPosition() { return oCamera; }
	public Projection getProjection() { return new Projection(this); }
	public List<Marker> getMarkers() { return new ArrayList<Marker>(oMarkers); }

	public void moveCamera(CameraUpdate oUpdate)
	{
		oCamera = oUpdate.apply(oCamera);
		if (oCameraListener != null) oCameraListener.onCameraChange(oCamera);
	}

	public void animateCamera(CameraUpdate oUpdate) { moveCamera(oUpdate); }

	/**
	 * Nothing is animated here: the camera jumps at once, the camera listener and onFinish run
	 * before this returns, and nMs is ignored, while the real map moves over time and calls back
	 * later.
	 */
	public void animateCamera(CameraUpdate oUpdate, int nMs, CancelableCallback oCallback)
	{
		moveCamera(oUpdate);
		if (oCallback != null) oCallback.onFinish();
	}

	public Marker addMarker(MarkerOptions oOptions)
	{
		Marker oMarker = new Marker(oOptions, this, oMarkers);
		oMarkers.add(oMarker);
		return oMarker;
	}

	public Polyline addPolyline(PolylineOptions oOptions)
	{
		Polyline oLine = new Polyline(oOptions, oLines);
		oLines.add(oLine);
		return oLine;
	}

	public boolean isMyLocationEnabled() { return bMyLocation; }

	public void setMyLocationEnabled(boolean bEnabled)
	{
		bMyLocation = bEnabled;
		// Only one location report is posted, when the layer is enabled; the real layer keeps
		// reporting as the device moves.
		final Location oLoc = getMyLocation();
		if (oLoc != null && oMyLocationListener != null)
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (oMyLocationListener != null) oMyLocationListener.onMyLocationChange(oLoc);
				}
			});
	}

	public Location getMyLocation()
	{
		if (!bMyLocation) return null;
		LocationManager oManager = (LocationManager) oView.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location oBest = null;
		for (String sProvider : oManager.getAllProviders())
		{
			Location oLoc = oManager.getLastKnownLocation(sProvider);
			if (oLoc != null && (oBest == null || oLoc.getTime() > oBest.getTime())) oBest = oLoc;
		}
		return oBest;
	}

	/** a tap on a marker: the listener first; unless it consumes the tap, the window opens */
	public void tapMarker(Marker oMarker)
	{
		// The real map also moves the camera to the marker when the tap is not consumed; this one
		// leaves the camera where it is.
		if (oMarkerListener == null || !oMarkerListener.onMarkerClick(oMarker))
			oMarker.showInfoWindow();
	}

	/** a tap on the map off the markers: the listener hears it */
	public void tapMap(LatLng oLatLng)
	{
		if (oMapListener != null) oMapListener.onMapClick(oLatLng);
	}

	public void showInfoWindow(final Marker oMarker)
	{
		// Unlike the real map, getInfoContents here becomes the whole window, and the default
		// window shows the title alone, or the snippet only when there is no title.
		View oNew = oAdapter == null ? null : oAdapter.getInfoWindow(oMarker);
		if (oNew == null && oAdapter != null) oNew = oAdapter.getInfoContents(oMarker);
		if (oNew == null)
		{
			oNew = new TextView(oView.getContext());
			((TextView) oNew).setText(oMarker.getTitle() != null ? oMarker.getTitle() : oMarker.getSnippet());
		}
		hideInfoWindow();
		oInfoMarker = oMarker;
		oInfoView = oNew;
		oInfoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (oInfoListener != null) oInfoListener.onInfoWindowClick(oMarker);
			}
		});
		oView.addView(oInfoView);
	}

	public void hideInfoWindow()
	{
		if (oInfoView != null) oView.removeView(oInfoView);
		oInfoView = null;
		oInfoMarker = null;
	}

	public boolean isInfoWindowShown(Marker oMarker) { return oInfoMarker == oMarker; }
}
