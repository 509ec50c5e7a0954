/*
 * Controls devices over two paths: the Smack XMPP connection and, for devices on the local
 * network, a CyberGarage UPnP ControlPoint. init wires the packet listeners and the control point
 * listeners; start and stop then drive the control point and reset the local state it builds.
 * Local discovery callbacks keep localRosterItems current and pass changes to RosterItemListeners.
 * Outgoing CwmprpcIQ commands go over XMPP when the roster item is available or is an HTTP device,
 * otherwise to a UPnP action on the local device. Informs arriving by either path pass through
 * per-device dedup queues before reaching cwmprpcIQListeners, and HTTP calls cover authorization,
 * firmware checks and QR codes.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.SdkUtils;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.onboard.DesDecryptor;
import net.alnetro.linkus.sdk.onboard.DeviceActivator;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.bean.SlaveDeviceInfo;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQProvider;
import net.alnetro.linkus.sdk.cwmprpc.Download;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;
import net.alnetro.linkus.sdk.cwmprpc.FactoryReset;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValuesResponse;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.cwmprpc.Reboot;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;
import net.alnetro.linkus.sdk.http.WeixinHttpManagerImpl;
import net.alnetro.linkus.sdk.listener.CancelledAuthListener;
import net.alnetro.linkus.sdk.listener.DeviceFirmwareUpdateListener;
import net.alnetro.linkus.sdk.listener.InviteControlDeviceListener;
import net.alnetro.linkus.sdk.listener.OnBoardingListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;
import net.alnetro.linkus.sdk.listener.util.SuccessListenerList;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Manager.
 */
public final class DeviceManager {
	/**
	 * Base for the authorization endpoints: listAuthedUsers appends "list", while setAuth and
	 * cancelAuth both append "set".
	 */
	private final static String rosterAuthUrl = HttpManagerImpl.BASE_URL
			+ "/roster_auth/";
	/**
	 * Base for firmware queries; checkDeviceFirmwareUpdate appends "check_version".
	 */
	private final static String firmwareUrl = HttpManagerImpl.BASE_URL
			+ "/device_firmware/";
	private static LinkusLogger logger = LinkusLogger
			.getLogger(DeviceManager.class.getSimpleName());

	/**
	 * UPnP service looked up on each local device; sendLocalCwmprpcIQ, subscribeLocalDevice and
	 * isLocalDeviceSubscribed all treat a device without it as unreachable or unsubscribed.
	 */
	private static String serviceId = "urn:upnp-org:serviceId:cwmprpc1";

	/**
	 * Name of the UPnP action on that service that carries a CWMP request to the device.
	 */
	private static String cwmprpcMethodName = "cwmprpcMethod";

	/**
	 * Action argument that receives the authenticated request XML built in sendLocalCwmprpcIQ.
	 */
	private static String cwmprpcContentName = "cwmprpcContent";

	/**
	 * Used as the split delimiter that cuts the response payload out of the raw UPnP control
	 * response.
	 */
	private static String cwmprpcContentResponseName = "cwmprpcContentResponse";

	/**
	 * Device control point
	 */
	private ControlPoint controlPoint;

	/**
	 * Created by the first onboarding call and reused by both onboarding modes; it is handed this
	 * manager so it can report back through notifyOnBoardingListener.
	 */
	private DeviceActivator onBoardingController = null;

	/**
	 * Devices seen on the local network, keyed in practice by LID because the discovery callbacks
	 * add an entry only when no entry with that LID exists. It is returned directly by
	 * getAllLocalDeviceRosterItem and emptied by stop.
	 */
	private ArrayList<RosterItem> localRosterItems = new ArrayList<RosterItem>();

	/**
	 * Event subscription id -> device LID
	 */
	private Map<String, String> lidByUuid = new HashMap<String, String>();
	/**
	 * 设备上报的inform队列
	 */
	private ConcurrentHashMap<String, ArrayBlockingQueue<Inform>> informQueues = new ConcurrentHashMap<String, ArrayBlockingQueue<Inform>>();

	/**
	 * Receives device control invitations.
	 */
	private PacketListener presenceListener = new PacketListener() {

		// Turns a subscribe presence that names both a device id and an inviting uid into a
		// DeviceQrInfo and hands it to every invite listener with the nicknames and auth from the
		// packet. Other presences are ignored. The cast relies on the Presence type filter
		// registered in init.
		@Override
		public void processPacket(Packet packet) {
			Presence presence = (Presence) packet;

			// A plain subscribe without a device id and invite uid is not an invitation, so it
			// falls through untouched.
			if (presence.getType() == Presence.Type.subscribe
					&& null != presence.getDeviceid()
					&& presence.getInviteUid() != null) {
				DeviceQrInfo deviceQrInfo = new DeviceQrInfo();
				// The bare address drops any resource, e.g. "dev1@D/res" becomes "dev1@D", so the
				// LID matches roster entries.
				deviceQrInfo.LID = StringUtils.parseBareAddress(presence
						.getFrom());
				deviceQrInfo.deviceid = presence.getDeviceid();
				deviceQrInfo.password = presence.getPassword();

				// 通知控制的设备邀请
				if (inviteControlDeviceListeners != null) {
					for (InviteControlDeviceListener listener : inviteControlDeviceListeners) {
						listener.onInvite(deviceQrInfo,
								presence.getDevNickname(),
								presence.getInviteUid(),
								presence.getInviteNickname(),
								presence.getAuth());
					}
				}
			}
		}
	};

