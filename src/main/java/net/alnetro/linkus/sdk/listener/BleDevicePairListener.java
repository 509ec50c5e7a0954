package net.alnetro.linkus.sdk.listener;

/**
 * Steps of pairing a Bluetooth device.
 */
public interface BleDevicePairListener {
	public void pairStarted(String pid);

	public void connected(String pid);

	public void pairSuccessed(String pid);

	public void pairFailed();
}
