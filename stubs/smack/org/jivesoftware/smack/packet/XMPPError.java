// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the &lt;error/&gt; of a stanza: type, defined condition and optional text.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class XMPPError {
    private static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    public enum Type {
        WAIT, CANCEL, MODIFY, AUTH, CONTINUE
    }

    private final Type type;
    private final String condition;
    private final String message;

    public XMPPError(Condition condition, String messageText) {
        this(Type.CANCEL, condition.toString(), messageText);
    }

    public XMPPError(Type type, String condition, String messageText) {
        this.type = type;
        this.condition = condition;
        this.message = messageText;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error type='")
                .append(type == null ? "cancel" : type.name().toLowerCase()).append("'>");
        buf.append('<').append(condition).append(" xmlns='").append(NAMESPACE).append("'/>");
        if (message != null) {
            buf.append("<text xmlns='").append(NAMESPACE).append("'>")
                    .append(StringUtils.escapeForXML(message)).append("</text>");
        }
        return buf.append("</error>").toString();
    }

    /** The condition, then " " + text if any (the XMPPErrorException message). */
    @Override
    public String toString() {
        return message == null ? condition : condition + " " + message;
    }

    /** Defined stanza error conditions (RFC 6120 names). */
    public static class Condition {
        public static final Condition not_allowed = new Condition("not-allowed");

        private final String value;

        public Condition(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
