/*
 * Holds one process-wide XMPP connection in static fields and manages its setup, login and
 * shutdown. init must run first: it registers the custom IQ and extension providers, builds the
 * connection configuration from xmppHost, creates the connection and attaches the ping-failure and
 * kickout listeners. login then reconnects and authenticates, and reports the uid or a mapped
 * LinkusException to the registered listener lists. Other managers reach the connection through
 * getAuthenticatedConnection, getRawConnection and the static send helpers; the checked accessors
 * and send helpers throw while the connection is down or unauthenticated.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQProvider;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.listener.util.ErrorListenerList;
import net.alnetro.linkus.sdk.listener.util.SuccessListenerList;
import net.alnetro.linkus.sdk.webrtc.WebRTCExtendProvider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Xmpp连接管理类
 *
 */
public final class ConnectionManager {
	/**
	 * Default server, replaceable through ManagerFactory.setEnvironment; a new value takes effect
	 * only if set before init, which reads it once to build the configuration. A value such as
	 * "host:5300" is split into host "host" and port 5300.
	 */
	protected static String xmppHost = "xmpp.alnetro.net";
	/**
	 * Used when xmppHost carries no ":port" suffix.
	 */
	private static final Integer port = 5222;

	private static LinkusLogger logger = LinkusLogger.getLogger(ConnectionManager.class.getSimpleName());

	private static ConnectionConfiguration connectionConfig;

	/**
	 * Static, so every ConnectionManager instance shares this one connection; it stays null until
	 * init runs, and the methods that use it without a check (getServiceName,
	 * addConnectionListener, removeConnectionListener) throw NullPointerException before then.
	 */
	private static XMPPConnection connection = null;

	/**
	 * Set to true on entry to login and cleared in its finally block, so it is false again on
	 * every exit path; read through isLogining.
	 */
	private static boolean loggingIn = false;

	/**
	 * Per instance: set in init and detached in finalize.
	 */
	private PingManager pingManager;

	//==========   Listener   ==========//
	private PingFailedListener pingFailureListener = new PingFailedListener() {
		@Override
		public void pingFailed() {
			logger.e("Ping failed。。。。");
			// Treated as a lost link: the connection is dropped without sending an unavailable
			// presence, so a later login has to reconnect.
			closeConnectionAndInvoke(null);
		}
	};

	private PacketListener kickoutListener = new PacketListener(){
		@Override
		public void processPacket(Packet packet) {
			// The cast relies on init registering this listener with a PacketTypeFilter for
			// SASLMechanism.Failure, so only Failure packets arrive here.
			SASLMechanism.Failure failure = (SASLMechanism.Failure) packet;
			// Only the "kickout" condition is reported to the error listeners; other SASL failures
			// are ignored here.
			if("kickout".equals(failure.getCondition())){
				if(loginErrorListeners != null) {
					loginErrorListeners.notfiyOnError(new LinkusException(LinkusException.kickout));
				}
			}
		}
	};


	//==========   Listeners   ==========//
	private SuccessListenerList<String> loginSuccessListeners = new SuccessListenerList<String>();
	private ErrorListenerList loginErrorListeners = new ErrorListenerList();

	//===================================//

	public ConnectionManager() {}

	public final void init(Context context, boolean debug) {
		// The 20000 ms reply timeout is also the wait that sendPacketForResponse uses for each
		// reply.
		SmackConfiguration.setPacketReplyTimeout(20000);
		SmackConfiguration.setDefaultPingInterval(20);

		XMPPConnection.DEBUG_ENABLED = debug;
		org.jivesoftware.smack.a.a.a.DEBUG_ENABLED = debug;

		ProviderManager pm = ProviderManager.getInstance();
		// Registered before any connection exists, so incoming cwmprpc queries and webrtc
		// extensions are parsed into the SDK's own packet types.
		pm.addIQProvider("query", "jabber:iq:cwmprpc", new CwmprpcIQProvider());		//加入cwmprpc
		pm.addExtensionProvider("webrtc", "http://webrtc.org/xmpp", new WebRTCExtendProvider());

		// A "host:port" setting also gives the port (the cloud stand-in listens on a free one).
		connectionConfig = new ConnectionConfiguration(xmppHost.split(":")[0], xmppHost.contains(":") ? Integer.valueOf(xmppHost.split(":")[1]) : port, "alnetro.net");
		// The language tag comes from the device locale, e.g. "zh_CN".
		connectionConfig.setLanguage(context.getResources().getConfiguration().locale.toString());
		connectionConfig.setDebuggerEnabled(debug);
		connectionConfig.setSASLAuthenticationEnabled(true);
		// Connecting fails if the server does not offer TLS.
		connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		connectionConfig.setCompressionEnabled(false);
		connectionConfig.setSendPresence(true);

		// Subscription requests are not accepted automatically; the app has to handle them.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

		// Each init call builds a fresh connection object; listeners added earlier through
		// addConnectionListener stay on the previous one.
		connection = new XMPPConnection(connectionConfig);

		pingManager = PingManager.getInstanceFor(connection);
		pingManager.registerPingFailedListener(pingFailureListener);

		connection.addPacketListener(kickoutListener, new PacketTypeFilter(SASLMechanism.Failure.class));
	}

