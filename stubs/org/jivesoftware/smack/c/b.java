// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: the packet
// type onboard.PacketHandler.handlePacket takes. Nothing in the SDK creates or reads one, so it has
// no members.
package org.jivesoftware.smack.c;

public class b {
}
