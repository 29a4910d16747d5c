// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the connection-independent part: state, packet listeners, collectors, connection listeners.
// Collectors are fed on the reader thread; packet listeners run in order on one listener thread
// per connection (like Smack 4.0's listener executor).
package org.jivesoftware.smack;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public abstract class XMPPConnection {

    protected final ConnectionConfiguration config;
    protected volatile boolean connected;
    protected volatile boolean authenticated;
    protected volatile String user;
    protected volatile String connectionID;

    // 最近一次成功登录的账号，重连时用
    private volatile String loginUser;
    private volatile String loginPassword;
    private volatile String loginResource;

    private final ReconnectionManager reconnectionManager;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<ListenerWrapper> packetListeners = new CopyOnWriteArrayList<ListenerWrapper>();
    private final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();
    private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Smack Listener Processor");
        thread.setDaemon(true);
        return thread;
    });

    protected XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
        reconnectionManager = new ReconnectionManager(this);
    }

    public abstract void connect() throws SmackException, IOException, XMPPException;

    public void login(String username, String password)
            throws XMPPException, SmackException, SaslException, IOException {
        login(username, password, "Smack");
    }

    public abstract void login(String username, String password, String resource)
            throws XMPPException, SmackException, SaslException, IOException;

    /** Sends unavailable presence and closes the stream; fires connectionClosed. No reconnection follows. */
    public abstract void disconnect() throws NotConnectedException;

    public abstract void sendPacket(Packet packet) throws NotConnectedException;

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** The full JID bound at login, e.g. "123456ab_alice@im.local/Smack". */
    public String getUser() {
        return user;
    }

    /** The domain from the server's stream header (the host until then). */
    public String getServiceName() {
        return config.getServiceName();
    }

    /** The stream id of the server's stream header. */
    public String getConnectionID() {
        return connectionID;
    }

    protected void setServiceName(String serviceName) {
        config.setServiceName(serviceName);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    protected Collection<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    /** filter null: every packet. */
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        removePacketListener(listener);
        packetListeners.add(new ListenerWrapper(listener, filter));
    }

    public void removePacketListener(PacketListener listener) {
        for (ListenerWrapper wrapper : packetListeners) {
            if (wrapper.listener == listener) {
                packetListeners.remove(wrapper);
            }
        }
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        collectors.add(collector);
        return collector;
    }

    /** A collector for the answer to this IQ (same id), made before the IQ is sent. */
    public PacketCollector createPacketCollectorAndSend(IQ packet) throws NotConnectedException {
        PacketCollector collector = createPacketCollector(new PacketIDFilter(packet.getPacketID()));
        try {
            sendPacket(packet);
        } catch (NotConnectedException e) {
            collector.cancel();
            throw e;
        }
        return collector;
    }

    protected void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }

    /** 补丁：清掉所有包监听和收集器，下次在此连接上登录时从头开始 */
    public void reSet() {
        packetListeners.clear();
        for (PacketCollector collector : collectors) {
            collector.cancel();
        }
    }

    /** Hands a received packet to the collectors (now) and the packet listeners (listener thread). */
    protected void processPacket(Packet packet) {
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
        listenerExecutor.execute(() -> {
            for (ListenerWrapper wrapper : packetListeners) {
                try {
                    if (wrapper.filter == null || wrapper.filter.accept(packet)) {
                        wrapper.listener.processPacket(packet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** After bind and session: remembers the account for reconnection, sends presence, fires authenticated. */
    protected void loginCompleted(String username, String password, String resource, String jid)
            throws NotConnectedException {
        user = jid;
        authenticated = true;
        loginUser = username;
        loginPassword = password;
        loginResource = resource;
        ReconnectionManager.loggedIn();
        sendPacket(new Presence(Presence.Type.available));
        for (ConnectionListener listener : connectionListeners) {
            listener.authenticated(this);
        }
    }

    protected void notifyConnected() {
        for (ConnectionListener listener : connectionListeners) {
            listener.connected(this);
        }
    }

    protected void notifyConnectionClosed() {
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void notifyConnectionClosedOnError(Exception error) {
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosedOnError(error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reconnectionManager.connectionClosedOnError(error);
    }

    /** True once a login succeeded, so that reconnection can log in again. */
    boolean hasLoggedIn() {
        return loginUser != null;
    }

    /** Connect and log in again with the last account and resource. */
    void reconnect() throws Exception {
        if (!isConnected()) {
            connect();
        }
        if (!isAuthenticated()) {
            login(loginUser, loginPassword, loginResource);
        }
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
