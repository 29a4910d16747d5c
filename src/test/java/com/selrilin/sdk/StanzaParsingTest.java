/*
 * Feeds hand-written XMPP message stanzas to two entry points.
 * MessageParserUtils.resovleMessageXML turns a stored stanza string into a CMMessage or null, and
 * CMPacketListener takes live Smack Message packets and reports them to a TestEnv.Events recorder.
 * setUp builds full JIDs for the local user and a peer from the app key and wraps the recorder in
 * a fresh listener. The live test parses each string with Smack's PacketParserUtils in feed, then
 * compares the whole ordered list of recorded lines once, so stanzas that should yield nothing are
 * checked by their absence.
 */
package com.selrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMPacketListener;
import com.selrilin.sdk.utils.MessageParserUtils;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * MessageParserUtils (history stanzas) and CMPacketListener (live stanzas) on stanzas written here.
 */
@RunWith(RobolectricTestRunner.class)
public class StanzaParsingTest {
    /**
     * Full JIDs with the resource "Smack", built in setUp from CMChatConfig.appKey.
     */
    private String me;
    private String bob;
    /**
     * JUnit creates a new instance per test, so the recorded lines start empty each time.
     */
    private final TestEnv.Events events = new TestEnv.Events();
    private CMPacketListener listener;

    @Before
    public void setUp() {
        TestEnv.offline();
        me = CMChatConfig.appKey + "_13900000001@im.local/Smack";
        bob = CMChatConfig.appKey + "_13900000002@im.local/Smack";
        listener = new CMPacketListener(events);
    }

    @Test
    public void historyStanzas() {
        // The guid and timestamp attributes become numbers 7 and 99, and the from JID is reduced
        // to the bare user name.
        CMMessage msg = MessageParserUtils.resovleMessageXML("<message type='chat' id='p1' guid='7' timestamp='99' from='"
                + bob + "' to='" + me + "'><body>hi</body></message>");
        assertEquals("13900000002", msg.getFrom());
        assertEquals(7, msg.getGuid());
        assertEquals(99, msg.getTime());
        assertEquals("hi", ((TextMessageBody) msg.getMessageBody()).getMessageContent());

        // Group id comes from the room node and nick from the resource after the id; fileType 1
        // gives content type 1 and an ImageMessageBody whose width reads 100 although the stanza
        // carries no size.
        msg = MessageParserUtils.resovleMessageXML("<message type='groupchat' id='p3' from='an1@conference.im.local/13900000002 Bob'>"
                + "<body>file msg</body><x xmlns='jabber:x:fileMessageExtention'><fileName>a.jpg</fileName><fileType>1</fileType>"
                + "<original_link>http://h/original/real/a.jpg</original_link><small_link>http://h/s.jpg</small_link></x></message>");
        assertEquals("an1", msg.getGroupInfo().getGroupId());
        assertEquals("Bob", msg.getFromNick());
        assertEquals(1, msg.getContentType());
        ImageMessageBody image = (ImageMessageBody) msg.getMessageBody();
        assertEquals("http://h/original/real/a.jpg", image.getOriginalUri());
        assertEquals(100, image.getWidth());

        // A muc#user item with affiliation none, and no message type, becomes an ExitGroupMessage
        // whose text is built from the sender's nick.
        msg = MessageParserUtils.resovleMessageXML("<message id='p4' from='an1@conference.im.local/13900000002 Bob'>"
                + "<x xmlns='http://jabber.org/protocol/muc#user'><item affiliation='none' jid='" + bob + "'/></x></message>");
        assertTrue(msg.getGroupInfo() instanceof ExitGroupMessage);
        assertEquals("Bob退出了该群", ((TextMessageBody) msg.getMessageBody()).getMessageContent());

        msg = MessageParserUtils.resovleMessageXML("<message id='p5' from='an1@conference.im.local/13900000002 Bob'>"
                + "<x xmlns='set-natural-name'><name>New</name></x></message>");
        assertTrue(msg.getGroupInfo() instanceof SetNameMessage);
        assertEquals("Bob修改群名字为\"New\"", ((TextMessageBody) msg.getMessageBody()).getMessageContent());

        // An Instruction stanza parses to null, and truncated XML also yields null rather than
        // throwing.
        assertNull(MessageParserUtils.resovleMessageXML("<message id='p6' from='" + bob
                + "'><Instruction xmlns='http://jabber.org/protocol/Instruction'/></message>"));
        assertNull(MessageParserUtils.resovleMessageXML("<message type='chat'><body>cut"));
    }

