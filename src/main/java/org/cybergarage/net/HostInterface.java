package org.cybergarage.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class HostInterface {

	/**
	 * Empty means no assigned address, so the interfaces are scanned.
	 */
	private static String			ifAddress		= "";

	private static boolean			USE_LOOPBACK_ADDR		= false;

	private static boolean			USE_ONLY_IPV4_ADDR		= false;

	private static boolean			USE_ONLY_IPV6_ADDR		= false;

	/**
	 * The assigned address, or "" when none is set.
	 */
	public static final String getInterface() {
		return ifAddress;
	}

	/**
	 * True when ifAddress is non-empty, in which case it overrides interface scanning.
	 */
	private static final boolean hasAssignedInterface() {
		return (0 < ifAddress.length()) ? true : false;
	}

	/**
	 * Every non-loopback address counts, IPv4 and IPv6 alike.
	 */
	private static final boolean isUsableAddress(InetAddress addr) {
		// Loopback is the only exclusion. Link-local IPv6 addresses count too.
		if (!addr.isLoopbackAddress()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns 1 when ifAddress is set; otherwise counts the non-loopback addresses over all interfaces,
	 * stopping at whatever count was reached if enumeration throws.
	 */
	public static final int getNHostAddresses() {
		int nHostAddresses = 0;

		// With an address assigned, the count is 1 however many interfaces the host has.
		if (hasAssignedInterface() == true) {
			nHostAddresses = 1;
		} else {
			try {
				for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
					NetworkInterface ni = nis.nextElement();

					for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
						InetAddress address = as.nextElement();

						if (isUsableAddress(address) == true) {
							nHostAddresses++;
						}
					}
				}
			} catch (Exception e) {
				// The count reached before the exception is returned.
				org.cybergarage.util.Debug.warning(e);
			}
		}

		return nHostAddresses;
	}

	/**
	 * Returns the n-th non-loopback address (0-based) in interface order, or "" when n is out of
	 * range or enumeration fails; when ifAddress is set, it returns ifAddress for any n.
	 */
	public static final String getHostAddress(int n) {
		String address = "";
		if (hasAssignedInterface() == true) {
			address = getInterface();
		} else {
			try {
				int index = 0;
				for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
					NetworkInterface ni = nis.nextElement();

					for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
						InetAddress inetAddress = as.nextElement();

						if (isUsableAddress(inetAddress) == false) {
							continue;
						}

						// Skips n usable addresses first, so n = 1 returns the second one.
						if (index < n) {
							index++;
							continue;
						}

						// For IPv6, Java's text form may carry a scope suffix such as "%wlan0".
						return inetAddress.getHostAddress();
					}
				}
			} catch (Exception e) {
				// fall back to an empty address
			}
		}
		return address;

	}

	/**
	 * getByName may resolve a host name, so this can do a DNS lookup; any failure yields false.
	 */
	public static final boolean isIPv6Address(String address) {
		try {
			// A host name rather than a literal triggers a lookup here.
			InetAddress addr = InetAddress.getByName(address);
			if (addr instanceof Inet6Address)
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean isIPv4Address(String address) {
		try {
			// Like isIPv6Address: host names are looked up, and any failure gives false.
			InetAddress addr = InetAddress.getByName(address);
			if (addr instanceof Inet4Address)
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static final String getHostURL(String host, int port, String path) {
		String url = "http://";
		// IPv6 hosts are wrapped in brackets.
		if (isIPv6Address(host)) {
			url = url + '[' + host + ']';
		} else {
			url = url + host;
		}

		url = url + ":" + Integer.toString(port) + path;

		return url;
	}

}
