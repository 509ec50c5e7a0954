/*
 * Carries the batch of roster entries (devices) that were removed, in one public list stored as
 * given.
 */
package cn.lorlemex.powerstrip.event;

import java.util.ArrayList;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 联系人（设备）删除
 */
public class RosterItemRemovedEvent {
    public ArrayList<RosterItem> rosterItemArrayList;

    public RosterItemRemovedEvent(ArrayList<RosterItem> rosterItemArrayList) {
        this.rosterItemArrayList = rosterItemArrayList;
    }
}
