/*
 * Finds, pairs and tracks Bluetooth LE devices on Android, and routes characteristic reads, writes
 * and firmware updates to a connector per device address. init must run first on API 18+, because
 * it creates the adapter, main-thread handler and scan callback that the other methods use. A
 * repeating scan feeds onLeScan, which keeps only advertisements carrying the ff00 service UUID.
 * For trusted addresses, or any address while pairing, it creates a BlueToothDeviceConnector on
 * the main thread and records it in pendingConnectors, and also in pairingConnectors when
 * untrusted. handleRosterItemAdded or putConnector places connectors in connectors, the map every
 * read, write and OTA call looks up by pid. Pairing ends through handleRosterItemAdded,
 * stopPairingDevice or a 30-second timeout, and events reach the registered listeners through the
 * notify methods.
 */
package net.alnetro.linkus.sdk.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.BleDeviceDistanceChangeListener;
import net.alnetro.linkus.sdk.listener.BleDevicePairListener;
import net.alnetro.linkus.sdk.listener.BleOTAListener;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-side operations are keyed by the device's Bluetooth address, called pid throughout.
 */
@TargetApi(18)
public final class BlueToothDeviceManager {

	/**
	 * Set by init and passed to every new connector, so init must run before scanning creates
	 * connectors.
	 */
	Context context;

	static LinkusLogger logger = LinkusLogger.getLogger(BlueToothDeviceManager.class
			.getSimpleName());

	public final static int BLUETOOTH_MAX_DEVICE_COUNT = 5;// 这里蓝牙最多支持连接的设备数量

	/**
	 * Stays null below API 18 or when getDefaultAdapter finds no Bluetooth hardware, which is why
	 * every adapter use is guarded.
	 */
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Bound to the main looper, so connector creation and the pending-map checks in the scan
	 * callback run on the main thread, not the scan callback's thread.
	 */
	Handler handler = null;

	/**
	 * Short hex IDs passed as sid/cid strings to connectors; only scanServiceUuid is a full UUID,
	 * used to filter advertisements.
	 */
	public static final class AT_UUIDS {
		/* SERVICES */
		public final static String SERVICE_DEVICE_INFO = "180A";
		public final static String SERVICE_OTA = "FFC0";
		public final static String SERVICE_LINK_LOSS = "1803";

		/* CHARACTER */

		public final static String CID_MANUFACTURER_REVISION = "2A29";
		public final static String CID_FIRMWARE_REVISION = "2A26";
		public final static String CID_SOFTWARE_REVISION = "2A28";
		public final static String CID_MODEL_NUMBER = "2A24";
		public final static String CID_SERIAL_NUMBER = "2A25";

		public final static String CID_IDENTIFY = "FFC1";
		public final static String CID_BLOCK_TRANSFER = "FFC2";

		public final static String CID_LOSS_DISTANCE = "FF05";
		protected final static UUID scanServiceUuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Holds the start and stop scan timers; each startBleScan replaces it and stopBleScan shuts it
	 * down.
	 */
	private ScheduledExecutorService scanExecutor = null;

	// 配对操作
	private ScheduledExecutorService pairingExecutor = null;

	/**
	 * Built in init; startLeScan and stopLeScan must receive this same instance for a stop to end
	 * the matching scan.
	 */
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback leScanCallback = null;

