/*
 * Produces lowercase hex digests of strings, encoded as UTF-8, or of byte arrays.
 */
package com.ixmeno.lib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** хэши: SHA-1 (getHash) и MD5 (getHashOld), в hex */
public class Crypto
{
	public static String getHash(String s) { return digest("SHA-1", s.getBytes(StandardCharsets.UTF_8)); }

	public static String getHash(byte[] v) { return digest("SHA-1", v); }

	public static String getHashOld(String s) { return digest("MD5", s.getBytes(StandardCharsets.UTF_8)); }

	private static String digest(String sAlg, byte[] v)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two hex digits, so SHA-1 yields 40 characters and MD5 yields 32.
			for (byte b : MessageDigest.getInstance(sAlg).digest(v))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			// Wraps checked exceptions such as an unknown algorithm as unchecked, so callers need
			// no try block.
			throw new RuntimeException(e);
		}
	}
}
