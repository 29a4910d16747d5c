/*
 * Drives the chat side of the app: MsgFragActivity as the message centre, ChatActivity and
 * MsgService, with a second XMPP client from TestEnv.peer acting as another user. A networked test
 * creates users, logs the app's user in with loggedIn, starts the service through serve, has the
 * peer send, then polls UI rows, the app's message databases or NotificationManager until the
 * expected state appears, and disconnects the peer at its end. The last two tests use no network:
 * one calls the service's received-message callback directly with built CMMessages, the other
 * seeds the groups, recent and message tables and checks the centre's order and unread counts.
 */
package com.gw.baidu.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.baidu.push.activity.ChatActivity;
import com.gw.baidu.push.activity.MsgFragActivity;
import com.gw.baidu.push.db.DBHelper;
import com.gw.baidu.push.entity.RecentMsgItem;
import com.gw.baidu.push.server.MsgApi;
import com.gw.baidu.push.server.MsgService;
import com.gw.baidu.push.util.HttpRequest;
import com.selrilin.sdk.TestEnv;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.extentions.FileMessageExtention;
import com.selrilin.sdk.extentions.MemberUpdatedMessageExtention;
import com.selrilin.sdk.manager.CMGroupManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The message centre, the chat screen and the background service against the
 * stand-in, with another user's client (a peer) on the other side; then the rules of storing,
 * notifying and listing.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends AppCase {
    /**
     * Superclass field initializers run before this one, so app from AppCase is already set when
     * the manager is fetched for each test instance.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private static void say(XMPPConnection peer, String to, String body) throws Exception {
        // The false argument builds a user JID; group rooms elsewhere in these tests use true.
        Message msg = new Message(SdkUtils.getJidWithServiceName(to, false), Message.Type.chat);
        msg.setBody(body);
        peer.sendPacket(msg);
    }

    /**
     * Arguments alternate user and nick, so members(bob, "Bob", cid, "Cid") maps bob to Bob and
     * cid to Cid; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, String> members(String... userNicks) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < userNicks.length; i += 2) {
            map.put(userNicks[i], userNicks[i + 1]);
        }
        return map;
    }

    /** The title the notification's own layout shows. */
    private String title(Notification n) {
        FrameLayout parent = new FrameLayout(app);
        // The notification's RemoteViews are inflated into a throwaway parent so the title is read
        // as it would be displayed; this needs the notification to have a contentView.
        return ((TextView) n.contentView.apply(app, parent).findViewById(R.id.notification_title)).getText().toString();
    }

    /**
     * The text is set and send clicked with no idling, so callers wait for the row or the peer's
     * event.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.content)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    @Test
    public void centreListsTheGroupsAndNewTexts() throws Exception {
        String ann = TestEnv.newUser("Ann"), bob = TestEnv.newUser("Bob"), cid = TestEnv.newUser("Cid");
        XMPPConnection peer = TestEnv.peer(bob, new TestEnv.Events());
        loggedIn(ann);
        // The group is created through the SDK before the centre opens, so the centre is expected
        // to list it on its first load.
        String team = CMIMHelper.getCmGroupManager().createGroup("Team", null, "Ann", members(bob, "Bob", cid, "Cid")).getGroupId();
        MsgFragActivity centre = Robolectric.buildActivity(MsgFragActivity.class,
                new Intent(app, MsgFragActivity.class).putExtra("username", ann)).setup().get();
        // The centre starts MsgService itself, and serve runs that recorded intent.
        serve(shadowOf(app).getNextStartedService());
        TestEnv.await(() -> rows(centre).contains("Team|"));
        assertEquals(team, MsgFragActivity.groupList.get(0).get("groupId"));
        ((ListView) centre.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Intent open = shadowOf(centre).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(team, open.getStringExtra("groupId"));
        assertEquals("Team", open.getStringExtra("groupName"));
        assertEquals(1, open.getIntExtra("flag", 0));

        say(peer, ann, "hi ann");
        TestEnv.await(() -> rows(centre).contains(bob + "|(1条新消息) hi ann"));
        // The peer's new text must be at row 0, above the group, with its unread count prefixed to
        // the text.
        assertEquals(bob + "|(1条新消息) hi ann", rows(centre).get(0));
        assertEquals(bob, MsgFragActivity.friendList.get(0).get("userName"));
        peer.disconnect();
    }

    @Test
    public void chatSendsAndShowsWhatArrivesAtOnce() throws Exception {
        String ann = TestEnv.newUser("Ann"), bob = TestEnv.newUser("Bob"), cid = TestEnv.newUser("Cid");
        TestEnv.Events bobSees = new TestEnv.Events();
        XMPPConnection peer = TestEnv.peer(bob, bobSees);
        loggedIn(ann);
        serve(new Intent(app, MsgService.class));
        ActivityController<ChatActivity> single = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("userName", bob).putExtra("name", "Bob").putExtra("flag", 0)).setup();
        ChatActivity chat = single.get();
        assertEquals("Bob", text(chat, R.id.ivTitleName));
        // The user's own message is listed under the user's own name.
        send(chat, "hello bob");
        bobSees.await("chat " + ann + " hello bob");
        TestEnv.await(() -> rows(chat).contains(ann + ": hello bob"));
        say(peer, ann, "hi ann");
        TestEnv.await(() -> rows(chat).contains(bob + ": hi ann"));
        // While the chat with bob is open, his message counts as read and raises no notification.
        assertEquals(0, app.getMessageGroupDB().getUnReadCMMsg(bob));
        assertEquals(0, shadowOf(notifications).size());
        single.pause().stop().destroy();

        String team = CMIMHelper.getCmGroupManager().createGroup("Team", null, "Ann", members(bob, "Bob", cid, "Cid")).getGroupId();
        ChatActivity group = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("groupId", team).putExtra("groupName", "Team").putExtra("flag", 1)).setup().get();
        send(group, "hi team");
        bobSees.await("group " + team + " 0 hi team");
        Message reply = new Message();
        reply.setBody("hi all");
        // The peer posts into the room through MultiUserChat rather than the SDK; group rows show
        // the sender by nick ("Bob"), not by user name as in the single chat.
        new MultiUserChat(peer, SdkUtils.getJidWithServiceName(team, true)).sendMessage(reply);
        TestEnv.await(() -> rows(group).contains("Bob: hi all"));
        // The exact list checks that the group screen holds just these two rows in send order.
        assertEquals(Arrays.asList(ann + ": hi team", "Bob: hi all"), rows(group));
        peer.disconnect();
    }

    /** A group that the peer's user creates as the SDK does: members configured, then the create notice to the room. */
    private static String createGroupAs(XMPPConnection peer, String owner, String member) throws Exception {
        // The room id comes from TestEnv.newName with prefix "an", the same form as the group id
        // seeded in the last test.
        String id = TestEnv.newName("an");
        MultiUserChat room = new MultiUserChat(peer, SdkUtils.getJidWithServiceName(id, true));
        room.create(owner + " Bob");
        Form form = room.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Team");
        // Each member entry is the member's user JID, a slash, then the member name and nick
        // separated by a space, the same form createGroupAs gives the owner in room.create.
        form.setAnswer("muc#roomconfig_roommembers", Arrays.asList(SdkUtils.getJidWithServiceName(member, false) + "/" + member + " Ann"));
        room.sendConfigurationForm(form);
        // After configuring the room, the peer posts a create notice carrying the group id, name
        // and both members, which the app is expected to store as a CREATEGROUP row in its notify
        // table.
        MemberUpdatedMessageExtention create = new MemberUpdatedMessageExtention(CMGroupManager.Type.TYPE_CREATEGROUP);
        create.setGroupId(id);
        create.setGroupName("Team");
        create.setMembers(Arrays.asList(new CMMember(owner, "Bob"), new CMMember(member, "Ann")));
        Message msg = new Message();
        msg.setBody("create group");
        msg.addExtension(create);
        room.sendMessage(msg);
        return id;
    }

    /** The file server's upload, as the peer's client makes it; returns the file's link. */
    private static String upload(String name, byte[] bytes) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1/pafs/rest/uploadservices/uploadfile").openConnection();
        conn.setDoOutput(true);
        // The multipart body is written by hand with the boundary b0, and the stream is closed
        // before the response is read.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        OutputStream out = conn.getOutputStream();
        out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        out.close();
        // The response is parsed as JSON, and only its original_link is returned.
        return new JSONObject(new String(TestEnv.read(conn.getInputStream()), "UTF-8")).getString("original_link");
    }

    @Test
    public void backgroundLogsInAgainStoresNotifiesAndKeepsNotices() throws Exception {
        String ann = TestEnv.newUser("Ann"), bob = TestEnv.newUser("Bob");
        String backend = "http://127.0.0.1/shlf.mobile/action/client/mobileUser/";
        // Ann first takes the backend's SMS-code login over plain HTTP with the 6-digit code,
        // before the app's own login.
        TestEnv.http("GET", backend + "sendVerifyCode?phoneNo=" + ann, null);
        TestEnv.http("POST", backend + "login", "phoneNo=" + ann + "&password=a123456&verifyCode=" + TestEnv.lastSmsCode(ann, 6));
        loggedIn(ann);
        serve(new Intent(app, MsgService.class));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The service is expected to schedule a repeating alarm every three minutes, 180000 ms.
        assertEquals(3 * 60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        TestEnv.reset();
        // After TestEnv.reset and clearing isLogin, firing the alarm is expected to start the
        // service again; serve runs that start, and the wait ends when the service has logged in
        // once more.
        HttpRequest.isLogin = false;
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        serve(shadowOf(app).getNextStartedService());
        TestEnv.await(() -> HttpRequest.isLogin);
        shadowOf(Looper.getMainLooper()).idle();

        XMPPConnection peer = TestEnv.peer(bob, new TestEnv.Events());
        say(peer, ann, "hi ann");
        TestEnv.await(() -> shadowOf(notifications).getNotification(MsgService.NOTIFY_ID) != null);
        // The title counts unread messages from bob: 1 here, and 2 after the voice message.
        assertEquals(bob + "(1条新消息)", title(shadowOf(notifications).getNotification(MsgService.NOTIFY_ID)));

        byte[] voice = {1, 2, 3, 4, 5};
        Message msg = new Message(SdkUtils.getJidWithServiceName(ann, false), Message.Type.chat);
        msg.setBody("[语音]");
        FileMessageExtention file = new FileMessageExtention("v.amr", 2);
        // The voice file is uploaded before the message is sent, so the message carries a link the
        // app can download.
        file.setOriginal_link(upload("v.amr", voice));
        file.setDuration(2);
        msg.addExtension(file);
        peer.sendPacket(msg);
        // An unread count of 2 marks that the voice message has been stored after the text.
        TestEnv.await(() -> app.getMessageGroupDB().getUnReadCMMsg(bob) == 2);
        // The downloaded file is expected under ChatActivity.cachePath in rec with its original
        // name and bytes.
        assertTrue(Arrays.equals(voice, Files.readAllBytes(new File(ChatActivity.cachePath + "/rec/v.amr").toPath())));
        Notification notice = shadowOf(notifications).getNotification(MsgService.NOTIFY_ID);
        assertEquals(bob + "(2条新消息)", title(notice));
        assertEquals("[语音消息]", notice.tickerText.toString());

        String team = createGroupAs(peer, bob, ann);
        DBHelper db = new DBHelper(app);
        // The notify table is polled because the create notice arrives asynchronously; the cursor
        // is closed on every poll, whether or not the row matched.
        TestEnv.await(() -> {
            Cursor c = db.getReadableDatabase().rawQuery("SELECT fromUser, content FROM notify WHERE groupId = ? AND type = ?",
                    new String[]{team, "CREATEGROUP"});
            boolean found = c.moveToFirst() && c.getString(0).equals(bob) && c.getString(1).equals("创建新群组Team,邀你加入");
            c.close();
            return found;
        });

        // The tapped notification's saved intent opens the chat with bob, which shows both earlier
        // messages and resets his unread count to 0.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals(bob, text(chat, R.id.ivTitleName));
        assertEquals(Arrays.asList(bob + ": hi ann", bob + ": [语音消息]"), rows(chat));
        assertEquals(0, app.getMessageGroupDB().getUnReadCMMsg(bob));
        peer.disconnect();
    }

    private static CMMessage incoming(String packetId, String from, String body) {
        CMMessage message = new CMMessage(packetId);
        message.setFrom(from);
        // Chat type 0 matches the single chats created with CMMessage(0, ...) elsewhere in these
        // tests.
        message.setChatType(0);
        message.setContentType(0);
        message.setMessageBody(new TextMessageBody(body));
        message.setTime(System.currentTimeMillis());
        return message;
    }

    @Test
    public void serviceHandsOverWhileAScreenListensAndHonoursTheNoticeFlag() {
        // The service is built and created but not started, and the callback is then invoked
        // directly, so each message is processed on the main looper that is idled after it.
        sp.setUserName("13900000001");
        MsgService service = Robolectric.buildService(MsgService.class).create().get();
        List<MsgApi> handed = new ArrayList<MsgApi>();
        MsgService.TestMsgHandler screen = handed::add;
        // While a handler is registered in TestCMMsgList, an incoming message is handed to it and
        // is neither stored nor notified.
        MsgService.TestCMMsgList.add(screen);
        service.cmMessageReceivedCallBack.onReceivedChatMessage(incoming(TestEnv.newName("p"), "13900000002", "one"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one", handed.get(0).getCMMsg_CONTENT());
        assertEquals(0, app.getMessageGroupDB().getCMMsgList("13900000002").size());
        assertEquals(0, shadowOf(notifications).size());

        MsgService.TestCMMsgList.remove(screen);
        // With the handler removed and a msgstate row for sender 13900000002 and user 13900000001,
        // a message is stored unread and put in the recent list but raises no notification; sender
        // 13900000003 has no such row and gets one.
        new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO msgstate VALUES (?, ?, ?, ?, ?)",
                new Object[]{"13900000002", 0, "13900000001", 0, 0});
        service.cmMessageReceivedCallBack.onReceivedChatMessage(incoming(TestEnv.newName("p"), "13900000002", "two"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getMessageGroupDB().getUnReadCMMsg("13900000002"));
        assertEquals("two", app.getRecentGroupDB().getRecentList("13900000001").get(0).getMessage());
        assertEquals(0, shadowOf(notifications).size());
        service.cmMessageReceivedCallBack.onReceivedChatMessage(incoming(TestEnv.newName("p"), "13900000003", "three"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("three", shadowOf(notifications).getNotification(MsgService.NOTIFY_ID).tickerText.toString());
    }

    @Test
    public void centreListsNewestFirstWithUnreadCounts() {
        String ann = "13900000001";
        CMGroup team = new CMGroup("an1", "Team");
        app.getGroupsDB().saveGroups(Arrays.asList(team));
        // Recent items carry times 100, 300 and 200 for the user, plus one at 400 owned by another
        // user that the centre must leave out.
        app.getRecentGroupDB().saveRecent(new RecentMsgItem("13900000002", "Bob", "", "", "", "", "old", 0, 100, 0, ann, 0, 1));
        app.getRecentGroupDB().saveRecent(new RecentMsgItem("", "", "an1", "", "", "13900000002", "newest", 0, 300, 1, ann, 0, 1));
        app.getRecentGroupDB().saveRecent(new RecentMsgItem("13900000003", "Cid", "", "", "", "", "middle", 0, 200, 0, ann, 0, 1));
        app.getRecentGroupDB().saveRecent(new RecentMsgItem("13900000004", "Dan", "", "", "", "", "not ann's", 0, 400, 0, "13900000009", 0, 1));
        MsgApi unread = new MsgApi();
        // Messages saved with CMMsg_READ set to 1 count as unread: two for group an1 and one for
        // 13900000003, so the expected rows read 2, 1 and no prefix for Bob.
        unread.setCMMsg_READ(1);
        app.getMessageGroupDB().saveCMMsg(unread, "an1");
        app.getMessageGroupDB().saveCMMsg(unread, "an1");
        app.getMessageGroupDB().saveCMMsg(unread, "13900000003");
        MsgFragActivity centre = Robolectric.buildActivity(MsgFragActivity.class,
                new Intent(app, MsgFragActivity.class).putExtra("username", ann)).setup().get();
        // Rows are newest first by time: 300 for Team, 200 for Cid, 100 for Bob.
        assertEquals(Arrays.asList("Team|(2条新消息) newest", "Cid|(1条新消息) middle", "Bob|old"), rows(centre));
        List<RecentMsgItem> recent = app.getRecentGroupDB().getRecentList(ann);
        // indexOf finds the first equal element, so getting 2 shows the third item equals neither
        // of the first two.
        assertEquals(2, recent.indexOf(recent.get(2)));
    }
}