	/**
	 * Receives cancelled authorization messages.
	 */
	private PacketListener messageListener = new PacketListener() {

		// Handles messages from the single sender matched in init, whose body must be JSON. Only
		// text_type "2" (cancelled authorization) is acted on: both nicknames are Base64-decoded
		// as UTF-8, then every CancelledAuthListener gets the device uid, device nickname,
		// releasing uid and releasing nickname. A non-JSON body or a missing required key raises
		// JSONException, which is logged and no listener is called.
		@Override
		public void processPacket(Packet packet) {
			Message msg = (Message) packet;
			String text = msg.getBody();

			try {
				JSONObject json = new JSONObject(text);
				// optString yields an empty string when text_type is absent, so messages without
				// it are skipped without an exception.
				if ("2".equals(json.optString("text_type"))) { // 取消授权
					String devNickname = json.getString("dev_nickname");
					if (null != devNickname) {
						// If decoding fails the nickname stays as the raw Base64 text and is still
						// passed on.
						try {
							devNickname = new String(StringUtils
									.decodeBase64(devNickname), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					String releaseNickname = json.getString("release_nickname");
					if (null != releaseNickname) {
						try {
							releaseNickname = new String(StringUtils
									.decodeBase64(releaseNickname), "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (cancelledAuthListeners != null) {
						for (CancelledAuthListener listener : cancelledAuthListeners) {
							// dev_uid and release_uid are read with getString while building the
							// first call's arguments, so a missing key aborts before any listener
							// is notified.
							listener.beCancelled(json.getString("dev_uid"),
									devNickname, json.getString("release_uid"),
									releaseNickname);
						}
					}
				}
			} catch (JSONException e) {
				logger.e(e);
			}
		}
	};

	/**
	 * Tracks local devices being added, removed and updated.
	 */
	private DeviceChangeListener deviceEventListener = new DeviceChangeListener() {

		// Converts the device to a roster item and skips it when its location cannot be parsed or
		// its LID is empty. A known LID only gets its devicetype refreshed; an unknown one is
		// appended. Update listeners receive the freshly parsed item, not the stored entry.
		@Override
		public void deviceUpdated(Device device) {
			RosterItem rosterItem = toRosterItem(device);
			if (rosterItem != null && rosterItem.LID.length() > 0) {
				logger.i("deviceUpdated:" + rosterItem.LID);

				boolean isFound = false;
				// The loop has no break, so every stored entry with this LID gets the new type.
				for (RosterItem r : localRosterItems) {
					if (r.LID.equals(rosterItem.LID)) {
						isFound = true;
						// 仅更新类型即可
						r.devicetype = rosterItem.devicetype;
					}
				}
				if (!isFound) {
					localRosterItems.add(rosterItem);
				}
				notifyRosterUpdateListener(rosterItem);
			}
		}

		// Removes the stored entry with the device's LID and tells remove listeners, passing the
		// freshly parsed item. Nothing is notified when the LID is not stored or the location
		// cannot be parsed.
		@Override
		public void deviceRemoved(Device device) {
			RosterItem rosterItem = toRosterItem(device);
			if (rosterItem != null) {
				logger.i("deviceRemoved:" + rosterItem.LID);

				for (RosterItem r : localRosterItems) {
					if (r.LID.equals(rosterItem.LID)) {
						// The break right after removal matters: continuing the for-each over a
						// modified ArrayList would throw ConcurrentModificationException.
						localRosterItems.remove(r);
						notifyRosterRemoveListener(rosterItem);
						break;
					}
				}

			}
		}

		// Same merge as deviceUpdated, but notifies add listeners, and does so even when the LID
		// was already stored. Search responses are replayed through here too, so add listeners can
		// see the same LID more than once.
		@Override
		public void deviceAdded(Device device) {
			RosterItem rosterItem = toRosterItem(device);
			if (rosterItem != null && rosterItem.LID.length() > 0) {
				logger.i("deviceAdded:" + rosterItem.LID);

				boolean isFound = false;
				for (RosterItem r : localRosterItems) {
					if (r.LID.equals(rosterItem.LID)) {
						isFound = true;
						// 仅更新类型即可
						r.devicetype = rosterItem.devicetype;
					}
				}
				if (!isFound) {
					localRosterItems.add(rosterItem);
				}
				// 通知局域网设备添加
				notifyRosterAddListener(rosterItem);
			}
		}

	};

	/**
	 * 主动查询回复
	 */
	private org.cybergarage.upnp.device.SearchResponseListener searchResponseListener = new org.cybergarage.upnp.device.SearchResponseListener() {

		// Search replies from non-root devices are ignored. The USN is reduced to a UDN and looked
		// up in the control point; a device it already knows is replayed through deviceAdded, so a
		// search re-announces known devices. A reply for a device the control point has not
		// registered yet does nothing.
		@Override
		public void deviceSearchResponseReceived(org.cybergarage.upnp.ssdp.SSDPPacket evt) {
			if (evt.isRootDevice() == false)
				return;
			logger.i("deviceSearchResponseReceived: 1" + evt);
			String b64usn = UpnpHelper.Usn
					.getUdn(evt.getUSN());
			logger.i("deviceSearchResponseReceived: 2" + b64usn);

			Device device = controlPoint.getDevice(b64usn);
			if (device != null) {

				logger.i("deviceSearchResponseReceived: 3" + evt);
				deviceEventListener.deviceAdded(device);
			}
		}
	};

	/**
	 * Invite listeners; presenceListener notifies them.
	 */
	private ListenerList<InviteControlDeviceListener> inviteControlDeviceListeners;

	/**
	 * Firmware listeners; cwmprpcIQPacketListener passes DownloadResponse packets to them.
	 */
	private ListenerList<DeviceFirmwareUpdateListener> firmwareUpdateListeners;

	/**
	 * The roster item listeners.
	 */
	private ListenerList<RosterItemListener> rosterItemListeners;

	/**
	 * Onboarding listeners; the two notifyOnBoardingListener overloads notify them.
	 */
	private ListenerList<OnBoardingListener> onBoardingListeners;

	/**
	 * The cwmprpc iq listener.
	 */
	private SuccessListenerList<CwmprpcIQ> cwmprpcIQListeners = new SuccessListenerList<CwmprpcIQ>();

	/**
	 * Receives CwmprpcIQ packets from the server.
	 */
	private PacketListener cwmprpcIQPacketListener = new PacketListener() {

		// Handles CwmprpcIQ packets from the server. An IQ with a DownloadResponse goes only to
		// firmware listeners, without dedup and without reaching cwmprpcIQListeners. Anything else
		// goes through enqueueInform and reaches cwmprpcIQListeners unless the same inform was
		// already reported; IQs without an inform always pass.
		@Override
		public void processPacket(Packet packet) {
			final CwmprpcIQ iQ = (CwmprpcIQ) packet;
			// The bare address keys both the firmware callback and the dedup queue, so different
			// resources of one device share a queue.
			String deviceId = StringUtils.parseBareAddress(iQ.getFrom());

			DownloadResponse dr = iQ.downloadResponse;
			if (dr != null) {
				for (DeviceFirmwareUpdateListener listener : firmwareUpdateListeners) {
					listener.onResponse(deviceId, dr);
				}
			} else {
				if (enqueueInform(deviceId, iQ.inform)) {
					cwmprpcIQListeners.notfiyOnSuccess(iQ);
				}
			}
		}
	};

	/**
	 * Receives informs from subscribed local devices.
	 */
	private org.cybergarage.upnp.event.EventListener notifyEventListener = new org.cybergarage.upnp.event.EventListener() {

		// Only events whose subscription id was recorded by subscribeLocalDevice are handled. The
		// value is split on "cwmprpcInform" and must hold exactly one such element:
		// "<cwmprpcInform>X</cwmprpcInform>" splits into "<", ">X</", ">", giving three parts, so
		// X is extracted. The parsed IQ goes through the same dedup as server IQs, so an inform
		// arriving both over the LAN and via the server is reported once.
		@Override
		public void eventNotifyReceived(String uuid, String changedVariable) {
			if (lidByUuid.get(uuid) != null) {

				// 抽取
				String[] split = changedVariable.split("cwmprpcInform");
				if (split.length == 3 && split[1].startsWith(">")
						&& split[1].endsWith("</")) {
					// Strips the leading ">" and trailing "</" left by the split, e.g. ">X</"
					// becomes "X".
					String inf = split[1].substring(1, split[1].length() - 2);
					logger.i("eventNotifyReceived:" + inf);

					CwmprpcIQProvider provider = new CwmprpcIQProvider();
					try {
						// A parse failure is logged and the event is dropped.
						CwmprpcIQ iQ = provider.parseIQ(inf);
						if (iQ != null) {
							// The event carries no sender, so the LID recorded at subscription
							// becomes the from address; the dedup key and listeners depend on it.
							iQ.setFrom(lidByUuid.get(uuid));

							if (enqueueInform(iQ.getFrom(), iQ.inform)) {
								cwmprpcIQListeners.notfiyOnSuccess(iQ);
							}
						}
					} catch (Exception e) {
						logger.e(e);
					}

				}

			}
		}
	};

	/** 是否启动设备控制的标识 */
	private boolean started;

	/**
	 * Cancelled-authorization listeners, notified from messageListener.
	 */
	private ListenerList<CancelledAuthListener> cancelledAuthListeners;

	/**
	 * Initializes a new instance of the DeviceManager class.
	 * 
	 */
	public DeviceManager() {
		// Every listener list exists from construction, so add and remove calls work before init.
		this.firmwareUpdateListeners = new ListenerList<DeviceFirmwareUpdateListener>();
		this.rosterItemListeners = new ListenerList<RosterItemListener>();
		this.onBoardingListeners = new ListenerList<OnBoardingListener>();
		this.inviteControlDeviceListeners = new ListenerList<InviteControlDeviceListener>();
		this.cancelledAuthListeners = new ListenerList<CancelledAuthListener>();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// The control point is created and wired once and then reused across calls. start, stop,
		// search and finalize dereference controlPoint, so init must run before them. The expiry
		// monitoring interval is passed to the library as given.
		if (controlPoint == null) {
			controlPoint = new ControlPoint();
			controlPoint.setExpiredDeviceMonitoringInterval(10L);
			controlPoint.addDeviceChangeListener(deviceEventListener);
			controlPoint.addSearchResponseListener(searchResponseListener);
			controlPoint.addEventListener(notifyEventListener);
		}

		// The Presence filter is what lets presenceListener cast without checking.
		ConnectionManager.getRawConnection().addPacketListener(
				presenceListener, new PacketTypeFilter(Presence.class));

		// The CwmprpcIQ filter lets cwmprpcIQPacketListener cast directly.
		ConnectionManager.getRawConnection().addPacketListener(
				cwmprpcIQPacketListener, new PacketTypeFilter(CwmprpcIQ.class));

		// Only messages from one fixed sender address reach messageListener; messages from other
		// senders are never parsed.
		ConnectionManager.getRawConnection().addPacketListener(
				messageListener,
				new AndFilter(new PacketTypeFilter(Message.class),
						new FromMatchesFilter(
								"10000@service.example")));

	}

	/**
	 * Detaches the packet listeners and the UPnP event listener, then calls stop, which notifies
	 * remove listeners and clears the local state.
	 */
	protected void finalize() throws Throwable {
		ConnectionManager.getRawConnection().removePacketListener(
				presenceListener);
		ConnectionManager.getRawConnection().removePacketListener(
				cwmprpcIQPacketListener);
		controlPoint.removeEventListener(notifyEventListener);
		ConnectionManager.getRawConnection().removePacketListener(
				messageListener);
		stop();
		super.finalize();
	};

	/**
	 * 解密二维码设备信息
	 * 
	 * @param deviceInfo
	 * @return
	 */
	public DeviceQrInfo decodeDeviceInfo(String deviceInfo) {
		// A null or empty input returns null. The decrypted text must read
		// "type|LID|deviceid|password|{extension}". A leading "|" gets type "0" and a trailing "|"
		// gets "{}", so "|dev1@D|id|pw|" becomes "0|dev1@D|id|pw|{}" and yields type 0, LID
		// dev1@D, deviceid id, password pw, extension {}. Fewer than five fields, or a null
		// decryption result, throws inside the try, so null is returned.
		if (deviceInfo == null || deviceInfo.length() == 0) {
			return null;
		}
		
		DeviceQrInfo device = null;
		String deviceString = DesDecryptor.decrypt(deviceInfo, "YOUR_QR_CODE_KEY");
		logger.i("decode device result received");

		try {
			if (deviceString.startsWith("|")) {
				deviceString = "0" + deviceString;
			}

			if (deviceString.endsWith("|")) {
				// String.split drops trailing empty strings, so without the "{}" a missing
				// extension would leave only four fields and items[4] would throw.
				deviceString = deviceString + "{}";
			}

			// 设备类型|LID|设备id|密码|{扩展字段}
			String[] items = deviceString.split("\\|");
			device = new DeviceQrInfo();
			try {
				// A non-numeric type only leaves devicetype unset; the other fields are still
				// filled.
				device.devicetype = Integer.parseInt(items[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			device.LID = items[1];
			device.deviceid = items[2];
			device.password = items[3];
			device.extension = items[4];
		} catch (Exception e) {
			logger.e(e);
			device = null;
		}
		return device;
	}

	/**
	 * Subscribe device.
	 * 
	 * @param deviceInfo
	 *            DeviceInfo
	 * @throws LinkusException
	 */
	public void subscribeDevice(DeviceQrInfo deviceInfo) throws LinkusException {
		// Sends a subscribe presence carrying the device id and password to the device's LID over
		// the authenticated connection. A null argument sends nothing and raises no error.
		if (deviceInfo != null) {
			logger.e("添加设备为好友");

			Presence p = new Presence(Presence.Type.subscribe);
			p.setTo(deviceInfo.LID);
			p.setDeviceid(deviceInfo.deviceid);
			p.setPassword(deviceInfo.password);
			ConnectionManager.getAuthenticatedConnection().sendPacket(p);
		}
	}

	/**
	 * 获取所有局域网设备roster
	 * 
	 * @return
	 */
	public ArrayList<RosterItem> getAllLocalDeviceRosterItem() {
		// Returns the live list, not a copy, so it changes with later discovery callbacks and is
		// emptied by stop.
		return localRosterItems;
	}

	/**
	 * Adds an invite control device listener.
	 * 
	 * @param listener
	 *            an invite control device listener.
	 */
	public void addInviteControlDeviceListener(
			InviteControlDeviceListener listener) {
		this.inviteControlDeviceListeners.add(listener);
	}

	/**
	 * Remove an invite control device listener.
	 * 
	 * @param listener
	 *            the invite control device listener.
	 */
	public void removeInviteControlDeviceListener(
			InviteControlDeviceListener listener) {
		this.inviteControlDeviceListeners.remove(listener);
	}

	/**
	 * Is device roster item.
	 * 
	 * @param rosterItem
	 *            RosterItem.
	 * @return true or false
	 */
	public static boolean isDeviceRoster(RosterItem rosterItem) {
		// Any devicetype above zero counts as a device; zero or negative does not.
		return rosterItem.devicetype > 0;
	}

	/**
	 * 是否是局域网中的设备
	 * 
	 * @param deviceLID
	 *            设备id@D
	 * @return true 是 / false 否
	 */
	public boolean isLocalDevice(String deviceLID) {
		// Linear scan of the local roster for an exact LID match.
		boolean isLocalDevice = false;

		for (RosterItem r : localRosterItems) {
			if (r.LID.equals(deviceLID)) {
				isLocalDevice = true;
				break;
			}
		}
		return isLocalDevice;
	}

	/**
	 * Startup Device Control.
	 */
	public synchronized void start() {
		// Synchronized with stop. It returns at once if already started; otherwise it first runs
		// stop to clear leftover state, then starts the control point. started becomes true only
		// when the control point reports success, and an exception leaves it false.
		if (started) {
			return;
		}

		stop();

		try {
			if (controlPoint.start()) {
				started = true;
			}
		} catch (Exception e1) {
			logger.w(e1);
			started = false;
		}
	}

	/**
	 * Shutdown Device Control.
	 */
	public synchronized void stop() {
		// Remove listeners hear about every known device before the lists are cleared. Clearing
		// informQueues drops the dedup history, so an inform repeated after a restart is reported
		// again.
		controlPoint.stop();
		for (RosterItem rosterItem : localRosterItems) {
			notifyRosterRemoveListener(rosterItem);
		}
		controlPoint.getDeviceList().clear();
		localRosterItems.clear();
		lidByUuid.clear();
		informQueues.clear();
		started = false;
	}

	/**
	 * Searches for local devices, or starts device control if it is not
	 * started yet.
	 */
	public void search() {
		// Runs on TaskEngine so the caller does not block. When not started, this path calls
		// controlPoint.start() directly rather than start(), so the started flag stays false.
		TaskEngine.getInstance().submit(new Runnable() {

			@Override
			public void run() {
				if (started) {
					controlPoint.search();
				}
				else {
					controlPoint.start();
				}
			}
		});
	}

	/**
	 * Unsubscribes from local devices while device control is started.
	 */
	public void unSubscibeLocalDevice() {
		// Does nothing unless start succeeded; lidByUuid is left as it is.
		if (started) {
			controlPoint.unsubscribe();
		}
	}

	/**
	 * Send CwmprpcIQ protocol.
	 * 
	 * @param cwmprpIQ
	 * @param deviceQrInfo a DeviceQrInfo instance.
	 * @throws LinkusException
	 */
	public void sendCwmprpcIQ(CwmprpcIQ cwmprpIQ, DeviceQrInfo deviceQrInfo)
			throws LinkusException {
		// A null IQ or an empty to or from address throws NullPointerException rather than
		// LinkusException. The route is then chosen from the roster entry. An available or HTTP
		// device gets the IQ over XMPP without waiting, and its reply arrives through
		// cwmprpcIQPacketListener. A local device is answered synchronously and the reply is sent
		// to cwmprpcIQListeners directly, bypassing dedup.
		if (cwmprpIQ == null) {
			throw new NullPointerException("CwmprpcIQ is null");
		}
		if (cwmprpIQ.getTo() == null || cwmprpIQ.getTo().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getTo() is null");
		}
		if (cwmprpIQ.getFrom() == null || cwmprpIQ.getFrom().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getFrom() is null");
		}

		RosterManager rosterManager = ManagerFactory.getRosterManager();
		// The bare address is used, so "dev1@D/res" finds the roster entry for "dev1@D".
		RosterItem rosterItem = rosterManager.getRosterItem(StringUtils
				.parseBareAddress(cwmprpIQ.getTo()));

		// Read-only authorization blocks SET requests only; GET still goes through.
		if (rosterItem != null && rosterItem.isAuthRead()
				&& cwmprpIQ.getType() == IQ.Type.SET) {
			throw new LinkusException(LinkusException.device_control_unautherized);
		}

		// XMPP is checked before the LAN, so a device reachable both ways is addressed through the
		// server.
		if (rosterItem != null
				&& (PresenceManager.isAvailable(rosterItem) || rosterItem
						.isHTTPDevice())) {
			// 广域网可见,直接通过xmpp链路转发
			logger.e("sendXmppPacket....");
			ConnectionManager.getAuthenticatedConnection()
					.sendPacket(cwmprpIQ);
		} else if (ManagerFactory.getDeviceManager().isLocalDevice(
				cwmprpIQ.getTo())) {
			// 局域网中找到此设备，通过局域网发送协议
			logger.e("sendDLMPControl....");

			// The local request is authenticated with a hash of the device id and password, so
			// both must be present.
			if (deviceQrInfo == null
					|| TextUtils.isEmpty(deviceQrInfo.deviceid)
					|| TextUtils.isEmpty(deviceQrInfo.password)) {
				throw new LinkusException(LinkusException.device_no_qrcode);
			}

			CwmprpcIQ cwmprpcIQResponse = ManagerFactory.getDeviceManager()
					.sendLocalCwmprpcIQ(cwmprpIQ, deviceQrInfo);

			// 局域网通讯成功，故直接视服务器下发
			cwmprpcIQListeners.notfiyOnSuccess(cwmprpcIQResponse);
		} else {
			// 不可见的设备直接拦截。
			logger.e("device invisible , sendXmppPacket intercept....");

			// For an unreachable device a GET returns without error or callback; only a SET
			// throws.
			if (cwmprpIQ.getType() == IQ.Type.SET) {
				throw new LinkusException(LinkusException.device_connect_err);
			}
		}
	}

	/**
	 * Sends a CwmprpcIQ and waits for the response.
	 * 
	 * @param cwmprpIQ
	 * @param deviceQrInfo a DeviceQrInfo instance.
	 * @throws LinkusException
	 */
	public CwmprpcIQ sendCwmprpcIQForResponse(CwmprpcIQ cwmprpIQ,
			DeviceQrInfo deviceQrInfo) throws LinkusException {
		// Same checks as sendCwmprpcIQ, but the caller waits for the reply and it is returned
		// instead of broadcast. A device missing from the roster throws device_connect_err, and an
		// unreachable device throws for GET as well as SET. Timeouts and error replies become
		// LinkusException.
		if (cwmprpIQ == null) {
			throw new NullPointerException("CwmprpcIQ is null");
		}
		if (cwmprpIQ.getTo() == null || cwmprpIQ.getTo().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getTo() is null");
		}
		if (cwmprpIQ.getFrom() == null || cwmprpIQ.getFrom().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getFrom() is null");
		}

		// The full to address is passed here, not its bare form as in sendCwmprpcIQ.
		RosterItem rosterItem = ManagerFactory.getRosterManager().getRosterItem(
				cwmprpIQ.getTo());
		if (rosterItem == null) {
			// 好友列表中没有该设备
			throw new LinkusException(LinkusException.device_connect_err, "Device list does not contain the device");
		}

		if (rosterItem != null && rosterItem.isAuthRead()
				&& cwmprpIQ.getType() == IQ.Type.SET) {
			throw new LinkusException(LinkusException.device_control_unautherized);
		}
		CwmprpcIQ cwmprpcIQResponse = null;

		if (rosterItem != null
				&& (PresenceManager.isAvailable(rosterItem) || rosterItem
						.isHTTPDevice())) {
			// 广域网可见,直接通过xmpp链路转发
			logger.e("sendXmppPacket....");

			// The collector is created before sending so a fast reply with this packet id cannot
			// arrive before anything is listening for it.
			PacketCollector collector = ConnectionManager.getAuthenticatedConnection()
					.createPacketCollector(new PacketIDFilter(cwmprpIQ.getPacketID()));

			Packet returnpacket;
			try {
				ConnectionManager.getAuthenticatedConnection()
						.sendPacket(cwmprpIQ);

				// Blocks for at most the Smack reply timeout; null means no reply in time.
				returnpacket = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			} finally {
				// Stop queuing results
				collector.cancel();
			}
			if (returnpacket == null) {
				logger.w("No response from server on status set.");
				throw new LinkusException(LinkusException.response_out_time);
			} else {
				if (returnpacket.getError() != null) {
					// error error check
					logger.w("response error : "
							+ returnpacket.getError().getMessage());
					// The server's error code and message are carried into the exception.
					throw new LinkusException(returnpacket.getError().getCode(),
							returnpacket.getError().getMessage());
				}

			}
			// The reply matched by packet id is taken to be a CwmprpcIQ.
			cwmprpcIQResponse = (CwmprpcIQ) returnpacket;
		} else if (ManagerFactory.getDeviceManager().isLocalDevice(
				cwmprpIQ.getTo())) {
			// 局域网中找到此设备，通过局域网发送协议
			logger.e("sendDLMPControl....");
			if (deviceQrInfo == null
					|| TextUtils.isEmpty(deviceQrInfo.deviceid)
					|| TextUtils.isEmpty(deviceQrInfo.password)) {
				throw new LinkusException(LinkusException.device_no_qrcode);
			}

			cwmprpcIQResponse = sendLocalCwmprpcIQ(cwmprpIQ, deviceQrInfo);
		} else {
			// 不可见的设备直接拦截。
			logger.e("device invisible , sendXmppPacket intercept....");

			throw new LinkusException(LinkusException.device_connect_err);
		}
		return cwmprpcIQResponse;
	}

	/**
	 * Sends a CwmprpcIQ to a device on the local network and returns the
	 * device's response.
	 * 
	 * @param outIQ
	 *            IQ
	 * @param deviceInfo
	 *            the local device information.
	 * @return a CwmprpcIQ.
	 * @throws LinkusException
	 */
	private CwmprpcIQ sendLocalCwmprpcIQ(CwmprpcIQ outIQ,
			DeviceQrInfo deviceInfo) throws LinkusException {
		// Looks up the device whose location decodes to the LID, repeats the read-only check, and
		// requires the cwmprpc service and action, throwing device_connect_err otherwise. The
		// request wraps the IQ's child XML together with the MD5 of deviceid + password, e.g.
		// deviceid "id" and password "pw" hash "idpw". The action response is decoded as UTF-8,
		// the payload is cut out, and the parsed IQ is returned with from set to the LID.
		if (outIQ == null) {
			throw new NullPointerException("CwmprpcIQ is null");
		}
		if (deviceInfo == null || deviceInfo.LID == null) {
			throw new NullPointerException("DeviceInfo is null");
		}
		String targetLid = deviceInfo.LID;

		Device deviceNode = findLocalDevice(targetLid);

		if (deviceNode != null) {
			RosterItem deviceRosterItem = ManagerFactory.getRosterManager()
					.getRosterItem(deviceInfo.LID);

			if (deviceRosterItem != null && deviceRosterItem.isAuthRead()
					&& outIQ.getType() == IQ.Type.SET) {
				throw new LinkusException(LinkusException.device_control_unautherized);
			}

			Service service = deviceNode.getService(serviceId);
			if (service == null) {

				throw new LinkusException(LinkusException.device_connect_err);
			}
			Action actionRequest = service.getAction(cwmprpcMethodName);
			if (actionRequest == null) {
				throw new LinkusException(LinkusException.device_connect_err);
			}

			// If hashing throws, an empty DeviceInfo is sent and the request still goes out.
			String encResult = "";
			try {
				encResult = SdkUtils.md5(deviceInfo.deviceid
						+ deviceInfo.password);
			} catch (Exception e) {
				logger.e(e);
			}

			String req = String
					.format("<CwmprpcAuthentication><DeviceInfo>%s</DeviceInfo>%s</CwmprpcAuthentication>",
							encResult, outIQ.getChildElementXML());

			Argument cwmpContentArgument = actionRequest
					.getArgument(cwmprpcContentName);

			// Without this argument the action is posted without the request text.
			if (cwmpContentArgument != null) {
				cwmpContentArgument.setValue(req);
			}

			logger.i(String.format(
					"sendDLMPControl, to device %s, cwmp=%s",
					deviceInfo.LID, outIQ.getChildElementXML()));

			// 发送请求
			if (actionRequest.postControlAction() == false) {
				// A failed post is reported as a connection error, just like a missing device.
				logger.i("sendDLMPControl failed");
				throw new LinkusException(LinkusException.device_connect_err);
			}

			// 处理请求回应
			org.cybergarage.upnp.control.ControlResponse actionResponse = actionRequest.getControlResponse();

			// 构造请求回应的XML
			String xmlResponse = "";
			try {
				// UTF-8 is always available, so the catch only keeps the compiler satisfied and
				// xmlResponse stays empty only in theory.
				xmlResponse = new String(actionResponse.getContent(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.e(e);
			}

			// 抽取
			String[] split = xmlResponse.split(cwmprpcContentResponseName);
			// Same extraction as eventNotifyReceived:
			// "<cwmprpcContentResponse>X</cwmprpcContentResponse>" splits into three parts and
			// yields X. Content that does not match this shape is parsed whole.
			if (split.length == 3 && split[1].startsWith(">")
					&& split[1].endsWith("</")) {
				xmlResponse = split[1].substring(1, split[1].length() - 2);
			}
			logger.i(String.format(
					"sendDLMPControl response = %s", xmlResponse));
			CwmprpcIQProvider provider = new CwmprpcIQProvider();
			CwmprpcIQ respIQ = provider.parseIQ(xmlResponse);
			// The local reply carries no sender, so the LID is set to make it look like a server
			// reply.
			respIQ.setFrom(deviceInfo.LID);
			return respIQ;
		} else {
			throw new LinkusException(LinkusException.device_connect_err);
		}
	}

	/**
	 * Subscribes to the events of a local device.
	 * 
	 * @param deviceInfo
	 *            DeviceInfo
	 */
	public boolean subscribeLocalDevice(DeviceQrInfo deviceInfo) {
		// Expects a non-null deviceInfo; subscribeLocalDeviceAsync checks that first. The event
		// callback path on the shared control point is set to "/" plus the MD5 of deviceid +
		// password before subscribing. On success the service's subscription id is mapped to the
		// LID for eventNotifyReceived. Returns false when the device or service is missing, the
		// subscription fails, or an exception is thrown.
		boolean isSuc = false;
		String targetLid = deviceInfo.LID;
		String token = deviceInfo.deviceid + deviceInfo.password;

		Device device = findLocalDevice(targetLid);
		Service service = device == null ? null : device.getService(serviceId);
		if (service == null) {
			logger.e("setvice is null, subscribe failed!");
			return isSuc;
		}
		try {
			// 直接根据deviceid及password订阅设备
			String hashToken = SdkUtils.md5(token);
			controlPoint.setEventSubURI("/" + hashToken);

			boolean sync = controlPoint.subscribe(service);
			if (!sync) {
				logger.i("subscribeToDevice failed! "
						+ deviceInfo.LID);
			} else {
				logger.i("subscribeToDevice success:" + deviceInfo.LID);
				// Without this entry eventNotifyReceived would drop every event from this device.
				lidByUuid.put(service.getSID(), deviceInfo.LID);
			}
			isSuc = sync;
		} catch (Exception e) {
			logger.e("subscribeToDevice failed!" + e);
		}

		return isSuc;
	}

	/**
	 * Subscribes to the events of a local device in the background.
	 * 
	 * @param deviceInfo
	 *            DeviceInfo
	 */
	public void subscribeLocalDeviceAsync(final DeviceQrInfo deviceInfo) {
		// A null argument does nothing; otherwise the subscription runs on TaskEngine and its
		// boolean result is discarded.
		if (deviceInfo != null) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					subscribeLocalDevice(deviceInfo);
				}
			};
			TaskEngine.getInstance().submit(r);
		}

	}

	/**
	 * 判断本地设备是否订阅成功
	 * 
	 * @param deviceLid
	 *            哪个设备
	 * @return true or false
	 */
	public boolean isLocalDeviceSubscribed(String deviceLid) {
		// Returns false when the device or its cwmprpc service is not known; otherwise returns the
		// service's subscribed flag.
		boolean isSub = false;

		Device d = findLocalDevice(deviceLid);

		if (d != null) {
			Service s = d.getService(serviceId);

			if (s != null) {
				isSub = s.isSubscribed();
			}
		}

		return isSub;
	}

	/**
	 * 查找本地设备
	 * 
	 * @return
	 */
	private Device findLocalDevice(String lid) {
		// Scans the control point's device list in order and returns the first device whose
		// location decodes to this LID. Each call Base64-decodes and parses every device's
		// location. It returns null before init or when nothing matches, and the lid argument must
		// be non-null.
		Device d = null;
		if (controlPoint != null) {
			DeviceList devices = controlPoint.getDeviceList();
			int deviceCnt = devices.size();

			for (int i = 0; i < deviceCnt; i++) {
				Device device = devices.getDevice(i);

				if (lid.equals(parseLidFromLocation(device.getLocation()))) {
					d = device;
					break;
				}
			}
		}

		return d;
	}

	/**
	 * 获取设备信息
	 * 
	 * @param location
	 * @return
	 */
	private static String parseLidFromLocation(String location) {
		// The location is Base64 of a JSON object, e.g. one decoding to
		// {"jid":"dev1@D","devicetype":3} yields "dev1@D". A null or empty location, or JSON
		// without both keys, gives null, and the JSON error is logged.
		String lid = null;

		if (location != null && location.length() > 0) {
			logger.i("deviceUpdated: location" + location);
			String json = new String(Base64.decode(location,
					Base64.NO_WRAP));
			logger.i("deviceUpdated: json" + json);

			try {
				RosterItem r = DeviceManager.parseLocalRosterItem(json);
				if (r != null) {
					lid = r.LID;
				}
			} catch (LinkusException e) {
				logger.e(e);
			}
		}

		return lid;
	}

	/**
	 * 获取局域网设备信息
	 * 
	 * @param deviceLID
	 *            设备LID
	 * @return
	 */
	public RosterItem getLocalDeviceRoster(String deviceLID) {
		// Returns the first stored entry with this LID, or null.
		RosterItem rosterItem = null;

		for (RosterItem r : localRosterItems) {
			if (r.LID.equals(deviceLID)) {
				rosterItem = r;
				break;
			}
		}

		return rosterItem;
	}

	/**
	 * 
	 * @param device
	 * @return
	 */
	private static RosterItem toRosterItem(Device device) {
		// Like parseLidFromLocation but returns the whole item. Any exception, including a null
		// location or bad Base64 or JSON, is logged and null is returned, which the discovery
		// callbacks treat as "skip this device".
		String location = device.getLocation();
		RosterItem r = null;
		try {
			String json = new String(Base64.decode(location,
					Base64.NO_WRAP));
			logger.i("deviceUpdated: json" + json + "-----" + device.getFriendlyName());
			r = parseLocalRosterItem(json);
		} catch (Exception e) {// 获取设备信息异常
			logger.i(e);
		}

		return r;
	}

	/**
	 * 
	 * @param locationJson
	 * @return
	 * @throws LinkusException
	 */
	public static RosterItem parseLocalRosterItem(String locationJson)
			throws LinkusException {
		// Both "jid" and an integer "devicetype" are required; e.g.
		// {"jid":"dev1@D","devicetype":2} yields an item built from dev1@D with devicetype 2. Any
		// JSON error is wrapped as LinkusException code -1003.
		try {
			JSONObject json = new JSONObject(locationJson);
			String jid = json.getString("jid");
			int devicetype = json.getInt("devicetype");
			RosterItem r = new RosterItem(jid);
			r.devicetype = devicetype;
			return r;
		} catch (JSONException e) {
			throw new LinkusException(-1003, e);
		}
	}

	/**
	 * Add a cwmprpcIQ listener.
	 * 
	 * @param cwmprpcIQListener
	 *            the listener.
	 */
	public void addCwmprpcIQListener(
			SuccessListener<CwmprpcIQ> cwmprpcIQListener) {
		// Listeners receive IQs from the server, from local event notifications and from local
		// replies routed by sendCwmprpcIQ.
		this.cwmprpcIQListeners.add(cwmprpcIQListener);
	}

	/**
	 * Removes a cwmprpcIQ listener.
	 * 
	 * @param cwmprpcIQListener
	 *            the listener.
	 */
	public void removeCwmprpcIQListener(
			SuccessListener<CwmprpcIQ> cwmprpcIQListener) {
		this.cwmprpcIQListeners.remove(cwmprpcIQListener);
	}

	/**
	 * 尝试添加Inform，并判断是否之前已经上报了
	 * 
	 * @param from
	 * @param inform
	 * @return true 正常逻辑，可以向应用层上报 false 已经存在，不应该再向应用层上报
	 */
	private boolean enqueueInform(String from, Inform inform) {
		// An inform without a seq is never deduplicated and always passes. Otherwise each device
		// bare address has a queue of up to 100 informs, created on first use; an inform equal, by
		// Inform's own equality, to a queued one is rejected. When the queue is full the oldest
		// entries are polled until the offer succeeds, so the 101st distinct inform evicts the
		// first, and a later repeat of that first one is reported again.
		boolean can = false;

		if (inform == null || inform.seq == null || inform.seq.length() == 0) {
			// 视作通过
			can = true;
		} else {
			String deviceId = StringUtils.parseBareAddress(from);
			ArrayBlockingQueue<Inform> queue = informQueues.get(deviceId);

			if (queue == null) {
				queue = new ArrayBlockingQueue<Inform>(100);
				informQueues.put(deviceId, queue);
			}

			if (!queue.contains(inform)) {
				while (!queue.offer(inform)) {
					queue.poll();
				}

				// 可以向应用层上报
				can = true;
			} else {
				logger.d("inform already exists in informQueue !");
			}
		}

		return can;
	}

	/**
	 * 
	 * @param auth
	 * @param deviceInfo a DeviceQrInfo instance.
	 * @param beAuthUserId
	 *            the invitee uid
	 * @throws LinkusException
	 */
	public void inviteControlDevice(RosterPacket.Auth auth, DeviceQrInfo deviceInfo,
			String beAuthUserId) throws LinkusException {
		// Rejects a missing invitee, device or auth, and rejects the owner value 1, which cannot
		// be handed out. The subscribe presence is addressed from the device LID to a fixed
		// authorization address and carries the auth level, device credentials, invitee uid and
		// inviter uid. Both nicknames are best-effort: a failure to read either leaves it unset
		// and the invitation is still sent.
		if (beAuthUserId == null || beAuthUserId.length() == 0) {
			throw new IllegalArgumentException("inviteeUid not be null");
		}
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo not be null");
		}
		if (auth == null) {
			throw new IllegalArgumentException("auth not be null");
		}
		// 授权列表里不能有拥有者权限
		if (auth.getValue() == 1) {
			throw new IllegalArgumentException("set owner auth not allowed");
		}

		Presence p = new Presence(Presence.Type.subscribe);
		p.setFrom(deviceInfo.LID);
		p.setTo("auth@service.example");
		p.setAuth(auth);
		p.setDeviceid(deviceInfo.deviceid);
		p.setPassword(deviceInfo.password);
		p.setUid(beAuthUserId);
		// The local part of our own JID is the inviter uid, e.g. "u1@host/res" gives "u1".
		p.setInviteUid(StringUtils.parseName(ConnectionManager
				.getAuthenticatedConnection().getUser()));

		try {
			p.setInviteNickname(ManagerFactory.getRosterManager().getUserInfo().nickname);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		try {
			RosterItem deviceRoster = ManagerFactory.getRosterManager()
					.getRosterItem(deviceInfo.LID);
			// A device missing from the roster throws here; the catch leaves the device nickname
			// unset.
			p.setDevNickname(deviceRoster.name);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		ConnectionManager.sendPacket(p);
	}

	/**
	 * 
	 * @param deviceInfo a DeviceQrInfo instance.
	 * @param inviteUid
	 * @throws LinkusException
	 */
	public void acceptDeviceControlInvite(DeviceQrInfo deviceInfo,
			String inviteUid) throws LinkusException {
		// Same subscribe presence as subscribeDevice, with the inviter's uid added so the
		// invitation is identified.
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo not be null");
		}

		if (inviteUid == null || inviteUid.length() == 0) {
			throw new IllegalArgumentException("inviteeUid not be null");
		}

		Presence p = new Presence(Presence.Type.subscribe);
		p.setTo(deviceInfo.LID);
		p.setDeviceid(deviceInfo.deviceid);
		p.setPassword(deviceInfo.password);
		p.setInviteUid(inviteUid);

		ConnectionManager.getAuthenticatedConnection().sendPacket(p);
	}

	/**
	 * 拒绝控制设备邀请
	 * 
	 * @param deviceInfo a DeviceQrInfo instance.
	 * @param inviteUid
	 * @throws LinkusException
	 */
	public void rejectDeviceControlInvite(DeviceQrInfo deviceInfo,
			String inviteUid) throws LinkusException {
		// Declines with an unsubscribe presence to the device that names the inviter; no
		// credentials are sent.
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo not be null");
		}

		if (inviteUid == null || inviteUid.length() == 0) {
			throw new IllegalArgumentException("inviteeUid not be null");
		}

		Presence p = new Presence(Presence.Type.unsubscribe);
		p.setTo(deviceInfo.LID);
		p.setInviteUid(inviteUid);

		ConnectionManager.sendPacket(p);
	}

	/**
	 * 设备授权列表
	 * 
	 * @param deviceLid
	 *            device LID
	 * @return
	 * @throws LinkusException
	 */
	public ArrayList<AuthedUser> listAuthedUsers(String deviceLid)
			throws LinkusException {
		// Posts our uid and the device's local part, e.g. "dev1@D" gives "dev1", and expects a
		// JSON array. Owner entries (auth 1) are skipped, so
		// [{"auth":1},{"auth":2,"user_name":"u2","mobile":"m"}] yields only u2. A non-array
		// response, or a non-owner entry missing user_name or mobile, becomes parse_err.
		if (deviceLid == null || deviceLid.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		}

		RequestParameters parameters = HttpManagerImpl.getBaseParamter();

		JSONObject json = new JSONObject();
		try {
			json.put("user_name", ManagerFactory.getConnectionManager()
					.getUid());
			json.put("dev_username", StringUtils.parseName(deviceLid));

			String jsonstring = HttpManagerImpl.getInstance().postJson(
					rosterAuthUrl + "list", parameters, json.toString());

			ArrayList<AuthedUser> authusers = new ArrayList<AuthedUser>();
			JSONArray array = new JSONArray(jsonstring);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jobject = array.getJSONObject(i);
				AuthedUser user = new AuthedUser();
				user.auth = jobject.getInt("auth");

				if (user.auth != 1) {
					user.uid = jobject.getString("user_name");
					user.mobile = jobject.getString("mobile");
					authusers.add(user);
				}
			}

			return authusers;
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(LinkusException.parse_err);
		}
	}

	/**
	 * 设置好友权限
	 * 
	 * @param authUid
	 * @param deviceLid
	 * @param auth
	 * @throws LinkusException
	 */
	public void setAuth(String authUid, String deviceLid, RosterPacket.Auth auth)
			throws LinkusException {
		// Same validation and owner rule as inviteControlDevice. The request goes to the "set"
		// endpoint and the response body is ignored.
		if (authUid == null || authUid.length() == 0) {
			throw new IllegalArgumentException("authUid not be null");
		}

		if (deviceLid == null || deviceLid.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		}

		if (auth == null) {
			throw new IllegalArgumentException("auth not be null");
		}

		// 授权列表里不能有拥有者权限
		if (auth.getValue() == 1) {
			throw new IllegalArgumentException("set owner auth not allowed");
		}

		RequestParameters parameters = HttpManagerImpl.getBaseParamter();

		JSONObject json = new JSONObject();
		try {
			json.put("user_name", ManagerFactory.getConnectionManager()
					.getUid());
			json.put("auth_user_name", authUid);
			json.put("dev_username", StringUtils.parseName(deviceLid));
			json.put("auth", auth.getValue());

			HttpManagerImpl.getInstance().postJson(rosterAuthUrl + "set",
					parameters, json.toString());
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(LinkusException.parse_err);
		}
	}

	/**
	 * 取消授权
	 * 
	 * @param authUid
	 * @param deviceLid
	 * @throws LinkusException
	 */
	public void cancelAuth(String authUid, String deviceLid)
			throws LinkusException {
		// Revoking is done by posting auth 0 to the same "set" endpoint that setAuth uses.
		if (authUid == null || authUid.length() == 0) {
			throw new IllegalArgumentException("authUsername not be null");
		}

		if (deviceLid == null || deviceLid.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		}

		RequestParameters parameters = HttpManagerImpl.getBaseParamter();

		JSONObject json = new JSONObject();
		try {
			json.put("user_name", ManagerFactory.getConnectionManager()
					.getUid());
			json.put("auth_user_name", authUid);
			json.put("dev_username", StringUtils.parseName(deviceLid));
			json.put("auth", 0);// 没有授权
			HttpManagerImpl.getInstance().postJson(rosterAuthUrl + "set",
					parameters, json.toString());
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(LinkusException.parse_err);
		}
	}

	/**
	 * Add cancelled auth listener.
	 * 
	 * @param listener
	 */
	public void addCancelledAuthListener(CancelledAuthListener listener) {
		// Adds the listener to the list that messageListener notifies for cancelled
		// authorizations.
		if (cancelledAuthListeners != null) {
			cancelledAuthListeners.add(listener);
		}
	}

	/**
	 * Remove cancelled auth listener.
	 * 
	 * @param listener
	 */
	public void removeCancelledAuthListener(CancelledAuthListener listener) {
		if (cancelledAuthListeners != null) {
			cancelledAuthListeners.remove(listener);
		}
	}

	/**
	 * The device online configuration network
	 * 
	 * @param context
	 *            Android context.
	 * @param ssid
	 * @param password
	 * @param uid
	 * @param bssid
	 */
	public void startOnBoarding(Context context, String ssid,
							 String password, String uid, String bssid) {
		// The activator is created on first use and shared with startDirectOnBoarding. The
		// activator takes bssid before uid, unlike this method's parameter order.
		if (onBoardingController == null) {
			onBoardingController = new DeviceActivator(this);
		}

		onBoardingController.startActivate(context, ssid, password, bssid, uid);
	}

	/**
	 * The device online configuration network
	 * 
	 * @param context
	 *            Android context.
	 * @param ssid
	 * @param password
	 * @param bssid
	 * @param deviceSsid
	 */
	public void startDirectOnBoarding(Context context, String ssid,
								   String password,  String bssid, String deviceSsid) {
		// Reuses the same activator as startOnBoarding, so both modes share its state.
		if (onBoardingController == null) {
			onBoardingController = new DeviceActivator(this);
		}

		onBoardingController.startConfigure(context, ssid, password, bssid, deviceSsid);
	}

	/**
	 * 停止配置网络
	 */
	public void stopOnBoarding() {
		// Does nothing if onboarding was never started.
		if (onBoardingController != null) {
			onBoardingController.stop();
		}
	}

	/**
	 * 初始化设备
	 * 
	 * @throws LinkusException
	 */
	public void factoryReset(String iqFrom, String deviceLID,
			DeviceQrInfo deviceQrInfo) throws LinkusException {
		// Sends a SET with FactoryReset and waits for the reply. A reply without
		// factoryResetResponse is treated as failure. All routing and authorization errors come
		// from sendCwmprpcIQForResponse.
		CwmprpcIQ ds = createCwmprpcIQ(iqFrom, deviceLID, IQ.Type.SET);

		ds.factoryReset = new FactoryReset();
		CwmprpcIQ ir = ManagerFactory.getDeviceManager()
				.sendCwmprpcIQForResponse(ds, deviceQrInfo);

		if (ir.factoryResetResponse == null) {
			throw new LinkusException(LinkusException.unkonwn_err, "factory reset response is null.");
		}
	}

	/**
	 * 重启设备
	 * 
	 * @throws LinkusException
	 */
	public void reboot(String iqFrom, String deviceLID, DeviceQrInfo deviceQrInfo)
			throws LinkusException {
		// Same pattern as factoryReset: a synchronous SET that fails unless the reply carries
		// rebootResponse.
		CwmprpcIQ ds = createCwmprpcIQ(iqFrom, deviceLID, IQ.Type.SET);
		ds.reboot = new Reboot();

		CwmprpcIQ ir = ManagerFactory.getDeviceManager()
				.sendCwmprpcIQForResponse(ds, deviceQrInfo);

		if (ir.rebootResponse == null) {
			throw new LinkusException(LinkusException.unkonwn_err, "reboot response is null.");
		}
	}

	/**
	 * 获取设备详情
	 * 
	 * @param deviceLID
	 * @param deviceQrInfo a DeviceQrInfo instance.
	 * @return
	 * @throws LinkusException
	 */
	public DeviceInfo getDeviceInfo(String iqFrom, String deviceLID,
			DeviceQrInfo deviceQrInfo) throws LinkusException {
		// Makes two synchronous GETs. The first fetches the device info parameters, and its errors
		// propagate. The second fetches the connected WiFi SSID, and any failure there is
		// swallowed. Returns null only when neither reply holds a parameter list.
		CwmprpcIQ qc = createCwmprpcIQ(iqFrom, deviceLID, IQ.Type.GET);
		GetParameterValues gpv = new GetParameterValues();
		gpv.addParamter("Device.DeviceInfo.Manufacturer");
		gpv.addParamter("Device.DeviceInfo.ModelName");
		gpv.addParamter("Device.DeviceInfo.SerialNumber");
		gpv.addParamter("Device.DeviceInfo.SoftwareVersion");
		gpv.addParamter("Device.DeviceInfo.MACAddress");
		gpv.addParamter("Device.DeviceInfo.UpgradeStatus");
		gpv.addParamter("Device.DeviceInfo.UpgradeProgress");
		qc.getParameterValues = gpv;

		CwmprpcIQ ir = sendCwmprpcIQForResponse(qc, deviceQrInfo);
		GetParameterValuesResponse r = null;

		if (ir != null) {
			r = ir.readGetParameterValuesResponse();
		}

		DeviceInfo deviceInfo = null;
		if (r != null && r.parameterList != null) {
			deviceInfo = new DeviceInfo();
			deviceInfo.manufacturer = r
					.getParameter("Device.DeviceInfo.Manufacturer");
			deviceInfo.modelname = r
					.getParameter("Device.DeviceInfo.ModelName");
			deviceInfo.serialnumber = r
					.getParameter("Device.DeviceInfo.SerialNumber");
			deviceInfo.firmwareversion = r
					.getParameter("Device.DeviceInfo.SoftwareVersion");
			String mac = r.getParameter("Device.DeviceInfo.MACAddress");
			// The MAC is upper-cased; a missing value stays null.
			deviceInfo.mac_address = mac == null ? null : mac.toUpperCase();

			// status
			String upgradeStatus = r
					.getParameter("Device.DeviceInfo.UpgradeStatus");
			if (upgradeStatus != null) {
				// Device status 1 maps to 9801 and 2 to 9802, e.g. "2" gives 9802; other values
				// leave upgradeStatus unchanged. A non-numeric value throws NumberFormatException
				// out of the method.
				int iUpgradeStatus = Integer.parseInt(upgradeStatus);
				if (iUpgradeStatus == 1) {
					deviceInfo.upgradeStatus = 9801;
				} else if (iUpgradeStatus == 2) {
					deviceInfo.upgradeStatus = 9802;
				}
			}

			String upgradeProgress = r
					.getParameter("Device.DeviceInfo.UpgradeProgress");
			if (upgradeProgress != null) {
				deviceInfo.upgradeProgress = Integer.parseInt(upgradeProgress);
			}
		}

		// Kept in its own try so that a failure fetching the SSID still returns the device info
		// already read.
		try {
			CwmprpcIQ qc1 = createCwmprpcIQ(iqFrom, deviceLID, IQ.Type.GET);

			GetParameterValues gpv1 = new GetParameterValues();
			gpv1.addParamter("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid");
			qc1.getParameterValues = gpv1;

			CwmprpcIQ ir1 = sendCwmprpcIQForResponse(qc1, deviceQrInfo);

			GetParameterValuesResponse r1 = null;
			if (ir1 != null) {
				r1 = ir1.readGetParameterValuesResponse();
			}

			if (r1 != null && r1.parameterList != null) {
				// Creates the result when only the SSID request returned parameters.
				if (deviceInfo == null) {
					deviceInfo = new DeviceInfo();
				}

				deviceInfo.connect_wifi_ssid = r1
						.getParameter("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceInfo;
	}

	/**
	 * 返回子设备列表
	 * 
	 * @param deviceLID
	 * @param deviceQrInfo a DeviceQrInfo instance.
	 * @return
	 * @throws LinkusException
	 */
	public ArrayList<SlaveDeviceInfo> getSlaveDeviceInfos(String iqFrom,
			String deviceLID, DeviceQrInfo deviceQrInfo) throws LinkusException {
		// Reads one parameter whose value is a JSON array string; each element gives Type, Version
		// and SN through optString, so a missing key becomes "". For example
		// [{"Type":"t","SN":"s"}] yields one entry with an empty Version. Returns null when the
		// parameter is absent, and bad JSON becomes parse_err.
		ArrayList<SlaveDeviceInfo> slaveDeviceInfos = null;

		CwmprpcIQ qc = createCwmprpcIQ(iqFrom, deviceLID, IQ.Type.GET);
		GetParameterValues gpv = new GetParameterValues();
		gpv.addParamter("Device.DeviceInfo.SlaveDevList");
		qc.getParameterValues = gpv;

		CwmprpcIQ ir = sendCwmprpcIQForResponse(qc, deviceQrInfo);

		Map<String, String> map = ir.readGetParameterValuesResponseParameters();

		String result = map.get("Device.DeviceInfo.SlaveDevList");
		if (result != null) {
			try {
				JSONArray jsonArray = new JSONArray(result);
				slaveDeviceInfos = new ArrayList<SlaveDeviceInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					SlaveDeviceInfo s = new SlaveDeviceInfo();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					s.Type = jsonObject.optString("Type");
					s.Version = jsonObject.optString("Version");
					s.SN = jsonObject.optString("SN");
					slaveDeviceInfos.add(s);
				}
			} catch (JSONException e) {
				throw new LinkusException(LinkusException.parse_err);
			}
		}

		return slaveDeviceInfos;
	}

	/**
	 * 检测固件更新
	 * 
	 * @param device_type
	 *            设备型号
	 * @param version
	 *            设备当前版本
	 * @return
	 * @throws LinkusException
	 */
	public ArrayList<FirmwareUpdateInfo> checkDeviceFirmwareUpdate(
			String device_type, String version) throws LinkusException {
		// The request body is built by string concatenation. Each array element fills one
		// FirmwareUpdateInfo, with missing fields left as empty values. Any exception while
		// parsing, including a null response, becomes parse_err.
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();
		StringBuilder json = new StringBuilder();
		json.append("{\"device_type\":\"").append(device_type)
				.append("\", \"version\":\"").append(version).append("\"}");

		String responseString = HttpManagerImpl.getInstance().postJson(
				firmwareUrl + "check_version", parameters, json.toString());
		try {
			JSONArray array = new JSONArray(responseString);
			ArrayList<FirmwareUpdateInfo> list = new ArrayList<FirmwareUpdateInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				FirmwareUpdateInfo info = new FirmwareUpdateInfo();
				info.ftp_user = object.optString("ftp_user");
				info.ftp_pass = object.optString("ftp_pass");
				info.md5 = object.optString("md5");
				info.ftp_url = object.optString("ftp_url");
				info.version = object.optString("version");
				info.descript = object.optString("descript");
				info.size = object.optLong("size");
				list.add(info);
			}
			// An empty array gives null rather than an empty list, so callers must check for null.
			return list.size() <= 0 ? null : list;
		} catch (Exception e) {
			throw new LinkusException(LinkusException.parse_err, e);
		}
	}

	/**
	 * 下载固件
	 * 
	 * @param LID
	 *            设备id
	 * @param fuRomInfo
	 *            固件信息
	 * @param muRomInfo
	 *            第二个固件信息，可为null
	 * @throws LinkusException
	 */
	public void startFirmwareUpdate(String iqFrom, String LID,
			FirmwareUpdateInfo fuRomInfo, FirmwareUpdateInfo muRomInfo)
			throws LinkusException {
		// Builds a SET Download from the main image. A second image adds only SURL, SMD5 and
		// SSize. It is sent with null QR info, so only the XMPP route works: a device reachable
		// only on the LAN throws device_no_qrcode. The outcome arrives later as a DownloadResponse
		// to the firmware listeners.
		if (TextUtils.isEmpty(LID)) {
			throw new IllegalArgumentException("LID not be null");
		}

		if (fuRomInfo == null) {
			throw new IllegalArgumentException("firmwareUpdateInfo not be null");
		}

		CwmprpcIQ iQ = createCwmprpcIQ(iqFrom, LID, IQ.Type.SET);

		Download download = new Download();
		download.addInfo("URL", fuRomInfo.ftp_url);
		download.addInfo("FileType", fuRomInfo.file_type);
		download.addInfo("Username", fuRomInfo.ftp_user);
		download.addInfo("Password", fuRomInfo.ftp_pass);
		download.addInfo("MD5", fuRomInfo.md5);
		download.addInfo("Size", String.valueOf(fuRomInfo.size));

		if (muRomInfo != null) {
			download.addInfo("SURL", muRomInfo.ftp_url);
			download.addInfo("SMD5", muRomInfo.md5);
			download.addInfo("SSize", String.valueOf(muRomInfo.size));
		}

		iQ.download = download;
		sendCwmprpcIQ(iQ, null);
	}

	/**
	 * Add a device firmware update listener.
	 * 
	 * @param l
	 *            a DeviceFirmwareUpdateListener.
	 */
	public void addFirmwareUpdateListener(DeviceFirmwareUpdateListener l) {
		// Listeners get the sender bare address and the DownloadResponse from
		// cwmprpcIQPacketListener.
		this.firmwareUpdateListeners.add(l);
	}

	/**
	 * Remove a device firmware update listener.
	 * 
	 * @param l
	 *            a DeviceFirmwareUpdateListener.
	 */
	public void removeFirmwarUpdateListener(DeviceFirmwareUpdateListener l) {
		this.firmwareUpdateListeners.remove(l);
	}

	/**
	 * Add a local roster item listener.
	 * 
	 * @param localRosterItemListener
	 *            the local roster item listener.
	 */
	public void addLocalRosterItemListener(RosterItemListener localRosterItemListener) {
		this.rosterItemListeners.add(localRosterItemListener);
	}

	/**
	 * Remove a local roster item listener.
	 * 
	 * @param localRosterItemListener
	 *            the local roster item listener.
	 */
	public void removeLocalRosterItemListener(RosterItemListener localRosterItemListener) {
		this.rosterItemListeners.remove(localRosterItemListener);
	}

	/**
	 * Notify the add local roster item listeners.
	 * 
	 * @param rosterItem
	 */
	public void notifyRosterAddListener(RosterItem rosterItem) {
		// deviceAdded calls this, including for LIDs already stored. The listener count is read
		// once before the loop.
		int count = this.rosterItemListeners.size();

		for (int i = 0; i < count; i++) {
			this.rosterItemListeners.get(i).rosterItemAdded(rosterItem);
		}
	}

	/**
	 * Notify the remove local roster item listeners.
	 * 
	 * @param rosterItem
	 *            RosterItem
	 */
	public void notifyRosterRemoveListener(RosterItem rosterItem) {
		// Called by deviceRemoved and, for every stored item, by stop.
		int count = this.rosterItemListeners.size();

		for (int i = 0; i < count; i++) {
			this.rosterItemListeners.get(i).rosterItemRemoved(rosterItem);
		}
	}

	/**
	 * The roster item has been updated.
	 * 
	 * @param rosterItem
	 *            RosterItem
	 */
	public void notifyRosterUpdateListener(RosterItem rosterItem) {
		// Called by deviceUpdated with the freshly parsed item.
		int count = this.rosterItemListeners.size();

		for (int i = 0; i < count; i++) {
			this.rosterItemListeners.get(i).rosterItemUpdated(rosterItem);
		}
	}

	/**
	 * 在线配置listener
	 * 
	 * @param l
	 */
	public void addOnBoardingListener(OnBoardingListener l) {
		onBoardingListeners.add(l);
	}

	/**
	 * 移除在线配置listener
	 * 
	 * @param l
	 */
	public void removeOnBoardingListener(OnBoardingListener l) {
		onBoardingListeners.remove(l);
	}

	/**
	 * 发出在线配置结果出现监听
	 * 
	 * @param deviceInfo
	 *            null when onboarding timed out
	 */
	public void notifyOnBoardingListener(DeviceQrInfo deviceInfo) {
		// A null argument means onboarding timed out; anything else is reported as success to each
		// listener.
		int count = onBoardingListeners.size();
		for (int j = 0; j < count; j++) {
			OnBoardingListener l = onBoardingListeners.get(j);
			if (deviceInfo != null) {
				l.onBoardingSuccess(deviceInfo);
			} else {
				l.onBoardingTimeout();
			}
		}
	}

	/**
	 * Notify OnBoarding process status.
	 * 
	 * @param status
	 */
	public void notifyOnBoardingListener(int status) {
		// The status value is passed to each listener unchanged.
		int count = onBoardingListeners.size();
		for (int j = 0; j < count; j++) {
			OnBoardingListener l = onBoardingListeners.get(j);
			l.onBoardingStatus(status);
		}
	}

	/**
	 * Create a CwmprpcIQ instance.
	 * 
	 * @param from
	 *            the from JID.
	 * @param to
	 *            the to JID.
	 * @param type
	 *            the Type.
	 * @return a CwmprpcIQ instance.
	 */
	public static CwmprpcIQ createCwmprpcIQ(String from, String to, IQ.Type type) {
		// Performs no checks; empty to or from addresses are rejected later by the send methods.
		CwmprpcIQ iq = new CwmprpcIQ();
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		return iq;
	}

	/**
	 * @param deviceId
	 * @return
	 */
	public String getDeviceQrCode(String deviceId) throws LinkusException {
		// Posts the user uid and device id. An empty, "{}" or "[]" response returns null.
		// Otherwise the "qrcode" field is returned, and its absence becomes parse_err.
		String url;
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();

		String userName = ManagerFactory.getConnectionManager().getUid();
		String json = "{\"user_name\":\"" + userName + "\",\"device_id\":\""
				+ deviceId + "\"}";

		String urlString = HttpManagerImpl.BASE_URL
				+ "/device/createQrcode";

		String responseJson = HttpManagerImpl.getInstance().postJson(
				urlString, parameters, json);

		if (responseJson != null && responseJson.length() != 0
				&& !"{}".equals(responseJson) && !"[]".equals(responseJson)) {
			try {
				url = new JSONObject(responseJson).getString("qrcode");
			} catch (JSONException e) {
				throw new LinkusException(LinkusException.parse_err, e);
			}
		} else {
			url = null;
		}

		return url;
	}

	/**
	 * 生成微信二维码扫描地址
	 * 
	 * @param LID
	 * @param mac
	 * @return
	 * @throws LinkusException
	 */
	public String createWeiXinQrcode(String LID, String mac) throws LinkusException {
		// The device id comes from RosterManager.parseUID on the LID; the raw response text is
		// returned without parsing.
		String deviceId = RosterManager.parseUID(LID);
		RequestParameters parameters = HttpManagerImpl.getBaseParamter();
		String urlString = HttpManagerImpl.BASE_URL+ "/wxOperate/createQrcode";

		String json = "{\"deviceList\":[{\"device_id\":\"" + deviceId
				+ "\",\"device_mac\":\"" + mac + "\"}]}";
		return WeixinHttpManagerImpl.getInstance().postJson(
				urlString, parameters, json);
	}
}
