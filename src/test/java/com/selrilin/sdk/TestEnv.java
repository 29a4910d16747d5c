package com.selrilin.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Test support: SDK state without a server, the stand-in for tests that need one, waiting with the
 * main looper idled, and listeners that record what they are told.
 */
public class TestEnv {
    public static final String SERVICE = "im.local";

    /**
     * A fresh, unconnected connection and a logged-in user "13900000001" as far as the checks need.
     */
    public static void offline() {
        CMChatConfig.ServerConfig.xmppServiceName = SERVICE;
        CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference." + SERVICE;
        XMPPConnectionManager.getInstance().init("127.0.0.1", 5222);
        CMIMHelper.getCmGroupManager().destroy();
        SdkUtils.myJid = CMChatConfig.appKey + "_13900000001@" + SERVICE + "/Smack";
    }

    /**
     * Logs out whatever an earlier test left logged in and waits until its connection is closed.
     */
    public static void reset() {
        final XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        if (conn != null) {
            CMIMHelper.getCmAccountManager().doLogOut();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return !conn.isConnected();
                }
            });
        }
    }

    /**
     * Idles the main looper until the condition holds, at most 20 s.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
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
        public volatile boolean success;
        public volatile String failure;

        public void onSuccess() {
            success = true;
        }

        public void onFailed(String errorMessage) {
            failure = errorMessage;
        }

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
        public volatile int lastProgress = -2;

        public void onSuccess(CMMessage message) {
            sent = message;
        }

        public void onError(CMMessage message, String s) {
            error = s;
        }

        public void onProgress(CMMessage message, int i) {
            lastProgress = i;
        }
    }
}
