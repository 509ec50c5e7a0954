// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Device {
	String udn;
	private String friendlyName;
	private String location;
	final List<Service> services = new ArrayList<Service>();

	public Device(String udn, String friendlyName, String location) {
		this.udn = udn;
		this.friendlyName = friendlyName;
		this.location = location;
	}

	/** The service with this service id, or null. */
	public Service d(String serviceId) {
		for (Service service : services) {
			if (service.serviceId.equals(serviceId))
				return service;
		}
		return null;
	}

	/** Location. */
	public String j() {
		return location;
	}

	/** Friendly name. */
	public String e() {
		return friendlyName;
	}
}
