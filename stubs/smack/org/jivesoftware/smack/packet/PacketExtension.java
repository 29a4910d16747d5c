// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a child element of a stanza.
package org.jivesoftware.smack.packet;

public interface PacketExtension {

    String getElementName();

    String getNamespace();

    CharSequence toXML();
}
