// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Device {
	String udn;
	private String friendlyName;
	private String location;
	final List<Service> services = new ArrayList<Service>();

	public Device(String udn, String friendlyName, String location) {
		this.udn = udn;
		this.friendlyName = friendlyName;
		this.location = location;
	}

	/**
	 * Reads the device description at this URL (UDN, friendlyName, the device's own location field,
	 * its services) and each service's SCPD; null when it cannot be read or has no UDN.
	 */
	static Device load(String descriptionUrl) {
		try {
			URL base = new URL(descriptionUrl);
			byte[] description = Http.request("GET", descriptionUrl, new HashMap<String, String>(), null).content;
			Map<String, String> fields = records(description, "device").get(0);
			if (fields.get("UDN") == null)
				return null;
			Device device = new Device(fields.get("UDN"), fields.get("friendlyName"), fields.get("location"));
			for (Map<String, String> s : records(description, "service")) {
				Service service = new Service(s.get("serviceId"));
				service.serviceType = s.get("serviceType");
				service.controlURL = new URL(base, s.get("controlURL")).toString();
				service.eventSubURL = new URL(base, s.get("eventSubURL")).toString();
				service.readActions(Http.request("GET", new URL(base, s.get("SCPDURL")).toString(), new HashMap<String, String>(), null).content);
				device.services.add(service);
			}
			return device;
		} catch (Exception e) {
			org.cybergarage.util.Debug.warning(e);
			return null;
		}
	}

	/** The texts of the leaf children of each element named tag. */
	private static List<Map<String, String>> records(byte[] xml, String tag) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		Map<String, String> record = null;
		int depth = 0;
		String text = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				text = "";
				if (record == null && tag.equals(parser.getName())) {
					records.add(record = new HashMap<String, String>());
					depth = parser.getDepth();
				}
			} else if (event == XmlPullParser.TEXT && text != null) {
				text += parser.getText();
			} else if (event == XmlPullParser.END_TAG) {
				if (record != null && parser.getDepth() == depth + 1 && text != null)
					record.put(parser.getName(), text.trim());
				if (record != null && parser.getDepth() == depth)
					record = null;
				text = null;
			}
		}
		return records;
	}

	/** The service with this service id, or null. */
	public Service getService(String serviceId) {
		// Only this device's own services are searched; the library also searches embedded
		// devices.
		for (Service service : services) {
			if (service.serviceId.equals(serviceId))
				return service;
		}
		return null;
	}

	/** The device's own location field. */
	public String getLocation() {
		// Unlike the library, which gives the description URL from the search answer, this is the
		// description's location element.
		return location;
	}

	/** Friendly name. */
	public String getFriendlyName() {
		return friendlyName;
	}
}
