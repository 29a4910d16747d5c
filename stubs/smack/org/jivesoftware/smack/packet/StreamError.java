// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a &lt;stream:error/&gt; read from the server.
package org.jivesoftware.smack.packet;

public class StreamError {
    private final String code;

    public StreamError(String code) {
        this.code = code;
    }

    /** The condition, e.g. "conflict". */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "stream:error (" + code + ")";
    }
}
