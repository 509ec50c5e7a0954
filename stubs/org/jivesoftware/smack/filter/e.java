// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: accepts
// packets that carry an extension with this element name and namespace.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class e implements PacketFilter {
	private final String elementName;
	private final String namespace;

	public e(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public boolean accept(Packet packet) {
		return packet.getExtension(elementName, namespace) != null;
	}
}
