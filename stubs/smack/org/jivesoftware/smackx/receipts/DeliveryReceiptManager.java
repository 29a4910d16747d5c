// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// only the static request helper the SDK uses.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class DeliveryReceiptManager {

    /** Adds &lt;request xmlns='urn:xmpp:receipts'/&gt; to the message. */
    public static void addDeliveryReceiptRequest(Message message) {
        message.addExtension(new DefaultPacketExtension("request", DeliveryReceipt.NAMESPACE));
    }
}
