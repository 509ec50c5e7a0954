// Stand-in for the vendor's modified XMPP client library: a failed XMPP operation, with the
// server's error when there was one.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {
	private final XMPPError error;

	public XMPPException(String message) {
		this(message, (XMPPError) null);
	}

	public XMPPException(String message, XMPPError error) {
		super(message);
		this.error = error;
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
		this.error = null;
	}

	public XMPPError getXMPPError() {
		return error;
	}
}
