// Stand-in for the vendor's modified XMPP client library: SASL PLAIN login, and the failure the
// server sends, either to a login (not-authorized) or later to a session another login of the same
// account replaces (kickout).
package org.jivesoftware.smack.sasl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jivesoftware.smack.packet.Packet;

public class SASLMechanism {
	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

	/** The auth element of a PLAIN login. */
	public static String plainAuth(String username, String password) {
		String plain = "\0" + username + "\0" + password;
		return "<auth xmlns=\"" + NAMESPACE + "\" mechanism=\"PLAIN\">"
				+ Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>";
	}

	public static class Success extends Packet {
		private final String uid;
		private final String token;

		public Success(String uid, String token) {
			this.uid = uid;
			this.token = token;
		}

		public String getUid() {
			return uid;
		}

		public String getToken() {
			return token;
		}

		@Override
		public String toXML() {
			return "<success xmlns=\"" + NAMESPACE + "\"/>";
		}
	}

	public static class Failure extends Packet {
		private final String condition;

		public Failure(String condition) {
			this.condition = condition;
		}

		public String getCondition() {
			return condition;
		}

		@Override
		public String toXML() {
			return "<failure xmlns=\"" + NAMESPACE + "\"><" + condition + "/></failure>";
		}
	}
}
