// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/** Device added (a), removed (b), updated (c). */
public interface a {
	void a(Device device);

	void b(Device device);

	void c(Device device);
}
