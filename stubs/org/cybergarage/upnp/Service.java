// Stand-in for the UPnP control point library (obfuscated names as the SDK calls them): a plain
// stand-in with the members the SDK calls. It keeps devices, services, listeners and subscription
// state in memory; it has no SSDP or HTTP transport, so searches find nothing on their own and
// control actions and subscriptions report failure.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Service {
	final String serviceId;
	final List<Action> actions = new ArrayList<Action>();
	String sid = "";
	boolean subscribed;

	public Service(String serviceId) {
		this.serviceId = serviceId;
	}

	/** The action with this name, or null. */
	public Action d(String name) {
		for (Action action : actions) {
			if (action.name.equals(name))
				return action;
		}
		return null;
	}

	/** Subscription id. */
	public String j() {
		return sid;
	}

	/** Is subscribed. */
	public boolean m() {
		return subscribed;
	}
}
