// Stand-in for the native WebRTC media engine: a plain stand-in with the members the SDK calls.
// It keeps descriptions, candidates and flags in memory and moves no audio or video.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}

	public final List<IceServer> iceServers;
	private SessionDescription localDescription, remoteDescription;
	private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
	private final List<IceCandidate> localCandidates = new ArrayList<IceCandidate>();
	private static int nextPort = 50000;
	private boolean closed;

	public PeerConnection(List<IceServer> iceServers) {
		this.iceServers = iceServers;
	}

	/**
	 * An offer naming the media this side sends and receives: a direction ("sendrecv", "sendonly",
	 * "recvonly") for audio and video, null for none.
	 */
	public SessionDescription createOffer(String audio, String video, boolean data) {
		return new SessionDescription(SessionDescription.Type.OFFER, sdp(audio, video, data));
	}

	/** An answer to the remote offer, or null while there is none. */
	public SessionDescription createAnswer(String audio, String video, boolean data) {
		if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER)
			return null;
		return new SessionDescription(SessionDescription.Type.ANSWER, sdp(audio, video, data));
	}

	private static String sdp(String audio, String video, boolean data) {
		StringBuilder sb = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		if (audio != null)
			sb.append("m=audio 9 RTP/SAVPF 102\r\na=mid:audio\r\na=" + audio + "\r\n");
		if (video != null)
			sb.append("m=video 9 RTP/SAVPF 100\r\na=mid:video\r\na=" + video + "\r\n");
		if (data)
			sb.append("m=application 9 DTLS/SCTP 5000\r\na=mid:data\r\n");
		return sb.toString();
	}

	/** Also gathers one host candidate on 127.0.0.1 per media line of the description. */
	public void setLocalDescription(SessionDescription sdp) {
		localDescription = sdp;
		localCandidates.clear();
		for (String line : sdp.description.split("\r?\n")) {
			if (line.startsWith("a=mid:"))
				localCandidates.add(new IceCandidate(line.substring(6), localCandidates.size(), "candidate:"
						+ (localCandidates.size() + 1) + " 1 udp 2122260223 127.0.0.1 " + (nextPort++) + " typ host"));
		}
	}

	/** The candidates gathered for the local description. */
	public List<IceCandidate> getLocalCandidates() {
		return localCandidates;
	}

	public void setRemoteDescription(SessionDescription sdp) {
		remoteDescription = sdp;
	}

	public SessionDescription getLocalDescription() {
		return localDescription;
	}

	public SessionDescription getRemoteDescription() {
		return remoteDescription;
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		if (closed || remoteDescription == null)
			return false;
		remoteCandidates.add(candidate);
		return true;
	}

	public List<IceCandidate> getRemoteCandidates() {
		return remoteCandidates;
	}

	public void close() {
		closed = true;
	}
}
