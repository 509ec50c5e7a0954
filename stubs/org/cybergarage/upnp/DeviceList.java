// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device> {
	private static final long serialVersionUID = 1L;

	public Device getDevice(int n) {
		return get(n);
	}
}
