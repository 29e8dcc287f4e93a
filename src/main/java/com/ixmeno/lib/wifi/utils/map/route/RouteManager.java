package com.ixmeno.lib.wifi.utils.map.route;

import com.ixmeno.lib.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Маршруты от точки до точки на машине и пешком от сервиса маршрутов (ответ в форме Directions API);
 * адрес сервиса - системное свойство ixmeno.route.url. Ответ приходит в колбэк не в UI-потоке.
 */
public class RouteManager
{
	public enum ERouteModes { R_CAR, R_WALK }

	public static abstract class RouteCallback
	{
		public abstract void onGetRoutes(HashMap<ERouteModes, Route> oRoutes);
	}

	public static void getRoutes(final double fromLat, final double fromLng, final double toLat, final double toLng, final RouteCallback oCallback)
	{
		final String sUrl = System.getProperty("ixmeno.route.url", "https://maps.googleapis.com/maps/api/directions/json")
				+ "?origin=" + fromLat + "," + fromLng + "&destination=" + toLat + "," + toLng + "&mode=";
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HashMap<ERouteModes, Route> oRoutes = new HashMap<ERouteModes, Route>();
				for (ERouteModes eMode : ERouteModes.values())
				{
					try
					{
						InputStream in = new URL(sUrl + (eMode == ERouteModes.R_CAR ? "driving" : "walking")).openStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] vBuf = new byte[4096];
						for (int n; (n = in.read(vBuf)) > 0; ) out.write(vBuf, 0, n);
						in.close();
						Route oRoute = Route.fromJson(new JSONObject(out.toString("UTF-8")));
						if (oRoute != null) oRoutes.put(eMode, oRoute);
					}
					catch (Exception e)
					{
						Log.e("route " + eMode + ": " + e.getMessage());
					}
				}
				oCallback.onGetRoutes(oRoutes);
			}
		}).start();
	}
}
