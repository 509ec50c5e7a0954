// Stand-in for the vendor's modified XMPP client library: a presence stanza. Besides type, status,
// priority and mode it carries the vendor's binding and sharing fields (device id and password,
// auth level, invited uid, inviter's uid and nickname, device nickname), written as attributes.
package org.jivesoftware.smack.packet;

public class Presence extends Packet {
	private Type type;
	private String status;
	private int priority = Integer.MIN_VALUE;
	private Mode mode;
	private String deviceid;
	private String password;
	private RosterPacket.Auth auth;
	private String uid;
	private String inviteUid;
	private String inviteNickname;
	private String devNickname;

	public Presence(Type type) {
		setType(type);
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		setType(type);
		this.status = status;
		this.priority = priority;
		this.mode = mode;
	}

	public Type getType() {
		return type;
	}

	/**
	 * A null type becomes available here, whereas Smack's Presence throws NullPointerException;
	 * both constructors come through this method.
	 */
	public void setType(Type type) {
		this.type = type == null ? Type.available : type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Any int is kept here, and the four-argument constructor does not check it either; Smack's
	 * Presence rejects priorities outside -128 to 128 with IllegalArgumentException.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public boolean isAway() {
		return type == Type.available && (mode == Mode.away || mode == Mode.xa || mode == Mode.dnd);
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public RosterPacket.Auth getAuth() {
		return auth;
	}

	public void setAuth(RosterPacket.Auth auth) {
		this.auth = auth;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getInviteUid() {
		return inviteUid;
	}

	public void setInviteUid(String inviteUid) {
		this.inviteUid = inviteUid;
	}

	public String getInviteNickname() {
		return inviteNickname;
	}

	public void setInviteNickname(String inviteNickname) {
		this.inviteNickname = inviteNickname;
	}

	public String getDevNickname() {
		return devNickname;
	}

	public void setDevNickname(String devNickname) {
		this.devNickname = devNickname;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		buf.append(attributesXML());
		if (type != Type.available) buf.append(" type=\"").append(type).append('"');
		attribute(buf, "deviceid", deviceid);
		attribute(buf, "password", password);
		if (auth != null) attribute(buf, "auth", String.valueOf(auth.getValue()));
		attribute(buf, "uid", uid);
		attribute(buf, "inviteuid", inviteUid);
		attribute(buf, "invitenickname", inviteNickname);
		attribute(buf, "devnickname", devNickname);
		buf.append('>');
		if (status != null) buf.append("<status>").append(escape(status)).append("</status>");
		if (priority != Integer.MIN_VALUE) buf.append("<priority>").append(priority).append("</priority>");
		if (mode != null && mode != Mode.available) buf.append("<show>").append(mode).append("</show>");
		buf.append(extensionsXML()).append("</presence>");
		return buf.toString();
	}

	private static void attribute(StringBuilder buf, String name, String value) {
		if (value != null) buf.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}
}
