package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.MCardFile;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.DataTransferReq;
import net.alnetro.linkus.sdk.cwmprpc.DataTransferResponse;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValuesResponse;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.listener.PeerConnectionListener;
import net.alnetro.linkus.sdk.listener.WebRTCEventListener;
import net.alnetro.linkus.sdk.webrtc.IceInfo;
import net.alnetro.linkus.sdk.webrtc.PeerClient;
import net.alnetro.linkus.sdk.webrtc.RtcAudioManager;
import net.alnetro.linkus.sdk.webrtc.WebRTCCallbacks;
import net.alnetro.linkus.sdk.webrtc.WebrtcXmppClient;
import net.alnetro.linkus.sdk.webrtc.config.ConstraintsConfig;
import net.alnetro.linkus.sdk.webrtc.config.MediaConfig;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;
import org.webrtc.IceCandidate;
import org.webrtc.VideoRenderer;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class WebRTCManager {

    /** web rtc manager's LOG **/
	private static LinkusLogger logger = LinkusLogger.getLogger(WebRTCManager.class.getSimpleName());
	
	/** web rtc media method **/
	private RtcAudioManager mediaManager;
	
	/** peer client **/
	private PeerClient peerClient;
	
	/** web rtc xmpp client **/
	private WebrtcXmppClient signaling;
	
	/** web rtc peer connection listener **/
	private PeerConnectionListener peerListener;
	
	/** web rtc listener **/
    private  WebRTCEventListener eventListener;
    
    /** call reject **/
	private boolean rejected = false;
	
	/** android system context **/
	private Context context;
	
	/**
	 * The constructor
	 */
	public WebRTCManager() {
		// create signaling event listener
		eventListener = new WebRTCEventListener() {
			
			@Override
			public void onInitPeerConnection() {
				logger.e("init PeerConnectionClient...");
				
				// create peerClient
				peerClient = new PeerClient(context, signaling, peerListener);
				
				// Passed again after construction so the listener is also set through the same
				// path used by setPeerConnectionListener.
				peerClient.setPeerConnectionListener(peerListener);
			}

			@Override
			public void onCreateOffer() {
				// start create offer SDP 
				if(peerClient != null){
					peerClient.createOffer();
				}
			}

			@Override
            public void onCreateAnswer() {
				// start create answer SDP 
				if(peerClient != null){
					peerClient.createAnswer();
				}
			}

			@Override
			public void onReject() {
				// Stops setCamVideoAndAudioSend from sending media control for this call.
				rejected = true;
			}

			@Override
			public void onRemoteDescription(SessionDescription sdp) {
				if(peerClient != null){
					peerClient.setRemoteDescription(sdp);
				}
			}

			@Override
			public void onRemoteIceCandidate(final IceCandidate candidate) {
				if(peerClient != null){
					peerClient.addRemoteIceCandidate(candidate);
				}
			}

			@Override
			public void onChannelClose() {
				// Both close and error end the session the same way; later signaling callbacks
				// find peerClient null and are ignored.
				closePeerClient();
				
			}

			@Override
			public void onChannelError(String description) {
				closePeerClient();
				
			}

			@Override
			public void onCallComing(String jid) {
				
			}
		};
	}
	
	/**
	 * set peer connection listener
	 * @param listener
	 */
	public void setPeerConnectionListener(PeerConnectionListener listener){
		// Stored even before a client exists so the next client created in onInitPeerConnection
		// receives it.
		peerListener = listener;
		if (peerClient != null) {
			peerClient.setPeerConnectionListener(listener);
		}
	}
	
	/**
	 * add web rtc listener
	 * @param listener
	 */
	public void addWebRTCEventListener(WebRTCEventListener listener){
		// Valid only after init(), since signaling is created there; earlier calls throw
		// NullPointerException.
		signaling.addListener(listener);
	}
	
	/**
	 * remove web rtc listener
	 * @param listener
	 */
	public void removeWebRTCEventListener(WebRTCEventListener listener){
		signaling.removeListener(listener);
	}
	
	/**
	 * Initialize webRTC manager
	 * @param context
	 */
	public void init(Context context){
		
		// Must be set before any call starts, as onInitPeerConnection passes it to the new
		// PeerClient.
		this.context = context;
		
		// create signaling discovery 
		signaling = new WebrtcXmppClient();
		
		// create local media manager
		mediaManager = RtcAudioManager.create(context);
		
		// add signaling discovery 
		ConnectionManager.getRawConnection().addPacketListener(signaling,
						new org.jivesoftware.smack.filter.PacketExtensionFilter("webrtc", "http://webrtc.org/xmpp"));
		
		// add connection listener
		ConnectionManager.getRawConnection().addConnectionListener(signaling);
		
		// add webrtc listener
		addWebRTCEventListener(eventListener);
		
	}
	
	/**
	 * Remove the webrtc listener when this manager is collected
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		// remove webrtc listener
		removeWebRTCEventListener(eventListener);
	}
	
	 /**
     * Call a peer user by a peer user address
     * @param jid peer user ID
     */
	public void call(final String jid) throws LinkusException {
		// A new call clears any earlier rejection so media control can be sent again.
		rejected = false;
		signaling.sendCall(jid);
	}
	
	 /**
     * Accept a call when a caller is coming
     */
	public void accept() throws LinkusException {
		signaling.sendAccept();
	}
	
	 /**
     * Reject a peer user caller
     */
	public void reject(final int code) throws LinkusException {
		signaling.sendReject(code);
	}
	
	 /**
     * Hang up a call with a peer user
     */
	public void hangup() throws LinkusException {
		rejected = false;
		signaling.sendBye();
		closePeerClient();
	}
	
	 /**
     * Judge the video clarity
     *
     * @return
     */
	public boolean isHDVideo(){
		// Reports false while no peer client exists.
		return peerClient ==null? false : peerClient.isHDVideo();
	}
	
	/**
     * GLSurfaceView onResume
     */
    public void onResume() {
    	if (peerClient != null) {
            peerClient.onResume();
        }
        
        if(mediaManager != null){
        	// start mediaManager
        	mediaManager.start();
        }
    }

	/**
     * GLSurfaceView onPause
     */
    public void onPause() {
        if (peerClient != null) {
            peerClient.onPause();
        }
        
        if(mediaManager != null){
        	// stop mediaManager
        	mediaManager.stop();
        }
    }
    
    /**
     * Set the view that shows the video
     *
     * @param context   The Android context
     * @param videoView The view that shows the video
     */
    public void setVideoView(final Context context, final GLSurfaceView videoView){
    	PeerClient.setVideoView(videoView);
    }
    
    /**
     * Get the remote render
     * @return
     */
    public  VideoRenderer getRemoteRender(){
    	return PeerClient.getRemoteRender();
    }
    
    /**
     * Update the local view
     * @param x Position x to mark view on the target
     * @param y Position y to mark view on the target
     * @param streamWidth Streaming Width
     * @param streamHeight Streaming Height
     */
    public void updateLocalView(final int x, final int y,final int streamWidth, final int streamHeight){
    	if (peerClient != null) {
    		// The guard only checks that a call is active; the update itself goes to the static
    		// PeerClient view.
    		PeerClient.updateLocalView(x, y, streamWidth, streamHeight);
        }
    }
    
    /**
     * Update the remote view
     * @param x Position x to mark view on the target
     * @param y Position y to mark view on the target
     * @param streamWidth Streaming Width
     * @param streamHeight Streaming Height
     */
    public void updateRomoteView(final int x, final int y,final int streamWidth, final int streamHeight){
    	if (peerClient != null) {
    		PeerClient.updateRemoteView(x, y, streamWidth, streamHeight);
        }
    }
	
	/**
	 * close peerClient
	 */
	private void closePeerClient(){
		if(peerClient != null){
			peerClient.close();
			peerClient = null;
		}
	}
	
	/**
	 * Destroy connection, call hangup, close PeerClient and set the peer connection listener to null
	 */
	public void onDestroy(){
		try {
			// Hangup failure is only logged so the client is still closed and the listener
			// dropped.
			hangup();
		} catch (LinkusException e) {
			e.printStackTrace();
		}
		closePeerClient();
		// Cleared so a later client created from signaling does not call back into a destroyed
		// owner.
		peerListener = null;
		ConnectionManager.getRawConnection().removePacketListener(signaling);
		ConnectionManager.getRawConnection().removeConnectionListener(signaling);
	}
	
	/**
	 * set web rtc ice server
	 * @param serverUrl
	 * @param username
	 * @param password
	 */
	public void setIceServer(String serverUrl, String username, String password){
		signaling.setTurnServer(serverUrl, username, password);
	}
	
	/**
	 * enable local audio
	 * @param isInit true mean enable
	 */
	public void setInitLocalAudio(boolean isInit){
		signaling.getSession().constraintsConfig.send = String.valueOf(isInit);
	}
	
	/**
	 * enable local video
	 * @param isInit true mean enable
	 */
	public void setInitLocalVideo(boolean isInit){
		signaling.getSession().mediaConfig.send = String.valueOf(isInit);
	}
	
	/**
	 * set web rtc video setting 
	 * @param setting
	 */
	public void setVideoSetting(MediaConfig setting){
		signaling.setVideoConfig(setting);
	}
	
	/**
	 * set web rtc audio setting 
	 * @param setting
	 */
	public void setAudioSetting(final ConstraintsConfig setting){
		signaling.setAudioConfig(setting);
	}
	
	/**
	 * Open or close speaker
	 * @param isSpeaker
	 */
	public void setSpeakerphoneOn(boolean isSpeaker) {
		// The stored flag is the inverse of the request: speaker on stores false.
		WebRtcAudioTrack.speakerMute = !isSpeaker;
	}
	
	/**
	 * Mute or unmute microphone
	 * @param isMute
	 */
	public void setMicrophoneMute(boolean isMute) {
		WebRtcAudioRecord.microphoneMute = isMute;
	}
	
	public void setCamVideoAndAudioSend(final String random,final String lid, final boolean stopvideoAndAudio) throws LinkusException {
		
		// Once the remote side has rejected the call nothing is sent; the flag is cleared again
		// only by call() or hangup().
		if (!rejected) {
			CwmprpcIQ request = DeviceManager.createCwmprpcIQ(random, lid, IQ.Type.SET);
			request.setParameterValues = new SetParameterValues();
			
			int flag = 0;
			if (stopvideoAndAudio) {
				// Stopping sends only the picture-alarm bit: 1 << 2 gives 4, so the parameter
				// value is "4".
				flag = SET_FLAG_BIT(0,  IPCameraSetting.IPCMDTriggerAction.PIC_ALARM_BIT);
				// put parameter
				request.setParameterValues.putParamter(IPCameraSetting.IPCMediaCtrlKey, String.valueOf(flag));
			}else{
				// set action send audio and video
				int temp = SET_FLAG_BIT(0, IPCameraSetting.IPCMDTriggerAction.FILE_RECORDER_BIT);
				// Resuming sends the file-recorder and info-alarm bits together: (1 << 0) | (1 <<
				// 1) gives 3, so the parameter value is "3".
				flag = SET_FLAG_BIT(temp, IPCameraSetting.IPCMDTriggerAction.INFO_ALARM_BIT);
				request.setParameterValues.putParamter(IPCameraSetting.IPCMediaCtrlKey, String.valueOf(flag));
			}
			
			// Sent without waiting for a response, so a device-side failure does not surface here.
			ManagerFactory.getDeviceManager().sendCwmprpcIQ(request, null);
		}
	}
	
	/**
	 * 返回时间段内MicroCard上的文件列表，返回的列表元素中包含 MCardFile.time 属性。
	 * @param from 请求者id。
	 * @param to 响应者id。
	 * @param startTime 开始时间，单位毫秒
	 * @param count 要读取的个数。
	 * @return 如果文件列表为空，返回空的ArrayList不是null。
	 * @throws LinkusException
	 */
	public ArrayList<MCardFile> getMCardFileList(String from, String to, long startTime, int count) throws LinkusException {
		CwmprpcIQ request = DeviceManager.createCwmprpcIQ(from, to, IQ.Type.GET);
		
		GetParameterValues p = new GetParameterValues();
		// The device reads the start time in seconds, so milliseconds are divided by 1000 and
		// truncated; startTime 1500000123456 with count 20 gives
		// "IPC.MCard.FileList?1500000123:20". The same string is the key used to read the answer
		// back.
		String param = "IPC.MCard.FileList?" + (startTime/1000) + ":" + count;
		p.addParamter(param);
		request.getParameterValues = p;
		
		DeviceManager manager = ManagerFactory.getDeviceManager();
		CwmprpcIQ resp = manager.sendCwmprpcIQForResponse(request, null);
		
		GetParameterValuesResponse gpvr = resp.getParameterValuesResponse;
		ArrayList<MCardFile> fileList = new ArrayList<MCardFile>();
		
		if (gpvr != null) {
			String str = gpvr.getParameter(param);
			// A null response section or an empty value yields an empty list rather than null, as
			// the method contract promises.
			if (!TextUtils.isEmpty(str)) {
				try {
					JSONArray arr = new JSONArray(str);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						MCardFile file = new MCardFile();
						// Times come back in seconds and are scaled to milliseconds to match
						// startTime; 1500000123 becomes 1500000123000. A missing or non-numeric
						// "time" field raises JSONException, which aborts the whole list.
						file.time = obj.getLong("time") * 1000;
						
						fileList.add(file);
					}
				} catch (JSONException e) {
					// Any malformed entry is reported as LinkusException -1003; entries parsed
					// before it are discarded with the partial list.
					throw new LinkusException(LinkusException.parse_err, e.getMessage());
				}
			}
		}
		
		return fileList;
	}

	/**
	 * 设置IP摄像机单个设置项，并返回设置成功或失败
	 * @param from 请求者id。
	 * @param to 响应者id。
	 * @param key 设置项的名字
	 * @param value 要设置的值
	 * @throws 1.key,value为null(NullPointerException)；2.端返回错误信息(LinkusException)
	 */
	public void setIPCameraSetting(String from, String to, String key, Object value)
			throws LinkusException {
		// An empty key is rejected as well as null, both with NullPointerException.
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key is null");
		}

		if (value == null) {
			throw new NullPointerException("value is null");
		}

		CwmprpcIQ request = DeviceManager.createCwmprpcIQ(from, to, IQ.Type.SET);
		request.setParameterValues = new SetParameterValues();
		request.setParameterValues.putParamter(key, value);

		// readSetParameterValuesResponse is where a device-side error becomes a LinkusException.
		ManagerFactory.getDeviceManager()
				.sendCwmprpcIQForResponse(request, null)
				.readSetParameterValuesResponse();
	}
	
	/**
	 * （批量）设置IP摄像机多个设置项，并返回设置成功或失败
	 * @param from 请求者id。
	 * @param to 响应者id。
	 * @param settings 要设置的一组参数
	 * @throws 1.settings 为null(NullPointerException)；2.端返回错误信息(LinkusException)	
	 */
	public void setIPCameraSettings(String from, String to,
			HashMap<String, Object> settings) throws LinkusException {
		if (settings == null) {
			throw new NullPointerException("settings is null");
		}

		// An empty map sends nothing and returns as success.
		if (settings.size() == 0) {
			return;
		}

		CwmprpcIQ request = DeviceManager.createCwmprpcIQ(from, to, IQ.Type.SET);
		request.setParameterValues = new SetParameterValues();
		// The caller's map is used directly as the parameter list.
		request.setParameterValues.parameterList = settings;

		ManagerFactory.getDeviceManager()
				.sendCwmprpcIQForResponse(request, null)
				.readSetParameterValuesResponse();
	}
	
	/**
	 * 获取IP摄像机单个设置项的值
	 * @param from 请求者id。
	 * @param to 响应者id。
	 * @param key
	 * @return
	 * @throws 1.key 为null(NullPointerException)；2.端返回错误信息(LinkusException)
	 */
	public String getIPCameraSetting(String from, String to, String key)
			throws LinkusException {
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key is null");
		}

		CwmprpcIQ request = DeviceManager.createCwmprpcIQ(from, to, IQ.Type.GET);
		// 设置信息
		request.getParameterValues = new GetParameterValues();
		request.getParameterValues.addParamter(key);

		CwmprpcIQ resp = ManagerFactory.getDeviceManager()
				.sendCwmprpcIQForResponse(request, null);

		// Returns the value as reported for that exact key.
		return resp.readGetParameterValuesResponse().getParameter(key);
	}
	
	/**
	 * （批量）获取IP摄像机多个设置项的值
	 * @param from 请求者id。
	 * @param to 响应者id。
	 * @param keys 要读取的一组参数
	 * @throws 1.keys 为null(NullPointerException)；2.端返回错误信息(LinkusException)	
	 */
	public HashMap<String, String> getIPCameraSettings(String from, String to,
			String... keys) throws LinkusException {
		// Zero keys still sends a request with no parameters.
		if (keys == null) {
			throw new NullPointerException("keys is null");
		}

		CwmprpcIQ request = DeviceManager.createCwmprpcIQ(from, to, IQ.Type.GET);
		// 设置信息
		request.getParameterValues = new GetParameterValues();
		for (int i = 0; i < keys.length; i++) {
			request.getParameterValues.addParamter(keys[i]);
		}

		CwmprpcIQ resp = ManagerFactory.getDeviceManager()
				.sendCwmprpcIQForResponse(request, null);

		return resp.readGetParameterValuesResponseParameters();
	}

	public static final class IPCameraSetting {

		
		/**
		 * 音视频控制参数
		 */
		public static final String IPCMediaCtrlKey = "IPC.P2P.TransferType";
		/**
		 * 分辨率设置，格式为"widthxheight"，如： 1. "1280x720" - 高清 2. "640x480"-
		 * 标清
		 */
		public static final String IPCVideoResolutionKey = "IPC.Video.Resolution";
		/**
		 * 视频质量设置
		 */
		public static final String IPCVideoQualityLevelKey = "IPC.Video.QualityLevel";

		/**
		 * 视频质量模式，以下三种取值：
			0 - 自动
			1 - CBR: 定码率
			2 - VBR: 变码率
		 */
		public static final String IPCVideoQualityModeKey = "IPC.Video.QualityMode";
		
		/**
		 * 视频帧率设置
		 */
		public static final String IPCVideoFramerateKey = "IPC.Video.Framerate";
		/**
		 * 视频码率设置
		 */
		public static final String IPCVideoBitrateKey = "IPC.Video.Bitrate";
		/**
		 * 日夜模式，以下三种取值：
			0 - 自动模式
			1 - 白天模式
			2 - 夜晚模式
		 */
		public static final String IPCDNSwitchModeKey = "IPC.DNSwitch.Mode";
		/**
		 * 视频翻转、镜像模式，以下四种取值：
			0 - 关闭
			1 - Flip：上下翻转
			2 - Mirror：镜像
			3 - Flip + Mirror
		 */
		public static final String IPCVideoMirroFlipModeKey = "IPC.Video.MirroFlipMode";

		/**
		 * 打开或者关闭视频功能
		 */
		public static final String IPCVideoEnableKey = "IPC.Video.Enable";
		/** 是否打开扬声器
			"1" - enable speaker
			"0" - disable speaker 
		 */
		public static final String IPCSpeakerEnableKey = "IPC.Speaker.Enable";
		/**
		 * 消音：
			"1" - mute
			"0" - unmute
		 */
		public static final String IPCSpeakerMuteKey = "IPC.Speaker.Mute";
		/**
		 * 语音提示，取值见 IPCSpeakerVoiceReminder
		 */
		public static final String IPCSpeakerVoiceReminderKey = "IPC.Speaker.VoiceReminder";
		/**
		 * 扬声器音量
		 */
		public static final String IPCSpeakerVolumeKey = "IPC.Speaker.Volume";
		/**
		 *  是否打开mic
			"1" - enable mic
			"0" - disable mic
		 */
		public static final String IPCAudioEnableKey = "IPC.Audio.Enable";
		/**
		 * 是否静音
			"1" - mute
			"0" - unmute
		 */
		public static final String IPCAudioMuteKey = "IPC.Audio.Mute";
		/**
		 * 音量
		 */
		public static final String IPCAudioVolumeKey = "IPC.Audio.Volume";

		/**
		 * Micro Card 总存储容量
		 */
		public static final String IPCMCardTotalSizeKey = "IPC.MCard.TotalSize";
		/**
		 * Micro Card 剩余存储容量
		 */
		public static final String IPCMCardFreeSizeKey = "IPC.MCard.FreeSize";
		/**
		 * 是否打开 run led
			"1" - open
			"0" - disable
		 */
		public static final String IPCHWLedKey = "IPC.HW.Led";
		/**
		 * 开启或禁止动态检测。
			"1" - 开启
			"0" - 禁止
		 */
		public static final String IPCMDScheduleKey = "IPC.MD.Schedule";
		/**
		 * 动态检测阈值设置
		 */
		public static final String IPCMDThresholdKey = "IPC.MD.Threshold";
		/**
		 * 动态检测边缘设置
		 */
		public static final String IPCMDMarginKey = "IPC.MD.Margin";
		/**
		 * 动态检测报警触发动作, 使用位值，位定义见 IPCMDTriggerAction
		 */
		public static final String IPCMDTriggerActionKey = "IPC.MD.TriggerAction";

		public static final class IPCVideoResolution {
			public final static String SD = "640x480";
			/**
			 * FD is the same value as SD.
			 */
			public final static String FD = SD;
			public final static String HD = "1280x720";
		}

		public static final class IPCVideoQualityMode {
			public final static int AUTO = 0;
			public final static int CBR = 1;
			public final static int VBR = 2;
		}

		public static final class IPCDNSwitchMode {
			public final static int AUTO = 0;
			public final static int DAY = 1;
			public final static int NIGHT = 2;
		}

		public static final class IPCVideoMirroFlipMode {
			public final static int OFF = 0;
			public final static int FLIP = 1;
			public final static int MIRROR = 2;
			public final static int FLIP_AND_MIRROR = 3;
		}

		public static final class IPCSpeakerVoiceReminder {
			public final static int ONLINE = 0;
			public final static int OFFLINE = 1;
			public final static int VIEW = 2;
		}

		public static final class IPCMDTriggerAction {
			public final static int FILE_RECORDER_BIT = 0;
			public final static int INFO_ALARM_BIT = 1;
			public final static int PIC_ALARM_BIT = 2;
		}
	}
	
	
	/**
	 * 下载远程p2p文件
	 * @param random 请求者id。
	 * @param lid 响应者id。
	 * @param fileType 下载文件的类型
	 * @param downloadFiles 下载文件的文件名
	 * @return
	 * @throws LinkusException
	 */
	public DataTransferResponse p2pFileTransfer(final String random,final String lid, final int fileType, final String downloadFiles) throws LinkusException {
		CwmprpcIQ request = DeviceManager.createCwmprpcIQ(random, lid, IQ.Type.GET);
		request.dataTransferReq = new DataTransferReq();
		request.dataTransferReq.putParamter(fileType, downloadFiles);
		
		DeviceManager manager = ManagerFactory.getDeviceManager();
		CwmprpcIQ resp = manager.sendCwmprpcIQForResponse(request, null);
		return resp.dataTransferResponse;
	}
	
	/**
	 * 设置下载文件信息
	 * @param mimeTypes
	 * @param filesize
	 * @param md5
	 * @param peerid
	 */
	public void setP2pFileInfo(String mimeTypes, int filesize, String md5, int peerid){
		// Requires an active call; with no peer client this throws NullPointerException, as do the
		// two methods below.
		peerClient.setP2pFileInfo(mimeTypes, filesize, md5,peerid);
	}
	
	/**
	 * set the peer file transnotify listener
	 * @param fileNotiy
	 */
	public void setPeerFileTransNotify(WebRTCCallbacks fileNotiy){
		peerClient.setFileTransNotify(fileNotiy);
	}
	
	/**
	 * snap video screenshot 
	 * @return 
	 */
	public Bitmap getScreenshot(){
		return peerClient.screenshot();
	}
	
	/**
	 * get ICE info, false when there is no peer client
	 * @return 
	 */
	public boolean getIceInfo(IceInfo body){
		return peerClient ==null? false : peerClient.getIceInfo(body);
	}
	
	public static boolean CHECK_FLAG_BIT(int value, int flag) {
		// Tests bit number flag, not a mask; flag must be 0 to 31, since Java uses only the low
		// five bits of the shift count, so 32 would test bit 0.
		return (((1 << flag) & value) != 0x0);
	}

	public static int CLEAR_FLAG_BIT(int value, int flag) {
		// Clears bit flag: the AND isolates the bit and XOR removes it, e.g. value 7, flag 1 gives
		// 2 ^ 7 = 5. A bit that is already clear leaves value unchanged.
		return ((1 << flag) & value) ^ value;
	}

	public static int SET_FLAG_BIT(int value, int flag) {
		// Sets bit flag, e.g. value 1, flag 2 gives 5; the same 0 to 31 range applies.
		return ((1 << flag) | value);
	}

	public static int SET_FLAG_BIT(int value, int flag, boolean has) {
		return has ? SET_FLAG_BIT(value, flag) : CLEAR_FLAG_BIT(value, flag);
	}
	
	public static boolean transformCBool(String code) {
		// Only the exact string "1" is true; null, "0", "true" and anything else are false.
		return "1".equals(code);
	}

	public static String transBoolToC(boolean code) {
		return code ? "1" : "0";
	}
}
