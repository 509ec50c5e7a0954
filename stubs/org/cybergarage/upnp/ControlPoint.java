// Stand-in for the UPnP control point library (the library's names, as the SDK calls them): a small
// working control point on 127.0.0.1 only. A search is an SSDP M-SEARCH sent by unicast UDP to
// 127.0.0.1 (port from the setting upnp.ssdpPort, default 1900); device descriptions and service
// SCPDs are read over HTTP, actions are posted as SOAP, event subscriptions are SUBSCRIBE and
// UNSUBSCRIBE with a callback on the control point's own HTTP server, which takes the NOTIFYs.
package org.cybergarage.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ControlPoint {
	private final DeviceList devices = new DeviceList();
	private final Vector<org.cybergarage.upnp.device.DeviceChangeListener> deviceListeners = new Vector<org.cybergarage.upnp.device.DeviceChangeListener>();
	private final Vector<org.cybergarage.upnp.device.SearchResponseListener> searchListeners = new Vector<org.cybergarage.upnp.device.SearchResponseListener>();
	private final Vector<org.cybergarage.upnp.event.EventListener> eventListeners = new Vector<org.cybergarage.upnp.event.EventListener>();
	private long expiredDeviceMonitoringInterval;
	private String eventSubURI = "/evetSub";
	/** subscription id -> subscribed service */
	private final Map<String, Service> subscriptions = new ConcurrentHashMap<String, Service>();
	private DatagramSocket ssdpSocket;
	private HttpServer eventServer;

	/** Seconds between checks for devices whose announcement expired. */
	public void setExpiredDeviceMonitoringInterval(long interval) {
		// This value is only stored. Nothing here removes expired devices or calls deviceRemoved,
		// unlike the library, which checks at this interval.
		expiredDeviceMonitoringInterval = interval;
	}

	public void addDeviceChangeListener(org.cybergarage.upnp.device.DeviceChangeListener listener) {
		deviceListeners.add(listener);
	}

	public void addSearchResponseListener(org.cybergarage.upnp.device.SearchResponseListener listener) {
		searchListeners.add(listener);
	}

	public void addEventListener(org.cybergarage.upnp.event.EventListener listener) {
		eventListeners.add(listener);
	}

	public void removeEventListener(org.cybergarage.upnp.event.EventListener listener) {
		eventListeners.remove(listener);
	}

	/** Start: the SSDP socket and the event server on 127.0.0.1, then a search; true when running. */
	public synchronized boolean start() {
		if (ssdpSocket == null) {
			try {
				InetAddress loopback = InetAddress.getByName("127.0.0.1");
				eventServer = HttpServer.create(new InetSocketAddress(loopback, 0), 10);
				eventServer.createContext("/", this::eventReceived);
				eventServer.start();
				ssdpSocket = new DatagramSocket(0, loopback);
			} catch (IOException e) {
				org.cybergarage.util.Debug.warning(e);
				stop();
				return false;
			}
			final DatagramSocket socket = ssdpSocket;
			Thread receiver = new Thread(() -> receive(socket), "upnp ssdp receiver");
			receiver.setDaemon(true);
			receiver.start();
		}
		search();
		return true;
	}

	/** Stop: unsubscribe, close the socket and the event server. */
	public synchronized boolean stop() {
		unsubscribe();
		if (ssdpSocket != null)
			ssdpSocket.close();
		if (eventServer != null)
			eventServer.stop(0);
		ssdpSocket = null;
		eventServer = null;
		return true;
	}

	public DeviceList getDeviceList() {
		return devices;
	}

	/** Search for root devices; the answers arrive on the SSDP socket. */
	public void search() {
		DatagramSocket socket = ssdpSocket;
		if (socket == null)
			return;
		int port = Integer.getInteger("upnp.ssdpPort", 1900);
		byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 127.0.0.1:" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n"
				+ "ST: upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			org.cybergarage.util.Debug.warning(e);
		}
	}

	/** Unsubscribe from every subscribed service. */
	public void unsubscribe() {
		for (Service service : subscriptions.values()) {
			try {
				Http.request("UNSUBSCRIBE", service.eventSubURL, Collections.singletonMap("SID", service.sid), null);
			} catch (IOException e) {
				org.cybergarage.util.Debug.warning(e);
			}
			service.subscribed = false;
			service.sid = "";
		}
		subscriptions.clear();
	}

	/** The device whose UDN or friendly name is name, or null. */
	public Device getDevice(String name) {
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.getDevice(i);
			if (name != null && (name.equals(device.udn) || name.equals(device.getFriendlyName())))
				return device;
		}
		return null;
	}

	/** Path of the event callback URL this control point gives in its subscriptions. */
	public void setEventSubURI(String uri) {
		eventSubURI = uri;
	}

	/** Subscribe to a service's events; true when the device took the subscription. */
	public boolean subscribe(Service service) {
		HttpServer server = eventServer;
		if (service == null || server == null)
			return false;
		// The library renews an existing subscription under its SID; this stub sends nothing here
		// and never renews the 1800-second subscription.
		if (service.subscribed)
			return true;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("CALLBACK", "<" + org.cybergarage.net.HostInterface.getHostURL("127.0.0.1", server.getAddress().getPort(), eventSubURI) + ">");
		headers.put("NT", "upnp:event");
		headers.put("TIMEOUT", "Second-1800");
		try {
			Http answer = Http.request("SUBSCRIBE", service.eventSubURL, headers, null);
			String sid = answer.headers.get("SID");
			if (answer.status != 200 || sid == null)
				return false;
			service.sid = sid;
			service.subscribed = true;
			subscriptions.put(sid, service);
			return true;
		} catch (IOException e) {
			org.cybergarage.util.Debug.warning(e);
			return false;
		}
	}

	private void receive(DatagramSocket socket) {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			org.cybergarage.upnp.ssdp.SSDPPacket answer = new org.cybergarage.upnp.ssdp.SSDPPacket(new String(packet.getData(), 0,
					packet.getLength(), StandardCharsets.UTF_8));
			if (answer.isRootDevice())
				addDevice(answer);
			for (org.cybergarage.upnp.device.SearchResponseListener listener : searchListeners)
				listener.deviceSearchResponseReceived(answer);
		}
	}

	/** Reads the description of a root device not known yet and tells the device listeners. */
	private void addDevice(org.cybergarage.upnp.ssdp.SSDPPacket answer) {
		String usn = answer.getUSN();
		if (usn == null || answer.getLocation() == null || getDevice(usn.split("::")[0]) != null)
			return;
		Device device = Device.load(answer.getLocation());
		if (device == null)
			return;
		devices.add(device);
		for (org.cybergarage.upnp.device.DeviceChangeListener listener : deviceListeners)
			listener.deviceAdded(device);
	}

	/** A NOTIFY of a subscribed service: each changed variable as XML to the event listeners. */
	private void eventReceived(HttpExchange exchange) throws IOException {
		String sid = exchange.getRequestHeaders().getFirst("SID");
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean known = "NOTIFY".equals(exchange.getRequestMethod()) && sid != null && subscriptions.containsKey(sid);
		exchange.sendResponseHeaders(known ? 200 : 412, -1);
		exchange.close();
		if (!known)
			return;
		List<String> changed = new ArrayList<String>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new ByteArrayInputStream(body), "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
					String name = parser.getName();
					changed.add("<" + name + ">" + parser.nextText() + "</" + name + ">");
				}
			}
		} catch (Exception e) {
			org.cybergarage.util.Debug.warning(e);
		}
		for (String variable : changed) {
			for (org.cybergarage.upnp.event.EventListener listener : eventListeners)
				listener.eventNotifyReceived(sid, variable);
		}
	}
}
