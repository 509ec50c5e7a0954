// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: the
// switch for logging the raw stanzas sent and received.
package org.jivesoftware.smack.a.a;

public class a {
	public static boolean DEBUG_ENABLED = false;
}
