/*
 * Carries the batch of roster entries (devices) that were updated, in one public list stored as
 * given.
 */
package cn.lorlemex.powerstrip.event;

import java.util.ArrayList;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 联系人（设备）更新
 */
public class RosterItemUpdatedEvent {
    public ArrayList<RosterItem> rosterItemArrayList;

    public RosterItemUpdatedEvent(ArrayList<RosterItem> rosterItemArrayList) {
        this.rosterItemArrayList = rosterItemArrayList;
    }
}
