// Stand-in for the vendor's modified XMPP client library: a message stanza with a type and a body.
package org.jivesoftware.smack.packet;

public class Message extends Packet {
	private Type type = Type.normal;
	private String body;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// Null becomes normal here, unlike Smack, which throws IllegalArgumentException.
		this.type = type == null ? Type.normal : type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		buf.append(attributesXML()).append(" type=\"").append(type).append("\">");
		if (body != null) buf.append("<body>").append(escape(body)).append("</body>");
		buf.append(extensionsXML()).append("</message>");
		return buf.toString();
	}

	public enum Type {
		normal, chat, groupchat, headline, error
	}
}
