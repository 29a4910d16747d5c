/*
 * Exercises RegistorActivity and Login under Robolectric against local HTTP and SMS endpoints
 * reached through TestEnv. Registration requests a 4-digit code, and login requests a 6-digit code
 * that is handed back to the app as a hand-built SMS broadcast. The helpers field, click,
 * requestCode and receiveSms prepare the inputs. The countdown button is advanced by idling the
 * main looper for fixed durations, while server outcomes are polled with awaitToast and
 * TestEnv.await. Phone numbers come from TestEnv.newName with a "138" prefix.
 */
package com.gw.baidu.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.gw.baidu.push.activity.Login;
import com.gw.baidu.push.activity.MsgFragActivity;
import com.gw.baidu.push.activity.RegistorActivity;
import com.gw.baidu.push.util.HttpRequest;
import com.selrilin.sdk.TestEnv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering a phone's chat account and logging in by the SMS code, then Login's
 * rules (phone checks, empty fields, the backend's refusals, no network).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppCase {

    /**
     * The generic findViewById infers EditText from the return type, so an id that names another
     * view type fails with a ClassCastException here.
     */
    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The click is not followed by idling; callers wait for its effects themselves.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** RegistorActivity up to its request for the 4-digit code; returns the code sent by SMS. */
    private static String requestCode(RegistorActivity reg, String phone) throws Exception {
        // The phone and nickname must both be filled before getCode is clicked. The code is read
        // only after the toast confirms the send, because TestEnv.lastSmsCode reads the last
        // 4-digit code sent to that phone.
        field(reg, R.id.phone).setText(phone);
        field(reg, R.id.nick).setText("Ann");
        click(reg, R.id.getCode);
        awaitToast("验证码已发送");
        return TestEnv.lastSmsCode(phone, 4);
    }

    /** The SMS the phone's system hands to apps: an ordered SMS_RECEIVED broadcast with a GSM deliver PDU. */
    private void receiveSms(String from, String body) {
        // Assembles a single-part deliver PDU field by field in the order the 3GPP format lays
        // them out; the "pdus" array with one byte array plus the "3gpp" format extra is the shape
        // of the platform's SMS_RECEIVED intent.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: "10658203" gives 8.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte, so an odd count is padded with F; for example "123"
        // becomes "123F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low digit first: "10658203" yields the bytes 0x01, 0x56, 0x28,
            // 0x30, and "123F" yields 0x21 and 0xF3.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol id
        pdu.write(0x08); // UCS2
        pdu.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00}, 0, 7); // 25-01-01 12:34:00
        // With the UCS2 coding chosen above, the body is encoded UTF-16BE and the length field
        // counts bytes, so a 10-character body writes 20.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low eight bits, so the length is right only for bodies of up
        // to 255 bytes.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        // Idling the main looper delivers the broadcast to receivers before the method returns, so
        // callers can assert on its effects directly.
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registorCreatesThePhonesChatAccount() throws Exception {
        String phone = TestEnv.newName("138");
        RegistorActivity reg = Robolectric.buildActivity(RegistorActivity.class).setup().get();
        String code = requestCode(reg, phone);
        // The wrong code is chosen so it can never equal the real one: 2222 when the real code is
        // 1111, otherwise 1111.
        field(reg, R.id.code).setText(code.equals("1111") ? "2222" : "1111");
        click(reg, R.id.register);
        awaitToast("验证码不正确，请重新输入！");
        field(reg, R.id.code).setText(code);
        click(reg, R.id.register);
        awaitToast("注册成功");
        assertTrue(reg.isFinishing());
        // Logging in as the new phone through TestEnv is the check that registration created the
        // chat account.
        TestEnv.login(phone);
    }

    @Test
    public void loginBySmsCodeOpensTheMessageCentre() throws Exception {
        String phone = TestEnv.newName("138");
        RegistorActivity reg = Robolectric.buildActivity(RegistorActivity.class).setup().get();
        field(reg, R.id.code).setText(requestCode(reg, phone));
        click(reg, R.id.register);
        awaitToast("注册成功");

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        field(login, R.id.username).setText(phone);
        click(login, R.id.getCode);
        // Each idleFor advances the looper clock by a second, and the button label is expected to
        // count down one per second: "剩余300秒" after the first second, "剩余299秒" after the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("剩余300秒", text(login, R.id.getCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("剩余299秒", text(login, R.id.getCode));
        // The code becomes readable only once the local SMS endpoint lists a message from 10658203
        // for this phone, so this polls that listing first.
        TestEnv.await(() -> TestEnv.http("GET", "http://127.0.0.1/sms?phone=" + phone, null).contains("10658203"));
        String code = TestEnv.lastSmsCode(phone, 6);
        // The code is fed back as an SMS from the same sender, and Login is expected to copy it
        // into checkCode and toast, with no typing involved.
        receiveSms("10658203", "您的验证码是" + code + "。");
        assertEquals(code, field(login, R.id.checkCode).getText().toString());
        assertEquals("获取验证码成功", ShadowToast.getTextOfLatestToast());

        // A successful login starts the message centre with the phone as "username", sets
        // HttpRequest.isLogin, clears the first-login flag and finishes Login.
        click(login, R.id.login);
        Intent centre = started(login);
        assertEquals(MsgFragActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals(phone, centre.getStringExtra("username"));
        assertTrue(HttpRequest.isLogin);
        assertFalse(sp.getIsFirstLogin());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesWhatItCannotUse() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText phone = field(login, R.id.username), code = field(login, R.id.checkCode);
        // An empty phone is refused first, then a number of 10 digits.
        click(login, R.id.getCode);
        awaitToast("请输入手机号");
        phone.setText("1381234567");
        click(login, R.id.getCode);
        awaitToast("手机号不正确");

        String required = login.getString(R.string.error_field_required);
        // The phone still holds the 10-digit number, and login is expected to flag only the empty
        // code field, not the phone.
        click(login, R.id.login);
        assertNull(phone.getError());
        assertEquals(required, code.getError().toString());
        phone.setText("");
        click(login, R.id.login);
        assertEquals(required, phone.getError().toString());

        // An unregistered number with code 000000 is expected to be refused by the backend with a
        // toast, and no screen opens.
        phone.setText(TestEnv.newName("138"));
        code.setText("000000");
        click(login, R.id.login);
        awaitToast("验证码错误");
        assertNull(shadowOf(login).getNextStartedActivity());

        HttpRequest.SERVER_HOST = deadHost();
        click(login, R.id.getCode);
        awaitToast("获取验证码失败，请重试");
        // After a failed request, two seconds of looper time are enough for the button to show its
        // label again and accept clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("获取验证码", text(login, R.id.getCode));
        assertTrue(login.findViewById(R.id.getCode).isClickable());

        click(login, R.id.registor);
        assertEquals(RegistorActivity.class.getName(), started(login).getComponent().getClassName());
        // With no active network, login is expected to show net_error_tip at once, which is why no
        // wait precedes the assertion.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(login, R.id.login);
        assertEquals(login.getString(R.string.net_error_tip), ShadowToast.getTextOfLatestToast());
    }
}
