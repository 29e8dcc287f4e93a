/*
 * Registers for location updates and passes each fix and provider status change to the listeners
 * set on it. Normal mode asks the network provider for a fix every 10 minutes or 1000 m; intensive
 * mode asks both network and GPS every 10 seconds or 10 m. A request that throws falls back to the
 * passive provider. When GPS reports that it has stopped, all updates are dropped and network
 * updates at the normal rate are requested again, so intensive mode ends at that point. destroy
 * undoes the registrations, and setting a location listener replays a recent last-known fix to it.
 */
package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class GeoUnit
{
	/**
	 * Distances are in metres and intervals in milliseconds, as requestLocationUpdates takes them.
	 */
	private static final int				UPDATE_RADIUS				= 1000;
	private static final long				NETWORK_UPDATE_INTERVAL		= 10 * 60 * 1000;
	private static final long				GPS_UPDATE_INTERVAL			= 5 * 60 * 1000;
	private static final long				INTENSIVE_UPDATE_INTERVAL	= 10 * 1000;
	private static final int				INTENSIVE_UPDATE_RADIUS		= 10;
	private Context 						oContext;

	/**
	 * One listener serves every request, so a single removeUpdates call drops every registration
	 * made here.
	 */
	private LocationListener oLocationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			if (onUpdateStatusListener!=null)
				onUpdateStatusListener.onUpdateStatus(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Log.d("provider enabled = " + provider);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// A disabled provider is reported as status 0 with no extras.
			if (onUpdateStatusListener!=null)
				onUpdateStatusListener.onUpdateStatus(provider, 0, null);
		}

		@Override
		public void onLocationChanged(Location location)
		{
			Log.d("location: " + location);
			// Null fixes are dropped, and so are all fixes while no location listener is set.
			if (location!=null && onUpdateLocationListener!=null)
				onUpdateLocationListener.onUpdateLocation(location);
		}
	};

	private android.location.GpsStatus.Listener	oGPSListener	= new android.location.GpsStatus.Listener()
	{
		@Override
		public void onGpsStatusChanged(int event)
		{
			LocationManager oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
			if (event == GpsStatus.GPS_EVENT_STOPPED)
			{
				// Drops every update for this listener, including the intensive GPS and network
				// requests, before registering the network provider again at the normal rate; if
				// that request throws, the passive provider is used.
				oLocationManager.removeUpdates(oLocationListener);
				try	{oLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATE_INTERVAL, UPDATE_RADIUS, oLocationListener);}
				catch (Exception e)	{oLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, NETWORK_UPDATE_INTERVAL, UPDATE_RADIUS, oLocationListener);}
			}
		}
	};

	/** Creates a GPS requests for receiving updates
	 * @param oContext - context for addressing to LocationManager
	 * @param bIntensive - intensive updating for e.g. test mode
	 */
	public GeoUnit(Context oContext, boolean bIntensive)
	{
		this.oContext = oContext;
		LocationManager oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
		if (bIntensive)
		{
			// If either request throws, passive updates are added, and a network request that
			// already succeeded is kept.
			try
			{
				oLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTENSIVE_UPDATE_INTERVAL, INTENSIVE_UPDATE_RADIUS, oLocationListener);
				oLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTENSIVE_UPDATE_INTERVAL, INTENSIVE_UPDATE_RADIUS, oLocationListener);
			}
			catch (Exception e)	{oLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, INTENSIVE_UPDATE_INTERVAL, INTENSIVE_UPDATE_RADIUS, oLocationListener);e.printStackTrace();}
		}
		else
		{
			try	{oLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATE_INTERVAL, UPDATE_RADIUS, oLocationListener);}
			catch (Exception e)	{oLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, NETWORK_UPDATE_INTERVAL, UPDATE_RADIUS, oLocationListener);e.printStackTrace();}
		}
		// The GPS status listener is registered in both modes. From Android S on GpsStatus listeners
		// are refused, so the GNSS callback reports the stop to it there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			oLocationManager.registerGnssStatusCallback(oGnssCallback = new GnssStatus.Callback()
			{
				@Override
				public void onStopped()
				{
					oGPSListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
				}
			}, null);
		else
			oLocationManager.addGpsStatusListener(oGPSListener);
	}
	/**
	 * Set only on Android S and later; destroy checks whether it is null to choose which status
	 * registration to undo.
	 */
	private GnssStatus.Callback oGnssCallback;

	public void destroy()
	{
		// Failures are printed and ignored, so destroy still returns when a removal call throws.
		try
		{
			LocationManager oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
			oLocationManager.removeUpdates(oLocationListener);
			if (oGnssCallback != null) oLocationManager.unregisterGnssStatusCallback(oGnssCallback);
			else oLocationManager.removeGpsStatusListener(oGPSListener);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	OnUpdateLocationListener onUpdateLocationListener = null;
	public void setOnUpdateLocationListener(OnUpdateLocationListener oListener)
	{
		onUpdateLocationListener = oListener;
		if (onUpdateLocationListener!=null)
		{
			LocationManager oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
			
			// Last-known fixes older than 60 seconds are discarded.
			Location oLocNet = oLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (oLocNet!=null && oLocNet.getTime()<Dates.getTimeNow()-60000)
				oLocNet = null;
			Location oLocGps = oLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (oLocGps!=null && oLocGps.getTime()<Dates.getTimeNow()-60000)
				oLocGps = null;
			// GPS wins only if there is no network fix or the GPS fix is more than 30 s newer.
			// With a network fix 50 s old and a GPS fix 5 s old, GPS is 45 s newer and is sent;
			// with fixes 20 s and 5 s old, the network fix is sent.
			if (oLocGps!=null && (oLocNet==null || oLocGps.getTime()>oLocNet.getTime()+30000))
			{
				Log.d("Sending GPS location "+oLocGps);
				final Location oLocToSend = oLocGps;
				// The fix is delivered after 200 ms on a new timer thread, and the task reads the
				// listener field when it runs, so a listener set in between receives it.
				new Timer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						onUpdateLocationListener.onUpdateLocation(oLocToSend);
					}
				}, 200);
			}
			else if (oLocNet!=null)
			{
				Log.d("Sending NET location "+oLocNet);
				final Location oLocToSend = oLocNet;
				new Timer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						onUpdateLocationListener.onUpdateLocation(oLocToSend);
					}
				}, 200);
			}
		}
	}
	
	
	/**
	 * Receives status changes, and provider-disabled events as status 0, forwarded from
	 * oLocationListener.
	 */
	OnUpdateStatusListener onUpdateStatusListener = null;
	public void setOnUpdateStatusListener(OnUpdateStatusListener oListener)
	{
		onUpdateStatusListener = oListener;
	}
	
	/**
	 * Called for each non-null fix from the providers and for the replayed last-known fix.
	 */
	public static abstract class OnUpdateLocationListener
	{
		public abstract void onUpdateLocation(Location oLocation);
	}

	
	public static abstract class OnUpdateStatusListener
	{
		public abstract void onUpdateStatus(String provider, int status, Bundle extraBundle);
	}
}
