// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// an info/query stanza; subclasses give the child element.
package org.jivesoftware.smack.packet;

public abstract class IQ extends Packet {

    public enum Type {
        GET, SET, RESULT, ERROR;

        public static Type fromString(String type) {
            return type == null ? null : Type.valueOf(type.toUpperCase());
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    private Type type = Type.GET;

    public void setType(Type type) {
        this.type = type == null ? Type.GET : type;
    }

    /** The child element as XML, or null when the IQ has none. */
    public abstract CharSequence getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        appendCommonAttributes(buf);
        appendAttribute(buf, "type", type.toString());
        buf.append('>');
        CharSequence child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        appendErrorAndExtensions(buf);
        return buf.append("</iq>").toString();
    }
}
