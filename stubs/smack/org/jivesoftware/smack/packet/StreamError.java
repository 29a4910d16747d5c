// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a &lt;stream:error/&gt; read from the server.
package org.jivesoftware.smack.packet;

public class StreamError {
    private final String code;
    private final String text;

    public StreamError(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /** The condition, e.g. "conflict". */
    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "stream:error (" + code + ")";
    }
}
