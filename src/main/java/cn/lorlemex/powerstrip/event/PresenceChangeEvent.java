/*
 * Carries the roster entry of a device whose online state changed.
 */
package cn.lorlemex.powerstrip.event;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 设备上线、下线
 */
public class PresenceChangeEvent {
    public RosterItem rosterItem;

    public PresenceChangeEvent(RosterItem rosterItem) {
        this.rosterItem = rosterItem;
    }
}
