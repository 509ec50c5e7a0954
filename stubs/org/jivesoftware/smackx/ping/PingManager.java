// Stand-in for the vendor's modified XMPP client library: pings the server (urn:xmpp:ping) every
// SmackConfiguration ping interval while the connection is logged in; a ping without an answer
// within the reply timeout is reported to the listeners. schedulePingServerTask() (re)starts the
// pinging.
package org.jivesoftware.smackx.ping;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class PingManager {
	private static final Map<XMPPConnection, PingManager> instances = new WeakHashMap<XMPPConnection, PingManager>();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Ping Timer");
		t.setDaemon(true);
		return t;
	});

	private final XMPPConnection connection;
	private final List<PingFailedListener> listeners = new CopyOnWriteArrayList<PingFailedListener>();
	private ScheduledFuture<?> task;

	/**
	 * Unlike Smack's PingManager, this constructor registers nothing on the connection, so pings
	 * that the server sends get no reply from this class.
	 */
	private PingManager(XMPPConnection connection) {
		this.connection = connection;
	}

	public static synchronized PingManager getInstanceFor(XMPPConnection connection) {
		PingManager manager = instances.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		listeners.add(listener);
	}

	public void unregisterPingFailedListener(PingFailedListener listener) {
		listeners.remove(listener);
	}

	public synchronized void schedulePingServerTask() {
		if (task != null) task.cancel(false);
		long interval = SmackConfiguration.getPingInterval();
		task = timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				if (connection.isAuthenticated() && !ping()) {
					for (PingFailedListener listener : listeners) listener.pingFailed();
				}
			}
		}, interval, interval, TimeUnit.SECONDS);
	}

	private boolean ping() {
		IQ ping = new IQ() {
			public String getChildElementXML() {
				return "<ping xmlns=\"urn:xmpp:ping\"/>";
			}
		};
		ping.setTo(connection.getServiceName());
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		try {
			connection.sendPacket(ping);
			Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			return answer != null;
		} catch (IllegalStateException e) {
			return false;
		} finally {
			collector.cancel();
		}
	}
}
