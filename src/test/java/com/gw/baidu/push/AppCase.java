package com.gw.baidu.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gw.baidu.push.activity.MsgFragActivity;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.server.MsgService;
import com.gw.baidu.push.util.HttpRequest;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.selrilin.sdk.TestEnv;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's tests share this: the stand-in, the app's login state, waiting for what a screen or the
 * service does, and the statics the app keeps, reset after each test.
 */
abstract class AppCase {
    final PushApplication app = (PushApplication) RuntimeEnvironment.getApplication();
    final SharePreferenceUtil sp = app.getSpUtil();

    @Before
    public void online() throws Exception {
        TestEnv.online();
    }

    @After
    public void cleanUp() {
        TestEnv.reset();
        HttpRequest.isLogin = false;
        MsgService.TestCMMsgList.clear();
        MsgFragActivity.groupList.clear();
        MsgFragActivity.friendList.clear();
    }

    /** The state Login leaves: user remembered, SDK logged in. */
    void loggedIn(String user) {
        sp.setUserName(user);
        sp.setIsFirstLogin(false);
        TestEnv.login(user);
        HttpRequest.isLogin = true;
    }

    /** Runs MsgService for a start request (a screen's or the alarm receiver's). */
    static MsgService serve(Intent start) {
        return Robolectric.buildService(MsgService.class, start).create().startCommand(0, 1).get();
    }

    static Intent started(Activity activity) {
        TestEnv.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void awaitToast(String text) {
        TestEnv.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What a list shows, one string per row (the centre's rows as "name|message"). */
    @SuppressWarnings("unchecked")
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof Map ? ((Map<String, Object>) item).get("name") + "|" + ((Map<String, Object>) item).get("message")
                    : (String) item);
        }
        return rows;
    }

    /** A backend host where nothing listens. */
    static String deadHost() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "127.0.0.1:" + socket.getLocalPort();
    }
}
