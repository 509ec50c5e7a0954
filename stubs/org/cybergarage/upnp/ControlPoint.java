// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp;

import java.util.Vector;

public class ControlPoint {
	private final DeviceList devices = new DeviceList();
	private final Vector<org.cybergarage.upnp.device.a> deviceListeners = new Vector<org.cybergarage.upnp.device.a>();
	private final Vector<org.cybergarage.upnp.device.d> searchListeners = new Vector<org.cybergarage.upnp.device.d>();
	private final Vector<org.cybergarage.upnp.event.a> eventListeners = new Vector<org.cybergarage.upnp.event.a>();
	private long expiredDeviceMonitoringInterval;
	private String eventSubURI = "/evetSub";
	private boolean running;

	/** Seconds between checks for devices whose announcement expired. */
	public void a(long interval) {
		expiredDeviceMonitoringInterval = interval;
	}

	public void a(org.cybergarage.upnp.device.a listener) {
		deviceListeners.add(listener);
	}

	public void a(org.cybergarage.upnp.device.d listener) {
		searchListeners.add(listener);
	}

	public void a(org.cybergarage.upnp.event.a listener) {
		eventListeners.add(listener);
	}

	public void b(org.cybergarage.upnp.event.a listener) {
		eventListeners.remove(listener);
	}

	/** Start; true when running. */
	public boolean g() {
		running = true;
		d();
		return running;
	}

	/** Stop. */
	public boolean h() {
		running = false;
		e();
		return true;
	}

	public DeviceList a() {
		return devices;
	}

	/** Search: with no SSDP transport no answer arrives. */
	public void d() {
	}

	/** Unsubscribe from every device's services. */
	public void e() {
		for (int i = 0; i < devices.size(); i++) {
			for (Service service : devices.getDevice(i).services) {
				service.subscribed = false;
				service.sid = "";
			}
		}
	}

	/** The device whose UDN or friendly name is name, or null. */
	public Device a(String name) {
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.getDevice(i);
			if (name != null && (name.equals(device.udn) || name.equals(device.e())))
				return device;
		}
		return null;
	}

	/** Path of the event callback URL this control point gives in its subscriptions. */
	public void b(String uri) {
		eventSubURI = uri;
	}

	/** Subscribe to a service's events: with no HTTP transport it fails. */
	public boolean a(Service service) {
		return service != null && service.subscribed;
	}
}
