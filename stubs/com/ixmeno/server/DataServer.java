// Stand-in for the offline data server that DownloadService asks (its address is the setting
// ixmeno.data.url): GET info.php answers {"res":"ok","ts":<newest file's time, unix s>}; GET <name>.gz
// answers the file <name> of its folder gzipped; anything else 404. Served on loopback.
package com.ixmeno.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class DataServer
{
	private final HttpServer oServer;

	/** nPort 0 = a free one; sDir holds the databases to serve */
	public static DataServer start(int nPort, final String sDir) throws Exception
	{
		return new DataServer(nPort, new File(sDir));
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("data server stand-in at " + start(Integer.parseInt(args[0]), args[1]).getUrl());
	}

	private DataServer(int nPort, final File oDir) throws Exception
	{
		oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/", oExchange -> {
			String sName = oExchange.getRequestURI().getPath().substring(1);
			File oFile = new File(oDir, sName.replaceAll("\\.gz$", ""));
			byte[] vBody = null;
			if (sName.equals("info.php"))
			{
				long nTs = 0;
				for (File f : oDir.listFiles())
					nTs = Math.max(nTs, f.lastModified() / 1000);
				vBody = ("{\"res\":\"ok\",\"ts\":" + nTs + "}\n").getBytes(StandardCharsets.UTF_8);
			}
			else if (sName.endsWith(".gz") && oFile.isFile())
			{
				java.io.ByteArrayOutputStream oOut = new java.io.ByteArrayOutputStream();
				try (GZIPOutputStream oGz = new GZIPOutputStream(oOut)) { oGz.write(Files.readAllBytes(oFile.toPath())); }
				vBody = oOut.toByteArray();
			}
			oExchange.sendResponseHeaders(vBody == null ? 404 : 200, vBody == null ? -1 : vBody.length);
			try (OutputStream o = oExchange.getResponseBody()) { if (vBody != null) o.write(vBody); }
		});
		oServer.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + oServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		oServer.stop(0);
	}
}
