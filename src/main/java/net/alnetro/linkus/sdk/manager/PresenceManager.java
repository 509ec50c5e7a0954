/*
 * Static helpers that read contacts' presence from the shared connection's roster and that build
 * or compare Presence packets. Reads go through ConnectionManager.getRawConnection, so
 * ConnectionManager.init must have run. The status constants are Chinese display texts that are
 * placed in outgoing presences.
 */
package net.alnetro.linkus.sdk.manager;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 在线状态管理类
 *
 *
 */
public final class PresenceManager {

	public static final String status_on_phone = "电话中";

	public static final String status_free_to_chat = "空闲";

	public static final String status_do_not_disturb = "正忙";

	public static final String status_online = "在线";

	public static final String status_away = "离开";

	public static final String status_extended_away = "离开";

	public static final String status_invisible = "离线";


	/**
	 * Available and not away, so a contact in away mode counts as unavailable. LID is used as
	 * given, whereas getPresence strips the resource first.
	 */
	public static boolean isAvailable(String LID) {
		Presence p = ConnectionManager.getRawConnection().getRoster().getPresence(LID);
		return p.isAvailable() && !p.isAway();
	}

	public static boolean isAvailable(Presence presence) {
		return presence.isAvailable() && !presence.isAway();
	}

	public static boolean isAvailable(RosterItem item) {
		// A null item counts as unavailable; only the item's type is checked, not its mode.
		return item != null && item.getType() == Presence.Type.available;
	}

	public static Presence getPresence(String LID) throws LinkusException {
		// Strips the resource, e.g. "u@host/AndroidPhone" becomes "u@host", before the roster
		// lookup.
		String bareJid = StringUtils.parseBareAddress(LID);
		Roster roster = ConnectionManager.getRawConnection().getRoster();
		return roster.getPresence(bareJid);
	}

	/**
	 * Get default online status
	 */
	public static Presence getAvailablePresence(){
		// Priority 1 and chat mode, with the free-to-chat text.
		return new Presence(Presence.Type.available, status_free_to_chat, 1, Presence.Mode.chat);
	}

	/**
	 * Get default offline status
	 */
	public static Presence getUnavailablePresence(){
		// Priority 0 and do-not-disturb mode, with the busy text.
		return new Presence(Presence.Type.unavailable, status_do_not_disturb, 0, Presence.Mode.dnd);
	}

	public static boolean areEqual(Presence presence1, Presence presence2) {
		// The same reference, including both null, counts as equal. Otherwise type, mode and
		// status text must match, and a null status equals only another null; priority is not
		// compared.
		if(presence1 != presence2) {
			if(presence1 == null || presence2 == null)
				return false;
			if(presence1.getType() != presence2.getType() ||
					presence1.getMode() != presence2.getMode() ||
					(presence1.getStatus() == null ? presence2.getStatus() != null
							: !presence1.getStatus().equals(presence2.getStatus())))
				return false;
		}
		return true;
	}

}
