// Stand-in for the vendor's modified XMPP client library: the connection's reader thread. Parses
// the incoming stream with an XmlPullParser into packets, asking the registered IQ and extension
// providers for the elements they know, and hands each packet to the connection.
package org.jivesoftware.smack;

import android.util.Log;
import android.util.Xml;

import java.io.Reader;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.xmlpull.v1.XmlPullParser;

class PacketReader implements Runnable {
	private final XMPPConnection connection;
	private final Reader reader;
	private final CountDownLatch features;
	private final Socket socket;

	PacketReader(XMPPConnection connection, Reader reader, CountDownLatch features, Socket socket) {
		this.connection = connection;
		this.reader = reader;
		this.features = features;
		this.socket = socket;
	}

	public void run() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					Packet packet = parseStanza(parser);
					if (packet != null) {
						if (connection.isDebug()) Log.d("SMACK", "RCV: " + packet.toXML());
						connection.processPacket(packet);
					}
				} else if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
					throw new XMPPException("The server closed the stream.");
				}
			}
		} catch (Exception e) {
			if (!socket.isClosed()) connection.notifyClosedOnError(e);
		}
	}

	private Packet parseStanza(XmlPullParser parser) throws Exception {
		String name = parser.getName();
		if ("message".equals(name)) return parseMessage(parser);
		if ("iq".equals(name)) return parseIQ(parser);
		if ("presence".equals(name)) return parsePresence(parser);
		// The stream features are skipped whole and only release the latch, so the mechanisms, TLS
		// and compression the server offers are never read, unlike Smack, which parses them.
		if ("features".equals(name)) {
			skip(parser);
			features.countDown();
		} else if ("success".equals(name)) {
			Packet success = new SASLMechanism.Success(parser.getAttributeValue("", "uid"), parser.getAttributeValue("", "token"));
			skip(parser);
			return success;
		} else if ("failure".equals(name)) {
			String condition = null;
			while (parser.next() != XmlPullParser.END_TAG || !"failure".equals(parser.getName())) {
				if (parser.getEventType() == XmlPullParser.START_TAG && condition == null) condition = parser.getName();
			}
			return new SASLMechanism.Failure(condition);
		} else {
			// Any other top-level element, a stream error, a TLS proceed or a SASL challenge among
			// them, is skipped with no effect, unlike Smack, which throws on a stream error and
			// acts on the others.
			skip(parser);
		}
		return null;
	}

	private static void addresses(XmlPullParser parser, Packet packet) {
		packet.setPacketID(parser.getAttributeValue("", "id"));
		packet.setTo(parser.getAttributeValue("", "to"));
		packet.setFrom(parser.getAttributeValue("", "from"));
	}

	private IQ parseIQ(XmlPullParser parser) throws Exception {
		String id = parser.getAttributeValue("", "id");
		String to = parser.getAttributeValue("", "to");
		String from = parser.getAttributeValue("", "from");
		String type = parser.getAttributeValue("", "type");
		IQ iq = null;
		XMPPError error = null;
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != 2) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			String namespace = parser.getNamespace();
			IQProvider provider = ProviderManager.getInstance().getIQProvider(name, namespace);
			if ("error".equals(name)) {
				error = parseError(parser);
			} else if (provider != null) {
				iq = provider.parseIQ(parser);
			} else if ("query".equals(name) && "jabber:iq:roster".equals(namespace)) {
				iq = parseRoster(parser);
			} else if ("bind".equals(name) && Bind.NAMESPACE.equals(namespace)) {
				iq = new Bind(null);
				while (parser.next() != XmlPullParser.END_TAG || !"bind".equals(parser.getName())) {
					if (parser.getEventType() == XmlPullParser.START_TAG && "jid".equals(parser.getName())) ((Bind) iq).jid = parser.nextText();
				}
			} else {
				skip(parser);
			}
		}
		// An IQ whose child element nothing here parses is passed on as an empty IQ, even for type
		// get or set, with no error reply; Smack instead answers such a get or set with a
		// feature-not-implemented error.
		if (iq == null) {
			iq = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
		}
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(IQ.Type.fromString(type));
		iq.setError(error);
		return iq;
	}

	private static RosterPacket parseRoster(XmlPullParser parser) throws Exception {
		RosterPacket roster = new RosterPacket();
		RosterPacket.Item item = null;
		while (parser.next() != XmlPullParser.END_TAG || !"query".equals(parser.getName())) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if ("item".equals(parser.getName())) {
				item = new RosterPacket.Item(parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "name"));
				String subscription = parser.getAttributeValue("", "subscription");
				item.setItemType(subscription == null ? RosterPacket.ItemType.none : RosterPacket.ItemType.valueOf(subscription));
				item.setItemStatus(RosterPacket.ItemStatus.fromString(parser.getAttributeValue("", "ask")));
				String devicetype = parser.getAttributeValue("", "devicetype");
				if (devicetype != null) item.setDevicetype(Integer.parseInt(devicetype));
				String auth = parser.getAttributeValue("", "auth");
				if (auth != null) item.setAuth(RosterPacket.Auth.fromInt(Integer.parseInt(auth)));
				item.setAvatar(parser.getAttributeValue("", "avatar"));
				roster.addRosterItem(item);
			} else if ("group".equals(parser.getName()) && item != null) {
				item.addGroupName(parser.nextText());
			}
		}
		return roster;
	}

	private Message parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		addresses(parser, message);
		String type = parser.getAttributeValue("", "type");
		if (type != null) message.setType(Message.Type.valueOf(type));
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != 2) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if ("body".equals(parser.getName())) message.setBody(parser.nextText());
			else child(parser, message);
		}
		return message;
	}

	private Presence parsePresence(XmlPullParser parser) throws Exception {
		String type = parser.getAttributeValue("", "type");
		Presence presence = new Presence(type == null ? Presence.Type.available : Presence.Type.valueOf(type));
		addresses(parser, presence);
		presence.setDeviceid(parser.getAttributeValue("", "deviceid"));
		presence.setPassword(parser.getAttributeValue("", "password"));
		String auth = parser.getAttributeValue("", "auth");
		if (auth != null) presence.setAuth(RosterPacket.Auth.fromInt(Integer.parseInt(auth)));
		presence.setUid(parser.getAttributeValue("", "uid"));
		presence.setInviteUid(parser.getAttributeValue("", "inviteuid"));
		presence.setInviteNickname(parser.getAttributeValue("", "invitenickname"));
		presence.setDevNickname(parser.getAttributeValue("", "devnickname"));
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != 2) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if ("status".equals(name)) presence.setStatus(parser.nextText());
			else if ("priority".equals(name)) presence.setPriority(Integer.parseInt(parser.nextText().trim()));
			else if ("show".equals(name)) presence.setMode(Presence.Mode.valueOf(parser.nextText().trim()));
			else child(parser, presence);
		}
		return presence;
	}

	/** An error or an extension of a message or presence; anything else is skipped. */
	private static void child(XmlPullParser parser, Packet packet) throws Exception {
		PacketExtensionProvider provider = ProviderManager.getInstance().getExtensionProvider(parser.getName(), parser.getNamespace());
		if ("error".equals(parser.getName())) {
			packet.setError(parseError(parser));
		} else if (provider != null) {
			PacketExtension extension = provider.parseExtension(parser);
			if (extension != null) packet.addExtension(extension);
		} else {
			skip(parser);
		}
	}

	private static XMPPError parseError(XmlPullParser parser) throws Exception {
		String code = parser.getAttributeValue("", "code");
		String message = null;
		while (parser.next() != XmlPullParser.END_TAG || !"error".equals(parser.getName())) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if ("text".equals(parser.getName())) message = parser.nextText();
			else if (message == null) message = parser.getName();
		}
		return new XMPPError(code == null ? 0 : Integer.parseInt(code), message);
	}

	/** Moves the parser from a start tag to its matching end tag. */
	private static void skip(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new XMPPException("The stream ended.");
		}
	}

	/** Resource binding at login: sends the resource, reads back the full address. */
	static class Bind extends IQ {
		static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-bind";

		private final String resource;
		private String jid;

		Bind(String resource) {
			this.resource = resource;
		}

		String getJid() {
			return jid;
		}

		@Override
		public String getChildElementXML() {
			return "<bind xmlns=\"" + NAMESPACE + "\">" + (resource != null ? "<resource>" + resource + "</resource>" : "") + "</bind>";
		}
	}
}
