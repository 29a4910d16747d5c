// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// decides whether a packet goes to a listener or collector.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {

    boolean accept(Packet packet);
}
