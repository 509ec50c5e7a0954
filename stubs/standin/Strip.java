// Stand-in for the vendor's power strip (the device side of CWMP over XMPP): a simulated strip that
// keeps its parameters, answers GetParameterValues, SetParameterValues, Reboot, FactoryReset and
// Download, and sends an Inform when a value changes. The cloud stand-in routes stanzas to it.
package standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Strip {
	static final String SWITCH = "Device.SmartPlug.Socket.1.Switch";
	static final String NIGHT_MODE = "Device.DeviceInfo.NightMode";
	static final String TIMER = "Device.DeviceInfo.Timer";
	static final String UPGRADE_STATUS = "Device.DeviceInfo.UpgradeStatus";
	static final String UPGRADE_PROGRESS = "Device.DeviceInfo.UpgradeProgress";
	static final int UPGRADING = 9801, UPGRADE_FAILED = 9800;

	public final String deviceId, password, type;
	/** Full JID: the device id at the service domain, with the device resource. */
	public final String jid;
	/** An offline strip answers nothing over XMPP (on the local network, Lan, it still answers). */
	public volatile boolean online = true;

	private final Map<String, String> parameters = new LinkedHashMap<>();
	private Consumer<String> sink = s -> {};
	/** The version of the firmware image at a download URL, as the cloud offers it, or null. */
	Function<String, String> firmwareAt = url -> null;
	private int seq, informId;

	public Strip(String deviceId, String password, String type) {
		this.deviceId = deviceId;
		this.password = password;
		this.type = type;
		this.jid = deviceId + "@" + Cloud.DOMAIN + "/" + Cloud.DEVICE_RESOURCE;
		reset();
	}

	public void setSink(Consumer<String> sink) {
		this.sink = sink;
	}

	/** One more receiver of the unsolicited stanzas (the local network's event subscribers). */
	public synchronized void addSink(Consumer<String> more) {
		sink = sink.andThen(more);
	}

	public synchronized String get(String name) {
		return parameters.get(name);
	}

	/** Sets a parameter the way the strip's own firmware would (no Inform), e.g. its software version. */
	public synchronized void set(String name, String value) {
		parameters.put(name, value);
	}

	private void reset() {
		parameters.clear();
		parameters.put(SWITCH, "0");
		parameters.put(NIGHT_MODE, "{\"mode\":0}");
		parameters.put(TIMER, "{\"timestamp\":\"-1\",\"on\":\"d-1\",\"off\":\"d-1\",\"enable\":\"0\",\"type\":\"w\",\"weekday\":\"-1\"}");
		parameters.put("Device.DeviceInfo.Manufacturer", "Standin");
		parameters.put("Device.DeviceInfo.ModelName", "PS-" + type);
		parameters.put("Device.DeviceInfo.SerialNumber", "SN" + deviceId);
		parameters.put("Device.DeviceInfo.SoftwareVersion", "BSPS002-V1.0.1.0040");
		String hex = String.format("%012x", deviceId.hashCode() & 0xffffffffL);
		parameters.put("Device.DeviceInfo.MACAddress", hex.replaceAll("(..)(?!$)", "$1:"));
		parameters.put(UPGRADE_STATUS, "0");
		parameters.put(UPGRADE_PROGRESS, "0");
		parameters.put("Device.DeviceInfo.SlaveDevList", "[]");
		parameters.put("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid", "HomeWifi");
	}

	/**
	 * Takes a whole stanza addressed to the strip; returns the stanzas that answer it (to the
	 * sender). Unsolicited stanzas (Informs, download progress) go to the sink without a "to": the
	 * cloud hands them to every session of the accounts holding the device.
	 */
	public synchronized List<String> handle(String stanzaXml) {
		return online ? answer(stanzaXml) : new ArrayList<>();
	}

	/** Answers a stanza whether or not the strip is online in XMPP (as on the local network). */
	synchronized List<String> answer(String stanzaXml) {
		List<String> out = new ArrayList<>();
		Stanza st;
		try {
			st = Stanza.parse(stanzaXml);
		} catch (Exception e) {
			return out;
		}
		if (!"iq".equals(st.kind) || st.method == null || !("get".equals(st.type) || "set".equals(st.type)))
			return out;
		String body;
		Map<String, String> changed = new LinkedHashMap<>();
		switch (st.method) {
		case "GetParameterValues":
			StringBuilder list = new StringBuilder();
			for (String name : st.names) {
				if (!parameters.containsKey(name)) {
					list = null;
					break;
				}
				list.append(struct(name, parameters.get(name)));
			}
			body = list == null ? fault(9005, "Invalid parameter name")
					: rpc("GetParameterValuesResponse", "<ParameterList>" + list + "</ParameterList>");
			break;
		case "SetParameterValues":
			for (String name : st.values.keySet()) {
				if (!parameters.containsKey(name) || name.startsWith("Device.DeviceInfo.") && !name.equals(NIGHT_MODE)
						&& !name.equals(TIMER)) {
					changed = null;
					break;
				}
				if (!st.values.get(name).equals(parameters.get(name)))
					changed.put(name, st.values.get(name));
			}
			if (changed == null) {
				body = fault(9008, "Attempt to set a non-writable parameter");
				changed = new LinkedHashMap<>();
			} else {
				parameters.putAll(changed);
				body = rpc("SetParameterValuesResponse", "<Status>Success</Status>");
			}
			break;
		case "Reboot":
			// Reboot only sends its response in this stub; a CWMP device restarts after answering
			// a Reboot, while this strip keeps its parameters and stays online.
			body = rpc("RebootResponse", "");
			break;
		case "FactoryReset":
			reset();
			body = rpc("FactoryResetResponse", "");
			break;
		case "Download":
			boolean ok = st.values.get("URL") != null && !st.values.get("URL").isEmpty();
			body = download(ok ? UPGRADING : UPGRADE_FAILED, 0);
			if (ok)
				startUpgrade(firmwareAt.apply(st.values.get("URL")));
			break;
		default:
			body = fault(9000, "Method not supported");
		}
		out.add(iq("result", st.id, st.from, body));
		if (!changed.isEmpty())
			inform(changed);
		return out;
	}

	/** Sends an Inform of the changed values, with the socket state always among them. */
	private void inform(Map<String, String> changed) {
		Map<String, String> values = new LinkedHashMap<>();
		values.put(SWITCH, parameters.get(SWITCH));
		values.putAll(changed);
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet())
			list.append(struct(e.getKey(), e.getValue()));
		String body = "<Inform xmlns=\"urn:dslforum-org:cwmp-1-0\" seq=\"" + (++seq) + "\"><Reason>ConfigChanged</Reason>"
				+ "<ConfigChanged><ParameterList>" + list + "</ParameterList></ConfigChanged></Inform>";
		sink.accept(iq("set", "inform" + (++informId), null, body));
	}

	/** Runs the firmware upgrade: progress reports, then done, running the new version (when known). */
	private void startUpgrade(String version) {
		parameters.put(UPGRADE_STATUS, "1");
		Thread thread = new Thread(() -> {
			for (int progress = 25; progress <= 100; progress += 25) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (Strip.this) {
					parameters.put(UPGRADE_PROGRESS, String.valueOf(progress));
					if (progress == 100) {
						parameters.put(UPGRADE_STATUS, "0");
						parameters.put(UPGRADE_PROGRESS, "0");
						if (version != null)
							parameters.put("Device.DeviceInfo.SoftwareVersion", version);
					}
					sink.accept(iq("set", "download" + (++informId), null, download(progress == 100 ? 0 : UPGRADING, progress)));
				}
			}
		}, "strip-upgrade-" + deviceId);
		thread.setDaemon(true);
		thread.start();
	}

	/** Onboarding: the strip takes the Wi-Fi the phone gave it. */
	synchronized void joinWifi(String ssid) {
		parameters.put("Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid", ssid);
	}

	private String iq(String type, String id, String to, String body) {
		return "<iq type=\"" + type + "\"" + (id == null ? "" : " id=\"" + esc(id) + "\"") + " from=\"" + jid + "\""
				+ (to == null ? "" : " to=\"" + esc(to) + "\"") + "><query xmlns=\"jabber:iq:cwmprpc\">" + body + "</query></iq>";
	}

	private static String rpc(String name, String inner) {
		return "<" + name + " xmlns=\"urn:dslforum-org:cwmp-1-0\">" + inner + "</" + name + ">";
	}

	private static String download(int status, int progress) {
		return rpc("DownloadResponse", "<Status>" + status + "</Status><Progress>" + progress + "</Progress>");
	}

	private static String fault(int code, String text) {
		return rpc("Fault", "<FaultCode>" + code + "</FaultCode><FaultString>" + text + "</FaultString>");
	}

	private static String struct(String name, String value) {
		return "<ParameterValueStruct><Name>" + esc(name) + "</Name><Value>" + esc(value) + "</Value></ParameterValueStruct>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** What the strip reads from a stanza: its head and the one RPC in its query. */
	static final class Stanza {
		String kind, id, type, from, method;
		final List<String> names = new ArrayList<>();
		/** Name/Value pairs of SetParameterValues, or the child texts of Download. */
		final Map<String, String> values = new LinkedHashMap<>();

		static Stanza parse(String xml) throws Exception {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(new StringReader(xml));
			Stanza st = new Stanza();
			p.nextTag();
			st.kind = p.getName();
			st.id = p.getAttributeValue(null, "id");
			st.type = p.getAttributeValue(null, "type");
			st.from = p.getAttributeValue(null, "from");
			String name = null;
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				if (p.getDepth() == 3 && st.method == null) {
					st.method = p.getName();
				} else if (p.getDepth() > 3 && st.method != null) {
					String tag = p.getName();
					if (tag.equals("string")) {
						st.names.add(p.nextText());
					} else if (tag.equals("Name")) {
						name = p.nextText();
					} else if (tag.equals("Value") && name != null) {
						st.values.put(name, p.nextText());
					} else if (st.method.equals("Download") && p.getDepth() == 4) {
						st.values.put(tag, p.nextText());
					}
				}
			}
			return st;
		}
	}
}
