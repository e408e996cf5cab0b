package org.brinerex.feditor;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as lowercase hex, the form Flickr takes as api_sig.
 */
public class StringDigest
{
	public static String getStringDigest(String str) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for(byte b : md.digest(str.getBytes(Charset.forName("UTF-8"))))
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
