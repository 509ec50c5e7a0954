/*
 * Keeps a GATT connection to one device and runs its reads, writes and descriptor writes one at a
 * time through a FIFO queue. The read, write and descriptor-write callbacks each call next() to
 * start the waiting operation. After connect, onConnectionStateChange starts service discovery,
 * and onServicesDiscovered queues a read of each readable characteristic and a notification enable
 * for each notifying one, then reports the device to the manager. Every read result or
 * notification passes through keep, which stores it as Base64 under upper-case short UUIDs and
 * tells the manager. A firmware update sets otaImage, and onCharacteristicWrite sends the next
 * block each time a block write completes, until the image ends or a write fails.
 */
package net.alnetro.linkus.sdk.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;

import org.jivesoftware.smack.packet.Presence;

/**
 * The GATT connection to one Bluetooth device: it reads every readable characteristic once the
 * services are known, keeps the values (Base64, by short service and characteristic UUID such as
 * "180A" / "2A29"), takes notifications, writes, and sends a firmware image in blocks. It reports
 * back through the manager.
 */
@TargetApi(18)
final class BlueToothDeviceConnector extends BluetoothGattCallback {

	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications for its characteristic.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Image bytes per OTA write; a block's index is otaOffset / OTA_BLOCK, so the block at offset
	 * 32 has index 2.
	 */
	private static final int OTA_BLOCK = 16;

	private final Context context;
	private final BlueToothDeviceManager manager = ManagerFactory.getBlueToothDeviceManager();
	/**
	 * Outer key is the short service UUID and inner key the short characteristic UUID, both upper
	 * case as shortUuid makes them. Every access synchronizes on this map, because GATT callbacks
	 * and callers' threads both use it.
	 */
	private final Map<String, HashMap<String, String>> values = new HashMap<String, HashMap<String, String>>();
	/** GATT allows one operation at a time: the others wait here. */
	private final LinkedList<Runnable> operations = new LinkedList<Runnable>();
	/**
	 * True from when an operation starts until the queue is empty; guarded by the operations lock.
	 * The running operation stays at the head of operations until next() removes it.
	 */
	private boolean busy;
	private BluetoothGatt gatt;
	/**
	 * The device address given to getRemoteDevice, and the key every manager call here uses for
	 * this device.
	 */
	private String pid;
	private boolean trusted;
	private int devicetype;
	/**
	 * Volatile because GATT callbacks set it while isConnected reads it on other threads; it only
	 * turns true after a successful service discovery.
	 */
	private volatile boolean connected;

	/**
	 * Non-null while an update runs; otaOffset counts the image bytes already sent in blocks, and
	 * the identify header does not advance it.
	 */
	private byte[] otaImage;
	private int otaOffset;

	BlueToothDeviceConnector(Context context) {
		this.context = context;
	}

