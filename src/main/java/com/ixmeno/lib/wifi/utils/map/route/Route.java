package com.ixmeno.lib.wifi.utils.map.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** маршрут: путь, длина и время в пути в виде текста сервиса маршрутов */
public class Route
{
	private final List<LatLng> vWay = new ArrayList<LatLng>();
	private String sDistance, sDuration;

	/** первый маршрут ответа (routes[0].legs[0]) или null, если сервис его не нашел */
	static Route fromJson(JSONObject oAnswer) throws JSONException
	{
		JSONArray vRoutes = oAnswer.optJSONArray("routes");
		if (vRoutes == null || vRoutes.length() == 0) return null;
		JSONObject oLeg = vRoutes.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
		Route oRoute = new Route();
		oRoute.sDistance = oLeg.getJSONObject("distance").getString("text");
		oRoute.sDuration = oLeg.getJSONObject("duration").getString("text");
		JSONArray vSteps = oLeg.getJSONArray("steps");
		for (int i = 0; i < vSteps.length(); i++)
		{
			if (i == 0) oRoute.vWay.add(latLng(vSteps.getJSONObject(i).getJSONObject("start_location")));
			oRoute.vWay.add(latLng(vSteps.getJSONObject(i).getJSONObject("end_location")));
		}
		return oRoute;
	}

	private static LatLng latLng(JSONObject oLocation) throws JSONException
	{
		return new LatLng(oLocation.getDouble("lat"), oLocation.getDouble("lng"));
	}

	public Iterable<LatLng> getWay()
	{
		return vWay;
	}

	public String getDistance()
	{
		return sDistance;
	}

	public String getDuration()
	{
		return sDuration;
	}
}
