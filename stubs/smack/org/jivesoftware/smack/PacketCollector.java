// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// queues the packets that pass its filter, fed on the reader thread as soon as they arrive (so a
// collector made before sendPacket misses no answer).
package org.jivesoftware.smack;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

public class PacketCollector {
    /** Reply timeout used by nextResultOrThrow() in ms. */
    public static final long DEFAULT_REPLY_TIMEOUT = 5000;

    private final XMPPConnection connection;
    private final PacketFilter filter;
    private final ArrayBlockingQueue<Packet> results = new ArrayBlockingQueue<Packet>(5000);
    private volatile boolean cancelled;

    protected PacketCollector(XMPPConnection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    /** Stops collecting; the connection forgets this collector. */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            connection.removePacketCollector(this);
        }
    }

    /** The next packet within timeout ms, or null. */
    @SuppressWarnings("unchecked")
    public <P extends Packet> P nextResult(long timeout) {
        try {
            return (P) results.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public <P extends Packet> P nextResultOrThrow() throws NoResponseException, XMPPErrorException {
        return nextResultOrThrow(DEFAULT_REPLY_TIMEOUT);
    }

    /**
     * The next packet within timeout ms; then the collector is cancelled. No packet: NoResponseException;
     * a packet carrying an error: XMPPErrorException.
     */
    public <P extends Packet> P nextResultOrThrow(long timeout) throws NoResponseException, XMPPErrorException {
        P result = nextResult(timeout);
        cancel();
        if (result == null) {
            throw new NoResponseException();
        }
        XMPPError error = result.getError();
        if (error != null) {
            throw new XMPPErrorException(error);
        }
        return result;
    }

    protected void processPacket(Packet packet) {
        if (filter == null || filter.accept(packet)) {
            while (!results.offer(packet)) {
                results.poll();
            }
        }
    }
}
