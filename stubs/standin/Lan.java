// Stand-in for the local network the strips sit on and for their UPnP device side, on 127.0.0.1
// only: it answers the SSDP M-SEARCHes sent to its UDP port (the control point's setting
// upnp.ssdpPort) for every device shown on it, serves each device's description (with the Base64
// JSON of jid and devicetype the SDK reads as the device's location) and the SCPD of its cwmprpc
// service, runs the cwmprpcMethod action on the Strip when the request carries the MD5 of device id
// and password, takes event subscriptions whose callback path is that hash, and sends the Strip's
// Informs to the subscribers as NOTIFYs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.Http;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Lan {
	static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:cwmprpc:1";
	private static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
			+ "<action><name>cwmprpcMethod</name><argumentList>"
			+ "<argument><name>cwmprpcContent</name><direction>in</direction></argument>"
			+ "<argument><name>cwmprpcContentResponse</name><direction>out</direction></argument>"
			+ "</argumentList></action></actionList></scpd>";

	private final DatagramSocket ssdp;
	private final HttpServer http;
	private final List<Node> nodes = new CopyOnWriteArrayList<Node>();

	private static final class Node {
		final String udn, name, json;
		final Strip strip;
		/** subscription id -> callback URL */
		final Map<String, String> subscribers = new ConcurrentHashMap<String, String>();
		int seq;

		Node(String udn, String name, String json, Strip strip) {
			this.udn = udn;
			this.name = name;
			this.json = json;
			this.strip = strip;
		}
	}

	public Lan() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 10);
		http.createContext("/", this::serve);
		http.start();
		ssdp = new DatagramSocket(0, loopback);
		Thread thread = new Thread(this::answerSearches, "lan ssdp");
		thread.setDaemon(true);
		thread.start();
	}

	/** The UDP port the devices answer searches on. */
	public int getSsdpPort() {
		return ssdp.getLocalPort();
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	/** Shows the strip on this network as a local device. */
	public void show(Strip strip) {
		Node node = new Node("uuid:" + strip.deviceId, strip.deviceId, "{\"jid\":\"" + strip.deviceId + "@" + Cloud.DOMAIN
				+ "\",\"devicetype\":" + Cloud.devicetype(strip) + "}", strip);
		nodes.add(node);
		strip.addSink(xml -> inform(node, xml));
	}

	/** Shows a device without a strip (it runs no action) whose description carries this JSON (null: none). */
	public void show(String udn, String name, String json) {
		nodes.add(new Node(udn, name, json, null));
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			DatagramPacket in = new DatagramPacket(buffer, buffer.length);
			try {
				ssdp.receive(in);
				if (!new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH"))
					continue;
				for (Node node : nodes) {
					byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: upnp:rootdevice\r\nUSN: " + node.udn
							+ "::upnp:rootdevice\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/" + node.udn
							+ "/description.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
					ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Node node = null;
		for (Node n : nodes) {
			if (path.length == 3 && n.udn.equals(path[1])) node = n;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = null;
		int status = 404;
		if (node != null) {
			switch (exchange.getRequestMethod() + " " + path[2]) {
			case "GET description.xml":
				status = 200;
				answer = description(node);
				break;
			case "GET scpd.xml":
				status = 200;
				answer = SCPD;
				break;
			case "POST control":
				answer = control(node, body);
				status = answer == null ? 500 : 200;
				break;
			case "SUBSCRIBE event":
				String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
				status = 412;
				if (callback != null && node.strip != null && new URL(callback.replaceAll("[<>]", "")).getPath().equals("/" + hash(node.strip))) {
					String sid = "uuid:" + UUID.randomUUID();
					node.subscribers.put(sid, callback.replaceAll("[<>]", ""));
					exchange.getResponseHeaders().set("SID", sid);
					exchange.getResponseHeaders().set("TIMEOUT", "Second-1800");
					status = 200;
				}
				break;
			case "UNSUBSCRIBE event":
				String sid = exchange.getRequestHeaders().getFirst("SID");
				status = sid != null && node.subscribers.remove(sid) != null ? 200 : 412;
				break;
			}
		}
		byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		if (answer != null) exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String description(Node node) {
		String location = node.json == null ? "" : "<location>"
				+ Base64.getEncoder().encodeToString(node.json.getBytes(StandardCharsets.UTF_8)) + "</location>";
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
				+ "</specVersion><device><deviceType>urn:schemas-upnp-org:device:PowerStrip:1</deviceType><friendlyName>"
				+ Strip.esc(node.name) + "</friendlyName><UDN>" + node.udn + "</UDN>" + location + "<serviceList><service>"
				+ "<serviceType>" + SERVICE_TYPE + "</serviceType><serviceId>urn:upnp-org:serviceId:cwmprpc1</serviceId>"
				+ "<SCPDURL>scpd.xml</SCPDURL><controlURL>control</controlURL><eventSubURL>event</eventSubURL>"
				+ "</service></serviceList></device></root>";
	}

	/**
	 * The cwmprpcMethod action: its cwmprpcContent is
	 * &lt;CwmprpcAuthentication>&lt;DeviceInfo>hash&lt;/DeviceInfo>query&lt;/CwmprpcAuthentication>; the answer
	 * carries the strip's query element as is in cwmprpcContentResponse. Null (a fault) on a wrong hash.
	 */
	private static String control(Node node, String soap) {
		String content = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(soap));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && content == null; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "cwmprpcContent".equals(parser.getName())) content = parser.nextText();
			}
		} catch (Exception e) {
			return null;
		}
		int end = content == null ? -1 : content.indexOf("</DeviceInfo>");
		if (node.strip == null || end < 0 || !content.substring(content.indexOf("<DeviceInfo>") + 12, end).equals(hash(node.strip)))
			return null;
		String query = content.substring(end + 13, content.lastIndexOf("</CwmprpcAuthentication>"));
		String iq = node.strip.answer("<iq type=\"set\" id=\"lan" + System.nanoTime() + "\" from=\"lan\">" + query + "</iq>").get(0);
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<u:cwmprpcMethodResponse xmlns:u=\"" + SERVICE_TYPE + "\"><cwmprpcContentResponse>"
				+ iq.substring(iq.indexOf("<query"), iq.lastIndexOf("</iq>"))
				+ "</cwmprpcContentResponse></u:cwmprpcMethodResponse></s:Body></s:Envelope>";
	}

	/** Sends an Inform of the strip to its subscribers. */
	private static void inform(Node node, String xml) {
		if (!xml.contains("<Inform")) return;
		String body = "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><cwmprpcInform>"
				+ Strip.esc(xml.substring(xml.indexOf("<query"), xml.lastIndexOf("</iq>"))) + "</cwmprpcInform></e:property></e:propertyset>";
		for (Map.Entry<String, String> subscriber : node.subscribers.entrySet()) {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
			headers.put("NT", "upnp:event");
			headers.put("NTS", "upnp:propchange");
			headers.put("SID", subscriber.getKey());
			headers.put("SEQ", String.valueOf(node.seq++));
			try {
				Http.request("NOTIFY", subscriber.getValue(), headers, body);
			} catch (IOException e) {
				// the control point went away; it unsubscribes or its subscription runs out
			}
		}
	}

	/** MD5 of device id and password in hex, the hash the SDK sends a local device. */
	static String hash(Strip strip) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest((strip.deviceId + strip.password).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
