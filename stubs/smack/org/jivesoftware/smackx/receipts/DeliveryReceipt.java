// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the &lt;received xmlns='urn:xmpp:receipts'/&gt; receipt; the patched build adds the type
// ("received", "readed") and the server's message guid.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {
    public static final String ELEMENT = "received";
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String id;
    private final String receiptType;
    private final String guid;

    /** id may be null (read receipts carry only type and guid). */
    public DeliveryReceipt(String receiptType, long guid, String id) {
        this(receiptType, String.valueOf(guid), id);
    }

    private DeliveryReceipt(String receiptType, String guid, String id) {
        this.receiptType = receiptType;
        this.guid = guid;
        this.id = id;
    }

    /** The id of the message this receipt is for. */
    public String getId() {
        return id;
    }

    /** The guid attribute as received, or null. */
    public String getGuid() {
        return guid;
    }

    /** The type attribute, e.g. "received" or "readed"; null when absent. */
    public String getReceiptType() {
        return receiptType;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<received xmlns='urn:xmpp:receipts'");
        attribute(buf, "id", id);
        attribute(buf, "type", receiptType);
        attribute(buf, "guid", guid);
        return buf.append("/>").toString();
    }

    private static void attribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value)).append('\'');
        }
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            XmlNode node = XmlNode.parse(parser);
            return new DeliveryReceipt(node.attr("type"), node.attr("guid"), node.attr("id"));
        }
    }
}
