// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a message stanza; the patched build adds the server's guid and timestamp attributes.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error;

        /** The type named by the attribute; normal when absent or unknown. */
        public static Type fromString(String name) {
            try {
                return name == null ? normal : Type.valueOf(name);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }

    private Type type = Type.normal;
    private String body;
    private long guid;
    private long timeStamp;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The server's message number (guid attribute), 0 when absent. */
    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    /** The server's time of the message in ms (timestamp attribute), 0 when absent. */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        appendCommonAttributes(buf);
        if (type != Type.normal) {
            appendAttribute(buf, "type", type.name());
        }
        if (guid != 0) {
            appendAttribute(buf, "guid", String.valueOf(guid));
        }
        if (timeStamp != 0) {
            appendAttribute(buf, "timestamp", String.valueOf(timeStamp));
        }
        buf.append('>');
        if (body != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
        }
        appendErrorAndExtensions(buf);
        return buf.append("</message>").toString();
    }
}
