// Stand-in for the vendor's modified XMPP client library: called on the connection's listener
// thread with each incoming packet its filter accepts.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
	void processPacket(Packet packet);
}
