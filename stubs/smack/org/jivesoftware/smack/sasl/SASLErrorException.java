// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the SASL &lt;failure/&gt; answer (e.g. not-authorized for a wrong password).
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.XMPPException;

public class SASLErrorException extends XMPPException {
    private final String mechanism;
    private final String condition;

    public SASLErrorException(String mechanism, String condition) {
        super("SASLError using " + mechanism + ": " + condition);
        this.mechanism = mechanism;
        this.condition = condition;
    }

    public String getMechanism() {
        return mechanism;
    }

    /** The failure condition, e.g. "not-authorized". */
    public String getCondition() {
        return condition;
    }
}
