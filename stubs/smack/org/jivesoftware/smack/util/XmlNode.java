// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// stub-internal element tree read with org.xmlpull; used for raw IQ children, default extensions,
// errors, and the MUC, form and registration answers.
package org.jivesoftware.smack.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds an element tree from an XmlPullParser. parse(XmlPullParser) consumes from the current
 * START_TAG through its END_TAG, recursing for child elements and joining direct text, and stores
 * prefixed attributes as prefix:name. parse(CharSequence) opens a namespace-aware parser on a
 * string. toXML writes the tree back, adding xmlns only where a node's namespace differs from its
 * parent's and dropping whitespace-only text beside children.
 */
public class XmlNode {
    public final String name;
    public final String namespace;
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final List<XmlNode> children = new ArrayList<XmlNode>();
    private final StringBuilder text = new StringBuilder();

    private XmlNode(String name, String namespace) {
        this.name = name;
        this.namespace = namespace == null ? "" : namespace;
    }

    /** Reads the element the parser stands on (START_TAG) up to its END_TAG. */
    public static XmlNode parse(XmlPullParser parser) throws Exception {
        XmlNode node = new XmlNode(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String prefix = parser.getAttributePrefix(i);
            String key = prefix == null || prefix.isEmpty() ? parser.getAttributeName(i)
                    : prefix + ":" + parser.getAttributeName(i);
            node.attributes.put(key, parser.getAttributeValue(i));
        }
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                node.children.add(parse(parser));
            } else if (event == XmlPullParser.TEXT) {
                node.text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                return node;
            }
        }
    }

    /** Reads the first element of an XML string; null for null or empty input. */
    public static XmlNode parse(CharSequence xml) throws Exception {
        if (xml == null || xml.length() == 0) {
            return null;
        }
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml.toString()));
        int event;
        while ((event = parser.next()) != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        }
        return parse(parser);
    }

    public String attr(String key) {
        return attributes.get(key);
    }

    public String text() {
        return text.toString();
    }

    /** The first child element with that name, or null. */
    public XmlNode child(String childName) {
        for (XmlNode c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /** The text of the first child element with that name, or null. */
    public String childText(String childName) {
        XmlNode c = child(childName);
        return c == null ? null : c.text();
    }

    public List<XmlNode> children(String childName) {
        List<XmlNode> list = new ArrayList<XmlNode>();
        for (XmlNode c : children) {
            if (c.name.equals(childName)) {
                list.add(c);
            }
        }
        return list;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        append(buf, null);
        return buf.toString();
    }

    private void append(StringBuilder buf, String parentNamespace) {
        buf.append('<').append(name);
        if (!namespace.isEmpty() && !namespace.equals(parentNamespace)) {
            buf.append(" xmlns='").append(StringUtils.escapeForXML(namespace)).append('\'');
        }
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            buf.append(' ').append(a.getKey()).append("='")
                    .append(StringUtils.escapeForXML(a.getValue())).append('\'');
        }
        boolean writeText = children.isEmpty() ? text.length() > 0 : text.toString().trim().length() > 0;
        if (!writeText && children.isEmpty()) {
            buf.append("/>");
            return;
        }
        buf.append('>');
        if (writeText) {
            buf.append(StringUtils.escapeForXML(text.toString()));
        }
        for (XmlNode c : children) {
            c.append(buf, namespace);
        }
        buf.append("</").append(name).append('>');
    }
}
