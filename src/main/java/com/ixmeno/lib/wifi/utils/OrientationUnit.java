/*
 * Tracks device azimuth, pitch and roll in degrees from accelerometer and magnetometer readings,
 * remapped for the display rotation read at construction. The constructor registers this object
 * for both sensors at the given rate. Each reading replaces the stored gravity or magnetic vector,
 * recomputes the angles when a rotation matrix can be built, and notifies the listener. Callers
 * read the latest angles through the getters and call destroy to stop sensor delivery.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.ixmeno.lib.utils.Log;

//orientation detection
public class OrientationUnit  implements SensorEventListener
{
	/**
	 * These values equal SensorManager's delay constants, so they can be passed as the sensibility
	 * argument.
	 */
	public static final int SENSOR_DELAY_FASTEST = 0;
	public static final int SENSOR_DELAY_GAME = 1;
	public static final int SENSOR_DELAY_UI = 2;
	public static final int SENSOR_DELAY_NORMAL = 3;

	/**
	 * Both arrays start as zeros, and getRotationMatrix returns false until each sensor has
	 * reported at least once.
	 */
	float[] mGravs = new float[3];
	float[] mGeoMags = new float[3];
	short progress = 0;
	double nLastAngle = 0 ;
    private double fAzimuth;
    private double fPitch;
    private double fRoll;

	SensorManager oSensManager;

	OnEventListener onEventListener = null;
	
	/**
	 * Read once in the constructor; a later change of display rotation is not seen by this
	 * instance.
	 */
	private int mRotation;


	/**
	 * This class calls only onChange and onAccuracyChanged; the other hooks are empty defaults.
	 */
	public static abstract class OnEventListener 
	{
		public abstract void onChange();
		public void onStableHorisontalOrientation() {}
		public void onStableVerticalOrientation() {}
		public abstract void onAccuracyChanged(Sensor sensor, int accuracy);
		public void onTimeOut() {}
	};
	

	
	public OrientationUnit(Context oContext, int sensibility)
	{
		oSensManager = (SensorManager)oContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor oAccelerometer = oSensManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor oMagnetometer = oSensManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		oSensManager.registerListener(this, oAccelerometer, sensibility);
		oSensManager.registerListener(this, oMagnetometer, sensibility);
		//System service to get the rotation
		WindowManager oWindowManager = (WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE);
		//get the current rotation in order to compute orientation
		mRotation = oWindowManager.getDefaultDisplay().getRotation();
		Log.d("SYSTEM ROTATION = " + mRotation);
	}
	
	/**
	 * Both sensors were registered with this same listener, so one unregister call stops both.
	 */
	public void destroy()
	{
		oSensManager.unregisterListener(this);
	}
	
	public void setOnEventListener(OnEventListener oEventListener)
	{
		this.onEventListener = oEventListener;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
		if (onEventListener!= null)
		{
			onEventListener.onAccuracyChanged(sensor, accuracy);
		}
	}

    
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		switch(event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:	
				// The event's values array can be reused by the framework, so a copy is kept.
				mGravs = event.values.clone();
			break;
			
			case Sensor.TYPE_MAGNETIC_FIELD:
	            // copy new magnetometer data into mag array
				mGeoMags = event.values.clone();
			break;
		}
		float[] mRotationM = new float[16];
		float[] values = new float[3];
		// When no matrix can be built, the previous angles stay and onChange still fires.
		if (SensorManager.getRotationMatrix(mRotationM, null, mGravs, mGeoMags))
		{
			SensorManager.getOrientation(mRotationM, values);
			
			
			// getOrientation gives radians within ±π. Adding 360° and taking the remainder maps
			// them to 0–360, so -90° becomes 270°.
			double fDevAzimuth = (Math.toDegrees(values[0]) + 360) % 360;
            double fDevPitch = (Math.toDegrees(values[1]) + 360) % 360;
            double fDevRoll = (Math.toDegrees(values[2]) + 360) % 360;
            // Azimuth is shifted by the screen rotation without wrapping, so 350 + 90 gives 440.
            // Pitch and roll are swapped for 90 and negated for 180 and 270, which puts them
            // between -360 and 0 in those cases.
            switch(mRotation)
			{
				case Surface.ROTATION_0:
					fAzimuth = fDevAzimuth;
					fPitch 	= fDevPitch;
					fRoll 	= fDevRoll;
				break;
	
				case Surface.ROTATION_90:
					fAzimuth = fDevAzimuth + 90 ;
					fPitch 	= fDevRoll;
					fRoll 	= fDevPitch;
				break;
	
	            case Surface.ROTATION_180:
	            	fAzimuth = fDevAzimuth + 180 ;
	            	fPitch 	= -fDevPitch;
	            	fRoll 	= -fDevRoll;
	            	
				break;
	
	            case Surface.ROTATION_270:
	            	fAzimuth = fDevAzimuth + 270 ;
	            	fPitch 	= -fDevPitch;
	            	fRoll 	= -fDevRoll;
	            	
				break;
			}
		}
		if (onEventListener!= null)	onEventListener.onChange();
	}
	
	
	/**
	 * Getters return 0 until the first successful matrix, narrowed from double to float.
	 */
	public float getCurrentAzimuth() 
	{
		return (float) this.fAzimuth;
	}

	public float getCurrentPitch() 
	{
		return (float) this.fPitch;
	}

	public float getCurrentRoll() 
	{
		return (float) this.fRoll;
	}

	
}
