package net.alnetro.linkus.sdk.manager;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's parser of a Bluetooth LE advertisement (scan record): the service UUIDs it lists and
 * its service data.
 */
public final class BleScanRecord {

	/**
	 * Low 64 bits of the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB. Short UUIDs are
	 * placed into it.
	 */
	private static final long BASE_LSB = 0x800000805F9B34FBL;

	private final List<ParcelUuid> serviceUuids;
	private final Map<ParcelUuid, byte[]> serviceData;

	private BleScanRecord(List<ParcelUuid> serviceUuids, Map<ParcelUuid, byte[]> serviceData) {
		this.serviceUuids = serviceUuids;
		this.serviceData = serviceData;
	}

	/**
	 * Reads the advertising structures (length, type, data) of a scan record. A record cut short
	 * ends the reading with what was read so far.
	 */
	public static BleScanRecord parseFromBytes(byte[] scanRecord) {
		List<ParcelUuid> uuids = new ArrayList<ParcelUuid>();
		Map<ParcelUuid, byte[]> data = new HashMap<ParcelUuid, byte[]>();
		int i = 0;
		// A null record gives an empty record rather than an exception.
		while (scanRecord != null && i < scanRecord.length) {
			int length = scanRecord[i] & 0xff;
			// A zero length ends the meaningful part of the record. A structure whose declared
			// length runs past the end is dropped whole, not read in part.
			if (length == 0 || i + length >= scanRecord.length)
				break;
			int type = scanRecord[i + 1] & 0xff;
			// The length byte counts the type byte too, so length 3 means type at i+1 and two data
			// bytes from i+2.
			int start = i + 2, dataLength = length - 1;
			switch (type) {
			case 0x02: // 16-bit service UUIDs, incomplete / complete
			case 0x03:
				readUuids(scanRecord, start, dataLength, 2, uuids);
				break;
			case 0x04: // 32-bit
			case 0x05:
				readUuids(scanRecord, start, dataLength, 4, uuids);
				break;
			case 0x06: // 128-bit
			case 0x07:
				readUuids(scanRecord, start, dataLength, 16, uuids);
				break;
			case 0x16: // service data: 16-, 32-, 128-bit UUID then the data
			case 0x20:
			case 0x21:
				int uuidLength = type == 0x16 ? 2 : type == 0x20 ? 4 : 16;
				// A service-data structure too short to hold its UUID is skipped.
				if (dataLength >= uuidLength) {
					byte[] value = new byte[dataLength - uuidLength];
					System.arraycopy(scanRecord, start + uuidLength, value, 0, value.length);
					// If two structures carry the same UUID, the later data replaces the earlier.
					data.put(uuid(scanRecord, start, uuidLength), value);
				}
				break;
			default:
				break;
			}
			// Skips the length byte itself plus the length bytes it announces.
			i += length + 1;
		}
		return new BleScanRecord(uuids, data);
	}

	private static void readUuids(byte[] record, int start, int length, int uuidLength, List<ParcelUuid> out) {
		// Trailing bytes too few for a whole UUID are ignored: 5 bytes of 16-bit UUIDs give 2
		// UUIDs.
		for (int p = start; p + uuidLength <= start + length; p += uuidLength) {
			out.add(uuid(record, p, uuidLength));
		}
	}

	/** A little-endian UUID; 16- and 32-bit ones are put into the Bluetooth base UUID. */
	private static ParcelUuid uuid(byte[] record, int start, int length) {
		if (length == 16) {
			// 128-bit UUIDs are little-endian. The first 8 bytes, reversed, form the low half.
			long lsb = 0, msb = 0;
			for (int k = 7; k >= 0; k--)
				lsb = (lsb << 8) | (record[start + k] & 0xff);
			for (int k = 15; k >= 8; k--)
				msb = (msb << 8) | (record[start + k] & 0xff);
			return new ParcelUuid(new UUID(msb, lsb));
		}
		long value = 0;
		for (int k = length - 1; k >= 0; k--)
			value = (value << 8) | (record[start + k] & 0xff);
		// The short value goes into bits 32-63 of the high half. 0x180A gives
		// 0000180A-0000-1000-8000-00805F9B34FB.
		return new ParcelUuid(new UUID((value << 32) | 0x1000L, BASE_LSB));
	}

	/** The service UUIDs the advertisement lists. */
	public List<ParcelUuid> getServiceUuids() {
		return serviceUuids;
	}

	/** The service data by service UUID. */
	public Map<ParcelUuid, byte[]> getServiceData() {
		return serviceData;
	}
}
