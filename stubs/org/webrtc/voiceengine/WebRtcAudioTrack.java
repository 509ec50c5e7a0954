// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls.
// It keeps descriptions, candidates and flags in memory and moves no audio or video.
package org.webrtc.voiceengine;

/** Audio play side: speakerMute is true while the earpiece, not the speaker, plays. */
public class WebRtcAudioTrack {
	/**
	 * Public here; in WebRTC it is private and set through setSpeakerMute.
	 */
	public static volatile boolean speakerMute;
}