	/**
	 * Does nothing below API 18, leaving adapter, handler and callback null. A second call keeps
	 * an existing adapter but replaces the handler and callback.
	 */
	public final void init(Context appContext) {
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			context = appContext;
			if (bluetoothAdapter == null) {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			handler = new Handler(context.getMainLooper());
			leScanCallback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
					// The address is the key for the trust list and all three connector maps.
					final String pid = device.getAddress();
					boolean couldConnect = false;
					final BleScanRecord record = BleScanRecord.parseFromBytes(scanRecord);
					// 检查是否为新的设备
					List<ParcelUuid> uuids = record.getServiceUuids();
					// Any failure while reading the advertised UUIDs leaves couldConnect false, so
					// the device is ignored.
					try {
						if (uuids != null) {
							// 通过ff00过滤,然后根据pid 判定连接
							for (ParcelUuid uuid : uuids) {
								String uu = uuid.getUuid().toString();
								if (AT_UUIDS.scanServiceUuid.toString().equalsIgnoreCase(uu)) {
									couldConnect = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (couldConnect) {
						// 首先根据连接池
						if (trustList.contains(pid) || pairing) {
							// While pairing, new connections start only if no untrusted device is
							// already pending, so one candidate pairs at a time; trusted devices
							// are held back by the same check.
							if (!pairing || pairingConnectors.size() <= 0) {
								// 如果不是配对的情况，或者还没有配对请求
								if (!pendingConnectors.containsKey(pid)) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											// 读取服务列表，查看是否有身份识别信息
											Map<ParcelUuid, byte[]> map = record.getServiceData();
											// Little-endian value from the ff01 service data:
											// bytes {0x02, 0x01} give 2 + (1 << 8) = 258. Any
											// exception, such as a null map, leaves whatever was
											// summed so far, 0 if nothing.
											int devicetype=0;
											try {
												Set<ParcelUuid> uuids = map.keySet();
												
												for (ParcelUuid uuid : uuids) {
													String uu = uuid.getUuid().toString();
													if (uu.equalsIgnoreCase("0000ff01-0000-1000-8000-00805f9b34fb")) {
														byte[] buffers = map.get(uuid);
														for(int i = 0; i < buffers.length; i ++){  
										                	devicetype+= (buffers[i] & 0xFF) << (8 * i);  
										                }
													}
												}

											} catch (Exception e) {
												e.printStackTrace();
											}
											if (!pendingConnectors.containsKey(pid)) {
												if (!pairingConnectors.containsKey(pid)) {
													BlueToothDeviceConnector connector = new BlueToothDeviceConnector(
															context);
													// Registered as pending before connecting, so later
													// advertisements from the same address start no
													// second connector.
													pendingConnectors.put(pid, connector);
													logger.e("-----connecting device----" + pid+devicetype);
													boolean isTrusted = trustList.contains(pid);
													// Untrusted connectors are also tracked for pairing
													// so disconnectUnTrustDevice can drop them and the
													// one-at-a-time check above sees them.
													if (!isTrusted) {
														pairingConnectors.put(pid, connector);
													}
													connector.connect(isTrusted, pid,devicetype);
												}
											}

										}

									});
								}
							}
						}
					}
				}

			};
		}
	}

	/**
	 * Set by startPairingDevice, cleared by stopPairingDevice and handleRosterItemAdded, and read
	 * from the scan callback.
	 */
	boolean pairing = false;
	/**
	 * Addresses allowed to connect without pairing; setTrustList replaces its contents and
	 * handleRosterItemAdded adds to it.
	 */
	Set<String> trustList = new HashSet<String>();

	/**
	 * A device still in pendingConnectors counts as not connected; only entries in connectors are
	 * checked.
	 */
	public final boolean isDeviceConnected(String pid) {
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector == null) {
			return false;
		}
		return connector.isConnected();
	}

	public final boolean isBlueToothEnabled() {
		if (bluetoothAdapter == null) {
			return false;
		}
		return bluetoothAdapter.isEnabled();
	}

	public final void enableBlueTooth() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.enable();
		}
	}

	/**
	 * Devices admitted to the roster; every read, write and OTA call looks a device up only here.
	 */
	private Map<String, BlueToothDeviceConnector> connectors = new HashMap<String, BlueToothDeviceConnector>();
	/**
	 * Connectors created by the scan but not yet admitted; presence here blocks duplicate
	 * connection attempts.
	 */
	Map<String, BlueToothDeviceConnector> pendingConnectors = new HashMap<String, BlueToothDeviceConnector>();
	/**
	 * The pending connectors of untrusted devices found during the current pairing session.
	 */
	Map<String, BlueToothDeviceConnector> pairingConnectors = new HashMap<String, BlueToothDeviceConnector>();

	/**
	 * Stops any earlier session first, which cancels its timer and disconnects leftover untrusted
	 * devices, then starts scanning and a 30-second timeout that reports failure and ends pairing.
	 */
	public final void startPairingDevice() {
		stopPairingDevice();
		pairing = true;
		pairingConnectors.clear();
		// 开启蓝牙扫描
		startBleScan();

		// 开启定时器，超时提醒配对失败
		pairingExecutor = new ScheduledThreadPoolExecutor(1);
		// Runs on the executor thread, not the main thread; stopPairingDevice cancels it with
		// shutdownNow if pairing ends first.
		pairingExecutor.schedule(new Runnable() {

			@Override
			public void run() {
				notifyPairFailed();
				stopPairingDevice();
			}

		}, 30, TimeUnit.SECONDS);
	}

	/**
	 * Every pairing entry leaves pendingConnectors; only those not in the trust list are
	 * disconnected.
	 */
	public final void disconnectUnTrustDevice() {
		Set<String> pids = pairingConnectors.keySet();
		for (String pid : pids) {
			pendingConnectors.remove(pid);
			if (!trustList.contains(pid)) {
				BlueToothDeviceConnector connector = pairingConnectors.get(pid);
				connector.disconnect();
			}
		}
		pairingConnectors.clear();
	}

	/**
	 * Leaves the BLE scan running; stopBleScan ends it separately.
	 */
	public final void stopPairingDevice() {
		pairing = false;
		disconnectUnTrustDevice();
		if (pairingExecutor != null) {
			pairingExecutor.shutdownNow();
			pairingExecutor = null;
		}
	}

	/**
	 * Two timers on one pool: scanning starts at 0, 20, 40 s and stops at 10, 30, 50 s, giving
	 * 10-second scan windows every 20 seconds. Ticks while the adapter is off are skipped, so
	 * scanning resumes once Bluetooth is enabled.
	 */
	public final void startBleScan() {
		if (bluetoothAdapter != null) {
			if (scanExecutor != null) {
				scanExecutor.shutdownNow();
				scanExecutor = null;
			}
			scanExecutor = new ScheduledThreadPoolExecutor(2);
			scanExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if (bluetoothAdapter != null) {
						if (bluetoothAdapter.isEnabled()) {
							bluetoothAdapter.startLeScan(leScanCallback);
						}
					}
				}
			}, 0, 20, TimeUnit.SECONDS);
			scanExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if (bluetoothAdapter != null) {
						if (bluetoothAdapter.isEnabled()) {
							bluetoothAdapter.stopLeScan(leScanCallback);
						}
					}
				}
			}, 10, 20, TimeUnit.SECONDS);
		}
	}

	/**
	 * Cancels the timers before stopping the scan, so no pending tick restarts it.
	 */
	public final void stopBleScan() {
		if (scanExecutor != null) {
			scanExecutor.shutdownNow();
			scanExecutor = null;
		}
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}

	/**
	 * Copies the given addresses into the existing set; a null argument leaves the current trust
	 * list unchanged.
	 */
	public final void setTrustList(Set<String> trustList) {
		if (this.trustList != null && trustList != null) {
			this.trustList.clear();
			this.trustList.addAll(trustList);
		}

	}

	/**
	 * Disconnects and forgets the device, then notifies roster listeners with a new RosterItem for
	 * the pid even if it was never known; pairingConnectors is not touched.
	 */
	public final void removeBleDevice(String pid) {
		if (trustList != null) {
			trustList.remove(pid);
			BlueToothDeviceConnector connector = connectors.get(pid);
			if (connector != null) {
				connector.disconnect();
			}
			connectors.remove(pid);
			pendingConnectors.remove(pid);
		}
		RosterItem item = new RosterItem(pid);
		int size = rosterListeners.size();
		for (int i = 0; i < size; i++) {
			rosterListeners.get(i).rosterItemRemoved(item);
		}
	}

	/**
	 * Adds to connectors without removing the pending entry.
	 */
	protected final void putConnector(String pid, BlueToothDeviceConnector connector) {
		connectors.put(pid, connector);
	}

	/**
	 * Clears the pending and pairing entries but keeps any entry in connectors.
	 */
	protected final void removeConnector(String pid) {
		pendingConnectors.remove(pid);
		pairingConnectors.remove(pid);
	}

	/**
	 * Closes rather than disconnects every admitted connector; pairingConnectors is left as is.
	 */
	public final void clearData() {
		trustList.clear();
		for (BlueToothDeviceConnector connector : connectors.values()) {
			connector.close();
		}
		connectors.clear();
		pendingConnectors.clear();
	}

	public final static String JSON_KEY_PID = "pid";
	public final static String JSON_KEY_SC = "sc";
	public final static String JSON_KEY_SID = "sid";
	public final static String JSON_KEY_CID = "cid";
	public final static String JSON_KEY_DATA = "data";
	public final static String JSON_KEY_VALUE = "value";

	// 读取具体设备上制定Service和Character的值
	public final String getCharacteristicValues(String jsonStr) {
		// Expects e.g.
		// {"pid":"p1","sc":[{"sid":"180A","cid":"2A29"},{"sid":"180A","cid":"2A24"}]}, grouped
		// into {180A: [2A29, 2A24]}; malformed JSON or a missing key returns null.
		String ret = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			String pid = obj.getString(JSON_KEY_PID);
			JSONArray array = obj.getJSONArray(JSON_KEY_SC);
			// 读取本地的值
			Map<String, Set<String>> scNodes = new HashMap<String, Set<String>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject node = array.getJSONObject(i);
				String sid = node.getString(JSON_KEY_SID);
				Set<String> cids = scNodes.get(sid);
				if (cids == null) {
					cids = new HashSet<String>();
					scNodes.put(sid, cids);
				}
				cids.add(node.getString(JSON_KEY_CID));
			}
			ret = getCharacteristicValues(pid, scNodes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns null when the pid has no admitted connector.
	 */
	public final Map<String, String> getCharacteristicValues(String pid, String sid) {
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector == null) {
			return null;
		}
		return connector.getServiceValues(sid);
	}

	// 读取指定PID SID CID的值
	public final String getCharacteristicValue(String pid, String sid, String cid) {
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector == null) {
			return null;
		}
		return connector.getValue(sid, cid);
	}

	public final void readCharacteristicValue(String pid, String sid, String cid) {
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector != null) {
			connector.readValue(sid, cid);
		}
	}

	/**
	 * Returns the first decoded byte, or 0 when the value is missing, undecodable or decodes to no
	 * bytes.
	 */
	public final byte getLossDistance(String pid) {
		byte ret = 0;
		String str = getCharacteristicValue(pid, AT_UUIDS.SERVICE_LINK_LOSS, AT_UUIDS.CID_LOSS_DISTANCE);
		if (str != null) {
			try {
				ret = Base64.decode(str, Base64.DEFAULT)[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 
	 * 读取具体设备上制定Service和Character的值
	 */
	public final String getCharacteristicValues(String pid, Map<String, Set<String>> scs) {
		// Builds {"data":[{"sid":..,"cid":..,"value":..}]}; returns null for an empty pid, null
		// scs, an unknown device or no values.
		String ret = null;
		if (!TextUtils.isEmpty(pid) && scs != null) {
			BlueToothDeviceConnector connector = connectors.get(pid);
			if (connector == null) {
				ret = null;
			} else {
				Map<String, HashMap<String, String>> scValues = connector.getValues(scs);
				if (scValues == null || scValues.size() == 0) {
					ret = null;
				} else {
					// 读取本地的值
					Set<String> sids = scValues.keySet();
					JSONObject result = new JSONObject();
					JSONArray dataArray = new JSONArray();
					for (String sid : sids) {
						HashMap<String, String> cidNodes = scValues.get(sid);
						Set<String> cids = cidNodes.keySet();
						for (String cid : cids) {
							JSONObject node1 = new JSONObject();
							try {
								node1.put(JSON_KEY_SID, sid);
								node1.put(JSON_KEY_CID, cid);
								// A null value makes org.json drop the key, so such a node has no
								// "value" field.
								node1.put(JSON_KEY_VALUE, cidNodes.get(cid));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dataArray.put(node1);
						}
					}
					try {
						result.put(JSON_KEY_DATA, dataArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ret = result.toString();
				}
			}
		}

		return ret;
	}

	// 写入
	public final void writeCharacteristicValue(String pid, String sid, String cid, String base64StringValue) {
		// Writes to devices not in connectors are silently ignored.
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector != null) {
			logger.w("writeCharacteristicValue: " + pid + "--" + sid + "--" + cid + "--" + base64StringValue);
			connector.writeValue(sid, cid, base64StringValue);
		}
	}

	public final void writeCharacteristicValueBase64(String pid, String sid, String cid, String base64StringValue) {
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector != null) {
			connector.writeValueBase64(sid, cid, base64StringValue);
		}
	}

	// 写入
	public final void writeCharacteristicValue(String pid, String sid, String cid, byte[] value) {
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector != null) {
			connector.writeValue(sid, cid, value);
		}
	}

	/**
	 * Clears pairingConnectors before calling stopPairingDevice so disconnectUnTrustDevice finds
	 * nothing and the newly added device stays connected.
	 */
	protected final void handleRosterItemAdded(RosterItem item) {
		pairing = false;
		String pid = item.LID;
		// 将设备添加到连接列表
		if (!trustList.contains(pid)) {
			trustList.add(pid);
		}
		// 清空
		pairingConnectors.clear();
		// Moves the pairing connector into connectors so read, write and OTA calls can reach it.
		if (pendingConnectors.containsKey(pid)) {
			connectors.put(pid, pendingConnectors.get(pid));
			pendingConnectors.remove(pid);
		}

		stopPairingDevice();
		int size = rosterListeners.size();
		for (int i = 0; i < size; i++) {
			rosterListeners.get(i).rosterItemAdded(item);
		}
		if (mPairListener != null) {
			mPairListener.pairSuccessed(pid);
		}
	}

	// 开始发送升级
	public final void startOTA(String pid, File file) throws LinkusException, FileNotFoundException {
		// Throws device_connect_err when the device was never admitted or is currently
		// disconnected.
		BlueToothDeviceConnector connector = connectors.get(pid);
		if (connector == null || !connector.isConnected()) {
			throw new LinkusException(LinkusException.device_connect_err);
		}
		connector.startOTA(file);
	}

	/**
	 * Returns null when the device has no admitted connector; each non-empty value is
	 * Base64-decoded into a String with the platform default charset, and firmwareversion is
	 * filled from the 2A28 characteristic.
	 */
	public final DeviceInfo getDeviceInfo(String pid) {
		DeviceInfo deviceInfo = new DeviceInfo();
		Map<String, String> values = getCharacteristicValues(pid, AT_UUIDS.SERVICE_DEVICE_INFO);
		if (values != null) {
			deviceInfo.manufacturer = values.get(AT_UUIDS.CID_MANUFACTURER_REVISION);
			if (!TextUtils.isEmpty(deviceInfo.manufacturer)) {
				deviceInfo.manufacturer = new String(Base64.decode(deviceInfo.manufacturer, Base64.DEFAULT));
			}
			deviceInfo.modelname = values.get(AT_UUIDS.CID_MODEL_NUMBER);
			if (!TextUtils.isEmpty(deviceInfo.modelname)) {
				deviceInfo.modelname = new String(Base64.decode(deviceInfo.modelname, Base64.DEFAULT));
			}
			deviceInfo.serialnumber = values.get(AT_UUIDS.CID_SERIAL_NUMBER);
			if (!TextUtils.isEmpty(deviceInfo.serialnumber)) {
				deviceInfo.serialnumber = new String(Base64.decode(deviceInfo.serialnumber, Base64.DEFAULT));
			}
			deviceInfo.firmwareversion = values.get(AT_UUIDS.CID_SOFTWARE_REVISION);
			if (!TextUtils.isEmpty(deviceInfo.firmwareversion)) {
				deviceInfo.firmwareversion = new String(Base64.decode(deviceInfo.firmwareversion, Base64.DEFAULT));
			}
		} else {
			deviceInfo = null;
		}
		return deviceInfo;
	}

	private ListenerList<BleValueUpdatedListener> valueListeners = new ListenerList<BleValueUpdatedListener>();
	private ListenerList<BleDeviceDistanceChangeListener> distanceListeners = new ListenerList<BleDeviceDistanceChangeListener>();
	private ListenerList<RosterItemListener> rosterListeners = new ListenerList<RosterItemListener>();

	public final void addBleCharacteristicChangeListener(BleValueUpdatedListener listener) {
		valueListeners.add(listener);
	}

	public final void removeBleCharacteristicChangeListener(BleValueUpdatedListener listener) {
		valueListeners.remove(listener);
	}

	/**
	 * Loops over the size read before the loop and calls each listener by index.
	 */
	protected final void notifyBleValueUpdated(String pid, String sid, String cid, String base64Value) {
		int size = valueListeners.size();
		for (int i = 0; i < size; i++) {
			valueListeners.get(i).onBleValueUpdated(pid, sid, cid, base64Value);
		}
	}

	public final void addBleDeviceDistanceChangeListener(BleDeviceDistanceChangeListener listener) {
		distanceListeners.add(listener);
	}

	public final void removeBleDeviceDistanceChangeListener(BleDeviceDistanceChangeListener listener) {
		distanceListeners.remove(listener);
	}

	protected final void notifyDistanceChanged(String pid, float distance) {
		for (BleDeviceDistanceChangeListener listener : distanceListeners) {
			listener.onBleDistanceChanged(pid, distance);
		}
	}

	public final void addBLERosterItemListener(RosterItemListener rosterItemListener) {
		rosterListeners.add(rosterItemListener);
	}

	public final void removeBLERosterItemListener(RosterItemListener rosterItemListener) {
		rosterListeners.remove(rosterItemListener);
	}

	/**
	 * Presence changes are forwarded only for devices in connectors; pending or pairing devices
	 * are ignored.
	 */
	protected final void notifyRosterPresenceChanged(RosterItem rosterItem) {
		String lid = rosterItem.LID;
		if (connectors.containsKey(lid)) {
			int size = rosterListeners.size();
			for (int i = 0; i < size; i++) {
				rosterListeners.get(i).presenceChange(rosterItem);
			}
		}
	}

	/**
	 * A single listener; setting a new one replaces the old.
	 */
	private BleDevicePairListener mPairListener;

	public final void setBleDevicePairListener(BleDevicePairListener pairListener) {
		this.mPairListener = pairListener;
	}

	public final void removeBleDevicePairListener() {
		mPairListener = null;
	}

	protected final void notifyConnected(String pid) {
		if (mPairListener != null) {
			mPairListener.connected(pid);
		}
	}

	protected final void notifyPairStarted(String pid) {
		if (mPairListener != null) {
			mPairListener.pairStarted(pid);
		}
	}

	/**
	 * Also called from the pairing timeout, on the executor thread rather than the main thread.
	 */
	protected final void notifyPairFailed() {
		if (mPairListener != null) {
			mPairListener.pairFailed();
		}
	}

	private ListenerList<BleOTAListener> otaListeners = new ListenerList<BleOTAListener>();

	public final void addOTAListener(BleOTAListener listener) {
		if (otaListeners != null) {
			otaListeners.add(listener);
		}
	}

	public final void removeOTAListener(BleOTAListener listener) {
		if (otaListeners != null) {
			otaListeners.remove(listener);
		}
	}

	protected final void notifyOTAProgress(String pid, int progress) {
		if (otaListeners != null) {
			for (BleOTAListener listener : otaListeners) {
				listener.onProgress(pid, progress);
			}
		}
	}

	protected final void notifyOTASuccess(String pid) {
		if (otaListeners != null) {
			for (BleOTAListener listener : otaListeners) {
				listener.onSuccess(pid);
			}
		}
	}

	protected final void notifyOTAError(String pid, LinkusException exception) {
		if (otaListeners != null) {
			for (BleOTAListener listener : otaListeners) {
				listener.onError(pid, exception);
			}
		}
	}

}
