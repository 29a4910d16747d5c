// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// accepts packets with a given id.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketIDFilter implements PacketFilter {
    private final String packetID;

    public PacketIDFilter(String packetID) {
        if (packetID == null) {
            throw new IllegalArgumentException("Packet ID cannot be null.");
        }
        this.packetID = packetID;
    }

    @Override
    public boolean accept(Packet packet) {
        return packetID.equals(packet.getPacketID());
    }
}
