// Stand-in for the directions web service that RouteManager asks for routes (a Directions API style
// GET ...?origin=lat,lng&destination=lat,lng&mode=driving|walking): one straight step from origin to
// destination, its length, and the time at 40 km/h by car or 5 km/h on foot; served on loopback.
package com.ixmeno.server;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectionsServer
{
	private final HttpServer oServer;

	/** nPort 0 = a free one */
	public static DirectionsServer start(int nPort) throws Exception
	{
		return new DirectionsServer(nPort);
	}

	private DirectionsServer(int nPort) throws Exception
	{
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/", oExchange -> {
			Map<String, String> mArgs = new HashMap<String, String>();
			for (String sPair : oExchange.getRequestURI().getRawQuery().split("&"))
				mArgs.put(sPair.split("=")[0], URLDecoder.decode(sPair.split("=")[1], "UTF-8"));
			// A missing query, origin or destination makes the handler throw, so no JSON is sent;
			// the Directions API answers status INVALID_REQUEST.
			String[] vFrom = mArgs.get("origin").split(","), vTo = mArgs.get("destination").split(",");
			double fLat1 = Double.parseDouble(vFrom[0]), fLng1 = Double.parseDouble(vFrom[1]);
			double fLat2 = Double.parseDouble(vTo[0]), fLng2 = Double.parseDouble(vTo[1]);
			double a = Math.pow(Math.sin(Math.toRadians(fLat2 - fLat1) / 2), 2) + Math.cos(Math.toRadians(fLat1))
					* Math.cos(Math.toRadians(fLat2)) * Math.pow(Math.sin(Math.toRadians(fLng2 - fLng1) / 2), 2);
			long nMeters = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
			long nMinutes = Math.max(1, Math.round(nMeters / ("walking".equals(mArgs.get("mode")) ? 5000. : 40000.) * 60));
			byte[] vBody;
			try
			{
				JSONObject oStep = new JSONObject().put("start_location", new JSONObject().put("lat", fLat1).put("lng", fLng1))
						.put("end_location", new JSONObject().put("lat", fLat2).put("lng", fLng2));
				// The duration text is always "N min", where the Directions API writes "mins" for
				// more than one.
				JSONObject oLeg = new JSONObject().put("distance", new JSONObject().put("value", nMeters).put("text", nMeters >= 1000 ? (nMeters / 100) / 10. + " km" : nMeters + " m"))
						.put("duration", new JSONObject().put("value", nMinutes * 60).put("text", nMinutes + " min")).put("steps", new JSONArray().put(oStep));
				vBody = new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(oLeg))))
						.toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			oExchange.getResponseHeaders().set("Content-Type", "application/json");
			oExchange.sendResponseHeaders(200, vBody.length);
			try (OutputStream o = oExchange.getResponseBody()) { o.write(vBody); }
		});
		oServer.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + oServer.getAddress().getPort() + "/directions/json";
	}

	public void stop()
	{
		oServer.stop(0);
	}
}
