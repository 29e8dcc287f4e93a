/*
 * One loopback server answers the whole test: the list names only itself, its upload.php gets a
 * 404, the client never changes, and images are paced by nRate, not by the link.
 */
package com.ixmeno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the speed test site and its test servers that SpeedTesterService reads (they cannot
 * be had): an HTTP server on the loopback address. It serves the server list
 * (/speedtest-servers-static.php, one server: itself), the client location and provider
 * (/speedtest-config.php), the root page for the ping, and the test images /speedtest/randomNxN.jpg
 * (N*N bytes of noise), paced at a set rate so that a download takes real time.
 * The app finds it through the setting R.string.speedtest_site (-Dixmeno.speedtest.site overrides it).
 * Run: java -cp <classes> com.ixmeno.server.SpeedTestServer PORT [BYTES_PER_SECOND]
 */
public class SpeedTestServer
{
	public static final double LAT = 55.75, LON = 37.62;
	private static final Pattern IMAGE = Pattern.compile("/speedtest/random(\\d+)x(\\d+)\\.jpg");
	private final HttpServer oServer;
	private final long nRate;

	public static void main(String[] args) throws Exception
	{
		SpeedTestServer oServer = start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 4000000L);
		System.out.println("speed test site stand-in on " + oServer.getUrl());
	}

	/** port 0 = a free one; nRate in bytes per second */
	public static SpeedTestServer start(int nPort, long nRate) throws Exception
	{
		return new SpeedTestServer(nPort, nRate);
	}

	private SpeedTestServer(int nPort, long nRate) throws Exception
	{
		this.nRate = nRate;
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 50);
		oServer.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "speedtest-server");
			t.setDaemon(true);
			return t;
		}));
		oServer.createContext("/", this::serve);
		oServer.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + oServer.getAddress().getPort();
	}

	public void stop()
	{
		oServer.stop(0);
	}

	private void serve(HttpExchange oExchange)
	{
		try
		{
			String sPath = oExchange.getRequestURI().getPath();
			Matcher m = IMAGE.matcher(sPath);
			if (sPath.equals("/speedtest-servers-static.php"))
				text(oExchange, "<settings><servers><server url=\"" + getUrl() + "/speedtest/upload.php\" lat=\"" + LAT
						+ "\" lon=\"" + LON + "\" name=\"Loopback\" country=\"Localhost\" cc=\"LO\" id=\"1\"/></servers></settings>");
			else if (sPath.equals("/speedtest-config.php"))
				text(oExchange, "<settings><client ip=\"127.0.0.1\" lat=\"" + LAT + "\" lon=\"" + LON + "\" isp=\"Loopback ISP\"/></settings>");
			else if (sPath.equals("/"))
				text(oExchange, "ok");
			else if (m.matches())
				image(oExchange, Long.parseLong(m.group(1)) * Long.parseLong(m.group(2)));
			else
				oExchange.sendResponseHeaders(404, -1);
		}
		catch (Exception e)
		{
			// the client went away
		}
		oExchange.close();
	}

	private void text(HttpExchange oExchange, String sText) throws Exception
	{
		byte[] vData = sText.getBytes(StandardCharsets.UTF_8);
		oExchange.sendResponseHeaders(200, vData.length);
		oExchange.getResponseBody().write(vData);
	}

	/** nSize bytes of noise, no faster than nRate */
	private void image(HttpExchange oExchange, long nSize) throws Exception
	{
		oExchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		boolean bHead = oExchange.getRequestMethod().equals("HEAD");
		oExchange.sendResponseHeaders(200, bHead ? -1 : nSize);
		if (bHead)
			return;
		OutputStream oOut = oExchange.getResponseBody();
		byte[] vChunk = new byte[16384];
		Random oRandom = new Random(nSize);
		long nStart = System.nanoTime();
		for (long nSent = 0; nSent < nSize; )
		{
			oRandom.nextBytes(vChunk);
			int n = (int) Math.min(vChunk.length, nSize - nSent);
			oOut.write(vChunk, 0, n);
			nSent += n;
			// At the default 4000000 bytes per second, 16384 bytes are due after 4 ms (the .096
			// dropped), and the loop sleeps off whatever part of that the writes have not used.
			long nWait = nSent * 1000 / nRate - (System.nanoTime() - nStart) / 1000000;
			if (nWait > 0)
				Thread.sleep(nWait);
		}
		oOut.flush();
	}
}
