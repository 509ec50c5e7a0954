// Stand-in for the vendor's modified XMPP client library: a child element of a stanza in its own
// namespace, kept by Packet and found by name and namespace.
package org.jivesoftware.smack.packet;

public interface PacketExtension {
	String getElementName();

	String getNamespace();

	String toXML();
}
