// Stand-in for the vendor's modified XMPP client library: an info/query stanza whose child element
// comes from getChildElementXML().
package org.jivesoftware.smack.packet;

public abstract class IQ extends Packet {
	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type == null ? Type.GET : type;
	}

	/** The query element inside the iq, or null for none. */
	public abstract String getChildElementXML();

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<iq");
		buf.append(attributesXML()).append(" type=\"").append(type).append("\">");
		String child = getChildElementXML();
		if (child != null) buf.append(child);
		buf.append(extensionsXML()).append("</iq>");
		return buf.toString();
	}

	public enum Type {
		GET, SET, RESULT, ERROR;

		@Override
		public String toString() {
			return name().toLowerCase();
		}

		public static Type fromString(String type) {
			// An unknown name throws IllegalArgumentException here, unlike Smack, which returns
			// null.
			return type == null ? null : valueOf(type.toUpperCase());
		}
	}
}
