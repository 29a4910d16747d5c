/*
 * Provides a lazily created singleton that reads the logged-in account's vCard and turns incoming
 * presence packets and headline messages into CMContactListener callbacks. getLoginedUserInfo
 * sends a vCard GET over the shared connection and pulls NICKNAME and NUMBER out of the reply with
 * an XmlPullParser. addContactListener stores the listener and attaches one packet listener to the
 * current connection, filtered to presence packets or headline messages. It must be called after a
 * connection exists, since nothing is attached when getConnection returns null.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.StringReader;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 联系人管理：当前账户信息（vCard）及联系人事件（订阅presence、资料更新通知）
 */
public class CMContactManager {
    public static final String UPDATE_NAMESPACE = "cmcc:contact:update";

    /**
     * Shared instance; destory clears it so the next getInstance builds a fresh one.
     */
    private static CMContactManager mInstance = null;
    private MyLogger logger = MyLogger.getLogger("CMContactManager");
    private CMContactListener mContactListener;

    private CMContactManager() {
    }

    protected static CMContactManager getInstance() {
        // Locking on the class keeps two threads from each creating an instance.
        synchronized (CMContactManager.class) {
            if (mInstance == null) {
                mInstance = new CMContactManager();
            }
        }
        return mInstance;
    }

    public void destory() {
        mInstance = null;
    }

    /**
     * 读取当前登录账户的vCard：昵称和手机号
     */
    public CMContact getLoginedUserInfo() {
        // Returned even when the query or parsing fails, so callers get an empty contact rather
        // than null.
        CMContact contact = new CMContact();
        try {
            // A null reply or null child XML throws inside the try and ends in the catch below.
            IQ result = XMPPConnectionManager.getInstance().sendIQ(IQ.Type.GET, null, "<vCard xmlns='vcard-temp'/>");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(result.getChildElementXML().toString()));
            // Walks every event of the reply; nextText moves to the matching end tag, so the loop
            // carries on after each value. If a tag appears twice, the later value overwrites the
            // earlier one.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("NICKNAME".equals(parser.getName())) {
                        contact.setNickName(parser.nextText());
                    } else if ("NUMBER".equals(parser.getName())) {
                        contact.setPhoneNumber(parser.nextText());
                    }
                }
            }
        } catch (Exception e) {
            logger.e("getLoginedUserInfo failed");
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * 注册联系人监听，同一连接上只挂一个presence监听
     */
    public void addContactListener(CMContactListener contactListener) {
        // If the connection is null the listener is still stored, but no packets reach it until
        // this is called again.
        mContactListener = contactListener;
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (conn != null) {
            // Removing first keeps repeated calls from registering the same listener twice on one
            // connection.
            conn.removePacketListener(mPacketListener);
            conn.addPacketListener(mPacketListener, new OrFilter(new PacketTypeFilter(Presence.class),
                    new MessageTypeFilter(Message.Type.headline)));
        }
    }

    private PacketListener mPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // Drops packets when no listener is registered or the sender is unknown.
            if (mContactListener == null || packet.getFrom() == null) {
                return;
            }
            // Non-group form: a user JID such as "100001ab_u1@im/Smack" reduces to "u1".
            String from = SdkUtils.getAddressFromString(packet.getFrom(), false);
            if (packet instanceof Message) {
                // Smack parses an extension with no registered provider into a
                // DefaultPacketExtension, whose getValue reads the nick and phone child elements.
                DefaultPacketExtension ex = (DefaultPacketExtension) packet.getExtension("x", UPDATE_NAMESPACE);
                if (ex != null) {
                    mContactListener.onContactInfoUpdated(from, ex.getValue("nick"), ex.getValue("phone"));
                }
                // Returns here so a message is never cast to Presence below.
                return;
            }
            Presence presence = (Presence) packet;
            switch (presence.getType()) {
                case subscribe:
                    mContactListener.onContactInvited(from, presence.getStatus());
                    break;
                // An accepted request fires onContactAgreed and then onContactAdded.
                case subscribed:
                    mContactListener.onContactAgreed(from);
                    mContactListener.onContactAdded(from);
                    break;
                case unsubscribed:
                    mContactListener.onContactRefused(from);
                    break;
                case unsubscribe:
                    mContactListener.onContactDeleted(from);
                    break;
                // Available, unavailable and other presence types produce no callback.
                default:
                    break;
            }
        }
    };
}
