/*
 * Lazily creates and hands out one shared instance of each SDK manager, and init sets them up in
 * order: Smack's Android support, then the connection, roster and device managers, then logging.
 * setEnvironment has to run before init for a new XMPP host to take effect, because
 * ConnectionManager reads the host only while building its configuration. The Bluetooth and WebRTC
 * managers are set up only through their own init methods.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;

import java.io.File;

import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.http.HttpManager;

import org.jivesoftware.smack.SmackAndroid;

public final class ManagerFactory {

	/**
	 * Each field is created on first use by its getter below and then kept in this static field.
	 */
	private static ConnectionManager connectionManager;
	private static PresenceManager presenceManager;
	private static RosterManager rosterManager;
	private static DeviceManager deviceManager;
	private static BlueToothDeviceManager blueToothDeviceManager;
	private static WebRTCManager webRTCManager;

	private ManagerFactory() {}

	public static void init(Context context, File cacheDir, boolean debugger) {
		//Smack初始化
		SmackAndroid.init(context);

		getConnectionManager().init(context, debugger);
		getRosterManager().init();
		getDeviceManager().init(context);

		// Logger settings are applied after the managers' init calls, so output from those calls
		// uses the logger's earlier settings.
		LinkusLogger.setDebuggerEnabled(debugger);
		// Logs go to cacheDir/Linkus.log; with a null cacheDir no log file is set.
		if(cacheDir != null) LinkusLogger.setLogFile(new File(cacheDir, "Linkus.log").getAbsolutePath());
	}

	public static void initBlueToothDeviceManager(Context context) {
		getBlueToothDeviceManager().init(context);
	}

	public static void initWebRTCManager(Context context) {
		getWebRTCManager().init(context);
	}

	public static void setEnvironment(String xmpphost, String httphost){
		// Empty strings leave the current value unchanged; a null argument throws
		// NullPointerException.
		if(xmpphost.length() > 0)
		ConnectionManager.xmppHost = xmpphost;
		if(httphost.length() > 0)
		HttpManager.BASE_URL = httphost;
	}

	public static ConnectionManager getConnectionManager() {
		if(connectionManager == null) connectionManager = new ConnectionManager();
		return connectionManager;
	}
	public static PresenceManager getPresenceManager() {
		if(presenceManager == null) presenceManager = new PresenceManager();
		return presenceManager;
	}
	public static RosterManager getRosterManager() {
		if(rosterManager == null) rosterManager = new RosterManager();
		return rosterManager;
	}
	public static DeviceManager getDeviceManager() {
		if(deviceManager == null) deviceManager = new DeviceManager();
		return deviceManager;
	}
	public static BlueToothDeviceManager getBlueToothDeviceManager() {
		if(blueToothDeviceManager == null) blueToothDeviceManager = new BlueToothDeviceManager();
		return blueToothDeviceManager;
	}
	public static WebRTCManager getWebRTCManager() {
		if(webRTCManager == null) webRTCManager = new WebRTCManager();
		return webRTCManager;
	}
}
