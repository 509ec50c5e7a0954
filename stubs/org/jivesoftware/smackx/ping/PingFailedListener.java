// Stand-in for the vendor's modified XMPP client library: told when the server leaves a ping
// unanswered.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
	void pingFailed();
}
