/*
 * Wraps one PeerConnection built from the ICE servers in the signaling client's session config.
 * createOffer and createAnswer derive direction strings from that config, then setLocal sets the
 * description, sends it and each local candidate as WebRTCPacketExtension signals through
 * WebrtcXmppClient, and tells the listener. The remote side is fed in through setRemoteDescription
 * and addRemoteIceCandidate. The video view, renderer and picture rectangles are static, so all
 * instances share them.
 */
package net.alnetro.linkus.sdk.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.PeerConnectionListener;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

/**
 * The peer connection of one call, set up from the signaling client's session settings.
 */
public final class PeerClient {

	/**
	 * Static, so setting the view for one call sets it for every PeerClient.
	 */
	private static GLSurfaceView videoView;
	private static VideoRenderer remoteRender;
	/** x, y, width, height of the local and the remote picture. */
	private static int[] localViewRect, remoteViewRect;

	private final Context context;
	private final WebrtcXmppClient signaling;
	private final RtcConfig config;
	private final PeerConnection peerConnection;
	private PeerConnectionListener listener;
	private WebRTCCallbacks fileTransNotify;
	private String fileMimeTypes;
	private int fileSize;
	private String fileMd5;
	private int filePeerId;

	public PeerClient(Context context, WebrtcXmppClient signaling, PeerConnectionListener listener) {
		this.context = context;
		this.signaling = signaling;
		this.config = signaling.getSession();
		this.listener = listener;
		// The session config is read once here; later changes to it reach the connection only
		// through the fields read in createOffer and createAnswer.
		this.peerConnection = new PeerConnection(config.iceServers);
	}

	public void setPeerConnectionListener(PeerConnectionListener listener) {
		this.listener = listener;
	}

	public void createOffer() {
		// Two direction strings, from constraintsConfig and from mediaConfig, plus the data
		// channel flag.
		setLocal(peerConnection.createOffer(direction(config.constraintsConfig.send, config.constraintsConfig.recv),
				direction(config.mediaConfig.send, config.mediaConfig.recv), config.dataChannelEnabled));
	}

	public void createAnswer() {
		setLocal(peerConnection.createAnswer(direction(config.constraintsConfig.send, config.constraintsConfig.recv),
				direction(config.mediaConfig.send, config.mediaConfig.recv), config.dataChannelEnabled));
	}

	/** The SDP direction of a medium from the config's "true"/"false" texts, null when neither. */
	private static String direction(String send, String recv) {
		boolean s = Boolean.parseBoolean(send), r = Boolean.parseBoolean(recv);
		// parseBoolean is false for null or anything but "true" in any case: "true"/"false" gives
		// "sendonly", "false"/"true" gives "recvonly", "false"/"false" gives null.
		return s && r ? "sendrecv" : s ? "sendonly" : r ? "recvonly" : null;
	}

	/** Sets the local offer or answer and sends it to the remote peer, then the local candidates. */
	private void setLocal(SessionDescription sdp) {
		// With no description nothing is set, sent or reported.
		if (sdp == null)
			return;
		peerConnection.setLocalDescription(sdp);
		try {
			// OFFER gives "offer", any other type "answer"; candidates go after the description,
			// one signal each with the m-line index as label. A send failure is logged and skips
			// the rest, but the listener is still told.
			signaling.sendSignal(signal(sdp.type == SessionDescription.Type.OFFER ? "offer" : "answer", "sdp", sdp.description));
			for (IceCandidate candidate : peerConnection.getLocalCandidates())
				signaling.sendSignal(signal("candidate", "label", String.valueOf(candidate.sdpMLineIndex), "candidate", candidate.sdp));
		} catch (LinkusException e) {
			Log.w("PeerClient", "signal not sent: " + e.getMessage());
		}
		if (listener != null)
			listener.onLocalDescription(sdp);
	}

	private static WebRTCPacketExtension signal(String action, String... namesAndValues) {
		WebRTCPacketExtension extension = new WebRTCPacketExtension();
		extension.setAttribute("action", action);
		// Arguments go in name, value pairs: signal("candidate", "label", "0", "candidate", sdp)
		// sets action, label and candidate.
		for (int i = 0; i < namesAndValues.length; i += 2)
			extension.setAttribute(namesAndValues[i], namesAndValues[i + 1]);
		return extension;
	}

	public void setRemoteDescription(SessionDescription sdp) {
		peerConnection.setRemoteDescription(sdp);
	}

	public void addRemoteIceCandidate(IceCandidate candidate) {
		peerConnection.addIceCandidate(candidate);
	}

	/** HD when the configured video is 720 lines or more ("1280 x 720"). */
	public boolean isHDVideo() {
		String resolution = config.mediaConfig == null ? null : config.mediaConfig.resolution;
		if (resolution == null || resolution.indexOf('x') < 0)
			return false;
		try {
			// "1280 x 720" trims to "720" and gives true; "640x480" gives false, as does text
			// after the x that is no number.
			return Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1).trim()) >= 720;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void onResume() {
		if (videoView != null)
			videoView.onResume();
	}

	public void onPause() {
		if (videoView != null)
			videoView.onPause();
	}

	public static void setVideoView(GLSurfaceView view) {
		videoView = view;
		// A new renderer each time a view is set; a null view clears both.
		remoteRender = view == null ? null : new VideoRenderer();
	}

	public static VideoRenderer getRemoteRender() {
		return remoteRender;
	}

	public static void updateLocalView(int x, int y, int width, int height) {
		localViewRect = new int[] { x, y, width, height };
	}

	public static void updateRemoteView(int x, int y, int width, int height) {
		remoteViewRect = new int[] { x, y, width, height };
	}

	public void close() {
		peerConnection.close();
		if (listener != null)
			listener.onPeerConnectionClosed();
	}

	public void setP2pFileInfo(String mimeTypes, int filesize, String md5, int peerid) {
		this.fileMimeTypes = mimeTypes;
		this.fileSize = filesize;
		this.fileMd5 = md5;
		this.filePeerId = peerid;
	}

	public void setFileTransNotify(WebRTCCallbacks fileTransNotify) {
		this.fileTransNotify = fileTransNotify;
	}

	/**
	 * The last remote picture; null while no frame has arrived (the media engine stand-in decodes
	 * none).
	 */
	public Bitmap screenshot() {
		return null;
	}

	public boolean getIceInfo(IceInfo body) {
		// Appends to the caller's lists without clearing them, and always answers true.
		for (PeerConnection.IceServer server : peerConnection.iceServers)
			body.iceServers.add(server.uri);
		for (IceCandidate candidate : peerConnection.getRemoteCandidates())
			body.remoteCandidates.add(candidate.sdp);
		return true;
	}
}
