// Stand-in for the vendor's modified XMPP client library: parses the child element of an incoming
// iq into an IQ. Called with the parser on the child's start tag; leaves it on the child's end tag.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public interface IQProvider {
	IQ parseIQ(XmlPullParser parser) throws Exception;
}
