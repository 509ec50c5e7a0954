package net.alnetro.linkus.sdk.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Utility {

	private Utility() {
	}

	/**
	 * The parameters as a URL query string, keys and values encoded as UTF-8: "a=1&b=x+y".
	 */
	public static String encodeParameters(RequestParameters parameters) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parameters.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			try {
				sb.append(URLEncoder.encode(parameters.getKey(i), "UTF-8")).append('=')
						.append(URLEncoder.encode(parameters.getValue(i), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
