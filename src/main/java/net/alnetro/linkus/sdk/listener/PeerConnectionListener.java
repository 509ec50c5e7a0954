package net.alnetro.linkus.sdk.listener;

import org.webrtc.SessionDescription;

/**
 * Events of the peer connection of a call.
 */
public interface PeerConnectionListener {
	/** The local offer or answer has been created and set. */
	public void onLocalDescription(SessionDescription sdp);

	/**
	 * PeerClient.close calls this after closing its peer connection, and only when a listener is
	 * set.
	 */
	public void onPeerConnectionClosed();
}
