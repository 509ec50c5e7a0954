/*
 * Runs call signalling for a WebRTC session over XMPP chat messages, using a state machine and
 * passing events to registered listeners. The send methods build a chat message carrying a
 * WebRTCPacketExtension addressed to remoteJid and move the state. processPacket reads the action
 * attribute of incoming messages and, depending on the state, advances it and calls listener hooks
 * that build the peer connection, create offers or answers, and apply remote descriptions and
 * candidates. A caller goes INIT, CALLING, CALLED, PEER, and a callee goes INIT, SIGNALING,
 * SIGNALED, PEER; session holds the media, constraint and ICE server settings that listeners read
 * through getSession.
 */
package net.alnetro.linkus.sdk.webrtc;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.WebRTCEventListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;
import net.alnetro.linkus.sdk.manager.ConnectionManager;
import net.alnetro.linkus.sdk.webrtc.config.ConstraintsConfig;
import net.alnetro.linkus.sdk.webrtc.config.MediaConfig;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class WebrtcXmppClient implements ConnectionListener, PacketListener {

	/**
	 * WebRTC 连接过程中 所用的状态机
	 */
	enum ClientState {
		STATE_UNKOWN, // 未知状态
		STATE_INIT, // 初始化状态，可发送呼叫信令
		STATE_CALLING, // 发起呼叫
		STATE_CALLED, // 呼叫已被接受
		/**
		 * Entered by the callee when a call message arrives; sendAccept and sendReject act only in
		 * this state.
		 */
		STATE_SIGNALING,
		STATE_SIGNALED,// 已发送接受消息
		STATE_PEER, // 创建peerconnection并设置offer/answer
		STATE_MEDIA,
	}

	private ListenerList<WebRTCEventListener> listeners = new ListenerList<WebRTCEventListener>();// 监听器注册列表
	/**
	 * Starts at STATE_INIT from the constructor; it decides which incoming actions are acted on
	 * and which send methods go ahead.
	 */
	private ClientState state;// 当前状态机所在的阶段
	/**
	 * Set by sendCall or by an incoming call and cleared on bye, reject, close or error; every
	 * outgoing message is addressed to it and isFromRemote checks senders against it.
	 */
	private String remoteJid;// 远程主机的id
	/**
	 * One shared object: the setters below change its fields in place, so a holder of getSession()
	 * sees later changes.
	 */
	private RtcConfig session;// webrtc会话默认配置

	public WebrtcXmppClient() {
		setState(ClientState.STATE_INIT);
		// Default session has the data channel off, default media and constraint configs, and a
		// single TURN server built by buildTurnServers.
		session = new RtcConfig(false, new MediaConfig(), new ConstraintsConfig(), buildTurnServers("turn.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
	}

	@Override
	public final void processPacket(Packet paramPacket) {
		// Messages with a delayed-delivery stamp (urn:xmpp:delay, as on offline messages) are
		// dropped, so a stored old call or bye cannot drive the state machine.
		org.jivesoftware.smackx.packet.DelayInformation delay = (org.jivesoftware.smackx.packet.DelayInformation) paramPacket.getExtension("delay", "urn:xmpp:delay");
		if (delay != null) {
			Log.d("WebrtcXmppClient", "msg is a delay message ");
			return;
		}

		Message message = (Message) paramPacket;

		WebRTCPacketExtension webRTCPacketExtension = (WebRTCPacketExtension) message.getExtension("webrtc", "http://webrtc.org/xmpp");
		String action = webRTCPacketExtension.getAttribute("action");
		if (TextUtils.isEmpty(action)) {
			return;
		}
		// Only a call may come from an unknown sender; every other action must come from
		// remoteJid, by full JID or by bare JID ignoring case, and is dropped when remoteJid is
		// null. Example: with remoteJid alice@host/phone, an offer from ALICE@host/tablet passes,
		// while one from bob@host is dropped.
		if (!"call".equals(action) && !isFromRemote(message.getFrom())) {
			Log.d("WebrtcXmppClient", "ignore " + action + " msg from " + message.getFrom());
			return;
		}
			// A call is handled whatever the current state: the sender becomes remoteJid, the
			// state becomes SIGNALING, and listeners get onCallComing so the app can answer with
			// sendAccept or sendReject.
			if ("call".equals(action)) {
				remoteJid = message.getFrom();
				setState(ClientState.STATE_SIGNALING);
				for (WebRTCEventListener listener : listeners) listener.onCallComing(message.getFrom());
			} else if ("accept".equals(action)) {
				Log.d("WebrtcXmppClient", "handler accept msg ");
				switch (state) {
				// Only the caller, waiting in CALLING after sendCall, acts on accept: it passes
				// through CALLED, lets listeners build the peer connection, then enters PEER and
				// asks them to create the offer.
				case STATE_CALLING:
					// 发起者收到接受提醒，双方开始发送offer/answer
					setState(ClientState.STATE_CALLED);
					session = getSession();
					notifyInitPeerConnection();
					Log.d("WebrtcXmppClient", "handler accept msg ");
					setState(ClientState.STATE_PEER);
					for (WebRTCEventListener observer : listeners) {
						observer.onCreateOffer();
					}
					break;
				default:
					break;
				}
				Log.d("WebrtcXmppClient", "handler accept msg end ");
			} else if ("reject".equals(action)) {
				switch (state) {
				// Reject only matters while our call is pending; listeners get onReject with the
				// state already INIT but remoteJid still set, and it is cleared afterwards.
				case STATE_CALLING:
					// 发起者收到拒绝提醒
					setState(ClientState.STATE_INIT);
					for (WebRTCEventListener observer : listeners) {
						observer.onReject();
					}

					remoteJid = null;
					break;
				default:
					break;
				}
			} else if ("offer".equals(action)) {
				switch (state) {
				// Callee path, after sendAccept left us in SIGNALED: the peer connection is
				// initialised before the offer's sdp is applied as remote description, and only
				// then are listeners asked for an answer; offers in other states are ignored.
				case STATE_SIGNALED:// 收到offer信令消息，被叫方设置offer
					SessionDescription.Type type = SessionDescription.Type.OFFER;
					SessionDescription offerSdp = new SessionDescription(type, webRTCPacketExtension.getAttribute("sdp"));
					session = getSession();
					notifyInitPeerConnection();
					setState(ClientState.STATE_PEER);
					notifyRemoteDescription(offerSdp);

					for (WebRTCEventListener observer : listeners) {
						observer.onCreateAnswer();
					}
					break;
				}

			} else if ("answer".equals(action)) {
				switch (state) {
				// Caller path: the answer's sdp is applied in PEER, the normal case, or in CALLED;
				// any other state ignores it.
				case STATE_PEER:// 收到answer信令消息，主叫方设置answer
				case STATE_CALLED:
					SessionDescription.Type type = SessionDescription.Type.ANSWER;
					notifyRemoteDescription(new SessionDescription(type, webRTCPacketExtension.getAttribute("sdp")));
					break;
				}
			} else if ("candidate".equals(action)) {
				String candiId = null;
				switch (state) {
				case STATE_PEER:// 收到candidate信息，双发设置candidate
				case STATE_CALLED:
					// The label is the media line index: 0 maps to sdpMid audio, 1 to video,
					// anything else to data, so label 1 gives IceCandidate("video", 1, candidate).
					// Candidates are passed on only in PEER or CALLED.
					if (webRTCPacketExtension.getAttribute("label").equals("0")) {
						candiId = "audio";
					} else if (webRTCPacketExtension.getAttribute("label").equals("1")) {
						candiId = "video";
					} else {
						candiId = "data";
					}

					IceCandidate candidate = new IceCandidate(candiId, Integer.parseInt(webRTCPacketExtension.getAttribute("label")),
							webRTCPacketExtension.getAttribute("candidate"));
					for (WebRTCEventListener observer : listeners) {
						observer.onRemoteIceCandidate(candidate);
					}
					break;
				}

			} else if ("bye".equals(action)) {
				// A bye from the peer ends the call from any state.
				remoteJid = null;
				setState(ClientState.STATE_INIT);
				for (WebRTCEventListener observer : listeners) {
					observer.onChannelClose();
				}
			}
	}

	/**
	 * Reconnection events are not acted on; call state is left as it is.
	 */
	@Override
	public final void reconnectionSuccessful() {

	}

	@Override
	public final void reconnectionFailed(Exception paramException) {

	}

	@Override
	public final void reconnectingIn(int seconds) {

	}

	@Override
	public final void connectionClosedOnError(Exception e) {
		// An error clears remoteJid and reports onChannelError, but unlike connectionClosed it
		// leaves the state unchanged.
		handleError("handler error " + e.getMessage());
	}

	@Override
	public final void connectionClosed() {
		// A normal close ends any call: back to INIT with no peer, and listeners get
		// onChannelClose as for a bye.
		setState(ClientState.STATE_INIT);
		remoteJid = null;
		for (WebRTCEventListener observer : listeners) {
			observer.onChannelClose();
		}
	}

	public final void addListener(WebRTCEventListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(WebRTCEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends from different threads go one at a time through this object's lock; a LinkusException
	 * from ConnectionManager propagates to the send methods' callers.
	 */
	private synchronized void sendMessage(Message message) throws LinkusException {
		ConnectionManager.sendPacket(message);
	}

	private synchronized ClientState getState() {
		return state;
	}

	private synchronized void setState(ClientState state) {
		this.state = state;
	}

	/**
	 * Callee refusing an incoming call; outside SIGNALING it only logs. errorCode travels as
	 * decimal text, so 3 becomes "3". The state returns to INIT only after the send succeeds; if
	 * sendMessage throws it stays SIGNALING.
	 */
	public final void sendReject(int errorCode) throws LinkusException {
		if (getState() == ClientState.STATE_SIGNALING) {
			Log.d("WebrtcXmppClient", "sendRejectMsg ");
			Message message = new Message();
			message.setTo(remoteJid);
			message.setType(Message.Type.chat);
			WebRTCPacketExtension extension = new WebRTCPacketExtension();
			extension.setAttribute("action", "reject");
			extension.setAttribute("errorcode", String.valueOf(errorCode));
			message.addExtension(extension);
			sendMessage(message);

			setState(ClientState.STATE_INIT);
		} else {
			Log.d("WebrtcXmppClient", "sendRejectMsg invaild state " + getState().toString());
		}
	}

	/**
	 * Callee accepting; SIGNALED is where processPacket waits for the caller's offer. If sending
	 * throws, the state stays SIGNALING so the call can still be accepted or rejected.
	 */
	public final void sendAccept() throws LinkusException {
		if (getState() == ClientState.STATE_SIGNALING) {
			Log.d("WebrtcXmppClient", "sendAcceptMsg ");
			Message message = new Message();
			message.setTo(remoteJid);
			message.setType(Message.Type.chat);
			WebRTCPacketExtension extension = new WebRTCPacketExtension();
			extension.setAttribute("action", "accept");
			message.addExtension(extension);
			sendMessage(message);

			setState(ClientState.STATE_SIGNALED);
		} else {
			Log.d("WebrtcXmppClient", "sendAcceptMsg invaild state " + getState().toString());
		}
	}

	/**
	 * Starts an outgoing call; unlike accept and reject it throws LinkusException with
	 * invalid_state when not in INIT. remoteJid is set before sending, so if sendMessage throws it
	 * keeps id while the state stays INIT.
	 */
	public final void sendCall(String id) throws LinkusException {
		if (getState() != ClientState.STATE_INIT) {
			Log.d("WebrtcXmppClient", "sendCallMsg invaild state " + getState().toString());
			throw new LinkusException(LinkusException.invalid_state, "Send Call Msg Error, Device invalid state " + getState().toString());
		}
		Log.d("WebrtcXmppClient", "sendCallMsg ");
		remoteJid = id;
		Message message = new Message();
		message.setTo(remoteJid);
		message.setType(Message.Type.chat);
		WebRTCPacketExtension extension = new WebRTCPacketExtension();
		extension.setAttribute("action", "call");
		message.addExtension(extension);

		sendMessage(message);
		// CALLING is the state in which processPacket acts on accept or reject from this peer.
		setState(ClientState.STATE_CALLING);

	}

	/**
	 * Sends the call's offer or answer ("sdp") or a local candidate ("label", "candidate") to the
	 * remote peer, in the form processPacket reads them.
	 */
	final void sendSignal(WebRTCPacketExtension extension) throws LinkusException {
		// No state check is made; the message goes to whatever remoteJid currently holds.
		Message message = new Message();
		message.setTo(remoteJid);
		message.setType(Message.Type.chat);
		message.addExtension(extension);
		sendMessage(message);
	}

	public final void sendBye() throws LinkusException {
		// Bye is sent only when the state is not INIT. State and remoteJid are reset before
		// sending, so the local side is back in INIT even if sendMessage throws; the message was
		// addressed first, so clearing remoteJid does not affect it.
		if (state != ClientState.STATE_INIT) {
			Message message = new Message();
			message.setTo(remoteJid);
			message.setType(Message.Type.chat);

			WebRTCPacketExtension extension = new WebRTCPacketExtension();
			extension.setAttribute("action", "bye");
			message.addExtension(extension);

			setState(ClientState.STATE_INIT);
			remoteJid = null;

			sendMessage(message);
		}
	}

	private boolean isFromRemote(String from) {
		String peer = remoteJid;
		if (peer == null || from == null) {
			return false;
		}
		if (peer.equals(from)) {
			return true;
		}
		// Bare-JID fallback lets a peer answering from another resource, or with different letter
		// case, still match.
		return bareJid(peer).equalsIgnoreCase(bareJid(from));
	}

	/**
	 * Drops the resource after the first '/', so alice@host/phone gives alice@host; a JID without
	 * '/' is returned whole.
	 */
	private static String bareJid(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	private void notifyInitPeerConnection() {
		for (WebRTCEventListener listener : listeners) {
			listener.onInitPeerConnection();
		}
	}

	private void notifyRemoteDescription(SessionDescription description) {
		for (WebRTCEventListener listener : listeners) {
			listener.onRemoteDescription(description);
		}
	}

	private void handleError(String message) {
		remoteJid = null;
		for (WebRTCEventListener listener : listeners) {
			listener.onChannelError(message);
		}
	}

	/**
	 * Replaces the whole ICE server list with a single TURN entry; url is host:port without a
	 * scheme, since buildTurnServers adds the turn: prefix.
	 */
	public final void setTurnServer(String url, String name, String password) {
		session.iceServers = buildTurnServers(url, name, password);
	}

	public final void setVideoConfig(MediaConfig video) {
		session.mediaConfig = video;
	}

	public final void setAudioConfig(ConstraintsConfig audio) {
		session.constraintsConfig = audio;
	}

	public final void setEnabled(boolean enabled) {
		// does not change the session
	}

	public final void setSendEnabled(boolean dataChannelEnabled) {
		this.session.dataChannelEnabled = dataChannelEnabled;
	}

	/**
	 * Returns the live session object itself, so callers see later setter changes and their own
	 * edits reach this client.
	 */
	public final RtcConfig getSession() {
		return this.session;
	}

	private static LinkedList<PeerConnection.IceServer> buildTurnServers(String address, String name, String passwd) {
		LinkedList<PeerConnection.IceServer> temp = new LinkedList<PeerConnection.IceServer>();
		temp.add(new PeerConnection.IceServer("turn:" + address, name, passwd));
		return temp;
	}
}
