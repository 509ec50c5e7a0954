/*
 * Reports a device-info query for the device devLID, with the success flag kept separate from the
 * info object.
 */
package cn.lorlemex.powerstrip.event;

import cn.lorlemex.powerstrip.model.MyDeviceInfo;

/**
 * 查询设备信息的结果
 */
public class FindDevInfoEvent {
    private MyDeviceInfo myDeviceInfo;
    private boolean result;
    private String devLID;

    public FindDevInfoEvent(MyDeviceInfo myDeviceInfo, boolean result, String devLID) {
        this.myDeviceInfo = myDeviceInfo;
        this.result = result;
        this.devLID = devLID;
    }

    public MyDeviceInfo getMyDeviceInfo() {
        return myDeviceInfo;
    }

    public boolean isResult() {
        return result;
    }

    public String getDevLID() {
        return devLID;
    }
}
