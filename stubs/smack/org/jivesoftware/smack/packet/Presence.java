// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a presence stanza (availability and subscription requests).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

        /** The type named by the attribute; available when absent or unknown. */
        public static Type fromString(String name) {
            try {
                return name == null ? available : Type.valueOf(name);
            } catch (IllegalArgumentException e) {
                return available;
            }
        }
    }

    private Type type;
    private String status;

    public Presence(Type type) {
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        appendCommonAttributes(buf);
        if (type != Type.available) {
            appendAttribute(buf, "type", type.name());
        }
        buf.append('>');
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        appendErrorAndExtensions(buf);
        return buf.append("</presence>").toString();
    }
}
