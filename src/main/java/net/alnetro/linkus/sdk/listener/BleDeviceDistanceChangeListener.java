package net.alnetro.linkus.sdk.listener;

/**
 * The estimated distance of a Bluetooth device changed.
 */
public interface BleDeviceDistanceChangeListener {
	public void onBleDistanceChanged(String pid, float distance);
}
