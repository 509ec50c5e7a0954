// Stand-in for the vendor's modified XMPP client library: the base of every stanza (id, addresses,
// error, extensions). Written from the SDK's calls; see README "Stand-ins".
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing stops two callers that reach the same packet from both seeing a null id, each taking a
 * fresh one and writing it back, so one of them ends up holding an id the packet no longer has.
 */
public abstract class Packet {
	private static final String prefix = Long.toHexString(System.nanoTime() & 0xfffffL) + "-";
	private static long counter = 0;

	private String packetID;
	private String to;
	private String from;
	private XMPPError error;
	private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

	private static synchronized String nextID() {
		return prefix + (counter++);
	}

	public String getPacketID() {
		if (packetID == null) packetID = nextID();
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	/**
	 * A null element name matches nothing in this stub, whereas Smack's Packet takes it to mean
	 * any element in the namespace; a null namespace gives null in both.
	 */
	public PacketExtension getExtension(String elementName, String namespace) {
		for (PacketExtension ext : extensions) {
			if (ext.getElementName().equals(elementName) && ext.getNamespace().equals(namespace)) return ext;
		}
		return null;
	}

	public void addExtension(PacketExtension extension) {
		extensions.add(extension);
	}

	public abstract String toXML();

	/** The id, to and from attributes of the stanza's start tag. */
	protected String attributesXML() {
		StringBuilder buf = new StringBuilder();
		buf.append(" id=\"").append(escape(getPacketID())).append('"');
		if (to != null) buf.append(" to=\"").append(escape(to)).append('"');
		if (from != null) buf.append(" from=\"").append(escape(from)).append('"');
		return buf.toString();
	}

	/** The extensions and the error, written before the stanza's end tag. */
	protected String extensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (PacketExtension ext : extensions) buf.append(ext.toXML());
		if (error != null) buf.append(error.toXML());
		return buf.toString();
	}

	static String escape(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