    @Test
    public void liveStanzasReachTheirCallbacks() throws Exception {
        // Expected results per stanza: l2, the user's own echo with status 100, records nothing.
        // l5's non-numeric guid "x" records nothing, unlike l4's 42. l6 records only the pull
        // count, not a chat line. l7's body is escaped twice (msg_content holds escaped XML) and
        // yields "Notice", while l7b and l7c lack text and record null.
        feed("<message type='chat' id='l1' from='" + bob + "'><body>hello</body></message>");
        feed("<message type='groupchat' id='l2' from='an1@conference.im.local/13900000001 Me'><body>echo</body>"
                + "<x xmlns='http://jabber.org/protocol/muc#user'><status code='100'/></x></message>");
        feed("<message type='groupchat' id='l3' from='an1@conference.im.local/13900000002 Bob'><body>@you</body>"
                + "<x xmlns='jabber:x:atMessageExtention'><names>13900000001;13900000003</names></x></message>");
        feed("<message type='chat' id='l4' from='" + bob + "'><received xmlns='urn:xmpp:receipts' type='readed' guid='42'/></message>");
        feed("<message type='chat' id='l5' from='" + bob + "'><received xmlns='urn:xmpp:receipts' type='readed' guid='x'/></message>");
        feed("<message type='chat' id='l6' from='" + bob + "'><body>a</body><x xmlns='cmcc:offline:pushpull:count' count='3'/></message>");
        feed("<message type='chat' id='l7' from='news@pubacct.im.local'><body>&lt;msg&gt;&lt;msg_content&gt;&amp;lt;xml&amp;gt;"
                + "&amp;lt;media_type&amp;gt;text&amp;lt;/media_type&amp;gt;&amp;lt;text&amp;gt;Notice&amp;lt;/text&amp;gt;&amp;lt;/xml&amp;gt;"
                + "&lt;/msg_content&gt;&lt;/msg&gt;</body></message>");
        feed("<message type='chat' id='l7b' from='news@pubacct.im.local'><body>&lt;msg/&gt;</body></message>");
        feed("<message type='chat' id='l7c' from='news@pubacct.im.local'><body>&lt;msg&gt;&lt;msg_content&gt;&amp;lt;xml&amp;gt;"
                + "&amp;lt;media_type&amp;gt;text&amp;lt;/media_type&amp;gt;&amp;lt;/xml&amp;gt;&lt;/msg_content&gt;&lt;/msg&gt;</body></message>");
        feed("<message id='l8' from='an1@conference.im.local/13900000002 Bob'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<item affiliation='member' jid='" + CMChatConfig.appKey + "_13900000003@im.local/13900000003 Cid'/></x></message>");
        feed("<message id='l9' from='an1@conference.im.local/13900000002 Bob'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<item affiliation='none' jid='" + bob + "'/></x></message>");
        feed("<message type='groupchat' id='l10' from='an1@conference.im.local/13900000002 Bob'><body>create group</body>"
                + "<x xmlns='jabber:x:MemberUpdatedMessageExtention'><member_updated_type>TYPE_CREATEGROUP</member_updated_type>"
                + "<groupId>an1</groupId><groupName>Team</groupName>"
                + "<members>[{\"memberId\":\"13900000001\",\"memberNick\":\"Me\"}]</members></x></message>");
        // Lines appear in feed order; the at-message records content type 11 before its body.
        assertEquals(Arrays.asList(
                "chat 13900000002 hello",
                "group an1 11 @you",
                "ack 13900000002 42",
                "pull 3",
                "system Notice",
                "system null",
                "system null",
                "add an1 13900000003 Cid",
                "exit an1 13900000002",
                "create an1 Team Me"), events.lines);
    }

    /**
     * Namespace processing is on so the xmlns attributes reach Smack as namespaces; the single
     * next() moves onto the message start tag, where parseMessage expects to begin.
     */
    private void feed(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        Message msg = (Message) PacketParserUtils.parseMessage(parser);
        listener.processPacket(msg);
    }
}
