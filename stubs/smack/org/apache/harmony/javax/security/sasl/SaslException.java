// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the SASL exception of the Apache Harmony javax.security.sasl port that Smack 4.0 on Android uses.
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
}
