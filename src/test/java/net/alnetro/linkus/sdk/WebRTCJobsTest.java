/*
 * Drives WebRTCManager against a Camera object on the Cloud, bound to its own account. Before each
 * test DeviceControlJobsTest.loginUntilOnline logs in and waits for the camera to be online; the
 * WebRTC manager is then initialised and given a listener that writes each callback into events as
 * a short string, which filter searches by prefix. The tests make an outgoing call the camera
 * answers, accept one incoming call and reject a second, parse a signal element with whitespace
 * between its children, and round-trip media settings through a Parcel. Over CWMP they also read
 * and write camera settings, list memory card files and ask for a file, and they convert a raw
 * H.264 recording to MP4.
 */
package net.alnetro.linkus.sdk;

import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.alnetro.linkus.sdk.bean.MCardFile;
import net.alnetro.linkus.sdk.listener.WebRTCEventListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.WebRTCManager;
import net.alnetro.linkus.sdk.manager.WebRTCManager.IPCameraSetting;
import net.alnetro.linkus.sdk.webrtc.IceInfo;
import net.alnetro.linkus.sdk.webrtc.VideoConvertTask;
import net.alnetro.linkus.sdk.webrtc.WebRTCPacketExtension;
import net.alnetro.linkus.sdk.webrtc.config.ConstraintsConfig;
import net.alnetro.linkus.sdk.webrtc.config.MediaConfig;

import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import standin.Camera;
import standin.Cloud;

/** S8: WebRTC calls with the cloud stand-in's camera, and the camera's settings and file list over CWMP. */
@RunWith(RobolectricTestRunner.class)
public class WebRTCJobsTest {
	private static final String PHONE = "13800000008";
	private static final String PASSWORD = "secret8";
	private static final String DEVICE = "camera0008";
	private static final String LID = DEVICE + "@" + Cloud.DOMAIN;

	private static Cloud cloud;
	private static Camera camera;

	private WebRTCManager rtc;
	/** What a caller's own listener sees, beside the manager's. */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Each string starts with a fixed word so that filter can pick it out: "call" and the user,
	 * "reject", the SDP type and its text, "candidate", "error" or "close".
	 */
	private final WebRTCEventListener listener = new WebRTCEventListener() {
		public void onInitPeerConnection() {}
		public void onCallComing(String userId) { events.add("call " + userId); }
		public void onReject() { events.add("reject"); }
		public void onCreateOffer() {}
		public void onCreateAnswer() {}
		// Carriage returns are dropped so the text matches the camera's descriptions, which the
		// tests compare after the same replace.
		public void onRemoteDescription(SessionDescription sdp) { events.add(sdp.type + " " + sdp.description.replace("\r", "")); }
		public void onRemoteIceCandidate(IceCandidate candidate) { events.add("candidate"); }
		public void onChannelError(String string) { events.add("error"); }
		public void onChannelClose() { events.add("close"); }
	};

	@BeforeClass
	public static void startCloud() throws Exception {
		cloud = Cloud.shared();
		Cloud.Account account = cloud.addAccount(PHONE, PASSWORD);
		camera = cloud.addCamera(DEVICE, "campass");
		cloud.bind(account, DEVICE, Camera.DEVICE_TYPE, 1, "Camera");
	}

	@Before
	public void login() throws Exception {
		DeviceControlJobsTest.loginUntilOnline(cloud, PHONE, PASSWORD, LID);
		ManagerFactory.initWebRTCManager(RuntimeEnvironment.getApplication());
		rtc = ManagerFactory.getWebRTCManager();
		rtc.addWebRTCEventListener(listener);
	}

	@After
	public void logout() {
		ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
	}

