// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: accepts
// packets from one address; a bare address matches every resource of it.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class b implements PacketFilter {
	private final String address;

	public b(String address) {
		this.address = address.toLowerCase();
	}

	public boolean accept(Packet packet) {
		String from = packet.getFrom();
		if (from == null) return false;
		from = from.toLowerCase();
		return address.equals(address.indexOf('/') < 0 ? StringUtils.parseBareAddress(from) : from);
	}
}
