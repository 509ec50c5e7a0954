package net.alnetro.linkus.sdk.listener;

/**
 * A characteristic value of a Bluetooth device changed; the value is Base64.
 */
public interface BleValueUpdatedListener {
	public void onBleValueUpdated(String pid, String sid, String cid, String base64Value);
}
