// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp.a;

/** The response to a control action. */
public class d {
	private byte[] content = new byte[0];

	/** The response body. */
	public byte[] e() {
		return content;
	}
}
