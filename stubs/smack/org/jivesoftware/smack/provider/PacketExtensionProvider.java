// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// parses one extension element into a PacketExtension.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

public interface PacketExtensionProvider {

    /** Called with the parser on the extension's START_TAG; must leave it on the matching END_TAG. */
    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
