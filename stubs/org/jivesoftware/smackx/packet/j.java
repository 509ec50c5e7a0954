// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: the type
// WebRTCCallbacks.createPacket returns. Nothing in the SDK creates or reads one, so it has no
// members.
package org.jivesoftware.smackx.packet;

public class j {
}
