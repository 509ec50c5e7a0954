// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Action {
	final String name;
	final List<Argument> arguments = new ArrayList<Argument>();
	private org.cybergarage.upnp.a.d response = new org.cybergarage.upnp.a.d();

	public Action(String name) {
		this.name = name;
	}

	/** The argument with this name, or null. */
	public Argument a(String name) {
		for (Argument argument : arguments) {
			if (argument.name.equals(name))
				return argument;
		}
		return null;
	}

	/** Post the action: with no HTTP transport it fails. */
	public boolean e() {
		return false;
	}

	/** The response of the last post. */
	public org.cybergarage.upnp.a.d d() {
		return response;
	}
}
