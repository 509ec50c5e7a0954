/*
 * Wraps the device entry that was clicked in the left menu.
 */
package cn.lorlemex.powerstrip.event;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 左侧菜单中点击了设备
 */
public class DeviceClickEvent {
    private RosterItem rosterItem;

    /** 列表适配器给出的数据项，即 RosterItem */
    public DeviceClickEvent(Object rosterItem) {
        // Casting here makes a wrong type fail at construction; null passes through.
        this.rosterItem = (RosterItem) rosterItem;
    }

    public RosterItem getRosterItem() {
        return rosterItem;
    }
}
