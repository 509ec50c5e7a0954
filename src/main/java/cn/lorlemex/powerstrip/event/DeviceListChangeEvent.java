/*
 * Carries the refreshed device list in a public field, stored as given.
 */
package cn.lorlemex.powerstrip.event;

import java.util.List;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 设备列表已刷新
 */
public class DeviceListChangeEvent {
    public List<RosterItem> deviceList;

    public DeviceListChangeEvent(List<RosterItem> deviceList) {
        this.deviceList = deviceList;
    }
}
