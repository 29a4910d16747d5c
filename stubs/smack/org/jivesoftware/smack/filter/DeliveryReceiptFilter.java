// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// patched filter: a packet carrying the extension element/namespace as a DeliveryReceipt whose id
// equals the given id (the server's receipt for a sent message).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class DeliveryReceiptFilter implements PacketFilter {
    private final String element;
    private final String namespace;
    private final String id;

    public DeliveryReceiptFilter(String element, String namespace, String id) {
        this.element = element;
        this.namespace = namespace;
        this.id = id;
    }

    @Override
    public boolean accept(Packet packet) {
        PacketExtension ext = packet.getExtension(element, namespace);
        return ext instanceof DeliveryReceipt && id != null && id.equals(((DeliveryReceipt) ext).getId());
    }
}
