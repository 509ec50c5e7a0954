// Stand-in for the vendor's IP camera (device type 7): a simulated camera that the cloud stand-in
// routes stanzas to like a strip (Cloud.addCamera). It takes part in a WebRTC call over the
// <webrtc xmlns="http://webrtc.org/xmpp"> chat messages (call, accept or reject, offer, answer,
// candidates, bye) with the media engine stand-in's PeerConnection, can call a user itself, keeps
// its IPC.* settings and the recordings on its micro card, and answers them over CWMP
// (GetParameterValues, SetParameterValues, IPC.MCard.FileList?<start s>:<count>, DataTransferReq).
// Other CWMP RPCs go to the strip side (device info, reboot, ...).
package standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class Camera extends Strip {
	public static final int DEVICE_TYPE = 7;
	private static final String WEBRTC = "http://webrtc.org/xmpp";
	private static final String FILE_LIST = "IPC.MCard.FileList?";

	public enum State {
		IDLE, CALLING, RINGING, CONNECTING, CONNECTED
	}

	/** When false, a call is rejected with rejectCode. */
	public volatile boolean acceptCalls = true;
	public volatile int rejectCode = 1;
	/** Start times in seconds of the recordings on the micro card. */
	public final List<Long> recordings = new CopyOnWriteArrayList<>();

	/** Milliseconds before the camera's call signals leave. */
	public static final int LATENCY = 50;
	private static final ExecutorService SIGNALS = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "camera signals");
		thread.setDaemon(true);
		return thread;
	});

	private final Map<String, String> settings = new LinkedHashMap<>();
	private Consumer<String> out = s -> {};
	private State state = State.IDLE;
	private String peer;
	private PeerConnection connection;
	private String lastReject;

	public Camera(String deviceId, String password) {
		super(deviceId, password, String.valueOf(DEVICE_TYPE));
		String[] defaults = { "IPC.P2P.TransferType", "0", "IPC.Video.Resolution", "1280x720", "IPC.Video.QualityLevel", "3",
				"IPC.Video.QualityMode", "0", "IPC.Video.Framerate", "25", "IPC.Video.Bitrate", "1024", "IPC.DNSwitch.Mode", "0",
				"IPC.Video.MirroFlipMode", "0", "IPC.Video.Enable", "1", "IPC.Speaker.Enable", "1", "IPC.Speaker.Mute", "0",
				"IPC.Speaker.VoiceReminder", "0", "IPC.Speaker.Volume", "50", "IPC.Audio.Enable", "1", "IPC.Audio.Mute", "0",
				"IPC.Audio.Volume", "50", "IPC.MCard.TotalSize", "31457280", "IPC.MCard.FreeSize", "31457280", "IPC.HW.Led", "1",
				"IPC.MD.Schedule", "0", "IPC.MD.Threshold", "50", "IPC.MD.Margin", "0", "IPC.MD.TriggerAction", "0" };
		for (int i = 0; i < defaults.length; i += 2)
			settings.put(defaults[i], defaults[i + 1]);
	}

	@Override
	public void setSink(Consumer<String> sink) {
		super.setSink(sink);
		out = sink;
	}

	public synchronized String setting(String name) {
		return settings.get(name);
	}

	public synchronized State state() {
		return state;
	}

	/** The peer connection of the current or last call, or null. */
	public synchronized PeerConnection connection() {
		return connection;
	}

	/** The error code of the last reject a user sent, or null. */
	public synchronized String lastReject() {
		return lastReject;
	}

	/** Calls a user (a full or bare address). */
	public synchronized void call(String user) {
		peer = user;
		state = State.CALLING;
		out.accept(signal(peer, "call"));
	}

	/** Ends the call from the camera's side. */
	public synchronized void hangup() {
		if (peer != null)
			out.accept(signal(peer, "bye"));
		end();
	}

	@Override
	public synchronized List<String> handle(String stanzaXml) {
		List<String> answers = new ArrayList<>();
		Element stanza;
		try {
			stanza = Element.parse(stanzaXml);
		} catch (Exception e) {
			return answers;
		}
		Element query = stanza.children.isEmpty() ? null : stanza.children.get(0);
		Element rpc = query == null || query.children.isEmpty() ? null : query.children.get(0);
		if (!online) {
			return answers;
		} else if ("message".equals(stanza.name) && query != null && WEBRTC.equals(query.namespace)) {
			List<String> signals = new ArrayList<>();
			signalled(stanza.attr("from"), query, signals);
			later(signals);
		} else if ("iq".equals(stanza.name) && rpc != null && ownsRpc(rpc)) {
			answers.add("<iq type=\"result\" id=\"" + esc(stanza.attr("id")) + "\" from=\"" + jid + "\" to=\"" + esc(stanza.attr("from"))
					+ "\"><query xmlns=\"jabber:iq:cwmprpc\">" + cwmp(rpc) + "</query></iq>");
		} else {
			return super.handle(stanzaXml);
		}
		return answers;
	}

	//==========   The call   ==========//

	/**
	 * Sends the call's signals after LATENCY, in order, as a device on a network would: the SDK's
	 * WebrtcXmppClient moves to its waiting state only after its own send returns.
	 */
	private void later(List<String> signals) {
		if (!signals.isEmpty())
			SIGNALS.execute(() -> {
				try {
					Thread.sleep(LATENCY);
				} catch (InterruptedException e) {
					return;
				}
				for (String signal : signals)
					out.accept(signal);
			});
	}

	private void signalled(String from, Element webrtc, List<String> answers) {
		String action = webrtc.childText("action");
		if ("call".equals(action)) {
			if (state != State.IDLE || !acceptCalls) {
				answers.add(signal(from, "reject", "errorcode", String.valueOf(rejectCode)));
				return;
			}
			peer = from;
			state = State.RINGING;
			answers.add(signal(peer, "accept"));
			return;
		}
		if (peer == null || !bare(peer).equalsIgnoreCase(bare(from)))
			return;
		peer = from;
		if ("accept".equals(action) && state == State.CALLING) {
			connection = new PeerConnection(Collections.<PeerConnection.IceServer>emptyList());
			describe(connection.createOffer("sendrecv", "sendrecv", false), answers);
			state = State.CONNECTING;
		} else if ("reject".equals(action) && state == State.CALLING) {
			lastReject = webrtc.childText("errorcode");
			end();
		} else if ("offer".equals(action) && state == State.RINGING) {
			connection = new PeerConnection(Collections.<PeerConnection.IceServer>emptyList());
			connection.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, webrtc.childText("sdp")));
			describe(connection.createAnswer("sendrecv", "sendrecv", false), answers);
			state = State.CONNECTED;
		} else if ("answer".equals(action) && state == State.CONNECTING) {
			connection.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, webrtc.childText("sdp")));
			state = State.CONNECTED;
		} else if ("candidate".equals(action) && connection != null) {
			int label = Integer.parseInt(webrtc.childText("label"));
			connection.addIceCandidate(new IceCandidate(label == 0 ? "audio" : label == 1 ? "video" : "data", label, webrtc.childText("candidate")));
		} else if ("bye".equals(action)) {
			end();
		}
	}

	/** Sets the local description and answers with it and the local candidates. */
	private void describe(SessionDescription sdp, List<String> answers) {
		connection.setLocalDescription(sdp);
		answers.add(signal(peer, sdp.type == SessionDescription.Type.OFFER ? "offer" : "answer", "sdp", sdp.description));
		for (IceCandidate candidate : connection.getLocalCandidates())
			answers.add(signal(peer, "candidate", "label", String.valueOf(candidate.sdpMLineIndex), "candidate", candidate.sdp));
	}

	private void end() {
		if (connection != null)
			connection.close();
		peer = null;
		state = State.IDLE;
	}

	private String signal(String to, String action, String... namesAndValues) {
		StringBuilder body = new StringBuilder("<action>" + action + "</action>");
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.append('<').append(namesAndValues[i]).append('>').append(esc(namesAndValues[i + 1])).append("</").append(namesAndValues[i]).append('>');
		return "<message type=\"chat\" from=\"" + jid + "\" to=\"" + esc(to) + "\"><webrtc xmlns=\"" + WEBRTC + "\">" + body
				+ "</webrtc></message>";
	}

	private static String bare(String jid) {
		return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
	}

	//==========   CWMP: settings, file list, file transfer   ==========//

	/** The RPCs on IPC.* names and DataTransferReq are the camera's own. */
	private static boolean ownsRpc(Element rpc) {
		if (rpc.name.equals("DataTransferReq"))
			return true;
		List<String> names = names(rpc);
		if (names.isEmpty())
			return false;
		for (String name : names)
			if (!name.startsWith("IPC."))
				return false;
		return true;
	}

	/** The parameter names of a GetParameterValues or SetParameterValues. */
	private static List<String> names(Element element) {
		List<String> names = new ArrayList<>();
		for (Element child : element.children) {
			if (child.name.equals("string") || child.name.equals("Name"))
				names.add(child.text);
			else
				names.addAll(names(child));
		}
		return names;
	}

	private String cwmp(Element rpc) {
		if (rpc.name.equals("GetParameterValues")) {
			StringBuilder list = new StringBuilder();
			for (String name : names(rpc)) {
				String value = name.startsWith(FILE_LIST) ? fileList(name.substring(FILE_LIST.length())) : settings.get(name);
				if (value == null)
					return fault(9005, "Invalid parameter name");
				list.append("<ParameterValueStruct><Name>").append(esc(name)).append("</Name><Value>").append(esc(value)).append("</Value></ParameterValueStruct>");
			}
			return rpc("GetParameterValuesResponse", "<ParameterList>" + list + "</ParameterList>");
		} else if (rpc.name.equals("SetParameterValues")) {
			Map<String, String> values = new LinkedHashMap<>();
			for (Element struct : rpc.child("ParameterList").children)
				values.put(struct.childText("Name"), struct.childText("Value"));
			for (String name : values.keySet())
				if (!settings.containsKey(name) || name.startsWith("IPC.MCard."))
					return fault(9008, "Attempt to set a non-writable parameter");
			settings.putAll(values);
			return rpc("SetParameterValuesResponse", "<Status>Success</Status>");
		} else if (rpc.name.equals("DataTransferReq")) {
			String name = rpc.childText("FileName");
			byte[] content = recording(name);
			if (content == null)
				return fault(9005, "No such file");
			return rpc("DataTransferResponse", "<FileName>" + esc(name) + "</FileName><FileType>" + esc(rpc.childText("FileType"))
					+ "</FileType><MimeType>video/h264</MimeType><FileSize>" + content.length + "</FileSize><Md5>" + md5(content) + "</Md5>");
		}
		return fault(9000, "Method not supported");
	}

	/** "start:count": the recordings from start (seconds) on, at most count, as [{"time":s},...]. */
	private String fileList(String query) {
		String[] parts = query.split(":");
		long start;
		int count;
		try {
			start = Long.parseLong(parts[0]);
			count = Integer.parseInt(parts[1]);
		} catch (RuntimeException e) {
			return null;
		}
		List<Long> times = new ArrayList<>(recordings);
		Collections.sort(times);
		StringBuilder json = new StringBuilder("[");
		for (Long time : times) {
			if (time < start || count-- <= 0)
				continue;
			json.append(json.length() > 1 ? "," : "").append("{\"time\":").append(time).append('}');
		}
		return json.append(']').toString();
	}

	/** The content of the recording "<start s>.h264" (its name repeated), or null. */
	private byte[] recording(String name) {
		for (Long time : recordings) {
			if ((time + ".h264").equals(name))
				return (name + "\n").repeat(1024).getBytes();
		}
		return null;
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String rpc(String name, String inner) {
		return "<" + name + " xmlns=\"urn:dslforum-org:cwmp-1-0\">" + inner + "</" + name + ">";
	}

	private static String fault(int code, String text) {
		return rpc("Fault", "<FaultCode>" + code + "</FaultCode><FaultString>" + text + "</FaultString>");
	}
}
