// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp.ssdp;

/** An SSDP packet. */
public class e {
	private final String usn;
	private final boolean rootDevice;

	public e(String usn, boolean rootDevice) {
		this.usn = usn;
		this.rootDevice = rootDevice;
	}

	/** Is from a root device. */
	public boolean i() {
		return rootDevice;
	}

	/** USN. */
	public String h() {
		return usn;
	}
}
