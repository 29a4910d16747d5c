// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// accepts a packet that every given filter accepts.
package org.jivesoftware.smack.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class AndFilter implements PacketFilter {
    private final List<PacketFilter> filters = new ArrayList<PacketFilter>();

    public AndFilter(PacketFilter... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter filter : filters) {
            if (!filter.accept(packet)) {
                return false;
            }
        }
        return true;
    }
}
