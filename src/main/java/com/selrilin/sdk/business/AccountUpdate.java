/*
 * Changes the logged-in account's phone number or nickname on the server and tells a list of
 * contacts about the change. A phone change takes two steps: getUpdatePhoneNumberVerificationCode
 * checks the number and remembers it, then updatePhoneNumWithVerificationCode submits that number
 * together with the code. Every request goes through sendUpdate. sendUpdate sends an IQ SET on a
 * new thread, updates the local CMContact and SdkUtils.myPhone on success, sends headline messages
 * to the contacts, and reports to the listener on the main looper. Input checks fail at once on
 * the caller's thread.
 */
package com.selrilin.sdk.business;

import android.os.Handler;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.manager.CMContactManager;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 账户资料修改：手机号（验证码方式）、昵称，成功后通知指定联系人
 */
public class AccountUpdate {
    private static AccountUpdate mInstance = null;
    /**
     * 请求过验证码的新手机号，提交验证码时使用
     */
    private String mPhoneNumber;
    /**
     * Bound to the main looper of the application context so that listener callbacks run on the UI
     * thread. Creating the singleton therefore needs CMIMHelper's account manager to be ready.
     */
    private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager().getApplicationContext().getMainLooper());

    private AccountUpdate() {
    }

    public static AccountUpdate getInstance() {
        // The class lock makes sure only one instance is created even when first calls race.
        synchronized (AccountUpdate.class) {
            if (mInstance == null) {
                mInstance = new AccountUpdate();
            }
        }
        return mInstance;
    }

    /**
     * 向新手机号发送验证码
     */
    public void getUpdatePhoneNumberVerificationCode(String phoneNum, CMChatListener.OnCMListener listener) {
        if (!SdkUtils.isMobileNO(phoneNum)) {
            listener.onFailed("手机号输入不合法, 请重新输入");
            return;
        }
        // The number is stored before the request is sent and kept whatever the outcome, so the
        // code step always uses the last number asked for.
        mPhoneNumber = phoneNum;
        // Only a phone element is sent, with null nickName, phoneNumber and contacts, so success
        // here changes nothing locally and notifies no one.
        sendUpdate("<query xmlns='cmcc:iq:phone'><phone>" + phoneNum + "</phone></query>", null, null, null, listener);
    }

    public void updatePhoneNumWithVerificationCode(List<String> contacts, String verificationCode,
                                                   CMChatListener.OnCMListener listener) {
        // Without an earlier code request there is no number to submit.
        if (mPhoneNumber == null) {
            listener.onFailed("请先获取验证码");
            return;
        }
        if (!SdkUtils.checkVerificationCode(verificationCode)) {
            listener.onFailed("验证码为4位的数字，请重新输入");
            return;
        }
        // Passing mPhoneNumber as phoneNumber makes a successful reply write it into the account
        // and into SdkUtils.myPhone.
        sendUpdate("<query xmlns='cmcc:iq:phone'><phone>" + mPhoneNumber + "</phone><code>"
                + verificationCode + "</code></query>", null, mPhoneNumber, contacts, listener);
    }

    public void updateNickName(String newNickName, List<String> contacts, CMChatListener.OnCMListener listener) {
        if (!SdkUtils.checkNickName(newNickName)) {
            listener.onFailed("昵称不合法，请重新输入");
            return;
        }
        // Trimmed after validation. The trimmed form is sent XML-escaped inside the vCard and is
        // also the value stored locally.
        String nickName = newNickName.trim();
        sendUpdate("<vCard xmlns='vcard-temp'><NICKNAME>" + StringUtils.escapeForXML(nickName)
                + "</NICKNAME></vCard>", nickName, null, contacts, listener);
    }

    /**
     * 后台发送修改请求；成功后把非空的 nickName、phoneNumber 记入当前账户并通知联系人
     */
    private void sendUpdate(final String childXML, final String nickName, final String phoneNumber,
                            final List<String> contacts, final CMChatListener.OnCMListener listener) {
        // Runs off the calling thread because sendIQ blocks until the server replies.
        new Thread() {
            public void run() {
                String error = null;
                try {
                    // With a null recipient the IQ is addressed to the user's own server, which
                    // handles it for the account.
                    XMPPConnectionManager.getInstance().sendIQ(IQ.Type.SET, null, childXML);
                    // Local state changes only after sendIQ has returned without throwing.
                    CMContact account = CMIMHelper.getCmAccountManager().getCurrentAccount();
                    if (nickName != null) {
                        account.setNickName(nickName);
                    }
                    if (phoneNumber != null) {
                        account.setPhoneNumber(phoneNumber);
                        SdkUtils.myPhone = phoneNumber;
                    }
                    // An exception while notifying contacts is caught below like a server error,
                    // after the local account has already been updated.
                    if (contacts != null) {
                        notifyContacts(contacts, account);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // String.valueOf turns a null message into "null", so the contains checks
                    // below never throw.
                    String msg = String.valueOf(e.getMessage());
                    // Known codes in the exception text select specific messages. Any other
                    // failure gets a generic message, chosen by whether a nickname was part of the
                    // request.
                    if (msg.contains("1002")) {
                        error = "验证码不正确，请重新输入！";
                    } else if (msg.contains("1004")) {
                        error = "该手机号已被注册！";
                    } else {
                        error = nickName == null ? "修改手机号失败" : "修改昵称失败";
                    }
                }
                // Copied into a final local so the Runnable can read it.
                final String errorMessage = error;
                // Exactly one of onSuccess or onFailed runs per request, always on the main
                // looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorMessage == null) {
                            listener.onSuccess();
                        } else {
                            listener.onFailed(errorMessage);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Sends one headline message to each contact, with an x extension in
     * CMContactManager.UPDATE_NAMESPACE. The extension carries the account's current nick and
     * phone, each only when it is non-null. The first failed send stops the loop, so the remaining
     * contacts are not notified.
     */
    private void notifyContacts(List<String> contacts, CMContact account) throws Exception {
        for (String contact : contacts) {
            Message msg = new Message(SdkUtils.getJidWithServiceName(contact, false), Message.Type.headline);
            DefaultPacketExtension ex = new DefaultPacketExtension("x", CMContactManager.UPDATE_NAMESPACE);
            if (account.getNickName() != null) {
                ex.setValue("nick", account.getNickName());
            }
            if (account.getPhoneNumber() != null) {
                ex.setValue("phone", account.getPhoneNumber());
            }
            msg.addExtension(ex);
            XMPPConnectionManager.getInstance().getConnection().sendPacket(msg);
        }
    }
}
