// Part of the cloud stand-in (see Cloud): one client's XMPP stream. Its thread reads the stream
// with kxml2's pull parser (a plain JVM class in android-all) and hands each stanza to the Cloud.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;

final class XmppSession implements Runnable {
	private final Cloud cloud;
	private final Socket socket;
	private final Writer out;
	volatile Cloud.Account account;
	volatile String jid;
	volatile boolean available;

	XmppSession(Cloud cloud, Socket socket) throws IOException {
		this.cloud = cloud;
		this.socket = socket;
		this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	public void run() {
		try {
			XmlPullParser parser = new com.android.org.kxml2.io.KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
					send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\""
							+ " from=\"" + Cloud.DOMAIN + "\" id=\"" + Integer.toHexString(hashCode()) + "\" version=\"1.0\">"
							+ "<stream:features><mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>PLAIN</mechanism></mechanisms></stream:features>");
				} else if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					Element stanza = Element.read(parser);
					cloud.log("in  " + stanza);
					try {
						cloud.handle(this, stanza);
					} catch (RuntimeException e) {
						System.err.println("[cloud] failed on " + stanza + ": " + e);
					}
				} else if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
					break;
				}
			}
		} catch (Exception e) {
			if (!socket.isClosed()) cloud.log("session ended: " + e);
		} finally {
			close();
		}
	}

	void send(String xml) {
		try {
			synchronized (out) {
				out.write(xml);
				out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		cloud.closed(this);
	}
}
