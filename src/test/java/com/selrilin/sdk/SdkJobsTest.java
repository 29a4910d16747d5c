/*
 * Tests the SDK directly through CMIMHelper and its managers, with no app screens. Each test logs
 * in through TestEnv, drives one job (accounts, connection events, single and group messages,
 * files, receipts, history, contacts) and checks the outcome in TestEnv callbacks or at a peer
 * client. Callbacks complete asynchronously, so the await and send helpers poll until a result
 * arrives. The shared events object is registered as both message and contact listener by
 * loginWithListeners and also serves peers and the connection listener; tests wait on the strings
 * it records. setUp calls TestEnv.online before each test and tearDown calls TestEnv.reset after
 * it.
 */
package com.selrilin.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gw.baidu.push.R;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.HistoryMessageManager;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/**
 * The SDK's jobs through CMIMHelper against the stand-in; peers are clients of the stub library
 * whose messages reach the SDK's CMPacketListener.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TestEnv.Events events = new TestEnv.Events();
    /**
     * JUnit creates a new instance for each test, so this flag starts false in each one; it is a
     * field so the anonymous history callback can set it.
     */
    private boolean requestedAll;

    @Before
    public void setUp() throws Exception {
        TestEnv.online();
    }

    @After
    public void tearDown() {
        TestEnv.reset();
    }

    private void loginWithListeners(String user) {
        TestEnv.login(user);
        // The listeners are added after login, so only events from then on are recorded.
        CMIMHelper.addListeners(events, events);
    }

    private TestEnv.Result await(final TestEnv.Result result) {
        // Polls the result's done flag and returns the same object, so a call can be chained
        // straight to its failure or success field.
        TestEnv.await(() -> result.done());
        return result;
    }

    private TestEnv.Sent send(CMMessage message) {
        final TestEnv.Sent sent = new TestEnv.Sent();
        CMIMHelper.getCmMessageManager().sendMessage(message, sent);
        // The wait ends on either outcome, and the assertion then fails the test if the SDK
        // reported an error.
        TestEnv.await(() -> sent.sent != null || sent.error != null);
        assertEquals(null, sent.error);
        return sent;
    }

    @Test
    public void initTakesTheAppKeyAndMakesTheDataFolders() {
        // The configured app key is expected in lower case.
        assertEquals(app.getString(R.string.app_key).toLowerCase(), CMChatConfig.appKey);
        assertTrue(new File(CMChatGlobalStorage.MTC_PROFILE_PATH).isDirectory());
        assertTrue(new File(CMChatGlobalStorage.MTC_DOWNLOAD_APP_UPDATE_PATH).isDirectory());
    }

    @Test
    public void loginBroadcastsItsStateAndLogoutEndsIt() throws Exception {
        String ann = TestEnv.newUser("Ann");
        // A one-element array lets the anonymous receiver increment a count that the lambda below
        // reads, since captured locals must be effectively final.
        final int[] broadcasts = {0};
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("login_state"));
        TestEnv.login(ann);
        TestEnv.await(() -> broadcasts[0] > 0);
        assertEquals(EnumLoginStatus.STATE_LOGINED, CMChatGlobalStorage.getInstance().getLoginStatus());
        // The JID is the app-key-qualified user name at im.local with the Smack resource.
        assertEquals(SdkUtils.getStringWithAppkey(ann) + "@im.local/Smack", SdkUtils.myJid);
        CMIMHelper.getCmAccountManager().doLogOut();
        assertEquals(EnumLoginStatus.STATE_NONE, CMChatGlobalStorage.getInstance().getLoginStatus());
    }

    @Test
    public void loginFailsWithTheCodesTexts() throws Exception {
        String ann = TestEnv.newUser("Ann");
        TestEnv.Result result = new TestEnv.Result();
        CMIMHelper.getCmAccountManager().doLogin(ann, "wrong123", result);
        assertEquals("用户名或密码错误，请重新填写", await(result).failure);

        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so login to it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        XMPPConnectionManager.getInstance().init("127.0.0.1", closed.getLocalPort());
        SDKSharedPreferences.putPort(closed.getLocalPort());
        CMIMHelper.getCmAccountManager().doLogin(ann, TestEnv.PASSWORD, result = new TestEnv.Result());
        assertEquals("登录超时", await(result).failure);
        // After the timeout, the stored port is expected to be removed, so the default -1 comes
        // back.
        assertEquals(-1, SDKSharedPreferences.getPort(-1));
    }

    @Test
    public void createAccountThenLogin() throws Exception {
        String user = TestEnv.newName("138");
        HashMap<String, String> info = TestEnv.registerInfo(user, null);
        TestEnv.Result result = new TestEnv.Result();
        CMIMHelper.getCmAccountManager().createAccount(info, result);
        assertTrue(await(result).success);
        // Creating the same account a second time is refused with the "already exists" text.
        CMIMHelper.getCmAccountManager().createAccount(info, result = new TestEnv.Result());
        assertEquals("该用户已存在！", await(result).failure);
        TestEnv.login(user);
    }

    @Test
    public void registerByPhoneCodeAndReadTheAccount() throws Exception {
        String user = TestEnv.newName("137");
        HashMap<String, String> info = TestEnv.registerInfo(user, user);
        TestEnv.Result result = new TestEnv.Result();
        // With the phone in the info, the configuration-form step sends a 4-digit SMS code; the
        // wrong code is picked as in LoginTest, so it never matches.
        CMIMHelper.getCmAccountManager().getConfigurationForm(info, result);
        assertTrue(await(result).success);
        String code = TestEnv.lastSmsCode(user, 4);
        CMIMHelper.getCmAccountManager().createAccountWithCode(code.equals("1111") ? "2222" : "1111",
                result = new TestEnv.Result());
        assertEquals("验证码不正确，请重新输入！", await(result).failure);
        CMIMHelper.getCmAccountManager().createAccountWithCode(code, result = new TestEnv.Result());
        assertTrue(await(result).success);

        TestEnv.login(user);
        CMContact account = CMIMHelper.getCmAccountManager().getCurrentAccount();
        assertEquals(info.get("nickName"), account.getNickName());
        assertEquals(user, account.getPhoneNumber());
    }

    @Test
    public void accountUpdatesChangeTheAccountAndNotifyContacts() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        XMPPConnection peer = TestEnv.peer(bob, events);
        // The collector is created before any update, so no headline notice sent to bob can be
        // missed.
        PacketCollector notices = peer.createPacketCollector(new MessageTypeFilter(Message.Type.headline));
        TestEnv.login(ann);
        TestEnv.Result result = new TestEnv.Result();
        // The nick change applies to the current account and is sent to each listed contact as a
        // headline carrying x with namespace cmcc:contact:update.
        CMIMHelper.getCmAccountManager().updateNickName("Anna", Arrays.asList(bob), result);
        assertTrue(await(result).success);
        assertEquals("Anna", CMIMHelper.getCmAccountManager().getCurrentAccount().getNickName());
        assertEquals("Anna", notice(notices).getValue("nick"));

        String phone = TestEnv.newName("136");
        // Changing the phone takes two steps: a request that sends a 4-digit code to the new
        // number, then the update with that code.
        CMIMHelper.getCmAccountManager().requestUpdatePhoneNumber(phone, result = new TestEnv.Result());
        assertTrue(await(result).success);
        CMIMHelper.getCmAccountManager().updatePhoneNumber(TestEnv.lastSmsCode(phone, 4), Arrays.asList(bob),
                result = new TestEnv.Result());
        assertTrue(await(result).success);
        assertEquals(phone, CMIMHelper.getCmAccountManager().getCurrentAccount().getPhoneNumber());
        assertEquals(phone, notice(notices).getValue("phone"));
        // The stored login record must match the new nick and phone as well as the current
        // account.
        CMContact stored = CMIMHelper.getCmContactManager().getLoginedUserInfo();
        assertEquals("Anna", stored.getNickName());
        assertEquals(phone, stored.getPhoneNumber());
        peer.disconnect();
    }

    private DefaultPacketExtension notice(PacketCollector notices) throws Exception {
        // nextResult returns null after 10 seconds without a message, and the next line then
        // throws NullPointerException.
        Message msg = notices.nextResult(10000);
        return (DefaultPacketExtension) msg.getExtension("x", "cmcc:contact:update");
    }

    @Test
    public void connectionListenerHearsDropReconnectAndConflict() throws Exception {
        String ann = TestEnv.newUser("Ann");
        TestEnv.login(ann);
        CMIMHelper.getCmAccountManager().addConnectionListener(events);
        // The server drops Ann's sessions, and resetting attempts lets the SDK reconnect; a second
        // login as Ann from another client must then be reported as a conflict.
        StandInServer.dropSessions(SdkUtils.getStringWithAppkey(ann));
        CMIMHelper.resetAttempts();
        events.await("disconnected");
        events.await("reconnected");
        XMPPConnection elsewhere = TestEnv.peer(ann, new TestEnv.Events());
        events.await("conflict");
        elsewhere.disconnect();
    }

    @Test
    public void textEndsOnTheServersReceiptAndReachesThePeerNowOrAtItsNextLogin() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        String cid = TestEnv.newUser("Cid");
        XMPPConnection peer = TestEnv.peer(bob, events);
        TestEnv.login(ann);
        TestEnv.Sent sent = send(new CMMessage(0, bob, new TextMessageBody("hello")));
        // A positive guid means the server's receipt arrived, and the peer sees the same guid on
        // the message.
        assertTrue(sent.sent.getGuid() > 0);
        events.await("chat " + ann + " hello");
        assertEquals(sent.sent.getGuid(), events.last.getGuid());

        // Cid is not connected when this is sent; the message must reach Cid once Cid logs in.
        send(new CMMessage(0, cid, new TextMessageBody("later")));
        XMPPConnection offline = TestEnv.peer(cid, events);
        events.await("chat " + ann + " later");
        peer.disconnect();
        offline.disconnect();
    }

    @Test
    public void fileBodiesAreUploadedWithProgressThenSent() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        XMPPConnection peer = TestEnv.peer(bob, events);
        TestEnv.login(ann);
        byte[] mp4 = new byte[100];
        // The video body gets a 100-byte file whose first four bytes give a big-endian size of
        // 100, equal to the whole buffer, followed by the type tkhd.
        System.arraycopy(new byte[]{0, 0, 0, 100, 't', 'k', 'h', 'd'}, 0, mp4, 0, 8);
        mp4[8 + 76 + 1] = 2;
        mp4[8 + 80 + 1] = 1;
        MessageBody[] bodies = {new ImageMessageBody(file("a.png", new byte[]{1, 2, 3})),
                new AudioMessageBody(file("a.amr", new byte[]{4, 5}), 3),
                new FileMessageBody(file("a&b<c>.txt", "text".getBytes())),
                new VideoMessageBody(file("a.mp4", mp4), 9)};
        for (MessageBody body : bodies) {
            // The original bytes are read before sending so they can be compared with what the
            // received link serves.
            byte[] bytes = TestEnv.read(new java.io.FileInputStream(body.getContent()));
            TestEnv.Sent sent = send(new CMMessage(0, bob, body));
            // Progress must reach 100 before the send completes.
            assertEquals(100, sent.lastProgress);
            TestEnv.await(() -> events.last != null);
            FileMessageBody received = (FileMessageBody) events.last.getMessageBody();
            assertEquals(body.getContentType(), events.last.getContentType());
            assertEquals(((FileMessageBody) body).getFileName(), received.getFileName());
            assertArrayEquals(bytes, TestEnv.read(new URL(received.getOriginalUri()).openStream()));
            // Clearing last makes the next iteration's wait block until a new message arrives.
            events.last = null;
        }
        VideoMessageBody video = (VideoMessageBody) bodies[3];
        assertNotNull(video.getThumbnailUrl());
        FileMessageBody forwarded = (FileMessageBody) bodies[0];
        TestEnv.Sent sent = new TestEnv.Sent();
        // Forwarding an already uploaded body must reach the peer with the same original URI.
        CMIMHelper.getCmMessageManager().forwardMessage(0, bob, forwarded, sent);
        TestEnv.await(() -> events.last != null);
        assertEquals(forwarded.getOriginalUri(), ((FileMessageBody) events.last.getMessageBody()).getOriginalUri());
        peer.disconnect();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    @Test
    public void readReceiptsGoBothWaysAndStayForHistory() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        TestEnv.Events bobEvents = new TestEnv.Events();
        XMPPConnection peer = TestEnv.peer(bob, bobEvents);
        loginWithListeners(ann);
        long guid = send(new CMMessage(0, bob, new TextMessageBody("read me"))).sent.getGuid();
        Message receipt = new Message(SdkUtils.getJidWithServiceName(ann, false), Message.Type.chat);
        // A receipt typed "readed" carrying the sent guid is expected to surface as an ack event
        // naming bob and that guid.
        receipt.addExtension(new DeliveryReceipt("readed", guid, null));
        peer.sendPacket(receipt);
        events.await("ack " + bob + " " + guid);

        final HashMap<String, Long> acks = new HashMap<String, Long>();
        CMIMHelper.getHistoryMessageManager().getAckMessages(null, new HistoryMessageManager.AckMessageCallback() {
            public void Success(HashMap<String, Long> readAckGuidMap) {
                acks.putAll(readAckGuidMap);
            }

            public void Error(int errorType, int errorCode) {
                // An error is stored under the key "error" so the wait still ends, and the
                // assertion on bob's guid then fails.
                acks.put("error", (long) errorCode);
            }
        });
        TestEnv.await(() -> !acks.isEmpty());
        assertEquals(Long.valueOf(guid), acks.get(bob));

        // An outgoing ack for guid 77 is sent with no callback and is checked only at the peer.
        CMIMHelper.getCmMessageManager().sendMessage(new AckMessage(bob, 77), null);
        bobEvents.await("ack " + ann + " 77");
        peer.disconnect();
    }

    @Test
    public void receivesPeerTextAndPublicAccountPushes() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        XMPPConnection peer = TestEnv.peer(bob, new TestEnv.Events());
        loginWithListeners(ann);
        Message msg = new Message(SdkUtils.getJidWithServiceName(ann, false), Message.Type.chat);
        msg.setBody("hi ann");
        peer.sendPacket(msg);
        events.await("chat " + bob + " hi ann");
        // A post to the pubacct endpoint, addressed to Ann's app-key-qualified name, must surface
        // as a system event.
        TestEnv.http("POST", "http://127.0.0.1/pubacct?to=" + SdkUtils.getStringWithAppkey(ann), "Notice");
        events.await("system Notice");
        peer.disconnect();
    }

    @Test
    public void groupLifecycleReachesTheMembers() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        String cid = TestEnv.newUser("Cid");
        String dan = TestEnv.newUser("Dan");
        TestEnv.Events bobEvents = new TestEnv.Events();
        XMPPConnection peer = TestEnv.peer(bob, bobEvents);
        loginWithListeners(ann);
        HashMap<String, String> members = new HashMap<String, String>();
        members.put(bob, "Bob");
        members.put(cid, "Cid");
        CMGroup group = CMIMHelper.getCmGroupManager().createGroup("Team", "our team", "Ann", members);
        String id = group.getGroupId();
        // The peer's create event lists the group's members in the order getMembersString gives
        // them.
        bobEvents.await("create " + id + " Team " + group.getMembersString(","));

        List<CMGroup> groups = groupList();
        assertEquals(1, groups.size());
        assertEquals(id, groups.get(0).getGroupId());
        assertEquals("Team", groups.get(0).getGroupName());
        List<CMMember> list = CMIMHelper.getCmGroupManager().getGroupMembersfromServer(id);
        // Three members means the owner is included, and the owner, with nick Ann, comes first.
        assertEquals(3, list.size());
        assertEquals("Ann", list.get(0).getMemberNick());
        assertEquals("Team", CMIMHelper.getCmGroupManager().getGroupNamefromServer(id));

        send(new CMMessage(1, id, new TextMessageBody("hi team")));
        bobEvents.await("group " + id + " 0 hi team");
        CMIMHelper.getCmGroupManager().changeGroupName(id, "Team2");
        bobEvents.await("rename " + id + " Team2");

        // Acting as a member, the peer grants Dan membership and then revokes itself; the SDK must
        // report an add and an exit.
        MultiUserChat room = new MultiUserChat(peer, SdkUtils.getJidWithServiceName(id, true));
        room.grantMembership(Arrays.asList(SdkUtils.getJidWithServiceName(dan, false) + "/" + dan + " Dan"));
        events.await("add " + id + " " + dan + " Dan");
        room.revokeMembership(peer.getUser());
        events.await("exit " + id + " " + bob);
        CMIMHelper.getCmGroupManager().exitGroup(id);
        // members still holds bob and cid, and adding an invalid name makes creation throw; the
        // list being empty afterwards shows that the failed create left no group behind, after
        // exitGroup removed the first.
        members.put("bad!", "Bad");
        try {
            CMIMHelper.getCmGroupManager().createGroup("Bad", null, "Ann", members);
            fail();
        } catch (XMPPException.XMPPErrorException e) {
            assertEquals(0, groupList().size());
        }
        peer.disconnect();
    }

    private List<CMGroup> groupList() {
        final List<CMGroup> groups = new ArrayList<CMGroup>();
        // The list is returned without waiting, so it holds groups only if onSuccess runs before
        // getGroupListFromServer returns.
        CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {
            public void onSuccess(List<CMGroup> groupList) {
                groups.addAll(groupList);
            }

            public void onFailed(String errorMessage) {
                fail(errorMessage);
            }
        });
        return groups;
    }

    @Test
    public void historyReturnsTheSentMessages() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        TestEnv.login(ann);
        send(new CMMessage(0, bob, new TextMessageBody("one")));
        send(new CMMessage(0, bob, new TextMessageBody("two")));
        // With both messages sent, a page of 2 returns them oldest first and does not call
        // RequestedAll.
        List<CMMessage> both = history(false, new MessageHistory(bob, 2));
        assertEquals(Arrays.asList("one", "two"), texts(both));
        assertFalse(requestedAll);
        MessageHistory after = new MessageHistory(bob, 10);
        // Starting after the first message's guid, a query for up to 10 returns only the second
        // message and calls RequestedAll.
        after.setBeginGuid(both.get(0).getGuid());
        assertEquals(Arrays.asList("two"), texts(history(false, after)));
        assertTrue(requestedAll);

        HashMap<String, String> members = new HashMap<String, String>();
        members.put(bob, "Bob");
        members.put(TestEnv.newUser("Cid"), "Cid");
        String id = CMIMHelper.getCmGroupManager().createGroup("Team", null, "Ann", members).getGroupId();
        send(new CMMessage(1, id, new TextMessageBody("all")));
        assertTrue(texts(history(true, new MessageHistory(id, 10))).contains("all"));
    }

    private List<CMMessage> history(boolean group, MessageHistory query) {
        final List<CMMessage> found = new ArrayList<CMMessage>();
        // Error also sets done, so the wait ends and an empty list is returned.
        final boolean[] done = {false};
        HistoryMessageManager.HistoryMessageCallback callback = new HistoryMessageManager.HistoryMessageCallback() {
            public void Success(List<CMMessage> msgs) {
                found.addAll(msgs);
                done[0] = true;
            }

            public void Error(int errorType, int errorCode) {
                done[0] = true;
            }

            public void RequestedAll() {
                requestedAll = true;
            }
        };
        if (group) {
            CMIMHelper.getHistoryMessageManager().getGroupChatMessages(query, callback);
        } else {
            CMIMHelper.getHistoryMessageManager().getChatMessages(query, callback);
        }
        TestEnv.await(() -> done[0]);
        return found;
    }

    private static List<String> texts(List<CMMessage> msgs) {
        List<String> texts = new ArrayList<String>();
        for (CMMessage msg : msgs) {
            // Each message is reduced to its body content, so the assertions compare plain texts.
            texts.add(msg.getMessageBody().getContent());
        }
        return texts;
    }

    @Test
    public void contactEventsReachTheContactListener() throws Exception {
        String ann = TestEnv.newUser("Ann");
        String bob = TestEnv.newUser("Bob");
        XMPPConnection peer = TestEnv.peer(bob, new TestEnv.Events());
        loginWithListeners(ann);
        String to = SdkUtils.getJidWithServiceName(ann, false);
        Presence invite = new Presence(Presence.Type.subscribe);
        invite.setTo(to);
        // A subscribe request with a status is expected to be reported as an invitation carrying
        // that text.
        invite.setStatus("hello");
        peer.sendPacket(invite);
        events.await("invited " + bob + " hello");
        // The three answers are sent in this order, and the events are awaited in the same order:
        // agreed, refused, deleted.
        for (Presence.Type type : new Presence.Type[]{Presence.Type.subscribed, Presence.Type.unsubscribed,
                Presence.Type.unsubscribe}) {
            Presence answer = new Presence(type);
            answer.setTo(to);
            peer.sendPacket(answer);
        }
        events.await("agreed " + bob);
        events.await("refused " + bob);
        events.await("deleted " + bob);
        Message update = new Message(to, Message.Type.headline);
        DefaultPacketExtension ex = new DefaultPacketExtension("x", "cmcc:contact:update");
        // Only the nick is set, so the expected update carries Bobby and null for the absent
        // second value.
        ex.setValue("nick", "Bobby");
        update.addExtension(ex);
        peer.sendPacket(update);
        events.await("updated " + bob + " Bobby null");
        peer.disconnect();
    }
}
