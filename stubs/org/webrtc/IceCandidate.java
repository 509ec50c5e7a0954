// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls.
// It keeps descriptions, candidates and flags in memory and moves no audio or video.
package org.webrtc;

public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}
}
