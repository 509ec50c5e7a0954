// Stand-in for the vendor's modified XMPP client library: parses an extension element of an
// incoming stanza. Called with the parser on its start tag; leaves it on its end tag.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

public interface PacketExtensionProvider {
	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
