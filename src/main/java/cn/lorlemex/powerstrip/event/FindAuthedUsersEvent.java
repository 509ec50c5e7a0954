/*
 * Reports the outcome of an authorized-user query for one device: a success flag, the users found,
 * and the device LID the result belongs to.
 */
package cn.lorlemex.powerstrip.event;

import java.util.List;

import net.alnetro.linkus.sdk.bean.AuthedUser;

/**
 * 查询设备授权用户的结果
 */
public class FindAuthedUsersEvent {
    private boolean result;
    private List<AuthedUser> authedUsers;
    private String deviceLID;

    public FindAuthedUsersEvent(boolean result, List<AuthedUser> authedUsers, String deviceLID) {
        this.result = result;
        this.authedUsers = authedUsers;
        this.deviceLID = deviceLID;
    }

    public boolean getResult() {
        return result;
    }

    public List<AuthedUser> getAuthedUsers() {
        return authedUsers;
    }

    public String getDeviceLID() {
        return deviceLID;
    }
}
