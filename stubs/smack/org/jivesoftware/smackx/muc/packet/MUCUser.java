// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the &lt;x xmlns='http://jabber.org/protocol/muc#user'/&gt; extension: item and status.
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;
import org.xmlpull.v1.XmlPullParser;

/**
 * The muc#user x extension, holding one item and one status; toXML writes it out and the nested
 * Provider reads it back.
 */
public class MUCUser implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private Item item;
    private Status status;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    /** The status (the last one when several were sent), or null. */
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns='").append(NAMESPACE).append("'>");
        if (item != null) {
            buf.append(item.toXML());
        }
        if (status != null) {
            buf.append("<status code='").append(status.getCode()).append("'/>");
        }
        return buf.append("</x>").toString();
    }

    public static class Item {
        private final String affiliation;
        private final String role;
        private final String jid;
        private final String nick;

        public Item(String affiliation, String role, String jid, String nick) {
            this.affiliation = affiliation;
            this.role = role;
            this.jid = jid;
            this.nick = nick;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public String getRole() {
            return role;
        }

        public String getJid() {
            return jid;
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item");
            String[] attrs = {"affiliation", affiliation, "role", role, "jid", jid, "nick", nick};
            for (int i = 0; i < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    buf.append(' ').append(attrs[i]).append("='")
                            .append(StringUtils.escapeForXML(attrs[i + 1])).append('\'');
                }
            }
            return buf.append("/>").toString();
        }
    }

    public static class Status {
        private final String code;

        public Status(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Unlike Smack's provider, which also reads invite, decline, password and destroy children,
     * this one keeps only item and status, and a later item or status replaces an earlier one.
     */
    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MUCUser mucUser = new MUCUser();
            for (XmlNode c : XmlNode.parse(parser).children) {
                if ("item".equals(c.name)) {
                    mucUser.setItem(new Item(c.attr("affiliation"), c.attr("role"), c.attr("jid"), c.attr("nick")));
                } else if ("status".equals(c.name)) {
                    mucUser.setStatus(new Status(c.attr("code")));
                }
            }
            return mucUser;
        }
    }
}
