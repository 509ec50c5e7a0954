package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.LinkusException;

/**
 * Progress and end of a firmware update over Bluetooth.
 */
public interface BleOTAListener {
	public void onProgress(String pid, int progress);

	public void onSuccess(String pid);

	public void onError(String pid, LinkusException exception);
}
