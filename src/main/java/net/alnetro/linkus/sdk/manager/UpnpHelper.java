package net.alnetro.linkus.sdk.manager;

/**
 * Helpers for the UPnP search answers of local devices.
 */
public final class UpnpHelper {

	private UpnpHelper() {
	}

	public static final class Usn {

		private Usn() {
		}

		/**
		 * The device part of a USN: "uuid:1234::urn:schemas-upnp-org:device:Basic:1" gives "uuid:1234".
		 */
		public static String getUdn(String usn) {
			if (usn == null)
				return null;
			// Without "::" the whole USN is returned. A null USN gives null.
			int i = usn.indexOf("::");
			return i < 0 ? usn : usn.substring(0, i);
		}
	}
}
