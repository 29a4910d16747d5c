/*
 * Gives the SDK's Robolectric tests their setup and their waiting: offline() fills the SDK's
 * static configuration for checks that need no server, while online() starts StandInServer once
 * per JVM and points every SDK and app host at 127.0.0.1. Users are registered over a separate raw
 * Smack connection in newUser(). They are then either logged in through the SDK with login() or
 * attached as an outside client with peer(). Every wait goes through await(), which alternates
 * checking a condition with running the work queued on Robolectric's main looper. Result, Sent and
 * Events record callbacks in volatile fields and a copy-on-write list that await() polls from the
 * test thread.
 */
package com.selrilin.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gw.baidu.push.util.HttpRequest;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.manager.CMPacketListener;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;

import stubserver.StandInServer;

/**
 * Test support: SDK state without a server, the stand-in for tests that need one, waiting with the
 * main looper idled, and listeners that record what they are told.
 */
public class TestEnv {
    public static final String SERVICE = "im.local";
    public static final String PASSWORD = "a123456";
    /**
     * Seeded from the clock as a value below 10,000,000, so each JVM starts naming from a
     * different point; newName increments it before each use.
     */
    private static long counter = System.currentTimeMillis() % 10000000;

    /**
     * A fresh, unconnected connection and a logged-in user "13900000001" as far as the checks need.
     */
    public static void offline() {
        // With SERVICE "im.local" the conference service becomes "conference.im.local"; both are
        // static fields, so they hold for every later test in the JVM until something sets them
        // again.
        CMChatConfig.ServerConfig.xmppServiceName = SERVICE;
        CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference." + SERVICE;
        // Port 5222 here, whereas online() passes StandInServer.XMPP_PORT, which holds the same
        // number.
        XMPPConnectionManager.getInstance().init("127.0.0.1", 5222);
        CMIMHelper.getCmGroupManager().destroy();
        SdkUtils.myJid = CMChatConfig.appKey + "_13900000001@" + SERVICE + "/Smack";
    }

    /**
     * The stand-in runs once per JVM; the SDK's and the app's hosts point at it, with a fresh connection.
     */
    public static void online() throws Exception {
        // Later calls return at once; when it returns, both HTTP port 80 and the XMPP port are
        // listening.
        StandInServer.startOnce();
        // Only host names are set; StandInServer answers HTTP on the default port 80.
        CMChatConfig.ServerConfig.IM_HOST = "127.0.0.1";
        CMChatConfig.ServerConfig.FILE_HOST = "127.0.0.1";
        CMChatConfig.ServerConfig.PORT_HOST = "127.0.0.1";
        HttpRequest.SERVER_HOST = "127.0.0.1";
        XMPPConnectionManager.getInstance().init("127.0.0.1", StandInServer.XMPP_PORT);
    }

    /**
     * A new phone-number user name, registered on the stand-in with the nick given.
     */
    public static String newUser(String nick) throws Exception {
        // E.g. a counter at 1234567 gives "13901234568": 3 prefix digits plus 8 make an 11-digit
        // phone number, the form StandInServer's sendVerifyCode accepts.
        String user = newName("139");
        // A raw connection of its own, so registering does not touch the connection the SDK
        // manages.
        XMPPConnection conn = connect();
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("name", nick);
        attributes.put("appid", CMChatConfig.appKey);
        // The account is created under the plain name, with the app key passed in the appid
        // attribute; peer() later logs in under SdkUtils.getStringWithAppkey(user).
        AccountManager.getInstance(conn).createAccount(user, PASSWORD, attributes);
        // The connection is used only for registration and is closed before the name is returned.
        conn.disconnect();
        return user;
    }

    /**
     * A user name (a phone number with the prefix given) that no test has used.
     */
    public static String newName(String prefix) {
        // ++counter is taken modulo 100,000,000 and zero-padded to 8 digits, so a counter of 42
        // gives prefix + "00000042", and the length stays the same as the counter grows.
        return prefix + String.format("%08d", ++counter % 100000000);
    }

    private static XMPPConnection connect() throws Exception {
        // Connects without logging in; callers either register on it or log in themselves.
        XMPPConnection conn = new XMPPTCPConnection(new ConnectionConfiguration("127.0.0.1", StandInServer.XMPP_PORT));
        conn.connect();
        return conn;
    }

