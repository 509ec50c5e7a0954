// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: the reply
// timeout as DeviceManager reads it.
package org.jivesoftware.smack;

public final class q {
	private q() {}

	public static int b() {
		return SmackConfiguration.b();
	}
}
