// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// stub-internal IQ that carries its child element as ready XML. Received IQs without a registered
// IQ provider are RawIQs, so getChildElementXML() gives the raw child element the server sent.
package org.jivesoftware.smack.packet;

public class RawIQ extends IQ {
    private final CharSequence childElementXML;

    public RawIQ(Type type, String to, CharSequence childElementXML) {
        setType(type);
        setTo(to);
        this.childElementXML = childElementXML;
    }

    @Override
    public CharSequence getChildElementXML() {
        return childElementXML;
    }
}
