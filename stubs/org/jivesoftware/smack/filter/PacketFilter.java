// Stand-in for the vendor's modified XMPP client library: decides which packets a listener or a
// collector receives.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
	boolean accept(Packet packet);
}
