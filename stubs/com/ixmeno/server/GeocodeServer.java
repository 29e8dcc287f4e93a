// Stand-in for the geocoding web service that WifiUnit asks for a spot's street address (its address is the
// setting ixmeno.geocode.url; a Geocoding API style GET ...?latlng=lat,lng): the nearest address (within 1 km)
// of the made-up table addresses.json beside this file, as one street_address result, or ZERO_RESULTS; served
// on loopback. Its lookups also answer the host's Geocoder stand-in (src/test, com.ixmeno.wifilight.Host).
package com.ixmeno.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeServer
{
	private static final String TABLE = "stubs/com/ixmeno/server/addresses.json";
	/**
	 * Bounds only; Maps also has the four corners.
	 */
	private final HttpServer oServer;

	/** nPort 0 = a free one */
	public static GeocodeServer start(int nPort) throws Exception
	{
		return new GeocodeServer(nPort);
	}

	private GeocodeServer(int nPort) throws Exception
	{
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/", oExchange -> {
			Matcher m = Pattern.compile("latlng=([-\\d.]+),([-\\d.]+)").matcher(String.valueOf(oExchange.getRequestURI().getRawQuery()));
			byte[] vBody;
			try
			{
				// A query without latlng gets ZERO_RESULTS here, where the Geocoding API answers
				// INVALID_REQUEST.
				JSONObject oPlace = m.find() ? nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))) : null;
				JSONArray vResults = new JSONArray();
				// A result carries only types and formatted_address; the Geocoding API's results
				// also hold address_components, geometry and place_id.
				if (oPlace != null)
					vResults.put(new JSONObject().put("types", new JSONArray().put("street_address")).put("formatted_address", oPlace.getString("address")));
				vBody = new JSONObject().put("status", oPlace == null ? "ZERO_RESULTS" : "OK").put("results", vResults).toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
			oExchange.getResponseHeaders().set("Content-Type", "application/json");
			oExchange.sendResponseHeaders(200, vBody.length);
			try (OutputStream o = oExchange.getResponseBody()) { o.write(vBody); }
		});
		oServer.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + oServer.getAddress().getPort() + "/geocode/json";
	}

	public void stop()
	{
		oServer.stop(0);
	}

	/** the table's entry ({"address", "lat", "lng"}) nearest to the position, null when none is within 1 km */
	public static JSONObject nearest(double fLat, double fLng) throws Exception
	{
		JSONArray vTable = table();
		JSONObject oNearest = null;
		double fBest = 1000;
		for (int i = 0; i < vTable.length(); i++)
		{
			JSONObject o = vTable.getJSONObject(i);
			double fMeters = 111320 * Math.hypot(o.getDouble("lat") - fLat, (o.getDouble("lng") - fLng) * Math.cos(Math.toRadians(fLat)));
			if (fMeters < fBest)
			{
				fBest = fMeters;
				oNearest = o;
			}
		}
		return oNearest;
	}

	/** the table's entries whose address holds sName (case ignored), at most nMax */
	public static List<JSONObject> named(String sName, int nMax) throws Exception
	{
		JSONArray vTable = table();
		List<JSONObject> vFound = new ArrayList<JSONObject>();
		for (int i = 0; i < vTable.length() && vFound.size() < nMax; i++)
			if (vTable.getJSONObject(i).getString("address").toLowerCase(Locale.ROOT).contains(sName.toLowerCase(Locale.ROOT)))
				vFound.add(vTable.getJSONObject(i));
		return vFound;
	}

	private static JSONArray table() throws Exception
	{
		return new JSONArray(new String(Files.readAllBytes(Paths.get(TABLE)), StandardCharsets.UTF_8));
	}
}
