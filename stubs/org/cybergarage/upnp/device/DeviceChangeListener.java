// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/** Device added, removed, updated. */
public interface DeviceChangeListener {
	void deviceAdded(Device device);

	void deviceRemoved(Device device);

	void deviceUpdated(Device device);
}
