// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// an extension without a registered provider, kept as flat name -> text pairs of its child elements.
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class DefaultPacketExtension implements PacketExtension {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public DefaultPacketExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /** The text of the child element with that name, or null. */
    public synchronized String getValue(String name) {
        return map.get(name);
    }

    public synchronized void setValue(String name, String value) {
        map.put(name, value);
    }

    @Override
    public synchronized String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(elementName).append(" xmlns=\"").append(namespace).append("\">");
        for (Map.Entry<String, String> e : map.entrySet()) {
            buf.append('<').append(e.getKey()).append('>').append(StringUtils.escapeForXML(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        buf.append("</").append(elementName).append('>');
        return buf.toString();
    }
}
