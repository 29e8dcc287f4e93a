// Stand-in for the static-map picture service (a Google Static Maps style GET ...?size=WxH&markers=...)
// that the map widget (MapProvider) loads its picture from: a plain image of the asked size, served on loopback.
package com.ixmeno.server;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StaticMapServer
{
	private final HttpServer oServer;
	private volatile String sLastQuery;

	/** nPort 0 = a free one */
	public static StaticMapServer start(int nPort) throws Exception
	{
		return new StaticMapServer(nPort);
	}

	private StaticMapServer(int nPort) throws Exception
	{
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/", oExchange -> {
			sLastQuery = oExchange.getRequestURI().getRawQuery();
			Matcher m = Pattern.compile("size=(\\d+)x(\\d+)").matcher(String.valueOf(sLastQuery));
			// Only size is read, and markers and every other parameter are ignored, so the reply
			// is a blank, all-black picture of that size with no map drawn, or 1x1 when no size is
			// given.
			BufferedImage oImage = m.find() ? new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB)
					: new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream oPng = new ByteArrayOutputStream();
			ImageIO.write(oImage, "png", oPng);
			oExchange.getResponseHeaders().set("Content-Type", "image/png");
			oExchange.sendResponseHeaders(200, oPng.size());
			try (OutputStream o = oExchange.getResponseBody()) { o.write(oPng.toByteArray()); }
		});
		oServer.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + oServer.getAddress().getPort() + "/staticmap";
	}

	/** the query of the last picture asked for (null before the first) */
	public String getLastQuery()
	{
		return sLastQuery;
	}

	public void stop()
	{
		oServer.stop(0);
	}
}
