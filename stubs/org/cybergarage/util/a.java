// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.util;

/** Debug output. */
public final class a {
	public static boolean enabled = false;

	public static void a(Exception e) {
		if (enabled)
			e.printStackTrace();
	}
}
