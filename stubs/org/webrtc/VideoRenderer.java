// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls:
// the remote video renderer that WebRTCManager.getRemoteRender hands out from PeerClient. Nothing
// in the tree reads one, so it has no members.
package org.webrtc;

/**
 * WebRTC's VideoRenderer takes callbacks and hands on frames; this one is empty.
 */
public class VideoRenderer {
}
