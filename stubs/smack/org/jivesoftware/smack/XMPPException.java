// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// XMPPException with the stanza error and stream error variants.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

public abstract class XMPPException extends Exception {

    protected XMPPException() {
    }

    protected XMPPException(String message) {
        super(message);
    }

    /** A reply that carries an &lt;error/&gt;; the message is the condition, then " " + text if any. */
    public static class XMPPErrorException extends XMPPException {
        private final XMPPError error;

        public XMPPErrorException(XMPPError error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return error.toString();
        }
    }

    /** The server sent &lt;stream:error/&gt; and closed the stream; message "stream:error (condition)". */
    public static class StreamErrorException extends XMPPException {
        private final StreamError streamError;

        public StreamErrorException(StreamError streamError) {
            super(streamError.toString());
            this.streamError = streamError;
        }

        public StreamError getStreamError() {
            return streamError;
        }
    }
}
