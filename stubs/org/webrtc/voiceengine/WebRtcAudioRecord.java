// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls.
// It keeps descriptions, candidates and flags in memory and moves no audio or video.
package org.webrtc.voiceengine;

/** Audio record side: microphoneMute is "microphone muted". */
public class WebRtcAudioRecord {
	/**
	 * Public here; in WebRTC it is private and set through setMicrophoneMute.
	 */
	public static volatile boolean microphoneMute;
}
