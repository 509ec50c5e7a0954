package net.alnetro.linkus.sdk.webrtc;

import java.util.ArrayList;

/**
 * The ICE information of a call, filled by PeerClient.getIceInfo: the ICE server URIs and the
 * remote candidates added so far.
 */
public final class IceInfo {
	/**
	 * Both lists are only appended to, so filling the same instance twice accumulates entries.
	 */
	public final ArrayList<String> iceServers = new ArrayList<String>();
	public final ArrayList<String> remoteCandidates = new ArrayList<String>();
}
