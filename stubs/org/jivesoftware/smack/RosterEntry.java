// Stand-in for the vendor's modified XMPP client library: one roster entry, built from a roster
// item, with the avatar URL, the device type (0 for a person) and the auth level.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.packet.RosterPacket;

public class RosterEntry {
	private final RosterPacket.Item item;

	RosterEntry(RosterPacket.Item item) {
		this.item = item;
	}

	public String getUser() {
		return item.getUser();
	}

	public String getName() {
		return item.getName();
	}

	public RosterPacket.ItemType getType() {
		return item.getItemType() == null ? RosterPacket.ItemType.none : item.getItemType();
	}

	public RosterPacket.ItemStatus getStatus() {
		return item.getItemStatus();
	}

	public Collection<RosterGroup> getGroups() {
		Collection<RosterGroup> groups = new ArrayList<RosterGroup>();
		for (String name : item.getGroupNames()) groups.add(new RosterGroup(name));
		return groups;
	}

	public String getAvatar() {
		return item.getAvatar();
	}

	public int getDevicetype() {
		return item.getDevicetype();
	}

	public RosterPacket.Auth getAuth() {
		return item.getAuth();
	}
}
