// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: the
// vendor's connection configuration with its setters.
package org.jivesoftware.smack;

public class c_2 extends ConnectionConfiguration {
	public c_2(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}

	/** The language (locale) announced on the stream. */
	public void a(String language) {
		this.language = language;
	}

	/** Whether stanzas are logged. */
	public void d(boolean debuggerEnabled) {
		this.debuggerEnabled = debuggerEnabled;
	}

	/** Whether SASL authentication is used (the only login the stand-in has). */
	public void c(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}

	public void a(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	/** Whether stream compression is asked for (the stand-in has none). */
	public void e(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	/** Whether an available presence is sent at login. */
	public void f(boolean sendPresence) {
		this.sendPresence = sendPresence;
	}
}