	/** Connects to the device pid; devicetype comes from its advertisement. */
	final void connect(boolean isTrusted, String pid, int devicetype) {
		this.trusted = isTrusted;
		this.pid = pid;
		this.devicetype = devicetype;
		// autoConnect is false, so this is a direct connection attempt; every GATT callback comes
		// back to this object.
		gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pid).connectGatt(context, false, this);
	}

	/** Is connected (services known). */
	final boolean isConnected() {
		return connected;
	}

	/** Disconnects. */
	final void disconnect() {
		// Cleared before closing so isConnected reports false at once.
		connected = false;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			// With gatt null, find returns null, so later reads and writes queue nothing.
			gatt = null;
		}
	}

	/** Closes the connection for good. */
	final void close() {
		disconnect();
		synchronized (values) {
			values.clear();
		}
	}

	/** The known values of a service. */
	final Map<String, String> getServiceValues(String sid) {
		synchronized (values) {
			// Stored keys are upper case, so sid is upper-cased here; a copy is returned so
			// callers use it outside the lock and cannot change what is stored.
			HashMap<String, String> service = values.get(sid.toUpperCase());
			return service == null ? null : new HashMap<String, String>(service);
		}
	}

	/** The known value of a characteristic. */
	final String getValue(String sid, String cid) {
		Map<String, String> service = getServiceValues(sid);
		return service == null ? null : service.get(cid.toUpperCase());
	}

	/** The known values of the given characteristics, by service. */
	final Map<String, HashMap<String, String>> getValues(Map<String, Set<String>> scs) {
		Map<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
		for (String sid : scs.keySet()) {
			Map<String, String> service = getServiceValues(sid);
			if (service == null)
				continue;
			HashMap<String, String> found = new HashMap<String, String>();
			for (String cid : scs.get(sid)) {
				// Looks up the upper-case form but puts the value under cid as the caller spelled
				// it, and results stay under the caller's sid, so the answer's keys match the
				// request; services with none of the values are left out.
				String value = service.get(cid.toUpperCase());
				if (value != null)
					found.put(cid, value);
			}
			if (found.size() > 0)
				result.put(sid, found);
		}
		return result;
	}

	/** Reads a characteristic from the device; the value comes through the value listeners. */
	final void readValue(String sid, String cid) {
		// Null when there is no connection or no such characteristic; then nothing is queued and
		// no value callback follows.
		final BluetoothGattCharacteristic characteristic = find(sid, cid);
		if (characteristic != null) {
			enqueue(new Runnable() {
				@Override
				public void run() {
					gatt.readCharacteristic(characteristic);
				}
			});
		}
	}

	/** Writes the bytes a Base64 text holds: the manager hands it on as its base64StringValue. */
	final void writeValue(String sid, String cid, String base64) {
		writeValueBase64(sid, cid, base64);
	}

	/** Writes the bytes a Base64 text holds. */
	final void writeValueBase64(String sid, String cid, String base64) {
		writeValue(sid, cid, Base64.decode(base64, Base64.DEFAULT));
	}

	final void writeValue(String sid, String cid, final byte[] value) {
		final BluetoothGattCharacteristic characteristic = find(sid, cid);
		if (characteristic != null) {
			enqueue(new Runnable() {
				@Override
				public void run() {
					// The value is set only when this write reaches the head of the queue, so an
					// earlier queued write to the same characteristic keeps its own bytes.
					characteristic.setValue(value);
					gatt.writeCharacteristic(characteristic);
				}
			});
		}
	}

	/**
	 * Sends a firmware image: its first block to the identify characteristic (FFC1), then each
	 * block with its two-byte index (low byte first) to the block characteristic (FFC2).
	 */
	final void startOTA(File file) throws FileNotFoundException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] image = new byte[(int) file.length()];
			int read = 0;
			// read may return fewer bytes than asked for, so it loops until the array is full or
			// the stream ends.
			while (read < image.length) {
				int n = in.read(image, read, image.length - read);
				if (n < 0)
					break;
				read += n;
			}
			// Set before the header write so that onCharacteristicWrite sees the update in
			// progress.
			otaImage = image;
			otaOffset = 0;
		} catch (IOException e) {
			// On a read failure the error goes to the manager and nothing is written.
			manager.notifyOTAError(pid, new LinkusException(LinkusException.io_excption, e));
			return;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		// Up to the first 16 image bytes: a 10-byte image gives a 10-byte header. otaOffset stays
		// 0, so the completion of this identify write starts block 0.
		byte[] header = new byte[Math.min(OTA_BLOCK, otaImage.length)];
		System.arraycopy(otaImage, 0, header, 0, header.length);
		writeValue(BlueToothDeviceManager.AT_UUIDS.SERVICE_OTA, BlueToothDeviceManager.AT_UUIDS.CID_IDENTIFY, header);
	}

	private void sendNextOtaBlock() {
		// Example: a 40-byte image at offset 32 gives index 2 and length 8, so the write is bytes
		// 2, 0 then 8 image bytes, and the offset becomes 40. Index 300 would give 0x2C, 0x01.
		int index = otaOffset / OTA_BLOCK;
		int length = Math.min(OTA_BLOCK, otaImage.length - otaOffset);
		byte[] block = new byte[2 + length];
		block[0] = (byte) index;
		block[1] = (byte) (index >> 8);
		System.arraycopy(otaImage, otaOffset, block, 2, length);
		otaOffset += length;
		writeValue(BlueToothDeviceManager.AT_UUIDS.SERVICE_OTA, BlueToothDeviceManager.AT_UUIDS.CID_BLOCK_TRANSFER, block);
	}

	private BluetoothGattCharacteristic find(String sid, String cid) {
		if (gatt == null)
			return null;
		// Compares short UUIDs ignoring case and returns the first match across all services.
		for (BluetoothGattService service : gatt.getServices()) {
			if (shortUuid(service.getUuid()).equalsIgnoreCase(sid)) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if (shortUuid(characteristic.getUuid()).equalsIgnoreCase(cid))
						return characteristic;
				}
			}
		}
		return null;
	}

	/** "0000180a-0000-1000-8000-00805f9b34fb" gives "180A". */
	private static String shortUuid(UUID uuid) {
		// Characters 4 to 8 of the canonical text hold the 16-bit part; for a 128-bit custom UUID
		// this gives those four hex digits only.
		return uuid.toString().substring(4, 8).toUpperCase();
	}

	/**
	 * The new operation runs at once, outside the lock, only when none is running; it stays at the
	 * head of the queue until its callback calls next().
	 */
	private void enqueue(Runnable operation) {
		synchronized (operations) {
			operations.add(operation);
			if (busy)
				return;
			busy = true;
		}
		operation.run();
	}

	private void next() {
		Runnable operation;
		synchronized (operations) {
			// Removes the finished head; peek leaves the following operation at the head while it
			// runs, and busy turns false when the queue is empty, so the next enqueue runs
			// straight away.
			operations.poll();
			operation = operations.peek();
			busy = operation != null;
		}
		if (operation != null)
			operation.run();
	}

	private void keep(BluetoothGattCharacteristic characteristic) {
		String sid = shortUuid(characteristic.getService().getUuid());
		String cid = shortUuid(characteristic.getUuid());
		byte[] value = characteristic.getValue();
		// A null value is stored and reported as an empty string.
		String base64 = value == null ? "" : Base64.encodeToString(value, Base64.NO_WRAP);
		synchronized (values) {
			HashMap<String, String> service = values.get(sid);
			if (service == null) {
				service = new HashMap<String, String>();
				values.put(sid, service);
			}
			service.put(cid, base64);
		}
		// Notified after the lock is released.
		manager.notifyBleValueUpdated(pid, sid, cid, base64);
		// For the link-loss distance characteristic, its first byte goes to the manager as the new
		// distance.
		if (BlueToothDeviceManager.AT_UUIDS.SERVICE_LINK_LOSS.equals(sid)
				&& BlueToothDeviceManager.AT_UUIDS.CID_LOSS_DISTANCE.equals(cid) && value != null && value.length > 0) {
			manager.notifyDistanceChanged(pid, value[0]);
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// connected stays false until onServicesDiscovered succeeds.
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// wasConnected false means discovery never succeeded; only then, and only for an
			// untrusted device, is a failed pairing reported.
			boolean wasConnected = connected;
			connected = false;
			manager.removeConnector(pid);
			if (!wasConnected && !trusted)
				manager.notifyPairFailed();
			// Every disconnect ends with an unavailable presence for the device.
			presence(Presence.Type.unavailable);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			disconnect();
			manager.removeConnector(pid);
			return;
		}
		// Set before queueing so isConnected is already true while the initial reads run.
		connected = true;
		for (BluetoothGattService service : gatt.getServices()) {
			for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				int properties = characteristic.getProperties();
				if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
					enqueue(new Runnable() {
						@Override
						public void run() {
							BlueToothDeviceConnector.this.gatt.readCharacteristic(characteristic);
						}
					});
				}
				final BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && config != null) {
					// Notifications are switched on locally at once, but the descriptor write
					// waits in the queue behind the reads queued before it.
					gatt.setCharacteristicNotification(characteristic, true);
					enqueue(new Runnable() {
						@Override
						public void run() {
							config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							BlueToothDeviceConnector.this.gatt.writeDescriptor(config);
						}
					});
				}
			}
		}
		// Reported before the queued reads finish; their values arrive later through
		// notifyBleValueUpdated.
		manager.notifyConnected(pid);
		if (trusted) {
			manager.putConnector(pid, this);
			manager.removeConnector(pid);
		} else {
			// An untrusted device starts pairing and is added to the roster with the type read
			// from its advertisement.
			manager.notifyPairStarted(pid);
			RosterItem item = new RosterItem(pid);
			item.devicetype = devicetype;
			manager.handleRosterItemAdded(item);
		}
		presence(Presence.Type.available);
	}

	/** Tells the roster listeners that the device came or went. */
	private void presence(Presence.Type type) {
		// A fresh item carrying only pid, devicetype and the presence name, such as "available".
		RosterItem item = new RosterItem(pid);
		item.devicetype = devicetype;
		item.presenceType = type.name();
		manager.notifyRosterPresenceChanged(item);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// A failed read is not stored, but the queue still moves on so later operations do not
		// wait forever.
		if (status == BluetoothGatt.GATT_SUCCESS)
			keep(characteristic);
		next();
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Notifications are not queued operations, so they do not call next().
		keep(characteristic);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Advances the queue whatever the status.
		next();
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		String cid = shortUuid(characteristic.getUuid());
		// A write counts as part of an update only while an image is set and it went to the
		// identify or block characteristic; any other write just advances the queue.
		boolean ota = otaImage != null && (BlueToothDeviceManager.AT_UUIDS.CID_IDENTIFY.equals(cid)
				|| BlueToothDeviceManager.AT_UUIDS.CID_BLOCK_TRANSFER.equals(cid));
		if (ota) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				otaImage = null;
				manager.notifyOTAError(pid, new LinkusException(LinkusException.device_connect_err, "OTA write failed: " + status));
			} else if (BlueToothDeviceManager.AT_UUIDS.CID_BLOCK_TRANSFER.equals(cid) || otaOffset == 0) {
				// Example, a 40-byte image: the identify write reports 0% and sends block 0, then
				// block writes report 40% and 80%, and after the third block the offset is 40,
				// which reports success.
				if (otaOffset >= otaImage.length && BlueToothDeviceManager.AT_UUIDS.CID_BLOCK_TRANSFER.equals(cid)) {
					otaImage = null;
					manager.notifyOTASuccess(pid);
				} else {
					manager.notifyOTAProgress(pid, otaOffset * 100 / otaImage.length);
					// Queued behind the write whose callback this is, so next() below removes that
					// write and runs this block.
					sendNextOtaBlock();
				}
			}
		}
		next();
	}
}
