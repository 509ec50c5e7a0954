// Part of the cloud stand-in (see Cloud): the strips' side of the Wi-Fi onboarding over UDP, on
// 127.0.0.1:41200 (the device port the SDK's DeviceActivator sends to). A new strip waits offline
// as an access point named "Alnetro_" and the end of its MAC. While the phone is on that access
// point, a configuration sent to the gateway (type 3, Base64 of "ssid","pwd","bssid","ipport")
// makes the strip join that Wi-Fi: it answers with its identity and comes online in the XMPP
// service. On that Wi-Fi it answers each search (type 5) with its identity (type 1, Base64 JSON of
// jid, devicetype, devid, devpass, mac) until the phone acknowledges (type 2). Whoever stands for
// the phone's radio tells how to see which network the phone is on (setPhoneWifi).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Onboarding {
	public static final int DEVICE_PORT = 41200;
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\"([^\"]*)");

	private final Cloud cloud;
	private final DatagramSocket socket;
	/** access point name -> strip waiting for its Wi-Fi */
	private final Map<String, Strip> waiting = new ConcurrentHashMap<String, Strip>();
	/** strip -> the Wi-Fi it joined, while it announces itself there */
	private final Map<Strip, String> announcing = new ConcurrentHashMap<Strip, String>();
	private volatile Supplier<String> phoneWifi = () -> "";

	Onboarding(Cloud cloud) throws IOException {
		this.cloud = cloud;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DEVICE_PORT));
		Thread thread = new Thread(this::serve, "strip onboarding");
		thread.setDaemon(true);
		thread.start();
	}

	/** Adds a strip fresh from the box: offline, waiting as an access point. */
	public Strip addNewStrip(String deviceId, String password, String type) {
		Strip strip = cloud.addDevice(deviceId, password, type);
		strip.online = false;
		waiting.put(accessPoint(strip), strip);
		return strip;
	}

	/** The name of the strip's access point. */
	public static String accessPoint(Strip strip) {
		String mac = strip.get("Device.DeviceInfo.MACAddress").replace(":", "").toUpperCase();
		return "Alnetro_" + mac.substring(mac.length() - 6);
	}

	/** Tells the network (SSID) the phone is on, when asked. */
	public void setPhoneWifi(Supplier<String> ssid) {
		phoneWifi = ssid;
	}

	private void serve() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
				if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (Exception e) {
				cloud.log("onboarding: " + e);
			}
		}
	}

	private byte[] answer(byte[] data) throws Exception {
		String on = String.valueOf(phoneWifi.get());
		if (data.length == 0) return null;
		if (data[0] == 3) {
			Strip strip = waiting.remove(on);
			if (strip == null || data.length < 2) return null;
			String message = new String(Base64.getDecoder().decode(new String(data, 2, data.length - 2, StandardCharsets.US_ASCII).trim()), StandardCharsets.UTF_8);
			Matcher m = FIELD.matcher(message);
			String ssid = null;
			while (m.find()) if (m.group(1).equals("ssid")) ssid = m.group(2);
			cloud.log("onboarding: " + strip.deviceId + " joins " + ssid);
			strip.joinWifi(ssid);
			announcing.put(strip, ssid);
			cloud.setOnline(strip.deviceId, true);
			return identity(strip);
		}
		for (Map.Entry<Strip, String> e : announcing.entrySet()) {
			if (!e.getValue().equals(on)) continue;
			if (data[0] == 2) announcing.remove(e.getKey());
			else if (data[0] == 5) return identity(e.getKey());
		}
		return null;
	}

	private static byte[] identity(Strip strip) throws Exception {
		JSONObject json = new JSONObject().put("jid", strip.deviceId + "@" + Cloud.DOMAIN).put("devicetype", Cloud.devicetype(strip))
				.put("devid", strip.deviceId).put("devpass", strip.password).put("mac", strip.get("Device.DeviceInfo.MACAddress"));
		byte[] body = Base64.getEncoder().encode(json.toString().getBytes(StandardCharsets.UTF_8));
		byte[] reply = new byte[body.length + 2];
		reply[0] = 1;
		reply[1] = (byte) body.length;
		System.arraycopy(body, 0, reply, 2, body.length);
		return reply;
	}
}
