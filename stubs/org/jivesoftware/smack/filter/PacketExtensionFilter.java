// Stand-in for the vendor's modified XMPP client library: accepts packets that carry
// an extension with this element name and namespace.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketExtensionFilter implements PacketFilter {
	private final String elementName;
	private final String namespace;

	public PacketExtensionFilter(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public boolean accept(Packet packet) {
		return packet.getExtension(elementName, namespace) != null;
	}
}
