// Stand-in for the vendor's modified XMPP client library: the reply timeout (a(int) sets it in
// milliseconds, b() reads it) and the ping interval (b(int), in seconds).
package org.jivesoftware.smack;

public final class SmackConfiguration {
	private static volatile int replyTimeout = 5000;
	private static volatile int pingInterval = 1800;

	private SmackConfiguration() {}

	public static void a(int timeout) {
		replyTimeout = timeout;
	}

	public static int b() {
		return replyTimeout;
	}

	public static void b(int seconds) {
		pingInterval = seconds;
	}

	public static int getPingInterval() {
		return pingInterval;
	}
}