	public final String getToken() throws LinkusException {
		return getAuthenticatedConnection().getToken();
	}

	public final String getUid() throws LinkusException {
		return getAuthenticatedConnection().getUid();
	}

	public final String getServiceName() {
		return connection.getServiceName();
	}

	/**
	 * Checks in order that init ran, that the socket is connected and that login completed,
	 * throwing a distinct LinkusException code for each, so callers can tell which step is
	 * missing.
	 */
	protected static XMPPConnection getAuthenticatedConnection() throws LinkusException {
		if(connection == null) throw new LinkusException(LinkusException.xmpp_init_err);
		if(!connection.isConnected()) throw new LinkusException(LinkusException.server_unavailable);
		else if(!connection.isAuthenticated()) throw new LinkusException(LinkusException.not_authenticated);
		return connection;
	}

	/**
	 * No state check at all; returns null before init.
	 */
	protected static XMPPConnection getRawConnection() {
		return connection;
	}

	/**
	 * Does nothing without a live connection. With a status, the server gets an unavailable
	 * presence carrying that text at priority -1; with null, the library's plain disconnect is
	 * used.
	 */
	public final void closeConnectionAndInvoke(String status) {
		if(connection != null && connection.isConnected()) {
			if(status!=null) {
				Presence presence = new Presence(Presence.Type.unavailable, status, -1, null);
				connection.disconnect(presence);
			} else {
				connection.disconnect();
			}
		}
	}

