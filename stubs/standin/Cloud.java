// Stand-in for the vendor's cloud, listening on 127.0.0.1 only: the XMPP service the SDK logs in
// to and the HTTP API (Http). It keeps accounts (phone number, password, uid, token, nickname,
// avatar, groups), each account's roster of devices (device type, auth level, name, groups,
// avatar), and the simulated power strips (Strip); it tells sessions which of their devices are
// online, answers pings, kicks out the older session when an account logs in twice, binds a device
// to the account that subscribes to it with its password, passes an owner's invitation on, and
// routes a stanza addressed to a device to that device's Strip and the Strip's answers and Informs
// back to the accounts that hold the device. Tests and the start create it in-process:
// new Cloud().start(), then ManagerFactory.setEnvironment(cloud.getXmppHost(), cloud.getHttpBase()).
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cloud {
	public static final String DOMAIN = "alnetro.net";
	/** The resource the devices are online with. */
	public static final String DEVICE_RESOURCE = "device";
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

	final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	final Map<String, Strip> strips = new ConcurrentHashMap<String, Strip>();
	private final List<XmppSession> sessions = new CopyOnWriteArrayList<XmppSession>();
	/** device type -> the newest firmware {version, URL} (an empty URL the strips cannot download) */
	final Map<String, String[]> firmware = new ConcurrentHashMap<String, String[]>();
	/** "invitee uid/device id" -> auth level offered by the device's owner */
	private final Map<String, Integer> invites = new ConcurrentHashMap<String, Integer>();
	private ServerSocket xmppServer;
	private Http http;
	private int nextUid = 10001;
	private Onboarding onboarding;

	/** When false, pings go unanswered (as from a server that went away). */
	public volatile boolean answerPings = true;
	/** How long a login waits before it is answered (a slow network). */
	public volatile long loginDelayMs = 0;
	/** When true, every stanza in and out is printed. */
	public volatile boolean verbose = Boolean.getBoolean("standin.verbose");

	private static Cloud shared;

	/**
	 * The one cloud of this JVM (of this Robolectric sandbox), started on first use. The SDK copies
	 * the HTTP host into static fields when its classes load (RosterManager, DeviceManager,
	 * AlnetroApi), so test classes that run in one JVM must share one cloud and its ports. Its hosts
	 * go into the settings AppApplication hands to the SDK, so call it before the Application is
	 * created (from a @BeforeClass).
	 */
	public static synchronized Cloud shared() throws IOException {
		if (shared == null) {
			shared = new Cloud().start();
			System.setProperty("powerstrip.xmppHost", shared.getXmppHost());
			System.setProperty("powerstrip.httpHost", shared.getHttpBase());
		}
		return shared;
	}

	/** Starts the XMPP service and the HTTP API on free ports. */
	public Cloud start() throws IOException {
		return start(0, 0);
	}

	/** A port 0 is chosen free. */
	public Cloud start(int xmppPort, int httpPort) throws IOException {
		http = new Http(this, httpPort);
		xmppServer = new ServerSocket(xmppPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!xmppServer.isClosed()) {
					try {
						Socket socket = xmppServer.accept();
						XmppSession session = new XmppSession(Cloud.this, socket);
						sessions.add(session);
						Thread t = new Thread(session, "cloud xmpp session");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "cloud xmpp acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
		log("XMPP service on " + getXmppHost() + ", HTTP API at " + getHttpBase());
		return this;
	}

	public int getXmppPort() {
		return xmppServer.getLocalPort();
	}

	/** "127.0.0.1:port", the form ManagerFactory.setEnvironment takes as the XMPP host. */
	public String getXmppHost() {
		return "127.0.0.1:" + getXmppPort();
	}

	/** "http://127.0.0.1:port", the form ManagerFactory.setEnvironment takes as the HTTP host. */
	public String getHttpBase() {
		return "http://127.0.0.1:" + http.getPort();
	}

	public void stop() {
		if (http != null) http.stop();
		try {
			if (xmppServer != null) xmppServer.close();
		} catch (IOException ignored) {
		}
		for (XmppSession session : sessions) session.close();
	}

	/** Serves a config JSON (product config, ad config) at this path of the HTTP API, without a token. */
	public void setConfig(String path, String json) {
		http.configs.put(path, json);
	}

	/** Stops serving the config at this path (then 404, as when there is no ad). */
	public void removeConfig(String path) {
		http.configs.remove(path);
	}

	/** Serves a file (an ad image) at this path of the HTTP API, without a token. */
	public void setFile(String path, byte[] data) {
		http.files.put(path, data);
	}

	//==========   Accounts, devices, rosters   ==========//

	public synchronized Account addAccount(String phone, String password) {
		Account account = new Account(phone, password == null ? null : md5(password), String.valueOf(nextUid++));
		accounts.put(account.uid, account);
		return account;
	}

	/** "Sends" an SMS code: prints it to the log instead. */
	void sendSms(String mobile, String path) {
		String code = String.format("%06d", new java.util.Random().nextInt(1000000));
		http.smsCodes.put(mobile + path, code);
		System.out.println("[cloud] sms to " + mobile + ": code " + code);
	}

	/** The SMS code last sent to this mobile for registering (or, when false, for a password reset), or null. */
	public String smsCode(String mobile, boolean register) {
		return http.smsCodes.get(mobile + (register ? "/user/register_sms" : "/user/resetpwd_sms"));
	}

	/** The account with this phone number or uid, or null. */
	public Account findAccount(String phoneOrUid) {
		for (Account account : accounts.values()) {
			if (account.phone.equals(phoneOrUid) || account.uid.equals(phoneOrUid)) return account;
		}
		return null;
	}

	/** Adds a simulated power strip; its address is deviceId@alnetro.net. */
	public Strip addDevice(String deviceId, String password, String type) {
		Strip strip = new Strip(deviceId, password, type);
		strip.setSink(xml -> {
			if (strip.online) fromDevice(deviceId, xml);
		});
		strip.firmwareAt = url -> firmware.containsKey(type) && firmware.get(type)[1].equals(url) ? firmware.get(type)[0] : null;
		strips.put(deviceId, strip);
		return strip;
	}

	/** Adds a simulated IP camera (Camera), routed like a strip. */
	public Camera addCamera(String deviceId, String password) {
		Camera camera = new Camera(deviceId, password);
		camera.setSink(xml -> fromDevice(deviceId, xml));
		strips.put(deviceId, camera);
		return camera;
	}

	public Strip getDevice(String deviceId) {
		return strips.get(deviceId);
	}

	/**
	 * Puts the device in the account's roster (subscription both) and tells the account's sessions:
	 * a roster push and, when the device is online, its presence.
	 */
	public Item bind(Account account, String deviceId, int devicetype, int auth, String name) {
		Item item = new Item(deviceId + "@" + DOMAIN, name, devicetype, auth);
		account.roster.put(item.jid, item);
		for (XmppSession session : sessionsOf(account)) {
			pushRoster(session, item, false);
			Strip strip = strips.get(deviceId);
			if (session.available && strip != null && strip.online) session.send(presence(deviceId, true, session.jid));
		}
		return item;
	}

	/** Switches a device on- or offline and tells the sessions that hold it. */
	public void setOnline(String deviceId, boolean online) {
		strips.get(deviceId).online = online;
		for (XmppSession session : sessions) {
			Account account = session.account;
			if (account != null && session.available && account.roster.containsKey(deviceId + "@" + DOMAIN))
				session.send(presence(deviceId, online, session.jid));
		}
	}

	/** Offers firmware of this version for strips of this type; an empty URL makes the update fail. */
	public void setFirmware(String type, String version, String url) {
		firmware.put(type, new String[] { version, url });
	}

	/** Renames a device in the account's roster and tells the account's sessions. */
	public void rename(Account account, String deviceId, String name) {
		Item item = account.roster.get(deviceId + "@" + DOMAIN);
		item.name = name;
		for (XmppSession session : sessionsOf(account)) pushRoster(session, item, false);
	}

	/** Takes a device out of the account's roster and tells the account's sessions. */
	public void unbind(Account account, String deviceId) {
		Item item = account.roster.remove(deviceId + "@" + DOMAIN);
		for (XmppSession session : sessionsOf(account)) pushRoster(session, item, true);
	}

	/** The strips' Wi-Fi onboarding over UDP (Onboarding), started on first use. */
	public synchronized Onboarding onboarding() throws IOException {
		if (onboarding == null) onboarding = new Onboarding(this);
		return onboarding;
	}

	//==========   The XMPP service   ==========//

	void handle(XmppSession session, Element stanza) {
		if ("auth".equals(stanza.name) && SASL.equals(stanza.namespace)) {
			login(session, stanza);
		} else if (session.account == null) {
			// Any stanza before login closes the connection without a word, whereas an XMPP server
			// sends a not-authorized stream error first.
			session.close();
		} else if ("presence".equals(stanza.name) && stanza.attr("to") == null) {
			session.available = stanza.attr("type") == null;
			if (session.available) {
				for (Item item : session.account.roster.values()) {
					Strip strip = strips.get(node(item.jid));
					if (strip != null && strip.online) session.send(presence(node(item.jid), true, session.jid));
				}
			}
		} else if ("presence".equals(stanza.name) && (stanza.attr("to").startsWith("auth@") || strips.containsKey(node(stanza.attr("to"))))) {
			devicePresence(session, stanza);
		} else if ("iq".equals(stanza.name) && (stanza.attr("to") == null || DOMAIN.equals(stanza.attr("to")))) {
			serverIQ(session, stanza);
		} else {
			String from = stanza.attr("from");
			if (from == null || bare(from).equals(bare(session.jid))) stanza.set("from", session.jid);
			deliver(stanza, session);
		}
	}

	private void login(XmppSession session, Element auth) {
		try {
			Thread.sleep(loginDelayMs);
		} catch (InterruptedException ignored) {
		}
		String[] plain = new String(Base64.getDecoder().decode(auth.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
		Account account = plain.length == 3 ? findAccount(plain[1]) : null;
		if (account == null || !md5(plain[2]).equals(account.password)) {
			session.send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure>");
			return;
		}
		for (XmppSession other : sessionsOf(account)) {
			log("kick out " + other.jid);
			other.send("<failure xmlns=\"" + SASL + "\"><kickout/></failure></stream:stream>");
			other.close();
		}
		account.token = UUID.randomUUID().toString().replace("-", "");
		session.account = account;
		session.send("<success xmlns=\"" + SASL + "\" uid=\"" + account.uid + "\" token=\"" + account.token + "\"/>");
	}

	/**
	 * Binding and sharing. A subscribe to a device with its id and password binds it: as owner when
	 * nobody holds it yet, or at the auth level of an owner's invitation (to auth@...) that the
	 * invitee accepts; an unsubscribe with an inviter rejects the invitation.
	 */
	private void devicePresence(XmppSession session, Element presence) {
		String to = presence.attr("to");
		String type = presence.attr("type");
		Account account = session.account;
		if (to.startsWith("auth@")) {
			String deviceJid = bare(presence.attr("from"));
			Item own = deviceJid == null ? null : account.roster.get(deviceJid);
			Account invitee = presence.attr("uid") == null ? null : findAccount(presence.attr("uid"));
			if (own == null || own.auth != 1 || invitee == null || presence.attr("auth") == null) {
				log("invitation refused: " + presence);
				return;
			}
			invites.put(invitee.uid + "/" + node(deviceJid), Integer.valueOf(presence.attr("auth")));
			presence.set("to", null).set("uid", null).set("from", deviceJid + "/" + DEVICE_RESOURCE);
			for (XmppSession other : sessionsOf(invitee)) other.send(presence.set("to", other.jid).toString());
			return;
		}
		Strip strip = strips.get(node(to));
		Integer invited = presence.attr("inviteuid") == null ? null : invites.remove(account.uid + "/" + strip.deviceId);
		if (!"subscribe".equals(type) || account.roster.containsKey(jid(strip.deviceId))) return;
		boolean owned = false;
		for (Account other : accounts.values()) owned |= other.roster.containsKey(jid(strip.deviceId));
		int auth = invited != null ? invited : owned ? 0 : 1;
		boolean ok = auth != 0 && strip.password.equals(presence.attr("password"));
		String answer = "<presence from=\"" + jid(strip.deviceId) + "\" to=\"" + Element.escape(session.jid) + "\" type=\""
				+ (ok ? "subscribed" : "unsubscribed") + "\"/>";
		session.send(answer);
		if (ok) bind(account, strip.deviceId, devicetype(strip), auth, presence.attr("devnickname"));
	}

	private void serverIQ(XmppSession session, Element iq) {
		String type = iq.attr("type");
		Element query = iq.children.isEmpty() ? null : iq.children.get(0);
		if ("result".equals(type) || "error".equals(type)) return;
		if (query != null && "bind".equals(query.name)) {
			String resource = query.childText("resource");
			// When no resource is asked for, this stub always gives "Smack", whereas an XMPP
			// server makes up a resource of its own.
			session.jid = session.account.uid + "@" + DOMAIN + "/" + (resource == null ? "Smack" : resource);
			reply(session, iq, new Element("bind", query.namespace).add(text("jid", session.jid)));
		} else if (query != null && "jabber:iq:roster".equals(query.namespace)) {
			if ("set".equals(type)) {
				updateRoster(session.account, query);
				reply(session, iq, null);
			} else {
				Element result = new Element("query", query.namespace);
				for (Item item : session.account.roster.values()) result.add(item.toElement(false));
				reply(session, iq, result);
			}
		} else if (query != null && "ping".equals(query.name)) {
			if (answerPings) reply(session, iq, null);
		} else {
			replyError(session, iq, 501, "feature-not-implemented");
		}
	}

	/** A roster set: a name given replaces the name, groups given replace the groups, remove deletes. */
	private void updateRoster(Account account, Element query) {
		for (Element element : query.children) {
			Item item = account.roster.get(bare(element.attr("jid")));
			// An address not yet in the roster is skipped here, whereas an XMPP roster set adds it
			// as a new item.
			if (item == null) continue;
			boolean remove = "remove".equals(element.attr("subscription"));
			if (remove) {
				account.roster.remove(item.jid);
			} else {
				// An absent name or group list keeps the old one here, whereas in XMPP the item
				// sent replaces the stored item whole.
				if (element.attr("name") != null) item.name = element.attr("name");
				Set<String> groups = new LinkedHashSet<String>();
				for (Element group : element.children) if ("group".equals(group.name)) groups.add(group.text);
				if (!groups.isEmpty()) {
					item.groups.clear();
					item.groups.addAll(groups);
				}
			}
			for (XmppSession session : sessionsOf(account)) pushRoster(session, item, remove);
		}
	}

	void pushRoster(XmppSession session, Item item, boolean remove) {
		Element push = new Element("iq", "jabber:client").set("type", "set").set("id", "push" + System.nanoTime()).set("to", session.jid);
		session.send(push.add(new Element("query", "jabber:iq:roster").add(item.toElement(remove))).toString());
	}

	/** Sends a stanza to a device's Strip or to the sessions of a user. */
	private void deliver(Element stanza, XmppSession sender) {
		String to = stanza.attr("to");
		Strip strip = to == null ? null : strips.get(node(to));
		if (strip != null) {
			if (!strip.online) {
				if (sender != null && "iq".equals(stanza.name)) replyError(sender, stanza, 503, "service-unavailable");
				return;
			}
			List<String> answers;
			synchronized (strip) {
				answers = strip.handle(stanza.toString());
			}
			if (answers != null) for (String answer : answers) fromDevice(node(to), answer);
			return;
		}
		Account account = to == null ? null : accounts.get(node(to));
		if (account == null) {
			if (sender != null && "iq".equals(stanza.name)) replyError(sender, stanza, 404, "item-not-found");
			return;
		}
		for (XmppSession session : sessionsOf(account)) {
			if (to.indexOf('/') < 0 || to.equals(session.jid)) session.send(stanza.toString());
		}
	}

	/** A stanza a Strip sends; without a "to" it goes to every session of the accounts holding the device. */
	private void fromDevice(String deviceId, String xml) {
		Element stanza;
		try {
			stanza = Element.parse(xml);
		} catch (Exception e) {
			log("bad stanza from " + deviceId + ": " + e);
			return;
		}
		String jid = deviceId + "@" + DOMAIN;
		if (stanza.attr("from") == null) stanza.set("from", jid + "/" + DEVICE_RESOURCE);
		log("out " + stanza);
		if (stanza.attr("to") != null) {
			deliver(stanza, null);
			return;
		}
		for (XmppSession session : sessions) {
			Account account = session.account;
			if (account != null && session.jid != null && account.roster.containsKey(jid)) {
				stanza.set("to", session.jid);
				session.send(stanza.toString());
			}
		}
	}

	void closed(XmppSession session) {
		sessions.remove(session);
	}

	void log(String line) {
		if (verbose) System.out.println("[cloud] " + line);
	}

	List<XmppSession> sessionsOf(Account account) {
		List<XmppSession> result = new ArrayList<XmppSession>();
		for (XmppSession session : sessions) if (session.account == account && session.jid != null) result.add(session);
		return result;
	}

	private static String presence(String deviceId, boolean online, String to) {
		return "<presence from=\"" + deviceId + "@" + DOMAIN + "/" + DEVICE_RESOURCE + "\" to=\"" + Element.escape(to) + "\""
				+ (online ? "" : " type=\"unavailable\"") + "/>";
	}

	private static void reply(XmppSession session, Element iq, Element child) {
		Element result = new Element("iq", "jabber:client").set("type", "result").set("id", iq.attr("id")).set("to", session.jid);
		if (child != null) result.add(child);
		session.send(result.toString());
	}

	private static void replyError(XmppSession session, Element iq, int code, String condition) {
		// The error carries only the old code attribute, whereas XMPP also requires a type
		// attribute on it.
		Element error = new Element("iq", "jabber:client").set("type", "error").set("id", iq.attr("id"))
				.set("from", iq.attr("to")).set("to", iq.attr("from") != null ? iq.attr("from") : session.jid);
		error.add(new Element("error", "jabber:client").set("code", code).add(new Element(condition, "urn:ietf:params:xml:ns:xmpp-stanzas")));
		session.send(error.toString());
	}

	private static Element text(String name, String text) {
		Element element = new Element(name, null);
		element.text = text;
		return element;
	}

	static String md5(String text) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new java.math.BigInteger(1, digest));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A device's bare address. */
	static String jid(String deviceId) {
		return deviceId + "@" + DOMAIN;
	}

	static int devicetype(Strip strip) {
		try {
			return Integer.parseInt(strip.type);
		} catch (NumberFormatException e) {
			return 1001;
		}
	}

	static String node(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	static String bare(String jid) {
		if (jid == null) return null;
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	//==========   Data   ==========//

	public static final class Account {
		public final String phone;
		public final String uid;
		/** Kept as lowercase-hex MD5, the form the app's account API sends. */
		public volatile String password;
		/** Renewed at each login. */
		public volatile String token;
		public volatile String nickname = "";
		public volatile String avatarUrl = "";
		public final Set<String> groups = new java.util.concurrent.CopyOnWriteArraySet<String>();
		/** device address (deviceId@alnetro.net) -> roster item, in address order */
		public final Map<String, Item> roster = new java.util.concurrent.ConcurrentSkipListMap<String, Item>();

		Account(String phone, String password, String uid) {
			this.phone = phone;
			this.password = password;
			this.uid = uid;
		}
	}

	public static final class Item {
		public final String jid;
		public volatile String name;
		public final int devicetype;
		/** 1 owner, 2 control, 3 read only */
		public volatile int auth;
		public volatile String avatar;
		public final Set<String> groups = new java.util.concurrent.CopyOnWriteArraySet<String>();

		Item(String jid, String name, int devicetype, int auth) {
			this.jid = jid;
			this.name = name;
			this.devicetype = devicetype;
			this.auth = auth;
		}

		Element toElement(boolean remove) {
			Element item = new Element("item", "jabber:iq:roster").set("jid", jid).set("name", name)
					.set("subscription", remove ? "remove" : "both").set("devicetype", devicetype).set("auth", auth).set("avatar", avatar);
			for (String group : groups) item.add(text("group", group));
			return item;
		}
	}
}
