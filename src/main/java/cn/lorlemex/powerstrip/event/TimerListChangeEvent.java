/*
 * Names, by LID, the device whose timer list changed.
 */
package cn.lorlemex.powerstrip.event;

/**
 * 设备的定时列表已改变
 */
public class TimerListChangeEvent {
    public String deviceLID;

    public TimerListChangeEvent(String deviceLID) {
        this.deviceLID = deviceLID;
    }
}