	@Test
	public void outgoingCallIsAnsweredAndHangupEndsBothSides() throws Exception {
		rtc.setIceServer("127.0.0.1:3478", "user", "pass");
		rtc.setInitLocalVideo(true);
		rtc.call(LID);
		// remoteCandidates is -1 until a call exists, so this waits for both the camera's
		// connection and two remote candidates on the SDK side.
		waitFor(() -> camera.state() == Camera.State.CONNECTED && remoteCandidates() == 2);
		IceInfo ice = new IceInfo();
		rtc.getIceInfo(ice);
		assertEquals(Arrays.asList("turn:127.0.0.1:3478"), ice.iceServers);
		// the offer went to the camera, its answer came back, and each side added the other's candidates once
		assertEquals(SessionDescription.Type.OFFER, camera.connection().getRemoteDescription().type);
		// With local video on, the offer is expected to carry a video section marked sendrecv.
		assertTrue(camera.connection().getRemoteDescription().description.replace("\r", "").contains("a=mid:video\na=sendrecv"));
		assertTrue(events.contains("ANSWER " + camera.connection().getLocalDescription().description.replace("\r", "")));
		// Exactly two entries show that each camera candidate reached the listener once, with no
		// repeat.
		assertEquals(Arrays.asList("candidate", "candidate"), filter("candidate"));
		waitFor(() -> camera.connection().getRemoteCandidates().size() == 2);

		rtc.hangup();
		waitFor(() -> camera.state() == Camera.State.IDLE);
		// After hangup getIceInfo returns false, since no call is left.
		assertFalse(rtc.getIceInfo(new IceInfo()));
		// A second call shows that hangup leaves the manager ready to call again.
		rtc.call(LID);
		waitFor(() -> camera.state() == Camera.State.CONNECTED);
		rtc.hangup();
	}

	@Test
	public void incomingCallIsAcceptedThenOneIsRejected() throws Exception {
		String me = ManagerFactory.getRosterManager().getLID();
		camera.call(me);
		waitFor(() -> filter("call").size() == 1);
		// Roles are reversed from the outgoing case: the camera sends the offer and receives the
		// SDK's answer.
		rtc.accept();
		waitFor(() -> camera.state() == Camera.State.CONNECTED && remoteCandidates() == 2);
		assertEquals(SessionDescription.Type.ANSWER, camera.connection().getRemoteDescription().type);
		assertTrue(events.contains("OFFER " + camera.connection().getLocalDescription().description.replace("\r", "")));

		camera.hangup();
		// The camera's hangup reaches the SDK as onChannelClose.
		waitFor(() -> events.contains("close"));
		assertFalse(rtc.getIceInfo(new IceInfo()));

		camera.call(me);
		waitFor(() -> filter("call").size() == 2);
		// The reject code 3 is expected to reach the camera as the string "3".
		rtc.reject(3);
		waitFor(() -> "3".equals(camera.lastReject()) && camera.state() == Camera.State.IDLE);
	}

