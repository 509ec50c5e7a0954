// Stand-in for the vendor's modified XMPP client library, under the vendor's short name: the
// remote video render that WebRTCManager.getRemoteRender hands out from PeerClient. Nothing in the
// tree reads one, so it has no members.
package org.jivesoftware.smackx.bytestreams;

public class a {
}
