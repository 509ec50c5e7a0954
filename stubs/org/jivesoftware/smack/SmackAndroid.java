// Stand-in for the vendor's modified XMPP client library: the Android set-up call. The stand-in
// needs no DNS resolver or connectivity receiver, so there is nothing to set up.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static final SmackAndroid instance = new SmackAndroid();

	private SmackAndroid() {}

	public static SmackAndroid init(Context context) {
		return instance;
	}
}
