// Stand-in for the vendor's modified XMPP client library: the reply timeout (in milliseconds) and
// the ping interval (in seconds).
package org.jivesoftware.smack;

public final class SmackConfiguration {
	private static volatile int replyTimeout = 5000;
	private static volatile int pingInterval = 1800;

	private SmackConfiguration() {}

	public static void setPacketReplyTimeout(int timeout) {
		replyTimeout = timeout;
	}

	public static int getPacketReplyTimeout() {
		return replyTimeout;
	}

	public static void setDefaultPingInterval(int seconds) {
		pingInterval = seconds;
	}

	public static int getPingInterval() {
		return pingInterval;
	}
}
