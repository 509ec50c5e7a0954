// Stand-in for the vendor's modified XMPP client library: a named group of roster entries.
package org.jivesoftware.smack;

public class RosterGroup {
	private final String name;

	RosterGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
