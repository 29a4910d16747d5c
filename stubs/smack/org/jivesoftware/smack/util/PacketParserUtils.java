// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// turns message, presence and IQ elements read by org.xmlpull (namespaces on) into packets.
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RawIQ;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Turns message, presence and IQ stanzas into packets by walking each element's direct children
 * with nextChild. Bodies, errors and raw children are read through XmlNode, and other elements
 * through registered extension providers.
 */
public class PacketParserUtils {

    /** Parser on &lt;message&gt; START_TAG; returns with it on the matching END_TAG. */
    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        readCommonAttributes(parser, message);
        message.setType(Message.Type.fromString(attr(parser, "type")));
        String guid = attr(parser, "guid");
        String timestamp = attr(parser, "timestamp");
        message.setGuid(guid == null || guid.isEmpty() ? 0 : Long.parseLong(guid));
        message.setTimeStamp(timestamp == null || timestamp.isEmpty() ? 0 : Long.parseLong(timestamp));
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String name = parser.getName();
            // Unlike Smack, which keeps a body per xml:lang and reads subject and thread itself,
            // this stub turns a second body, a subject or a thread into a packet extension.
            if ("body".equals(name) && message.getBody() == null) {
                message.setBody(XmlNode.parse(parser).text());
            } else if ("error".equals(name)) {
                message.setError(parseError(parser));
            } else {
                message.addExtension(parsePacketExtension(name, parser.getNamespace(), parser));
            }
        }
        return message;
    }

    /** Parser on &lt;presence&gt; START_TAG; returns with it on the matching END_TAG. */
    public static Presence parsePresence(XmlPullParser parser) throws Exception {
        Presence presence = new Presence(Presence.Type.fromString(attr(parser, "type")));
        readCommonAttributes(parser, presence);
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String name = parser.getName();
            // Unlike Smack, show and priority are not read into the presence here; they become
            // packet extensions.
            if ("status".equals(name)) {
                presence.setStatus(XmlNode.parse(parser).text());
            } else if ("error".equals(name)) {
                presence.setError(parseError(parser));
            } else {
                presence.addExtension(parsePacketExtension(name, parser.getNamespace(), parser));
            }
        }
        return presence;
    }

    /** Parser on &lt;iq&gt; START_TAG. A RawIQ: getChildElementXML() is the child element as received (null if none). */
    public static IQ parseIQ(XmlPullParser parser) throws Exception {
        // Unlike Smack, no IQ provider is consulted here: each IQ becomes a RawIQ that keeps only
        // its first non-error child, written back out as XML.
        IQ.Type type = IQ.Type.fromString(attr(parser, "type"));
        String id = attr(parser, "id");
        String to = attr(parser, "to");
        String from = attr(parser, "from");
        String childXML = null;
        XMPPError error = null;
        int depth = parser.getDepth();
        while (nextChild(parser, depth)) {
            String name = parser.getName();
            if ("error".equals(name)) {
                error = parseError(parser);
                continue;
            }
            String xml = XmlNode.parse(parser).toXML();
            if (childXML == null) {
                childXML = xml;
            }
        }
        IQ iq = new RawIQ(type, to, childXML);
        iq.setPacketID(id);
        iq.setFrom(from);
        iq.setError(error);
        return iq;
    }

    /** Parser on an &lt;error&gt; START_TAG of a stanza. */
    public static XMPPError parseError(XmlPullParser parser) throws Exception {
        XmlNode node = XmlNode.parse(parser);
        String condition = "undefined-condition";
        for (XmlNode c : node.children) {
            if (!"text".equals(c.name)) {
                condition = c.name;
                break;
            }
        }
        String typeName = node.attr("type");
        XMPPError.Type type = typeName == null ? null : XMPPError.Type.valueOf(typeName.toUpperCase());
        return new XMPPError(type, condition, node.childText("text"));
    }

    /** Parser on a &lt;stream:error&gt; START_TAG. */
    public static StreamError parseStreamError(XmlPullParser parser) throws Exception {
        XmlNode node = XmlNode.parse(parser);
        String code = null;
        for (XmlNode c : node.children) {
            if (!"text".equals(c.name)) {
                code = c.name;
                break;
            }
        }
        return new StreamError(code);
    }

    /** The registered provider's extension, else a DefaultPacketExtension of the flat child texts. */
    public static PacketExtension parsePacketExtension(String elementName, String namespace,
                                                       XmlPullParser parser) throws Exception {
        PacketExtensionProvider provider = ProviderManager.getExtensionProvider(elementName, namespace);
        if (provider != null) {
            return provider.parseExtension(parser);
        }
        DefaultPacketExtension extension = new DefaultPacketExtension(elementName, namespace);
        for (XmlNode c : XmlNode.parse(parser).children) {
            extension.setValue(c.name, c.text());
        }
        return extension;
    }

    /** Moves to the next child START_TAG below depth; false once the parent's END_TAG is reached. */
    private static boolean nextChild(XmlPullParser parser, int depth) throws Exception {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                    || event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }
    }

    private static void readCommonAttributes(XmlPullParser parser, Packet packet) {
        packet.setPacketID(attr(parser, "id"));
        packet.setTo(attr(parser, "to"));
        packet.setFrom(attr(parser, "from"));
    }

    /** The value of an attribute without namespace, or null. */
    public static String attr(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String ns = parser.getAttributeNamespace(i);
            if (name.equals(parser.getAttributeName(i)) && (ns == null || ns.isEmpty())) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
