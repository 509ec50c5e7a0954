// Stand-in for the vendor's modified XMPP client library: where and how the connection connects,
// with the setters the SDK calls.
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

	/** The language (locale) announced on the stream. */
	public void setLanguage(String language) {
		this.language = language;
	}

	/** Whether stanzas are logged. */
	public void setDebuggerEnabled(boolean debuggerEnabled) {
		this.debuggerEnabled = debuggerEnabled;
	}

	/** Whether SASL authentication is used (the only login the stand-in has). */
	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	/** Whether stream compression is asked for (the stand-in has none). */
	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	/** Whether an available presence is sent at login. */
	public void setSendPresence(boolean sendPresence) {
		this.sendPresence = sendPresence;
	}

	/**
	 * Kept but not acted on: the stand-in speaks plain XMPP without TLS, and the cloud stand-in
	 * offers no TLS (it listens on 127.0.0.1 only).
	 */
	public enum SecurityMode {
		required, enabled, disabled
	}
}
