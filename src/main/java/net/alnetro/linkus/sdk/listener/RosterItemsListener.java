package net.alnetro.linkus.sdk.listener;

import java.util.ArrayList;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * Roster changes, reported in batches, and presence changes of single items.
 */
public interface RosterItemsListener {
	/**
	 * The list may hold several items that changed together.
	 */
	public void rosterItemAdded(ArrayList<RosterItem> rosterItems);

	public void rosterItemUpdated(ArrayList<RosterItem> rosterItems);

	public void rosterItemRemoved(ArrayList<RosterItem> rosterItems);

	/**
	 * Unlike the three batch calls above, presence changes come one item at a time.
	 */
	public void presenceChange(RosterItem rosterItem);
}
