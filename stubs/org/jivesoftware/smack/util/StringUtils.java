// Stand-in for the vendor's modified XMPP client library: address parts and Base64.
package org.jivesoftware.smack.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtils {
	/** "user@host/resource" -> "user". */
	public static String parseName(String address) {
		if (address == null) return null;
		int at = address.lastIndexOf('@');
		return at <= 0 ? "" : address.substring(0, at);
	}

	/** "user@host/resource" -> "user@host". */
	public static String parseBareAddress(String address) {
		if (address == null) return null;
		int slash = address.indexOf('/');
		return slash < 0 ? address : address.substring(0, slash);
	}

	public static String encodeBase64UTF8(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeBase64UTF8(String data) {
		return new String(decodeBase64(data), StandardCharsets.UTF_8);
	}

	public static byte[] decodeBase64(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
