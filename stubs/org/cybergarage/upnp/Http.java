// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One HTTP request of any method (GET, POST, SUBSCRIBE, NOTIFY, ...) to a 127.0.0.1 URL, and its answer. */
public final class Http {
	public final int status;
	/** Header names in upper case. */
	public final Map<String, String> headers = new HashMap<String, String>();
	public final byte[] content;

	private Http(InputStream in) throws IOException {
		String[] statusLine = line(in).split(" ");
		status = Integer.parseInt(statusLine[1]);
		for (String line = line(in); line.length() > 0; line = line(in)) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		String length = headers.get("CONTENT-LENGTH");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int n = length == null ? Integer.MAX_VALUE : Integer.parseInt(length), b; n > 0 && (b = in.read()) >= 0; n--)
			body.write(b);
		content = body.toByteArray();
	}

	public static Http request(String method, String url, Map<String, String> headers, String body) throws IOException {
		URL u = new URL(url);
		if (!"127.0.0.1".equals(u.getHost()))
			throw new IOException("not a loopback URL: " + url);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder(method + " " + (u.getFile().length() == 0 ? "/" : u.getFile()) + " HTTP/1.1\r\n");
		head.append("HOST: 127.0.0.1:" + u.getPort() + "\r\nCONNECTION: close\r\nCONTENT-LENGTH: " + bytes.length + "\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			head.append(header.getKey() + ": " + header.getValue() + "\r\n");
		try (Socket socket = new Socket(u.getHost(), u.getPort())) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
			out.flush();
			return new Http(new BufferedInputStream(socket.getInputStream()));
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r')
				line.append((char) b);
		}
		return line.toString();
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
