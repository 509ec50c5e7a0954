// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp.event;

/** An event of a subscribed service: subscription id and the changed variable's XML. */
public interface a {
	void a(String uuid, String changedVariable);
}
