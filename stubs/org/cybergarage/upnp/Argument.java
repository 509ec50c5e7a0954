// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp;

public class Argument {
	final String name;
	private String value = "";

	public Argument(String name) {
		this.name = name;
	}

	/** Set value. */
	public void b(String value) {
		this.value = value;
	}
}
