// Stand-in for the vendor's modified XMPP client library: the roster query (jabber:iq:roster). The
// vendor's items also carry a device type, an auth level and an avatar URL.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RosterPacket extends IQ {
	private final List<Item> items = new ArrayList<Item>();

	public void addRosterItem(Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public int getRosterItemCount() {
		synchronized (items) {
			return items.size();
		}
	}

	public List<Item> getRosterItems() {
		synchronized (items) {
			return Collections.unmodifiableList(new ArrayList<Item>(items));
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
		for (Item item : getRosterItems()) buf.append(item.toXML());
		return buf.append("</query>").toString();
	}

	public static class Item {
		private final String user;
		private String name;
		private ItemType itemType;
		private ItemStatus itemStatus;
		private int devicetype;
		private Auth auth;
		private String avatar;
		private final Set<String> groupNames = new LinkedHashSet<String>();

		public Item(String user, String name) {
			this.user = user;
			this.name = name;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}

		public ItemStatus getItemStatus() {
			return itemStatus;
		}

		public void setItemStatus(ItemStatus itemStatus) {
			this.itemStatus = itemStatus;
		}

		/** Sets the device type (0 for a person). */
		public void setDevicetype(int devicetype) {
			this.devicetype = devicetype;
		}

		/** Sets the auth level. */
		public void setAuth(Auth auth) {
			this.auth = auth;
		}

		public int getDevicetype() {
			return devicetype;
		}

		public Auth getAuth() {
			return auth;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public Set<String> getGroupNames() {
			return Collections.unmodifiableSet(groupNames);
		}

		public void addGroupName(String groupName) {
			groupNames.add(groupName);
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder("<item jid=\"").append(escape(user)).append('"');
			if (name != null) buf.append(" name=\"").append(escape(name)).append('"');
			if (itemType != null) buf.append(" subscription=\"").append(itemType).append('"');
			if (itemStatus != null) buf.append(" ask=\"").append(itemStatus).append('"');
			if (devicetype != 0) buf.append(" devicetype=\"").append(devicetype).append('"');
			if (auth != null) buf.append(" auth=\"").append(auth.getValue()).append('"');
			if (avatar != null) buf.append(" avatar=\"").append(escape(avatar)).append('"');
			buf.append('>');
			for (String group : groupNames) buf.append("<group>").append(escape(group)).append("</group>");
			return buf.append("</item>").toString();
		}
	}

	public enum ItemType {
		none, to, from, both, remove
	}

	public enum ItemStatus {
		SUBSCRIPTION_PENDING("subscribe"), UNSUBSCRIPTION_PENDING("unsubscribe");

		private final String value;

		ItemStatus(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static ItemStatus fromString(String value) {
			for (ItemStatus status : values()) if (status.value.equals(value)) return status;
			return null;
		}
	}

	/** The level a user holds on a device: 1 owner, 2 control, anything else read only. */
	public enum Auth {
		owner(1), control(2), read(3);

		private final int value;

		Auth(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static Auth fromInt(int value) {
			for (Auth auth : values()) if (auth.value == value) return auth;
			return null;
		}
	}
}
