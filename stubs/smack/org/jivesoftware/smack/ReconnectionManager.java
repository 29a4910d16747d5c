// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// reconnects a connection lost by error (not by a "conflict" stream error, not after disconnect):
// waits 1 s, 2 s, 3 s ... (at most 10 s), then connects and logs in again with the same account.
// Patched statics: resetAttempts() restarts the back-off, stopReconection() stops any reconnection
// until the next successful login.
package org.jivesoftware.smack;

import org.jivesoftware.smack.XMPPException.StreamErrorException;

public class ReconnectionManager {
    private static final int MAX_WAIT_SECONDS = 10;

    private static volatile int attempts;
    private static volatile boolean stopped;

    private final XMPPConnection connection;
    private Thread reconnectionThread;

    ReconnectionManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static void resetAttempts() {
        attempts = 0;
    }

    public static void stopReconection() {
        stopped = true;
    }

    static void loggedIn() {
        stopped = false;
    }

    private synchronized void reconnect() {
        if (reconnectionThread == null || !reconnectionThread.isAlive()) {
            reconnectionThread = new Thread(this::reconnectLoop, "Smack Reconnection Manager");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }

    private void reconnectLoop() {
        while (!stopped && !connection.isAuthenticated()) {
            for (int remaining = Math.min(++attempts, MAX_WAIT_SECONDS); remaining > 0 && !stopped; remaining--) {
                for (ConnectionListener listener : connection.getConnectionListeners()) {
                    listener.reconnectingIn(remaining);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (stopped || connection.isAuthenticated()) {
                return;
            }
            try {
                connection.reconnect();
            } catch (Exception e) {
                for (ConnectionListener listener : connection.getConnectionListeners()) {
                    listener.reconnectionFailed(e);
                }
                continue;
            }
            attempts = 0;
            for (ConnectionListener listener : connection.getConnectionListeners()) {
                listener.reconnectionSuccessful();
            }
        }
    }

    /** Called after the connection listeners heard connectionClosedOnError. */
    void connectionClosedOnError(Exception e) {
        if (e instanceof StreamErrorException
                && "conflict".equals(((StreamErrorException) e).getStreamError().getCode())) {
            return;
        }
        if (!stopped && connection.hasLoggedIn()) {
            reconnect();
        }
    }
}
