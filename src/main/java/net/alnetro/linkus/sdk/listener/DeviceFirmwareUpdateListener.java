package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;

/**
 * Firmware download progress reported by a device.
 */
public interface DeviceFirmwareUpdateListener {
	public void onResponse(String deviceLID, DownloadResponse downloadResponse);
}
