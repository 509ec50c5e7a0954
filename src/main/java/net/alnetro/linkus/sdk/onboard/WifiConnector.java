package net.alnetro.linkus.sdk.onboard;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The SDK's Wi-Fi helper for onboarding: joins a network and reads the phone's address on it.
 */
public final class WifiConnector {

	private static final int CONNECT_WAIT_MS = 10000;

	private final WifiManager wifiManager;

	public WifiConnector(Context context) {
		// The application context is used, so no Activity is kept by this helper.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Joins the network ssid (open when password is empty, else WPA) and waits until the phone is
	 * on it.
	 * 
	 * @return true when connected to ssid within the wait.
	 */
	public boolean connect(String ssid, String password) {
		// Already on ssid: no network is added or changed.
		if (isConnectedTo(ssid))
			return true;
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);

		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes SSID and key in double quotes. isConnectedTo compares against
		// the same quoted form.
		config.SSID = "\"" + ssid + "\"";
		if (password == null || password.length() == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		int networkId = wifiManager.addNetwork(config);
		// addNetwork returns a negative id on failure. enableNetwork with true also disables the
		// other networks.
		if (networkId < 0 || !wifiManager.enableNetwork(networkId, true))
			return false;
		wifiManager.reconnect();

		// Polls every 200 ms for up to 10 s. An interrupt ends the wait with false.
		long end = System.currentTimeMillis() + CONNECT_WAIT_MS;
		while (System.currentTimeMillis() < end) {
			if (isConnectedTo(ssid))
				return true;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return isConnectedTo(ssid);
	}

	/**
	 * The phone's IPv4 address on the current Wi-Fi as the platform gives it (lowest byte first).
	 */
	public long getIpAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress() & 0xffffffffL;
	}

	private boolean isConnectedTo(String ssid) {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null && ("\"" + ssid + "\"").equals(info.getSSID());
	}
}
