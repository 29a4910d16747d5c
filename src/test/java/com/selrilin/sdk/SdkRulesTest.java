/*
 * Exercises the SDK's input checks under Robolectric and asserts the exact message each rejected
 * input produces. SdkUtils validators are called directly, while account, message and group calls
 * go through the CMIMHelper managers. Those calls report a failure in one of two ways: into a
 * TestEnv holder that is read straight after the call, or by a thrown exception whose message is
 * compared. Every test starts from TestEnv.offline() in setUp.
 */
package com.selrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks of the SDK that answer before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * Runs before every test, so each test starts from TestEnv.offline() whatever order JUnit
     * picks.
     */
    @Before
    public void setUp() {
        TestEnv.offline();
    }

    @Test
    public void userNamesPasswordsCodesAndKeys() {
        // An 11-digit name passes, while a 5-character name or one containing a space fails.
        assertTrue(SdkUtils.checkUserName("13800000001"));
        assertFalse(SdkUtils.checkUserName("abc12"));
        assertFalse(SdkUtils.checkUserName("has space1"));
        // A 7-character password passes, but 5 characters or an inner space fail; the overload
        // with false accepts the 2-character "a1".
        assertTrue(SdkUtils.checkPassWord("a123456"));
        assertFalse(SdkUtils.checkPassWord("a1234"));
        assertFalse(SdkUtils.checkPassWord("a12 3456"));
        assertTrue(SdkUtils.checkPassWord("a1", false));
        // Four digits, including a leading zero, pass as a code; five do not. For mobile numbers,
        // 11 digits pass and 10 fail.
        assertTrue(SdkUtils.checkVerificationCode("0123"));
        assertFalse(SdkUtils.checkVerificationCode("12345"));
        assertTrue(SdkUtils.isMobileNO("13912345678"));
        assertFalse(SdkUtils.isMobileNO("1391234567"));
        // Six digits then two letters passes even with surrounding spaces; five digits then three
        // letters fails.
        assertTrue(SdkUtils.checkAppKey(" 123456ab "));
        assertFalse(SdkUtils.checkAppKey("12345abc"));
        // init with that same bad key must throw rather than return, and the message is compared
        // exactly.
        try {
            CMIMHelper.getCmAccountManager().init(RuntimeEnvironment.getApplication(), "12345abc");
            fail();
        } catch (RuntimeException e) {
            assertEquals("app key 传入出错,应该为6位数字后加2位字母", e.getMessage());
        }
    }

    @Test
    public void addressConventions() {
        // User names gain the app key, "_" and the im.local domain; with true, a group id gets the
        // conference domain and no prefix.
        String key = CMChatConfig.appKey;
        assertEquals(key + "_u123456@im.local", SdkUtils.getJidWithServiceName("u123456", false));
        assertEquals("an1@conference.im.local", SdkUtils.getJidWithServiceName("an1", true));
        // For a user JID, false strips prefix, domain and resource. For a conference JID, false
        // yields the resource "u123456 Ann Lee" and true yields the room "an1".
        assertEquals("u123456", SdkUtils.getAddressFromString(key + "_u123456@im.local/Smack", false));
        assertEquals("u123456 Ann Lee", SdkUtils.getAddressFromString("an1@conference.im.local/u123456 Ann Lee", false));
        assertEquals("an1", SdkUtils.getAddressFromString("an1@conference.im.local/u123456 Ann", true));
        // Only the resource after "/" comes back, spaces included.
        assertEquals("u123456 Ann", SdkUtils.getId_NickFromString(key + "_u123456@im.local/u123456 Ann"));
    }

    @Test
    public void accountChecksAnswerAtOnce() {
        // One Result is reused, and each assertion reads r.failure right after its call, so every
        // check here must answer synchronously.
        TestEnv.Result r = new TestEnv.Result();
        HashMap<String, String> info = TestEnv.registerInfo("bad!", "13900000001");
        // The invalid name "bad!" is rejected before the password pair is compared.
        CMIMHelper.getCmAccountManager().createAccount(info, r);
        assertEquals("用户名不合法", r.failure);

        info = TestEnv.registerInfo("13900000001", "13900000001");
        info.put("confirmPassWord", "other123");
        CMIMHelper.getCmAccountManager().createAccount(info, r);
        assertEquals("两次输入的密码不一致，请重新输入", r.failure);

        // The phone entry "2390000000" has only 10 digits, so the form request is refused; a null
        // map gets the generic invalid-argument message.
        CMIMHelper.getCmAccountManager().getConfigurationForm(TestEnv.registerInfo("13900000001", "2390000000"), r);
        assertEquals("手机号输入不合法, 请重新输入", r.failure);
        CMIMHelper.getCmAccountManager().getConfigurationForm(null, r);
        assertEquals("参数无效!", r.failure);

        // Clearing the Register singleton leaves no fetched code, so createAccountWithCode stops
        // at the get-a-code-first message.
        Register.getInstance().destory();
        CMIMHelper.getCmAccountManager().createAccountWithCode("1234", r);
        assertEquals("请先获取验证码", r.failure);

        CMIMHelper.getCmAccountManager().doLogin("13900000001", "", r);
        assertEquals("用户名或密码错误，请重新填写", r.failure);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network left on the shadow, a well-formed login fails with the connection
        // message; the network stays null for the rest of this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        CMIMHelper.getCmAccountManager().doLogin("13900000001", "a123456", r);
        assertEquals("服务器连接失败，请检查网络环境配置！", r.failure);
    }

    @Test
    public void sendChecksAnswerBeforeSending() throws Exception {
        // Fixtures in the cache dir: empty.jpg exists with zero bytes, and a.wav holds one byte,
        // so only its extension can reject it.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File empty = new File(dir, "empty.jpg");
        empty.createNewFile();
        File wav = new File(dir, "a.wav");
        FileOutputStream out = new FileOutputStream(wav);
        out.write(1);
        out.close();
        // Type 0 is used with user names and 1 with group ids; type 2 is out of range, an
        // at-message needs type 1, and SMS is refused in a group.
        assertSendError(0, "bad name!", new TextMessageBody("hi"), "用户名不合法");
        assertSendError(1, "", new TextMessageBody("hi"), "群ID不能为空");
        assertSendError(2, "13900000001", new TextMessageBody("hi"), "传入会话类型参数错误，共有单聊、群聊两种");
        assertSendError(0, "13900000001", new AtTextMessageBody("hi", Arrays.asList("13900000002")),
                "传入会话类型参数错误，仅能为群聊");
        assertSendError(1, "an1", new SMSMessageBody("hi"), "传入会话类型参数错误，共有单聊、群聊两种");
        // The image checks fall in order: the gif extension fails before existence is tested,
        // none.jpg fails existence, and empty.jpg fails on zero length.
        assertSendError(0, "13900000001", new ImageMessageBody(new File(dir, "a.gif")),
                "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp格式");
        assertSendError(0, "13900000001", new ImageMessageBody(new File(dir, "none.jpg")), "文件不存在");
        assertSendError(0, "13900000001", new ImageMessageBody(empty), "文件内容不能为空");
        assertSendError(0, "13900000001", new AudioMessageBody(wav, 3), "文件类型错误，目前支持mp3、amr格式语音");
        assertSendError(0, "13900000001", new FileMessageBody(new File(dir, "a.exe")), "传入文件格式错误，不支持的文件格式");
        // Latitude 91 is outside ±90; with latitude 9 the coordinates pass and the null address is
        // what fails.
        assertSendError(0, "13900000001", new LocationMessageBody(91, 0, "here", empty.getPath()),
                "经纬度输入错误，纬度介于-90~90，经度介于-180~180");
        assertSendError(0, "13900000001", new LocationMessageBody(9, 0, null, empty.getPath()), "位置地址描述不能为空");

        TestEnv.Sent sent = new TestEnv.Sent();
        // forwardMessage reports a bad type through the callback, but an at-message forward to a
        // group throws UnsupportedOperationException instead.
        CMIMHelper.getCmMessageManager().forwardMessage(3, "13900000001", new TextMessageBody("hi"), sent);
        assertEquals("传入会话类型参数错误，共有单聊、群聊两种", sent.error);
        try {
            CMIMHelper.getCmMessageManager().forwardMessage(1, "an1",
                    new AtTextMessageBody("hi", Arrays.asList("13900000002")), sent);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // An AckMessage to an invalid name throws IllegalArgumentException, so the null
            // callback is never reached.
            CMIMHelper.getCmMessageManager().sendMessage(new AckMessage("bad!", 1), null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("用户名不合法", e.getMessage());
        }
    }

    /**
     * Sends one CMMessage with a fresh Sent holder and expects its error to be set before
     * sendMessage returns.
     */
    private void assertSendError(int chatType, String to, com.selrilin.sdk.entity.messagebody.MessageBody body,
                                 String error) {
        TestEnv.Sent sent = new TestEnv.Sent();
        CMIMHelper.getCmMessageManager().sendMessage(new CMMessage(chatType, to, body), sent);
        assertEquals(error, sent.error);
    }

    @Test
    public void groupChecksAnswerBeforeSending() throws Exception {
        // A single member triggers the minimum-of-two rule; after a second member, a blank owner
        // nick is what fails.
        HashMap<String, String> members = new HashMap<String, String>();
        members.put("13900000002", "Bob");
        assertGroupError("Team", "Ann", members, "请至少选择2个群成员");
        members.put("13900000003", "Cid");
        assertGroupError("Team", " ", members, "群主昵称不合法");
        // Keys run from "13900000110" to "139000001107", gaining a digit from i = 90, and all are
        // distinct; with the two earlier entries the map holds 100 members, which the expected
        // message reports as over the limit.
        for (int i = 0; i < 98; i++) {
            members.put("139000001" + (10 + i), "M" + i);
        }
        assertGroupError("Team", "Ann", members, "群成员个数超过最大个数100");
        HashMap<String, String> bad = new HashMap<String, String>();
        bad.put("bad!", "Bob");
        try {
            // Only containment is checked here, since the thrown message may carry more text
            // around the invalid-entry phrase.
            CMIMHelper.getCmGroupManager().inviteMembersToGroup("an1", bad);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("用户名或昵称不合法"));
        }
    }

    /**
     * createGroup, called with a null description, must throw; returning normally fails the test.
     */
    private void assertGroupError(String name, String owner, HashMap<String, String> members, String error) {
        try {
            CMIMHelper.getCmGroupManager().createGroup(name, null, owner, members);
            fail();
        } catch (Exception e) {
            assertEquals(error, e.getMessage());
        }
    }
}
