// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a multi-user chat room (XEP-0045): creation, owner configuration form, destroy, affiliations,
// group messages, room discovery; the patched build adds changeGroupName (set-natural-name).
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RawIQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;

/**
 * Drives one room through synchronous IQ round trips: each owner, admin and disco query is built
 * as an XML string, sent as a RawIQ by request, and the result's child is read back as an XmlNode.
 * create and leave use presences and keep the nickname and joined flag that both check.
 */
public class MultiUserChat {
    private static final String MUC = "http://jabber.org/protocol/muc";
    private static final String OWNER = "http://jabber.org/protocol/muc#owner";
    private static final String ADMIN = "http://jabber.org/protocol/muc#admin";
    private static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";

    private final XMPPConnection connection;
    private final String room;
    private volatile String nickname;
    private volatile boolean joined;

    /**
     * Unlike Smack, which registers message and presence listeners for the room when it is
     * constructed, this stub only stores the connection and room, so incoming room messages and
     * occupants are not tracked.
     */
    public MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    public String getRoom() {
        return room;
    }

    /**
     * Creates the room by entering it with that nick; the service must answer status 201 (new room),
     * otherwise the room is left again and SmackException is thrown.
     */
    public synchronized void create(String nickname)
            throws NoResponseException, XMPPErrorException, SmackException {
        if (joined) {
            throw new IllegalStateException("Creation failed - User already joined the room.");
        }
        String occupant = room + "/" + nickname;
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(occupant);
        presence.addExtension(new DefaultPacketExtension("x", MUC));
        PacketCollector collector = connection.createPacketCollector(
                packet -> packet instanceof Presence && occupant.equals(packet.getFrom()));
        try {
            connection.sendPacket(presence);
        } catch (NotConnectedException e) {
            collector.cancel();
            throw e;
        }
        Presence answer = collector.nextResultOrThrow();
        this.nickname = nickname;
        joined = true;
        MUCUser mucUser = (MUCUser) answer.getExtension("x", MUCUser.NAMESPACE);
        if (mucUser != null && mucUser.getStatus() != null && "201".equals(mucUser.getStatus().getCode())) {
            return;
        }
        leave();
        throw new SmackException("Creation failed - Missing acknowledge of room creation.");
    }

    public synchronized void leave() throws NotConnectedException {
        if (!joined) {
            return;
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        joined = false;
        connection.sendPacket(presence);
    }

    /** The owner's configuration form of the room. */
    public Form getConfigurationForm() throws NoResponseException, XMPPErrorException, NotConnectedException {
        XmlNode query = request(IQ.Type.GET, room, "<query xmlns='" + OWNER + "'/>");
        XmlNode x = query == null ? null : query.child("x");
        return x == null ? null : Form.fromXML(x);
    }

    /** Sends the answered form (or a "cancel" form) to the room. */
    public void sendConfigurationForm(Form form) throws NoResponseException, XMPPErrorException, NotConnectedException {
        request(IQ.Type.SET, room, "<query xmlns='" + OWNER + "'>" + form.toXML() + "</query>");
    }

    /** Destroys the room; alternateJID may be null. */
    public void destroy(String reason, String alternateJID)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        StringBuilder query = new StringBuilder("<query xmlns='" + OWNER + "'><destroy");
        if (alternateJID != null) {
            query.append(" jid='").append(StringUtils.escapeForXML(alternateJID)).append('\'');
        }
        query.append('>');
        if (reason != null) {
            query.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
        }
        query.append("</destroy></query>");
        request(IQ.Type.SET, room, query);
        joined = false;
    }

    public Collection<Affiliate> getOwners() throws NoResponseException, XMPPErrorException, NotConnectedException {
        return getAffiliates("owner");
    }

    public Collection<Affiliate> getMembers() throws NoResponseException, XMPPErrorException, NotConnectedException {
        return getAffiliates("member");
    }

    private Collection<Affiliate> getAffiliates(String affiliation)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        XmlNode query = request(IQ.Type.GET, room,
                "<query xmlns='" + ADMIN + "'><item affiliation='" + affiliation + "'/></query>");
        List<Affiliate> affiliates = new ArrayList<Affiliate>();
        if (query != null) {
            for (XmlNode item : query.children("item")) {
                affiliates.add(new Affiliate(item.attr("jid"), item.attr("nick")));
            }
        }
        return affiliates;
    }

    /** Makes the jids members of the room. */
    public void grantMembership(Collection<String> jids)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        changeAffiliation(jids, "member");
    }

    /** Removes the jid's affiliation (a member leaving or being removed). */
    public void revokeMembership(String jid) throws NoResponseException, XMPPErrorException, NotConnectedException {
        changeAffiliation(Collections.singletonList(jid), "none");
    }

    private void changeAffiliation(Collection<String> jids, String affiliation)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        StringBuilder query = new StringBuilder("<query xmlns='" + ADMIN + "'>");
        for (String jid : jids) {
            query.append("<item affiliation='").append(affiliation).append("' jid='")
                    .append(StringUtils.escapeForXML(jid)).append("'/>");
        }
        query.append("</query>");
        request(IQ.Type.SET, room, query);
    }

    /** 补丁：修改群名称 */
    public void changeGroupName(String groupId, String name)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        request(IQ.Type.SET, room, "<query xmlns='set-natural-name'><name>"
                + StringUtils.escapeForXML(name) + "</name></query>");
    }

    /** Sends the message to the room as groupchat. */
    public void sendMessage(Message message) throws NotConnectedException {
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendPacket(message);
    }

    /** The rooms the service lists (disco#items). */
    public static Collection<HostedRoom> getHostedRooms(XMPPConnection connection, String serviceName)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        XmlNode query = request(connection, IQ.Type.GET, serviceName, "<query xmlns='" + DISCO_ITEMS + "'/>");
        List<HostedRoom> rooms = new ArrayList<HostedRoom>();
        if (query != null) {
            for (XmlNode item : query.children("item")) {
                rooms.add(new HostedRoom(item.attr("jid"), item.attr("name")));
            }
        }
        return rooms;
    }

    /** Name (identity), description and subject of a room (disco#info). */
    public static RoomInfo getRoomInfo(XMPPConnection connection, String room)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        XmlNode query = request(connection, IQ.Type.GET, room, "<query xmlns='" + DISCO_INFO + "'/>");
        String name = null;
        Form form = null;
        if (query != null) {
            XmlNode identity = query.child("identity");
            name = identity == null ? null : identity.attr("name");
            XmlNode x = query.child("x");
            form = x == null ? null : Form.fromXML(x);
        }
        return new RoomInfo(name, fieldValue(form, "muc#roominfo_description"),
                fieldValue(form, "muc#roominfo_subject"));
    }

    private static String fieldValue(Form form, String variable) {
        if (form == null || form.getField(variable) == null || form.getField(variable).getValues().isEmpty()) {
            return null;
        }
        return form.getField(variable).getValues().get(0);
    }

    private XmlNode request(IQ.Type type, String to, CharSequence childXML)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        return request(connection, type, to, childXML);
    }

    /** Sends the IQ and returns the child element of the result (null when it has none). */
    private static XmlNode request(XMPPConnection connection, IQ.Type type, String to, CharSequence childXML)
            throws NoResponseException, XMPPErrorException, NotConnectedException {
        IQ result = connection.createPacketCollectorAndSend(new RawIQ(type, to, childXML)).nextResultOrThrow();
        try {
            return XmlNode.parse(result.getChildElementXML());
        } catch (Exception e) {
            throw new IllegalStateException("unreadable answer: " + result.getChildElementXML(), e);
        }
    }
}
