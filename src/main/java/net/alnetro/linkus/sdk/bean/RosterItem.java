/*
 * Holds one roster entry, which equality and hashing identify by LID alone. Two items with the
 * same LID but different groups, presence or auth are therefore equal in sets and maps. The
 * numeric devicetype is sorted into a DeviceCategory by range, and the is*Device checks build on
 * that or on exact codes. Presence and auth are stored as a raw string and int and turned into
 * Smack enum values only when asked for.
 */
package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;
import java.util.HashSet;

import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class RosterItem implements Serializable {

    private static final long serialVersionUID = 5859189458534488749L;

    public static enum DeviceCategory {
        HUMAN, WIFIS, WIFI, BLE, HTTP, INVALID

    }

    /**
     * Final and a set, so the reference never changes and adding a group twice keeps one copy.
     */
    public final HashSet<String> groupNames = new HashSet<String>();
    public String avatarUrl;
    public String LID;
    public String name;
    public int devicetype;

    public int auth;
    public String itemStatus;
    public String itemType;

    public String presenceStatus;
    public String presenceType;

    public RosterItem(String lid) {

        LID = lid;
    }

    public void addGroupName(String groupName) {
        groupNames.add(groupName);
    }

    public void removeGroupName(String groupName) {
        groupNames.remove(groupName);
    }

    public void addGroupNames(HashSet<String> groupNames) {
        this.groupNames.addAll(groupNames);
    }

    public Presence.Type getType() {
        // A null presenceType reads as unavailable; any other value must exactly match a
        // Presence.Type constant name, or valueOf throws IllegalArgumentException.
        return null == presenceType ? Presence.Type.unavailable : Presence.Type.valueOf(presenceType);
    }

    public boolean isAvailable() {
        return PresenceManager.isAvailable(this);
    }

    /**
     * Ranges are tested in ascending order, so each upper bound starts just above the previous
     * one. For example, 1500 gives WIFIS, 2500 gives BLE and 3998 gives HTTP. Negative values and
     * anything above 5000 stay INVALID.
     */
    public static DeviceCategory getDeviceCategoryFromType(int deviceType) {
        DeviceCategory category = DeviceCategory.INVALID;
        if (deviceType < 0) {
            category = DeviceCategory.INVALID;
        } else if (deviceType == 0) {
            category = DeviceCategory.HUMAN;
        } else if (deviceType <= 2000) {
            category = DeviceCategory.WIFIS;
        } else if (deviceType <= 3000) {
            category = DeviceCategory.BLE;
        } else if (deviceType <= 4000) {
            category = DeviceCategory.HTTP;
        } else if (deviceType <= 5000) {
            category = DeviceCategory.WIFI;
        }
        return category;
    }

    public DeviceCategory getDeviceCategory() {
        return getDeviceCategoryFromType(devicetype);
    }

    public boolean isBLEDevice() {
        return getDeviceCategory() == DeviceCategory.BLE;
    }

    public boolean isHTTPDevice() {
        return getDeviceCategory() == DeviceCategory.HTTP;
    }

    /* 设备类型在 1011 到 1050 之间 */
    public boolean isBishuiyuanDevice() {
        // Strict bounds, so 1011 through 1050 match; this span sits inside the WIFIS range.
        return this.devicetype > 1010 && this.devicetype < 1051;
    }

    /* 判断是否为webrtc设备 */
    public boolean isWebRTCDevice() {
        return this.devicetype == 7;
    }

    public boolean isWatchDevice() {
        return 3998 == devicetype;
    }

    public RosterPacket.Auth getAuth() {
        return RosterPacket.Auth.fromInt(auth);
    }

    public boolean isAuthOwner() {
        return 1 == auth;
    }

    public boolean isAuthEdit() {
        return 2 == auth;
    }

    public boolean isAuthRead() {
        // Any auth value other than 1 or 2, including 0 and negatives, counts as read access.
        return 1 != auth && 2 != auth;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((LID == null) ? 0 : LID.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RosterItem other = (RosterItem) obj;
        if (LID == null) {
            if (other.LID != null)
                return false;
        } else if (!LID.equals(other.LID))
            return false;
        return true;
    }

}
