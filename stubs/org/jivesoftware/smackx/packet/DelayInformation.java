// Stand-in for the vendor's modified XMPP client library: the delayed-delivery
// extension (urn:xmpp:delay) that marks a stanza stored and sent late.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DelayInformation implements PacketExtension {
	/** Registered by ProviderManager, so incoming delay elements arrive as this class. */
	public static final PacketExtensionProvider PROVIDER = new PacketExtensionProvider() {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DelayInformation delay = new DelayInformation(parser.getAttributeValue("", "stamp"));
			parser.nextText();
			return delay;
		}
	};

	/**
	 * Kept as unparsed text, unlike Smack's DelayInformation, which holds the stamp as a Date.
	 */
	private final String stamp;

	public DelayInformation(String stamp) {
		this.stamp = stamp;
	}

	public String getElementName() {
		return "delay";
	}

	public String getNamespace() {
		return "urn:xmpp:delay";
	}

	public String toXML() {
		return "<delay xmlns=\"urn:xmpp:delay\"" + (stamp != null ? " stamp=\"" + stamp + "\"" : "") + "/>";
	}
}
