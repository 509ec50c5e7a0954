/*
 * Carries the batch of roster entries (devices) that were added, in one public list stored as
 * given.
 */
package cn.lorlemex.powerstrip.event;

import java.util.ArrayList;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 联系人（设备）新增
 */
public class RosterItemAddedEvent {
    public ArrayList<RosterItem> rosterItemArrayList;

    public RosterItemAddedEvent(ArrayList<RosterItem> rosterItemArrayList) {
        this.rosterItemArrayList = rosterItemArrayList;
    }
}
