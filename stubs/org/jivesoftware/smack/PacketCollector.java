// Stand-in for the vendor's modified XMPP client library: queues the incoming packets its filter
// accepts until they are taken.
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PacketCollector {
	private final XMPPConnection connection;
	private final PacketFilter filter;
	private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>(5000);

	PacketCollector(XMPPConnection connection, PacketFilter filter) {
		this.connection = connection;
		this.filter = filter;
	}

	/** The next packet, waiting at most timeout milliseconds; null when none came. */
	public Packet nextResult(long timeout) {
		try {
			return queue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Cancels the collector: it receives no more packets. */
	public void cancel() {
		connection.removeCollector(this);
	}

	void processPacket(Packet packet) {
		// When the queue is full the new packet is dropped; Smack drops the oldest instead.
		if (filter == null || filter.accept(packet)) queue.offer(packet);
	}
}
