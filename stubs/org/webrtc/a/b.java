// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls.
// It keeps descriptions, candidates and flags in memory and moves no audio or video.
package org.webrtc.a;

/** Audio play side: a is true while the earpiece, not the speaker, plays. */
public class b {
	public static volatile boolean a;
}
