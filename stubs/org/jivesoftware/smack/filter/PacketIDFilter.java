// Stand-in for the vendor's modified XMPP client library: accepts the packets with one id (the
// reply to a request).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketIDFilter implements PacketFilter {
	private final String packetID;

	public PacketIDFilter(String packetID) {
		this.packetID = packetID;
	}

	public boolean accept(Packet packet) {
		return packetID.equals(packet.getPacketID());
	}
}
