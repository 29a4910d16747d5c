// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// connection life-cycle callbacks. connectionClosedOnError and the reconnection callbacks run on
// the connection's reader thread or on the reconnection thread.
package org.jivesoftware.smack;

public interface ConnectionListener {

    void connected(XMPPConnection connection);

    void authenticated(XMPPConnection connection);

    /** The connection was closed by disconnect(). */
    void connectionClosed();

    /** The connection was lost (socket drop, stream error). */
    void connectionClosedOnError(Exception e);

    /** Seconds left before the next reconnection attempt. */
    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
