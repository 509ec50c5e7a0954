// Stand-in for the vendor's modified XMPP client library: a plain XMPP client connection (no TLS,
// no compression) over a TCP socket to the configured host and port. A reader thread parses the
// incoming stanzas (PacketReader); collectors get them at once, listeners on one listener thread.
// Login is SASL PLAIN; the server's success carries the account's uid and token.
package org.jivesoftware.smack;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class XMPPConnection {
	public static boolean DEBUG_ENABLED = false;

	private final ConnectionConfiguration config;
	private final Roster roster;
	private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
	private final List<ListenerWrapper> listeners = new CopyOnWriteArrayList<ListenerWrapper>();
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Smack Listener Processor");
		t.setDaemon(true);
		return t;
	});

	private Socket socket;
	private Writer writer;
	private volatile boolean connected;
	private volatile boolean authenticated;
	private volatile boolean closing;
	private String user;
	private String uid;
	private String token;

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
		this.roster = new Roster(this);
	}

	public String getServiceName() {
		return config.getServiceName();
	}

	/** The full address of the logged-in session, e.g. uid@service/resource. */
	public String getUser() {
		return user;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public Roster getRoster() {
		return roster;
	}

	/** Opens the socket and the stream and waits for the server's stream features. */
	public synchronized void connect() throws XMPPException {
		if (connected) return;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), SmackConfiguration.getPacketReplyTimeout());
			writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			CountDownLatch features = new CountDownLatch(1);
			Thread reader = new Thread(new PacketReader(this, new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8), features, socket), "Smack Packet Reader");
			reader.setDaemon(true);
			closing = false;
			connected = true;
			reader.start();
			write("<stream:stream to=\"" + config.getServiceName() + "\" xmlns=\"jabber:client\""
					+ " xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\""
					+ (config.language != null ? " xml:lang=\"" + config.language + "\"" : "") + ">");
			if (!features.await(SmackConfiguration.getPacketReplyTimeout(), TimeUnit.MILLISECONDS)) {
				shutdown();
				throw new XMPPException("No response from the server.");
			}
		} catch (IOException e) {
			shutdown();
			throw new XMPPException("Can't connect to " + config.getHost() + ":" + config.getPort(), e);
		} catch (InterruptedException e) {
			shutdown();
			throw new XMPPException("Interrupted", e);
		}
	}

	/** SASL PLAIN login, resource binding, roster load and (as configured) the first presence. */
	public synchronized void login(String username, String password, String resource) throws XMPPException {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		if (authenticated) throw new IllegalStateException("Already logged in to server.");
		PacketCollector collector = createPacketCollector(new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof SASLMechanism.Success || packet instanceof SASLMechanism.Failure;
			}
		});
		try {
			write(SASLMechanism.plainAuth(username, password));
		} catch (IOException e) {
			collector.cancel();
			throw new XMPPException("Not connected to server.", e);
		}
		Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null) throw new XMPPException("No response from the server.");
		if (answer instanceof SASLMechanism.Failure) {
			throw new XMPPException("SASL authentication failed: " + ((SASLMechanism.Failure) answer).getCondition(),
					new org.jivesoftware.smack.packet.XMPPError(401, ((SASLMechanism.Failure) answer).getCondition()));
		}
		uid = ((SASLMechanism.Success) answer).getUid();
		token = ((SASLMechanism.Success) answer).getToken();

		// No session request follows the binding, whereas Smack also establishes a session when
		// the server offers that feature.
		PacketReader.Bind bind = new PacketReader.Bind(resource);
		bind.setType(IQ.Type.SET);
		collector = createPacketCollector(new PacketIDFilter(bind.getPacketID()));
		sendPacket(bind);
		Packet bound = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (bound == null) throw new XMPPException("No response from the server.");
		if (bound.getError() != null) throw new XMPPException("Resource binding failed", bound.getError());
		user = ((PacketReader.Bind) bound).getJid();
		authenticated = true;

		try {
			roster.reload(SmackConfiguration.getPacketReplyTimeout());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (config.sendPresence) sendPacket(new Presence(Presence.Type.available));
	}

	public void sendPacket(Packet packet) {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		try {
			// Writes on the caller's thread, whereas Smack queues the packet for a writer thread;
			// a failed write here closes the connection through notifyClosedOnError.
			write(packet.toXML());
		} catch (IOException e) {
			notifyClosedOnError(e);
		}
	}

	public void disconnect() {
		disconnect(new Presence(Presence.Type.unavailable));
	}

	/** Sends the presence, closes the stream and the socket, and tells the connection listeners. */
	public void disconnect(Presence presence) {
		if (!connected) return;
		try {
			write(presence.toXML() + "</stream:stream>");
		} catch (IOException ignored) {
		}
		shutdown();
		for (ConnectionListener listener : connectionListeners) listener.connectionClosed();
	}

	public PacketCollector createPacketCollector(PacketFilter filter) {
		PacketCollector collector = new PacketCollector(this, filter);
		collectors.add(collector);
		return collector;
	}

	void removeCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		// Adding the same listener twice keeps two wrappers, so it gets each packet twice, whereas
		// Smack keys listeners by instance, so a second add replaces the filter.
		listeners.add(new ListenerWrapper(listener, filter));
	}

	public void removePacketListener(PacketListener listener) {
		for (ListenerWrapper wrapper : listeners) {
			if (wrapper.listener == listener) listeners.remove(wrapper);
		}
	}

	public void addConnectionListener(ConnectionListener listener) {
		if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/** Called by the reader with each parsed packet. */
	void processPacket(final Packet packet) {
		for (PacketCollector collector : collectors) collector.processPacket(packet);
		listenerExecutor.submit(new Runnable() {
			public void run() {
				for (ListenerWrapper wrapper : listeners) {
					try {
						if (wrapper.filter == null || wrapper.filter.accept(packet)) wrapper.listener.processPacket(packet);
					} catch (Exception e) {
						Log.e("XMPPConnection", "packet listener failed", e);
					}
				}
			}
		});
	}

	/** Called by the reader when the stream or the socket ends without disconnect(). */
	void notifyClosedOnError(final Exception e) {
		if (closing || !connected) return;
		shutdown();
		listenerExecutor.submit(new Runnable() {
			public void run() {
				for (ConnectionListener listener : connectionListeners) listener.connectionClosedOnError(e);
			}
		});
	}

	boolean isDebug() {
		return DEBUG_ENABLED || config.debuggerEnabled || org.jivesoftware.smack.a.a.a.DEBUG_ENABLED;
	}

	private void write(String xml) throws IOException {
		Writer w = writer;
		if (w == null) throw new IOException("Not connected");
		synchronized (w) {
			if (isDebug()) Log.d("SMACK", "SENT: " + xml);
			w.write(xml);
			w.flush();
		}
	}

	private void shutdown() {
		closing = true;
		connected = false;
		authenticated = false;
		roster.setOffline();
		try {
			if (socket != null) socket.close();
		} catch (IOException ignored) {
		}
		writer = null;
	}

	private static class ListenerWrapper {
		final PacketListener listener;
		final PacketFilter filter;

		ListenerWrapper(PacketListener listener, PacketFilter filter) {
			this.listener = listener;
			this.filter = filter;
		}
	}
}
