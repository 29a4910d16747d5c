// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// accepts a packet that any of the given filters accepts.
package org.jivesoftware.smack.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class OrFilter implements PacketFilter {
    private final List<PacketFilter> filters = new ArrayList<PacketFilter>();

    public OrFilter(PacketFilter... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }

    @Override
    public boolean accept(Packet packet) {
        for (PacketFilter filter : filters) {
            if (filter.accept(packet)) {
                return true;
            }
        }
        return false;
    }
}