	/**
	 * 登陆
	 * @param username
	 * @param password
	 * @return
	 * @throws LinkusException
	 */
	public final synchronized boolean login(String username, String password) throws LinkusException {
		// Steps: validate input, drop any current session and the roster cache, reconnect,
		// authenticate with resource "AndroidPhone", pass the uid to the success listeners, then
		// start pinging. Every failure path except the already-logged-in case notifies the error
		// listeners before throwing.
		loggingIn = true;
		try {
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				LinkusException e = new LinkusException(LinkusException.invalid_username_password);
				loginErrorListeners.notfiyOnError(e);
				throw e;
			}

			if(connection == null) {
				LinkusException e = new LinkusException(LinkusException.xmpp_init_err);
				loginErrorListeners.notfiyOnError(e);
				throw e;
			}

			// Disconnecting first forces a fresh session even when one is already authenticated,
			// so a repeat call with other credentials starts a new session.
			connection.disconnect();
			connection.getRoster().clearCache();
			connection.connect();

			if(!connection.isAuthenticated()) {
				connection.login(username, password, "AndroidPhone");
			}

			loginSuccessListeners.notfiyOnSuccess(connection.getUid());

			// If a success listener throws, control goes to the generic Exception handler and this
			// scheduling is skipped.
			pingManager.schedulePingServerTask();
		} catch (LinkusException e) {
			// The validation errors thrown above have already been sent to the listeners, so here
			// they are only logged and rethrown.
			logger.e(e);
			throw e;
		} catch (XMPPException e) {
			logger.e(e);
			XMPPError xmppError = e.getXMPPError();
			// Errors without an XMPPError keep code 0 and go to the message check or the default
			// branch. For example, 503 maps to server_unavailable, 409 to lable_conflict_error,
			// and 500 to invalid_username_password.
			int errorCode = 0;
			if (xmppError != null) errorCode = xmppError.getCode();

			if(errorCode == 401) {//未授权
				LinkusException le = new LinkusException(LinkusException.invalid_username_password);
				loginErrorListeners.notfiyOnError(le);
				throw le;
			} else if(errorCode == 502 || errorCode == 503 || errorCode == 504) {//服务器无响应
				LinkusException le = new LinkusException(LinkusException.server_unavailable);
				loginErrorListeners.notfiyOnError(le);
				throw le;
			} else if(errorCode == 409) {//冲突
				LinkusException le = new LinkusException(LinkusException.lable_conflict_error);
				loginErrorListeners.notfiyOnError(le);
				throw le;
			} else if(e.getMessage()!=null && e.getMessage().contains("No response")) {//超时
				LinkusException le = new LinkusException(LinkusException.server_unavailable);
				loginErrorListeners.notfiyOnError(le);
				throw le;
			} else {
				LinkusException le = new LinkusException(LinkusException.invalid_username_password);
				loginErrorListeners.notfiyOnError(le);
				throw le;
			}
		} catch (IllegalStateException e) {
			logger.e(e);
			// This message means the session is already authenticated, so login returns true
			// without notifying any listener.
			if("Already logged in to server.".equals(e.getMessage())) {
				return true;
			}
			LinkusException le = new LinkusException(LinkusException.unkonwn_err, e);
			loginErrorListeners.notfiyOnError(le);
			throw le;
		} catch (Exception e) {
			logger.e(e);
			LinkusException le = new LinkusException(LinkusException.unkonwn_err, e);
			loginErrorListeners.notfiyOnError(le);
			throw le;
		} finally {
			loggingIn = false;
		}
		return true;
	}

	/**
	 * Static synchronized locks the class, not the instance lock that login holds, so this returns
	 * at once during a login.
	 */
	public static synchronized boolean isLogining() {
		return loggingIn;
	}

	public final boolean isLogin() {
		try {
			// Any LinkusException (no init, not connected, not authenticated) yields false.
			if(getAuthenticatedConnection() != null) return true;
		} catch (LinkusException e) {
		}
		return false;
	}

	@Override
	protected final void finalize() throws Throwable {
		if(pingManager != null) pingManager.unregisterPingFailedListener(pingFailureListener);
		super.finalize();
	}

	//==========   Login listeners   ==========//

	public final void addLoginSuccessListener(SuccessListener<String> listener) {
		loginSuccessListeners.add(listener);
		logger.i("loginListeners size: " + loginSuccessListeners.size());
	}

	public final void removeLoginSuccessListener(SuccessListener<String> listener) {
		loginSuccessListeners.remove(listener);
	}

	public final void addLoginErrorListener(ErrorListener listener) {
		try {
			// Null and duplicate listeners are skipped, so a listener is never registered twice.
			if (loginErrorListeners != null && listener != null && !loginErrorListeners.contains(listener)) {
				loginErrorListeners.add(listener);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	public final void removeLoginErrorListener(ErrorListener listener) {
		try {
			if (loginErrorListeners != null && listener != null && loginErrorListeners.contains(listener)) {
				loginErrorListeners.remove(listener);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * Returns the live field, so changes made through it change who is notified.
	 */
	public final SuccessListenerList<String> getOnLoginSuccessListeners() {
		return loginSuccessListeners;
	}

	public final ErrorListenerList getOnLoginErrorListeners() {
		return loginErrorListeners;
	}

	public final void addConnectionListener(ConnectionListener listener) {
		connection.addConnectionListener(listener);
	}

	public final void removeConnectionListener(ConnectionListener listener) {
		connection.removeConnectionListener(listener);
	}

	/************************* Base ********************************************/
	public static Packet sendPacketForResponse(Packet packet) throws LinkusException {
		if(packet instanceof CwmprpcIQ) throw new IllegalArgumentException("Please Call DeviceManager.sendCwmprpcIQ() To Send CwmprpcIQ");
		// The collector is created before sending, so a reply with this packet ID that arrives
		// quickly is still caught.
		PacketCollector collector = getAuthenticatedConnection().createPacketCollector(new PacketIDFilter(packet.getPacketID()));
		Packet response;
		try {
			getAuthenticatedConnection().sendPacket(packet);
			response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} finally {
			// The collector is released before the result is checked, so it is freed on timeout,
			// error and a connection lost before the send alike.
			collector.cancel();
		}
		// A null result means the reply timeout set in init passed without a matching packet.
		if(response == null) {
			logger.w("No response from server on status set.");
			throw new LinkusException(LinkusException.response_out_time);
		}
		if(response.getError()!=null) {
			logger.w("response error : " + response.getError().getMessage());
			// The XMPP error code becomes the exception's code, e.g. a 404 reply is thrown with
			// code 404.
			throw new LinkusException(response.getError().getCode());
		}
		return response;
	}

	public static void sendPacket(Packet packet) throws LinkusException {
		// No reply is awaited; CwmprpcIQ packets are rejected here as in sendPacketForResponse.
		if(packet instanceof CwmprpcIQ) throw new IllegalArgumentException("Please Call DeviceManager.sendCwmprpcIQ To Send CwmprpcIQ");
		getAuthenticatedConnection().sendPacket(packet);
	}

}
