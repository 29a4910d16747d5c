// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the base of message, presence and IQ stanzas: id, to, from, extensions, error.
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

public abstract class Packet {
    private static final String PREFIX = StringUtils.randomString(5) + "-";
    private static final AtomicLong ID = new AtomicLong();

    private String packetID = nextID();
    private String to;
    private String from;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    public static String nextID() {
        return PREFIX + ID.incrementAndGet();
    }

    /** The id: generated for new packets; for received ones the id attribute, null when it has none. */
    public String getPacketID() {
        return packetID;
    }

    public void setPacketID(String packetID) {
        this.packetID = packetID;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    /** The first extension with that namespace and element name (any element name when null). */
    public PacketExtension getExtension(String elementName, String namespace) {
        if (namespace == null) {
            return null;
        }
        for (PacketExtension ext : extensions) {
            if ((elementName == null || elementName.equals(ext.getElementName()))
                    && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        if (extension != null) {
            extensions.add(extension);
        }
    }

    public abstract CharSequence toXML();

    /** Writes " id='..' to='..' from='..'" for the attributes that are set. */
    protected void appendCommonAttributes(StringBuilder buf) {
        appendAttribute(buf, "id", packetID);
        appendAttribute(buf, "to", to);
        appendAttribute(buf, "from", from);
    }

    /** Writes the error and the extensions. */
    protected void appendErrorAndExtensions(StringBuilder buf) {
        if (error != null) {
            buf.append(error.toXML());
        }
        for (PacketExtension ext : extensions) {
            buf.append(ext.toXML());
        }
    }

    protected static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value)).append('\'');
        }
    }

    @Override
    public String toString() {
        return toXML().toString();
    }
}
