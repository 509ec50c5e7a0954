// Stand-in for a Bluetooth LE device of the SDK's (BlueToothDeviceManager's peer): a simulated
// peripheral on Robolectric's Bluetooth shadows, for callers of the SDK that have no device to scan,
// pair and read. Start it under Robolectric with new BlePeripheral(address, type, info...), then
// advertise() while the SDK scans.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth LE device on Robolectric's shadows. It advertises the 0xff00 service with its
 * type in the 0xff01 service data, serves device information (180A), firmware update (FFC0) and link loss
 * (1803), keeps what reaches it by writes, and notifies FF05 once the central has asked for it.
 */
public final class BlePeripheral {
	final BluetoothDevice device;
	/** Every write that reached the device, by characteristic ("FFC2"). */
	public final Map<String, List<byte[]>> written = new HashMap<>();
	private final byte[] advert;
	private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
	private final List<BluetoothGattService> services = new ArrayList<>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback central;

	/** info: manufacturer, model, serial, firmware and software revision. */
	public BlePeripheral(String address, int type, String... info) {
		advert = new byte[] { 3, 0x03, 0x00, (byte) 0xff, 5, 0x16, 0x01, (byte) 0xff, (byte) type, (byte) (type >> 8) };
		String[] infoCids = { "2A29", "2A24", "2A25", "2A26", "2A28" };
		BluetoothGattService deviceInfo = service("180A");
		for (int i = 0; i < infoCids.length; i++)
			add(deviceInfo, infoCids[i], BluetoothGattCharacteristic.PROPERTY_READ).setValue(info[i]);
		BluetoothGattService ota = service("FFC0");
		add(ota, "FFC1", BluetoothGattCharacteristic.PROPERTY_WRITE);
		add(ota, "FFC2", BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGattCharacteristic loss = add(service("1803"), "FF05", BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		loss.setValue(new byte[] { 2 });
		loss.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(g -> {
			gatt = g;
			central = shadowOf(g).getGattCallback();
			services.forEach(shadowOf(g)::addDiscoverableService);
			shadowOf(g).setGattCallback(new Link(central));
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(address));
		});
	}

	public boolean linked() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** One advertisement to the running scans; a linked device does not advertise. */
	public void advertise() throws InterruptedException {
		Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
		// A real LE device keeps advertising at an interval. Here a scan that starts after this
		// wait (about 2 s, 100 × 20 ms) gets nothing.
		for (int i = 0; i < 100 && scans.isEmpty(); i++)
			Thread.sleep(20);
		if (!linked())
			new ArrayList<>(scans).forEach(scan -> scan.onLeScan(device, -60, advert));
	}

	/** The device goes out of range. */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	/** A new value of FF05, notified when the central enabled notifications. */
	public void notifyLossDistance(byte value) {
		BluetoothGattCharacteristic loss = characteristics.get("FF05");
		loss.setValue(new byte[] { value });
		if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, loss.getDescriptor(uuid("2902")).getValue()))
			central.onCharacteristicChanged(gatt, loss, loss.getValue());
	}

	private BluetoothGattService service(String sid) {
		BluetoothGattService service = new BluetoothGattService(uuid(sid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	private BluetoothGattCharacteristic add(BluetoothGattService service, String cid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(cid), properties, 0);
		service.addCharacteristic(characteristic);
		characteristics.put(cid, characteristic);
		return characteristic;
	}

	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
	}

	/** The link to the central: hands on what the shadow delivers and keeps the writes the device took. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback to;

		Link(BluetoothGattCallback to) {
			this.to = to;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			to.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			to.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			to.onCharacteristicRead(g, c, value, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			to.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			String cid = c.getUuid().toString().substring(4, 8).toUpperCase();
			written.computeIfAbsent(cid, k -> new ArrayList<>()).add(c.getValue().clone());
			to.onCharacteristicWrite(g, c, status);
		}
	}
}
