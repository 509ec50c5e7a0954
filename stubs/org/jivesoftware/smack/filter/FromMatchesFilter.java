// Stand-in for the vendor's modified XMPP client library: accepts packets from one
// address; a bare address matches every resource of it.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class FromMatchesFilter implements PacketFilter {
	private final String address;

	public FromMatchesFilter(String address) {
		this.address = address.toLowerCase();
	}

	public boolean accept(Packet packet) {
		String from = packet.getFrom();
		if (from == null) return false;
		from = from.toLowerCase();
		return address.equals(address.indexOf('/') < 0 ? StringUtils.parseBareAddress(from) : from);
	}
}
