package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * Changes of single roster items (local and Bluetooth devices).
 */
public interface RosterItemListener {
	/**
	 * Each call carries one item. RosterItemsListener reports the same kinds of change in batches.
	 */
	public void rosterItemAdded(RosterItem rosterItem);

	public void rosterItemUpdated(RosterItem rosterItem);

	public void rosterItemRemoved(RosterItem rosterItem);

	/**
	 * Presence is reported per item here, as in RosterItemsListener.
	 */
	public void presenceChange(RosterItem rosterItem);
}
