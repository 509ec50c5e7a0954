// Stand-in for the vendor's modified XMPP client library: the account's roster as the server sent
// it (loaded at login, then kept up to date by roster pushes) and the presence of its entries.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class Roster {
	private static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

	private final XMPPConnection connection;
	private final Map<String, RosterEntry> entries = new LinkedHashMap<String, RosterEntry>();
	/** bare address -> resource -> presence */
	private final Map<String, Map<String, Presence>> presences = new ConcurrentHashMap<String, Map<String, Presence>>();
	private final List<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();
	private boolean loaded;

	Roster(XMPPConnection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				if (packet instanceof RosterPacket) process((RosterPacket) packet);
				else process((Presence) packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof RosterPacket || packet instanceof Presence;
			}
		});
	}

	/** Sets how subscription requests are answered (accept_all answers them with subscribed). */
	public static void setDefaultSubscriptionMode(SubscriptionMode mode) {
		defaultSubscriptionMode = mode;
	}

	public Collection<RosterEntry> getEntries() {
		synchronized (entries) {
			return new ArrayList<RosterEntry>(entries.values());
		}
	}

	public RosterEntry getEntry(String user) {
		if (user == null) return null;
		synchronized (entries) {
			return entries.get(key(user));
		}
	}

	/** The best presence of the user: an available one if any resource is, else unavailable. */
	public Presence getPresence(String user) {
		String bare = key(user);
		Map<String, Presence> resources = presences.get(bare);
		if (resources != null) {
			// Returns the first available presence the map happens to yield, whatever its priority
			// or mode, whereas Smack returns the available presence of highest priority.
			for (Presence p : resources.values()) if (p.isAvailable()) return p;
		}
		Presence unavailable = new Presence(Presence.Type.unavailable);
		unavailable.setFrom(bare);
		return unavailable;
	}

	/** Clears the cached entries and presences. */
	public void clearCache() {
		synchronized (entries) {
			entries.clear();
			loaded = false;
		}
		presences.clear();
	}

	public void addRosterListener(RosterListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeRosterListener(RosterListener listener) {
		listeners.remove(listener);
	}

	/** Asks the server for the roster and waits until it has been taken in. */
	void reload(long timeout) throws InterruptedException {
		synchronized (entries) {
			loaded = false;
		}
		connection.sendPacket(new RosterPacket());
		long end = System.currentTimeMillis() + timeout;
		synchronized (entries) {
			while (!loaded && System.currentTimeMillis() < end) entries.wait(Math.max(1, end - System.currentTimeMillis()));
		}
	}

	/** Every resource goes offline, as when the connection closes. */
	void setOffline() {
		// Drops every presence without telling any listener, whereas Smack gives each known
		// resource an unavailable presence and fires presenceChanged for it.
		presences.clear();
	}

	private void process(RosterPacket packet) {
		if (packet.getType() != IQ.Type.RESULT && packet.getType() != IQ.Type.SET) return;
		List<String> added = new ArrayList<String>();
		List<String> updated = new ArrayList<String>();
		List<String> deleted = new ArrayList<String>();
		synchronized (entries) {
			if (packet.getType() == IQ.Type.RESULT) {
				List<String> kept = new ArrayList<String>();
				for (RosterPacket.Item item : packet.getRosterItems()) kept.add(key(item.getUser()));
				for (String user : new ArrayList<String>(entries.keySet())) {
					if (!kept.contains(user)) {
						entries.remove(user);
						deleted.add(user);
					}
				}
			}
			for (RosterPacket.Item item : packet.getRosterItems()) {
				String user = key(item.getUser());
				if (item.getItemType() == RosterPacket.ItemType.remove) {
					if (entries.remove(user) != null) deleted.add(user);
					presences.remove(user);
				} else if (entries.put(user, new RosterEntry(item)) == null) {
					added.add(user);
				} else {
					updated.add(user);
				}
			}
			if (packet.getType() == IQ.Type.RESULT) {
				loaded = true;
				entries.notifyAll();
			}
		}
		for (RosterListener listener : listeners) {
			if (!added.isEmpty()) listener.entriesAdded(added);
			if (!updated.isEmpty()) listener.entriesUpdated(updated);
			if (!deleted.isEmpty()) listener.entriesDeleted(deleted);
		}
	}

	private void process(Presence presence) {
		String from = presence.getFrom();
		if (from == null) return;
		String bare = key(from);
		if (presence.getType() == Presence.Type.subscribe && defaultSubscriptionMode != SubscriptionMode.manual) {
			Presence answer = new Presence(defaultSubscriptionMode == SubscriptionMode.accept_all
					? Presence.Type.subscribed : Presence.Type.unsubscribed);
			answer.setTo(from);
			connection.sendPacket(answer);
			return;
		}
		if (presence.getType() != Presence.Type.available && presence.getType() != Presence.Type.unavailable) return;
		int slash = from.indexOf('/');
		String resource = slash < 0 ? "" : from.substring(slash + 1);
		Map<String, Presence> resources = presences.get(bare);
		if (resources == null) {
			resources = new ConcurrentHashMap<String, Presence>();
			presences.put(bare, resources);
		}
		if (presence.isAvailable()) resources.put(resource, presence);
		else resources.remove(resource);
		boolean known;
		synchronized (entries) {
			known = entries.containsKey(bare);
		}
		if (known) {
			for (RosterListener listener : listeners) listener.presenceChanged(presence);
		}
	}

	private static String key(String user) {
		return StringUtils.parseBareAddress(user).toLowerCase();
	}

	public enum SubscriptionMode {
		accept_all, reject_all, manual
	}
}
