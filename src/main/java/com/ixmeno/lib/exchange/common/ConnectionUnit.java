package com.ixmeno.lib.exchange.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/** HTTP-обмен вне соединения сервиса */
public class ConnectionUnit
{
	/** поток ответа на HTTP GET */
	public static InputStream getFileGetStream(URI oUri) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) oUri.toURL().openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		return c.getInputStream();
	}
}
