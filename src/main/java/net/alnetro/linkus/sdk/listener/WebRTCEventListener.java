/*
 * Callbacks for a WebRTC call's signaling: peer connection setup, an incoming call and rejection,
 * offer and answer creation, remote session descriptions and ICE candidates, and channel error or
 * close.
 */
package net.alnetro.linkus.sdk.listener;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface WebRTCEventListener {

    public void onInitPeerConnection();

    public void onCallComing(String userId);

    public void onReject();

    public void onCreateOffer();

    public void onCreateAnswer();

    public void onRemoteDescription(SessionDescription sdp);

    public void onRemoteIceCandidate(IceCandidate candidate);

    public void onChannelError(String string);

    public void onChannelClose();

}
