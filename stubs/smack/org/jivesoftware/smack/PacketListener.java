// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// receives packets that pass its filter (called on the connection's listener thread).
package org.jivesoftware.smack;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {

    void processPacket(Packet packet) throws NotConnectedException;
}
