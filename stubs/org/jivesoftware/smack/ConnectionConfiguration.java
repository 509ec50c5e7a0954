// Stand-in for the vendor's modified XMPP client library: where and how the connection connects.
// The vendor's setters are on its subclass c_2.
package org.jivesoftware.smack;

public class ConnectionConfiguration {
	String host;
	int port;
	String serviceName;
	String language;
	boolean debuggerEnabled;
	boolean saslAuthenticationEnabled = true;
	boolean compressionEnabled;
	boolean sendPresence = true;
	SecurityMode securityMode = SecurityMode.enabled;

	public ConnectionConfiguration(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Kept but not acted on: the stand-in speaks plain XMPP without TLS, and the cloud stand-in
	 * offers no TLS (it listens on 127.0.0.1 only).
	 */
	public enum SecurityMode {
		required, enabled, disabled
	}
}
