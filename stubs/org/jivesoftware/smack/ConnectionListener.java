// Stand-in for the vendor's modified XMPP client library: told when the connection closes, on
// request or on an error (the stand-in does not reconnect, so the reconnection calls never come).
package org.jivesoftware.smack;

public interface ConnectionListener {
	void connectionClosed();

	void connectionClosedOnError(Exception e);

	void reconnectingIn(int seconds);

	void reconnectionSuccessful();

	void reconnectionFailed(Exception e);
}
