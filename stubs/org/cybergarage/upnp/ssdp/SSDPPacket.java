// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp.ssdp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** An SSDP packet: its header lines. */
public class SSDPPacket {
	private final Map<String, String> headers = new HashMap<String, String>();

	public SSDPPacket(String packet) {
		for (String line : packet.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
	}

	/** Is from a root device. */
	public boolean isRootDevice() {
		return "upnp:rootdevice".equals(headers.get("ST")) || "upnp:rootdevice".equals(headers.get("NT"));
	}

	/** USN. */
	public String getUSN() {
		return headers.get("USN");
	}

	/** The URL of the device description. */
	public String getLocation() {
		return headers.get("LOCATION");
	}
}
