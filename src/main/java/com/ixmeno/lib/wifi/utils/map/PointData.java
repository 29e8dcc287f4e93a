package com.ixmeno.lib.wifi.utils.map;

import android.location.Location;
import android.os.Bundle;

import com.ixmeno.lib.wifi.utils.map.Point.EPointSpotType;

import java.util.ArrayList;

/**
 * A group of map points led by oPoints.get(0). fX is longitude, fY is latitude.
 */
public class PointData
{
	public double fX, fY;
	public float fDist;
	public String sPointId;
	public String sSquareId;
	private double fAngle;
	public String sDist;
	public ArrayList<Point> oPoints;
	public Point oSelected;
	public boolean bBulk = false;
	
	/**
	 * Reads the Bundle written by getSimpleState. Only the lead point is restored, so further
	 * points and bBulk are not kept.
	 */
	public PointData(Bundle oBundle)
	{
		sPointId = oBundle.getString("sPointId");
		sSquareId = oBundle.getString("sSquareId");
		oPoints = new ArrayList<Point>();
		Point oPoint = new Point(oBundle.getBundle("point"));
		oPoints.add(oPoint);
		fX = oPoint.fX;
		fY = oPoint.fY;
	}

	public PointData(String sPointId, String sSquareId, Point oPoint)
	{
		this.sPointId = sPointId;
		this.sSquareId = sSquareId;
		oPoints = new ArrayList<Point>();
		oPoints.add(oPoint);
		fX = oPoint.fX;
		fY = oPoint.fY;
	}
	
	public PointData addPoint(Point oNewPoint)
	{
		oPoints.add(oNewPoint);
		bBulk = oPoints.size() > 1;
		return this;
	}
	
	public void setLocation(double lat, double lon)
	{
		fX = lon;
		fY = lat;
	}
	
	/**
	 * Возвращает location для данной точки
	 */
	public Location getLocation()
	{
		Location oLoc = new Location("");
		oLoc.setLatitude(fY);
		oLoc.setLongitude(fX);
		return oLoc;
	}
	
	/**
	 * Возвращает дистанцию в метрах от данной точки до заданной
	 * @param oLocation
	 */
	public float updateGetDistance(Location oLocation)
	{
		Location oLoc = getLocation();
		// The result is also kept in fDist.
		fDist = oLoc.distanceTo(oLocation);
		
		return fDist;
	}

	/**
	 * Возвращает угол относительно азимута
	 * @param oLocation координаты положения основной точки
	 * @param fAzimuth азимут
	 * @return угол между азимутом и точкой, по часовой стрелке
	 */
	public double getAngleToAzimuth(Location oLocation, double fAzimuth, float fDeclination)
	{
		Location oLoc = getLocation();
		float fBearing = oLocation.bearingTo(oLoc);
		
		// Adding 360 after the first remainder keeps the result non-negative. Example: bearing -170,
		// azimuth 350, declination 0 gives ((-170-350)%360+360)%360 = 200.
		fAngle = ((fBearing - (fAzimuth+fDeclination))%360 + 360)%360;
		
		return fAngle;
	}
	
	/**
	 * Both constructors add one point, so get(0) always exists.
	 */
	public int getType()
	{
		return oPoints.get(0).nType;
	}
	
	public EPointSpotType getSpotType()
	{
		Point oPoint = oPoints.get(0);
		return oPoint.getSpotType();
	}
	
	public String getName()
	{
		Point oPoint = oPoints.get(0);
		return oPoint.getName();
	}

	public Bundle getSimpleState()
	{
		Bundle oRes = new Bundle();
		oRes.putString("sPointId", sPointId);
		oRes.putString("sSquareId", sSquareId);
		oRes.putBundle("point", oPoints.get(0).getState());
		return oRes;
	}
}
