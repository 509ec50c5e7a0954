// Stand-in for the vendor's modified XMPP client library: the error of a stanza, with its numeric
// code and its text.
package org.jivesoftware.smack.packet;

public class XMPPError {
	private final int code;
	private final String message;

	public XMPPError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/** The error code, e.g. 401 or 503. */
	public int getCode() {
		return code;
	}

	/** The error text. */
	public String getMessage() {
		return message;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<error code=\"").append(code).append("\">");
		if (message != null) buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">").append(Packet.escape(message)).append("</text>");
		return buf.append("</error>").toString();
	}
}
