/*
 * Exercises BlueToothDeviceManager against two BlePeripheral devices, TAG and OTHER. It covers
 * scanning, pairing, characteristic reads and writes, loss-distance notifications, an OTA image
 * upload, reconnecting after a drop, removal and the trust list. listen() registers listeners that
 * add one line per callback to events, and the test asserts on the tail of that list. After each
 * advertise, idle() runs the main looper so queued callbacks happen before the assertions.
 */
package net.alnetro.linkus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.BleDevicePairListener;
import net.alnetro.linkus.sdk.listener.BleOTAListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.manager.BlueToothDeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BlePeripheral;

/** S9: BLE devices through BlueToothDeviceManager, against stand-in peripherals on Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
	private static final String TAG = "00:11:22:33:44:55";
	private static final String OTHER = "00:11:22:33:44:66";

	/**
	 * A copy-on-write list lets callbacks append while the test reads subList views of it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private BlueToothDeviceManager ble;

	@After
	public void stopScan() {
		ble.stopBleScan();
	}

	@Test
	public void pairReadWriteNotifyUpdateAndReconnectTrustedOnly() throws Exception {
		ManagerFactory.initBlueToothDeviceManager(RuntimeEnvironment.getApplication());
		ble = ManagerFactory.getBlueToothDeviceManager();
		ble.enableBlueTooth();
		assertTrue(ble.isBlueToothEnabled());
		listen();
		BlePeripheral tag = new BlePeripheral(TAG, 2001, "Maker", "Tag", "SN42", "fw 1", "sw 2");
		BlePeripheral other = new BlePeripheral(OTHER, 2001, "Maker", "Tag", "SN43", "fw 1", "sw 2");

		// A plain scan does not link an unknown device that advertises.
		ble.startBleScan();
		other.advertise();
		idle();
		assertFalse(other.linked());

		ble.startPairingDevice();
		tag.advertise();
		idle();
		// After startPairingDevice, an advertising device links. The last five events come in this
		// order: connected, started, added with device type 2001, paired and presence available.
		assertEquals(Arrays.asList("connected " + TAG, "started " + TAG, "added " + TAG + " 2001", "paired " + TAG,
				"presence " + TAG + " available"), events.subList(events.size() - 5, events.size()));
		assertTrue(ble.isDeviceConnected(TAG));

		// The request names the peripheral and a list of service and characteristic ids. 180A and
		// 2A25 are the standard Bluetooth Device Information service and its Serial Number String,
		// and the value comes back base64-encoded.
		JSONObject read = new JSONObject(ble.getCharacteristicValues(
				"{pid:'" + TAG + "',sc:[{sid:'180A',cid:'2A25'}]}")).getJSONArray("data").getJSONObject(0);
		assertEquals("SN42", new String(Base64.decode(read.getString("value"), Base64.DEFAULT)));
		DeviceInfo info = ble.getDeviceInfo(TAG);
		// The firmwareversion field reads "sw 2", the peripheral's last constructor argument, not
		// "fw 1".
		assertEquals("Maker/Tag/SN42/sw 2",
				info.manufacturer + "/" + info.modelname + "/" + info.serialnumber + "/" + info.firmwareversion);
		// The peripheral starts with a loss distance of 2.
		assertEquals(2, ble.getLossDistance(TAG));

		ble.writeCharacteristicValue(TAG, "1803", "FF05", "BQ==");
		// The base64 value is written to the peripheral as raw bytes, and the assertion checks
		// they are {5}.
		assertArrayEquals(new byte[] { 5 }, tag.written.get("FF05").get(0));
		ble.readCharacteristicValue(TAG, "1803", "FF05");
		// Reading the characteristic back updates the manager's loss distance to 5.
		assertEquals(5, ble.getLossDistance(TAG));
		tag.notifyLossDistance((byte) 7);
		// A notification from the peripheral raises both the raw value event, in base64, and the
		// distance event as a float.
		assertTrue(events.containsAll(Arrays.asList("value " + TAG + " 1803 FF05 Bw==", "distance " + TAG + " 7.0")));

		// The 40-byte image holds i*3 in byte i, so any misplaced byte shows in the comparison.
		byte[] image = new byte[40];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 3);
		File file = File.createTempFile("image", ".bin");
		Files.write(file.toPath(), image);
		ble.startOTA(TAG, file);
		// Progress arrives as 0, 40, 80 and then done.
		assertEquals(Arrays.asList("ota 0", "ota 40", "ota 80", "ota done"), events.subList(events.size() - 4, events.size()));
		// The first 16 image bytes are written to FFC1 first.
		assertArrayEquals(Arrays.copyOf(image, 16), tag.written.get("FFC1").get(0));
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			byte[] block = tag.written.get("FFC2").get(i);
			// Each FFC2 block starts with its index in two bytes, low byte first, followed by
			// image data. Joining the data of the three blocks must give back the whole image.
			assertEquals(i, block[0] | block[1] << 8);
			blocks.write(block, 2, block.length - 2);
		}
		assertArrayEquals(image, blocks.toByteArray());

		// After a drop, a new scan reconnects the paired TAG on its own, while OTHER stays
		// unlinked.
		tag.drop();
		assertFalse(ble.isDeviceConnected(TAG));
		ble.startBleScan();
		tag.advertise();
		other.advertise();
		idle();
		assertTrue(ble.isDeviceConnected(TAG));
		assertFalse(other.linked());

		ble.removeBleDevice(TAG);
		// Removal reports the removed event last, and afterwards TAG's adverts no longer link it.
		assertEquals("removed " + TAG, events.get(events.size() - 1));
		tag.advertise();
		idle();
		assertFalse(tag.linked());

		// Putting TAG on the trust list lets it link again without pairing. clearData then unlinks
		// it and forgets it, so its next advert does not link.
		ble.setTrustList(Collections.singleton(TAG));
		tag.advertise();
		idle();
		assertTrue(ble.isDeviceConnected(TAG));
		ble.clearData();
		assertFalse(tag.linked());
		tag.advertise();
		idle();
		assertFalse(tag.linked());
	}

	private void listen() {
		ble.setBleDevicePairListener(new BleDevicePairListener() {
			public void pairStarted(String pid) {
				events.add("started " + pid);
			}

			public void connected(String pid) {
				events.add("connected " + pid);
			}

			public void pairSuccessed(String pid) {
				events.add("paired " + pid);
			}

			public void pairFailed() {
				events.add("failed");
			}
		});
		ble.addBLERosterItemListener(new RosterItemListener() {
			public void rosterItemAdded(RosterItem item) {
				events.add("added " + item.LID + " " + item.devicetype);
			}

			public void rosterItemUpdated(RosterItem item) {
			}

			public void rosterItemRemoved(RosterItem item) {
				events.add("removed " + item.LID);
			}

			public void presenceChange(RosterItem item) {
				events.add("presence " + item.LID + " " + item.presenceType);
			}
		});
		ble.addBleCharacteristicChangeListener((pid, sid, cid, value) -> events.add("value " + pid + " " + sid + " " + cid + " " + value));
		ble.addBleDeviceDistanceChangeListener((pid, distance) -> events.add("distance " + pid + " " + distance));
		ble.addOTAListener(new BleOTAListener() {
			public void onProgress(String pid, int progress) {
				events.add("ota " + progress);
			}

			public void onSuccess(String pid) {
				events.add("ota done");
			}

			public void onError(String pid, LinkusException exception) {
				events.add("ota error " + exception.getCode());
			}
		});
	}

	private static void idle() {
		// Runs everything queued on the main looper, including the manager's callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
