/*
 * Wraps a library DeviceInfo with a night-mode code and an optional RosterItem; the constructor
 * sets the first two, and the roster item is attached later through its setter.
 */
package cn.lorlemex.powerstrip.model;

import java.io.Serializable;

import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 扩展了夜间模式的设备信息
 */
public class MyDeviceInfo implements Serializable {

    public static int MODE_CLOSE = 0;
    public static int MODE_OPEN = 1;
    public static int MODE_NO_FIND = -1;

    public DeviceInfo mDeviceInfo;
    public int mNightMode;
    public RosterItem mRosterItem;

    public MyDeviceInfo(DeviceInfo nativeDeviceInfo, int nightMode) {
        mDeviceInfo = nativeDeviceInfo;
        mNightMode = nightMode;
    }

    /**
     * Compares against the literals 0 and -1 rather than the fields above, so any other value,
     * including MODE_OPEN (1), means on.
     */
    public boolean isNightMode() {
        // 0：关闭，-1：未找到
        if (mNightMode == 0 || mNightMode == -1) {
            return false;
        } else {
            return true;
        }

    }

    public RosterItem getRosterItem() {
        return mRosterItem;
    }

    public void setRosterItem(RosterItem rosterItem) {
        this.mRosterItem = rosterItem;
    }
}
