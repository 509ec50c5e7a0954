// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls.
// It keeps descriptions, candidates and flags in memory and moves no audio or video.
package org.webrtc;

public class SessionDescription {
	public enum Type {
		OFFER, PRANSWER, ANSWER
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
