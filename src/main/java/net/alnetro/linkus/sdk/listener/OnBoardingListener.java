/*
 * Callback for device network provisioning: progress arrives through onBoardingStatus as one of
 * the five step codes below, and outcomes through onBoardingSuccess with the device info or
 * onBoardingTimeout.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.bean.DeviceQrInfo;

public interface OnBoardingListener {
    /**发送配网信息*/
    public static final int sendInfoByMuticast = 1;
    /**搜索设备*/
    public static final int searchMuticastDevice = 2;
    /**连接设备AP*/
    public static final int cennectDeviceAP = 3;
    /**连接原wifi*/
    public static final int connectOriWifi = 4;
    /**搜索直联设备*/
    public static final int searchDirectconfigDevice = 5;

    public void onBoardingStatus(int status);

    public void onBoardingSuccess(DeviceQrInfo connectInfo);

    public void onBoardingTimeout();

}