    /**
     * Another client of user, logged in outside the SDK, whose messages reach events through the
     * SDK's own CMPacketListener.
     */
    public static XMPPConnection peer(String user, Events events) throws Exception {
        XMPPConnection conn = connect();
        // Added before login so that messages arriving as soon as the session opens already reach
        // events.
        conn.addPacketListener(new CMPacketListener(events), new PacketTypeFilter(Message.class));
        // Logs in under the app-key form of the name, with the shared PASSWORD.
        conn.login(SdkUtils.getStringWithAppkey(user), PASSWORD);
        return conn;
    }

    /**
     * The SDK's login, as the app makes it.
     */
    public static void login(String user) {
        final Result result = new Result();
        // doLogin answers through result, possibly on another thread, so success and failure are
        // read only after await has seen an answer.
        CMIMHelper.getCmAccountManager().doLogin(user, PASSWORD, result);
        // If onFailed arrives with a null message, done() stays false and await fails with "timed
        // out" after 20 s instead of reporting the failure.
        await(() -> result.done());
        if (!result.success) {
            fail(result.failure);
        }
    }

    /**
     * Sends body, if any, as UTF-8 and returns the response as UTF-8 text;
     * HttpURLConnection.getInputStream throws IOException for status 400 and above, so a 404 from
     * StandInServer surfaces as an exception.
     */
    public static String http(String method, String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            // Must come before getOutputStream, which throws ProtocolException when output is not
            // enabled.
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new String(read(conn.getInputStream()), "UTF-8");
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1, then closes the stream, so callers cannot
        // read from it afterwards.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The code (digits) of the last SMS the stand-in sent to phone.
     */
    public static String lastSmsCode(String phone, int digits) throws Exception {
        // /sms answers a JSON array of {from, body} in sending order, so the last element is the
        // newest SMS; for a phone with no SMS the array is empty and getJSONObject(-1) throws
        // JSONException.
        JSONArray outbox = new JSONArray(http("GET", "http://127.0.0.1/sms?phone=" + phone, null));
        // Takes the first match of \d{digits}: a body "code 482913." with digits 6 gives "482913";
        // inside a longer run of digits only its first digits characters are taken.
        Matcher m = Pattern.compile("\\d{" + digits + "}").matcher(outbox.getJSONObject(outbox.length() - 1).getString("body"));
        // When nothing matches, find() returns false and the group() call throws
        // IllegalStateException.
        m.find();
        return m.group();
    }

    /**
     * Logs out whatever an earlier test left logged in and waits until its connection is closed.
     */
    public static void reset() {
        final XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        // With no connection there is nothing to log out, and reset returns at once.
        if (conn != null) {
            CMIMHelper.getCmAccountManager().doLogOut();
            // Polls the connection captured before logout, not whatever getConnection returns
            // afterwards.
            await(() -> !conn.isConnected());
        }
    }

    /**
     * Idles the main looper until the condition holds, at most 20 s.
     */
    public static void await(Callable<Boolean> condition) {
        // Deadline of 20,000 ms from the call.
        long end = System.currentTimeMillis() + 20000;
        try {
            // The condition is checked before the first idle, so a condition already true returns
            // without running any queued main-looper work.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                // Runs the tasks queued on the main looper, then sleeps 20 ms so other threads,
                // such as network readers, can make progress before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HashMap<String, String> registerInfo(String userName, String phone) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("userName", userName);
        // E.g. userName "13900000001" (11 characters) gives nick "Nick11"; both password fields
        // equal PASSWORD, so login() with PASSWORD matches these details.
        info.put("nickName", "Nick" + userName.length());
        info.put("phone", phone);
        info.put("passWord", "a123456");
        info.put("confirmPassWord", "a123456");
        return info;
    }

    /**
     * Records the answer of an OnCMListener.
     */
    public static class Result implements CMChatListener.OnCMListener {
        /**
         * Volatile because the SDK may set these on another thread while await reads them on the
         * test thread.
         */
        public volatile boolean success;
        public volatile String failure;

        public void onSuccess() {
            success = true;
        }

        public void onFailed(String errorMessage) {
            failure = errorMessage;
        }

        /**
         * True once either callback has run; an onFailed with a null message leaves it false.
         */
        public boolean done() {
            return success || failure != null;
        }
    }

    /**
     * Records the answer of a send.
     */
    public static class Sent extends CMChatListener.CMCallBack {
        public volatile CMMessage sent;
        public volatile String error;
        /**
         * -2 until the first onProgress call, so a test can tell whether any progress was reported
         * at all.
         */
        public volatile int lastProgress = -2;

        public void onSuccess(CMMessage message) {
            sent = message;
        }

        public void onError(CMMessage message, String errorMessage) {
            error = errorMessage;
        }

        public void onProgress(CMMessage message, int progress) {
            lastProgress = progress;
        }
    }

    /**
     * Records every SDK callback as a line of text.
     */
    public static class Events implements CMChatListener.CMMessageReceivedCallBack, CMContactListener,
            CMChatListener.OnConnectionListener {
        /**
         * Copy-on-write so that await's contains() can run on the test thread while callbacks
         * append, without a ConcurrentModificationException.
         */
        public final List<String> lines = new CopyOnWriteArrayList<String>();
        /**
         * The latest message passed to a message callback; contact, ack, system and connection
         * events leave it unchanged.
         */
        public volatile CMMessage last;

        public void await(final String line) {
            // Matches whole lines only: the text must equal the formatted line exactly, spaces
            // included.
            TestEnv.await(() -> lines.contains(line));
        }

        private void add(String line, CMMessage message) {
            // Callbacks without a message pass null, so they add a line but keep the previous
            // last.
            if (message != null) {
                last = message;
            }
            lines.add(line);
        }

        public void onReceivedChatMessage(CMMessage m) {
            // Line form "chat <from> <content>"; the content is not escaped, so spaces in it
            // simply become part of the line.
            add("chat " + m.getFrom() + " " + m.getMessageBody().getContent(), m);
        }

        public void onReceivedGroupChatMessage(CMMessage m) {
            // Group lines carry the content type between the group id and the content.
            add("group " + m.getGroupInfo().getGroupId() + " " + m.getContentType() + " "
                    + m.getMessageBody().getContent(), m);
        }

        public void onReceivedAckMessage(AckMessage a) {
            add("ack " + a.getFrom() + " " + a.getGuid(), null);
        }

        public void onReceivedSystemMessage(SystemMessage systemMessage) {
            add("system " + systemMessage.getContent(), null);
        }

        public void onReceivedAddMembersMessage(CMMessage m, String groupId, List<CMMember> members) {
            // Only the first member goes into the line; an empty member list throws
            // IndexOutOfBoundsException inside the callback.
            add("add " + groupId + " " + members.get(0).getMemberId() + " " + members.get(0).getMemberNick(), m);
        }

        public void onReceivedCreateGroupMessage(CMMessage m, CMGroup g) {
            add("create " + g.getGroupId() + " " + g.getGroupName() + " " + g.getMembersString(","), m);
        }

        public void onReceivedExitGroupMessage(CMMessage m, String groupId) {
            add("exit " + groupId + " " + m.getFrom(), m);
        }

        public void onReceivedSetGroupNameMessage(CMMessage m, String groupId, String name) {
            add("rename " + groupId + " " + name, m);
        }

        public void onReceivedToPullMessages(CMMessage m, int count) {
            add("pull " + count, m);
        }

        public void onContactRefused(String userName) {
            add("refused " + userName, null);
        }

        public void onContactInvited(String userName, String reason) {
            add("invited " + userName + " " + reason, null);
        }

        public void onContactDeleted(String userName) {
            add("deleted " + userName, null);
        }

        public void onContactAgreed(String userName) {
            add("agreed " + userName, null);
        }

        public void onContactAdded(String userName) {
            add("added " + userName, null);
        }

        public void onContactInfoUpdated(String userName, String nickName, String phone) {
            add("updated " + userName + " " + nickName + " " + phone, null);
        }

        public void onDisConnected() {
            add("disconnected", null);
        }

        public void onReConnected() {
            add("reconnected", null);
        }

        public void onAccountConflict() {
            add("conflict", null);
        }

        public void onAccountDestroyed() {
            add("destroyed", null);
        }
    }
}
