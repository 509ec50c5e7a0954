// Stand-in for the vendor's modified XMPP client library: accepts a packet that both
// filters accept.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class AndFilter implements PacketFilter {
	private final PacketFilter first;
	private final PacketFilter second;

	public AndFilter(PacketFilter first, PacketFilter second) {
		this.first = first;
		this.second = second;
	}

	public boolean accept(Packet packet) {
		return first.accept(packet) && second.accept(packet);
	}
}
