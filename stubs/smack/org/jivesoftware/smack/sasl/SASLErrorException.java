// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the SASL &lt;failure/&gt; answer (e.g. not-authorized for a wrong password).
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.XMPPException;

public class SASLErrorException extends XMPPException {
    public SASLErrorException(String mechanism, String condition) {
        super("SASLError using " + mechanism + ": " + condition);
    }
}