	@Test
	public void signalWithWhitespaceBetweenItsElementsKeepsItsValues() throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<webrtc xmlns='http://webrtc.org/xmpp'>\n  <action>offer</action>\n  <sdp>v=0</sdp>\n</webrtc>"));
		// Moves the parser onto the start tag of webrtc, where the extension provider begins
		// reading.
		parser.nextTag();
		WebRTCPacketExtension signal = (WebRTCPacketExtension) ProviderManager.getInstance()
				.getExtensionProvider(WebRTCPacketExtension.NAME, WebRTCPacketExtension.NAMESPACE).parseExtension(parser);
		assertEquals("offer", signal.getAttribute("action"));
		// The child elements are read back as attributes by name, and the whitespace text between
		// them must not replace their values.
		assertEquals("v=0", signal.getAttribute("sdp"));
	}

	@Test
	public void videoAndAudioSettingsComeBackFromAParcel() {
		MediaConfig video = new MediaConfig();
		video.send = "true";
		ConstraintsConfig audio = new ConstraintsConfig();
		audio.audioCodec = "OPUS/48000";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(video, 0);
		parcel.writeParcelable(audio, 0);
		// The two objects are written in order, then the position is reset to 0 so they are read
		// back in the same order; toString serves as the comparison.
		parcel.setDataPosition(0);
		assertEquals(video.toString(), parcel.<MediaConfig>readParcelable(getClass().getClassLoader()).toString());
		assertEquals(audio.toString(), parcel.<ConstraintsConfig>readParcelable(getClass().getClassLoader()).toString());
		parcel.recycle();
	}

	@Test
	public void cameraSettingsFileListAndFileTransferOverCwmp() throws Exception {
		String me = ManagerFactory.getRosterManager().getLID();
		// The camera's starting resolution.
		assertEquals("1280x720", rtc.getIPCameraSetting(me, LID, IPCameraSetting.IPCVideoResolutionKey));
		rtc.setIPCameraSetting(me, LID, IPCameraSetting.IPCDNSwitchModeKey, IPCameraSetting.IPCDNSwitchMode.NIGHT);
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put(IPCameraSetting.IPCVideoResolutionKey, IPCameraSetting.IPCVideoResolution.SD);
		settings.put(IPCameraSetting.IPCAudioMuteKey, WebRTCManager.transBoolToC(true));
		rtc.setIPCameraSettings(me, LID, settings);
		HashMap<String, String> read = rtc.getIPCameraSettings(me, LID, IPCameraSetting.IPCDNSwitchModeKey,
				IPCameraSetting.IPCVideoResolutionKey, IPCameraSetting.IPCAudioMuteKey);
		// NIGHT reads back as "2" and SD as "640x480".
		assertEquals("2", read.get(IPCameraSetting.IPCDNSwitchModeKey));
		assertEquals("640x480", read.get(IPCameraSetting.IPCVideoResolutionKey));
		// Checked at the camera itself, after converting its stored value with transformCBool.
		assertTrue(WebRTCManager.transformCBool(camera.setting(IPCameraSetting.IPCAudioMuteKey)));
		try {
			// The free card size is read-only at the camera, so setting it is expected to fail
			// with set_data_err.
			rtc.setIPCameraSetting(me, LID, IPCameraSetting.IPCMCardFreeSizeKey, 0);
			fail("a read-only setting was set");
		} catch (LinkusException e) {
			assertEquals(LinkusException.set_data_err, e.getCode());
		}

		// Recordings are kept in seconds and out of order; the request below gives a start of
		// 1500000100999 ms and a count of 2, and the answer is 1500000100000 and 1500000200000 ms
		// in ascending order, so the start counts in whole seconds (1500000100), 1400000000 is too
		// early and 1500000300 falls beyond the count.
		camera.recordings.addAll(Arrays.asList(1500000300L, 1500000100L, 1500000200L, 1400000000L));
		List<Long> times = new ArrayList<Long>();
		for (MCardFile file : rtc.getMCardFileList(me, LID, 1500000100999L, 2)) times.add(file.time);
		assertEquals(Arrays.asList(1500000100000L, 1500000200000L), times);

		// Asking for the recording by its seconds-based name gives its MIME type in the answer's
		// parameter list.
		assertEquals("video/h264", rtc.p2pFileTransfer(me, LID, 0, "1500000200.h264").parameterList.get("MimeType"));
	}

	@Test
	public void recordingIsConvertedToMp4() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		byte[] sps = { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e }, pps = { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80 };
		byte[] frames = { 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0, 1, 0x41, (byte) 0x9a, 0x02 };
		// The file takes a recording's name in the cache directory, and the converted .mp4 is
		// expected beside it under the same base name.
		FileOutputStream out = new FileOutputStream(new File(dir, "1500000200.h264"));
		out.write(sps);
		out.write(pps);
		out.write(frames);
		out.close();
		CountDownLatch done = new CountDownLatch(1);
		// The task gets the directory and the file name and counts the latch down when done; the
		// test waits at most 5 seconds for it.
		new VideoConvertTask(() -> done.countDown()).execute(new String[] { dir.getPath(), "1500000200.h264" });
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Robolectric's muxer writes the samples only: the two pictures, without SPS and PPS
		assertEquals(frames.length, new File(dir, "1500000200.mp4").length());
	}

	/**
	 * Returns -1 when getIceInfo reports no call, so a wait for a count of 2 cannot pass early.
	 */
	private int remoteCandidates() {
		IceInfo body = new IceInfo();
		return rtc.getIceInfo(body) ? body.remoteCandidates.size() : -1;
	}

	/**
	 * Keeps the matching events in arrival order.
	 */
	private List<String> filter(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String event : events) if (event.startsWith(prefix)) found.add(event);
		return found;
	}
}
