/*
 * Checks StringDigest against known MD5 values; the é case shows the text is hashed as UTF-8.
 */
package org.brinerex.feditor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringDigestTest
{
	@Test
	public void givesLowercaseHexMd5OfUtf8Text() throws Exception
	{
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringDigest.getStringDigest("abc"));
		assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", StringDigest.getStringDigest("\u00e9"));
	}
}
