package org.cybergarage.a;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class a {

	private static String			d		= "";

	private static boolean			a		= false;

	private static boolean			b		= false;

	private static boolean			c		= false;

	public static final String a() {
		return d;
	}

	/**
	 * True when d is non-empty, in which case d overrides interface scanning.
	 */
	private static final boolean c() {
		return (0 < d.length()) ? true : false;
	}

	/**
	 * Every non-loopback address counts, IPv4 and IPv6 alike.
	 */
	private static final boolean a(InetAddress addr) {
		if (!addr.isLoopbackAddress()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns 1 when d is set; otherwise counts the non-loopback addresses over all interfaces,
	 * stopping at whatever count was reached if enumeration throws.
	 */
	public static final int b() {
		int nHostAddresses = 0;

		if (c() == true) {
			nHostAddresses = 1;
		} else {
			try {
				for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
					NetworkInterface ni = nis.nextElement();

					for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
						InetAddress address = as.nextElement();

						if (a(address) == true) {
							nHostAddresses++;
						}
					}
				}
			} catch (Exception e) {
				org.cybergarage.util.a.a(e);
			}
		}

		return nHostAddresses;
	}

	/**
	 * Returns the n-th non-loopback address (0-based) in interface order, or "" when n is out of
	 * range or enumeration fails; when d is set, it returns d for any n.
	 */
	public static final String a(int n) {
		String address = "";
		if (c() == true) {
			address = a();
		} else {
			try {
				int index = 0;
				for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
					NetworkInterface ni = nis.nextElement();

					for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
						InetAddress inetAddress = as.nextElement();

						if (a(inetAddress) == false) {
							continue;
						}

						if (index < n) {
							index++;
							continue;
						}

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
	public static final boolean a(String address) {
		try {
			InetAddress addr = InetAddress.getByName(address);
			if (addr instanceof Inet6Address)
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean b(String address) {
		try {
			InetAddress addr = InetAddress.getByName(address);
			if (addr instanceof Inet4Address)
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static final String a(String host, int port, String path) {
		String url = "http://";
		// IPv6 hosts are wrapped in brackets.
		if (a(host)) {
			url = url + '[' + host + ']';
		} else {
			url = url + host;
		}

		url = url + ":" + Integer.toString(port) + path;

		return url;
	}

}
