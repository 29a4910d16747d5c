// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// SmackException and the nested exceptions the SDK catches.
package org.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) {
        super(message);
    }

    public SmackException(Throwable wrappedThrowable) {
        super(wrappedThrowable);
    }

    public SmackException(String message, Throwable wrappedThrowable) {
        super(message, wrappedThrowable);
    }

    /** No answer within the reply timeout. */
    public static class NoResponseException extends SmackException {
        public NoResponseException() {
            super("No response received within packet reply timeout");
        }
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("Client is not, or no longer, connected");
        }
    }

    /** The TCP connection to the server could not be opened. */
    public static class ConnectionException extends SmackException {
        public ConnectionException(Throwable wrappedThrowable) {
            super(wrappedThrowable);
        }
    }
}
