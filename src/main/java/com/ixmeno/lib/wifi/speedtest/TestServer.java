/*
 * Immutable description of one speed test server, with its id, names, country, coordinates and
 * base URL.
 */
package com.ixmeno.lib.wifi.speedtest;

/**
 * A speed test server from the server list: url is its address without a path.
 */
public class TestServer
{
	public final int id;
	public final String name;
	public final String cc;
	public final String country;
	public final double latitude;
	public final double longitude;
	public final String url;

	public TestServer(int id, String name, String cc, String country, double latitude, double longitude, String url)
	{
		this.id = id;
		this.name = name;
		this.cc = cc;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
		this.url = url;
	}

	@Override
	public String toString()
	{
		// Name and URL, for lists and logs.
		return name + " " + url;
	}
}
