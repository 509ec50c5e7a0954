/*
 * Serializable pair of a portrait sign and a device name, both set by the constructor but left
 * public and mutable.
 */
package cn.lorlemex.powerstrip.model;

/**
 * 设备信息
 */
public class Device extends BaseData {

    /**
     * 设备使用的头像编号
     */
    public String portraitSign;

    /**
     * 设备名称
     */
    public String deviceName;

    public Device(String portraitSign, String deviceName) {
        this.portraitSign = portraitSign;
        this.deviceName = deviceName;
    }
}
