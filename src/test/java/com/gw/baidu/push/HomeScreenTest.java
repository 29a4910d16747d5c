/*
 * Drives the main activity under Robolectric: each test builds it, waits until the temperature
 * view shows text, then checks what the screen shows or which Intent, service, toast or dialog a
 * click or back key produces. The helpers home, grid and back are the shared entry points. grid
 * and back act without waiting, so the assertions after them read what the click recorded at once,
 * while results that need the network are polled with TestEnv.await. Tests change static state
 * themselves, such as HttpRequest.SERVER_HOST, HttpRequest.isLogin and the preferences in the sp
 * object inherited from AppCase, and later steps in a test depend on that order.
 */
package com.gw.baidu.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.gw.baidu.push.activity.ActivityMain;
import com.gw.baidu.push.activity.ArgActivity;
import com.gw.baidu.push.activity.LifeActivity;
import com.gw.baidu.push.activity.LifeWeb;
import com.gw.baidu.push.activity.Login;
import com.gw.baidu.push.activity.MsgFragActivity;
import com.gw.baidu.push.server.MsgService;
import com.gw.baidu.push.util.HttpRequest;
import com.selrilin.sdk.TestEnv;

import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen against the stand-in's backend, then its failure and back-key rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppCase {

    /** The home screen once the weather it asked for is shown. */
    private ActivityMain home() {
        // setup() takes the activity through create, start and resume, so the weather request has
        // been issued by the time it returns.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The weather arrives asynchronously, and a non-empty temperature is the signal that it
        // has been shown; without this wait the callers' assertions would race the response.
        TestEnv.await(() -> text(main, R.id.temp).length() > 0);
        return main;
    }

    /**
     * The position is passed as both position and id with no child view, and the tests use
     * positions 0 to 3 for the chat entry and the three sections.
     */
    private static void grid(Activity main, int position) {
        ((GridView) main.findViewById(R.id.gridView)).performItemClick(null, position, position);
    }

    /**
     * Only a key-down event is dispatched, and the return value tells whether the activity
     * consumed it.
     */
    private static boolean back(Activity main) {
        return main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensOnTheWeatherOfChangchun() {
        ActivityMain main = home();
        LocalDate today = LocalDate.now();
        assertEquals("长春", text(main, R.id.city));
        assertEquals("-14 ~ -3℃", text(main, R.id.temp));
        assertEquals("晴转多云", text(main, R.id.des_weather));
        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting one
        // indexes the seven-character string; for example a Wednesday gives 3 and picks index 2.
        // %02d pads month and day, so the fifth of March renders as "03 月 05 日".
        assertEquals(String.format("%02d 月 %02d 日    星期%s", today.getMonthValue(), today.getDayOfMonth(),
                "一二三四五六日".charAt(today.getDayOfWeek().getValue() - 1)), text(main, R.id.date));
        ImageView image = main.findViewById(R.id.image_weather);
        // The icon is loaded separately from the text, so the test waits for a drawable rather
        // than asserting one is there.
        TestEnv.await(() -> image.getDrawable() != null);
    }

    @Test
    public void chosenCityShowsItsWeather() {
        ActivityMain main = home();
        main.findViewById(R.id.city).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("吉林", dialog.getItems()[1].toString());
        dialog.clickOnItem(1);
        // The wait is on the city text, not the temperature, because the temperature view still
        // holds the first city's value and a length check would pass too early.
        TestEnv.await(() -> text(main, R.id.city).equals("吉林"));
        assertEquals("-16 ~ -4℃", text(main, R.id.temp));
        assertEquals("多云", text(main, R.id.des_weather));
    }

    @Test
    public void callIconDialsTheServiceNumber() {
        ActivityMain main = home();
        main.findViewById(R.id.call).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each later call in
        // the same test sees the next started activity.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The expected number comes from the same string resource the app reads, so the test does
        // not depend on the number itself.
        assertEquals(Uri.parse("tel:" + main.getString(R.string.phone_num)), call.getData());
    }

    @Test
    public void chatEntryFollowsTheLoginState() {
        ActivityMain main = home();
        // With the preferences as the test starts, position 0 is expected to open Login.
        grid(main, 0);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once the first-login flag is cleared but this test has not set HttpRequest.isLogin, the
        // same click is expected to toast and start MsgService; the service intent is recorded on
        // the application's shadow, not the activity's.
        sp.setIsFirstLogin(false);
        grid(main, 0);
        assertEquals("正在登陆中...", ShadowToast.getTextOfLatestToast());
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With a user name stored and isLogin set, the click opens the message centre and passes
        // the stored name as the "username" extra.
        sp.setUserName("13900000001");
        HttpRequest.isLogin = true;
        grid(main, 0);
        Intent centre = shadowOf(main).getNextStartedActivity();
        assertEquals(MsgFragActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals("13900000001", centre.getStringExtra("username"));
    }

    @Test
    public void gridOpensTheSections() {
        ActivityMain main = home();
        // Indexed by grid position minus one: position 1 opens LifeActivity, 2 ArgActivity and 3
        // LifeWeb.
        Class<?>[] screens = {LifeActivity.class, ArgActivity.class, LifeWeb.class};
        for (int i = 1; i <= 3; i++) {
            grid(main, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i - 1].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i - 1], intent).setup().get();
            // Only the web section, position 3, is checked for its title and for loading the URL
            // it received as the "url" extra.
            if (i == 3) {
                assertEquals("移动专区", text(screen, R.id.ivTitleName));
                WebView web = screen.findViewById(R.id.webView);
                assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
            }
            // Every section is expected to finish when its layLeft view is clicked.
            screen.findViewById(R.id.layLeft).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void backTwiceExits() {
        ActivityMain main = home();
        // The first back press must be consumed and show the toast while the activity keeps
        // running.
        assertTrue(back(main));
        assertEquals("再次点击退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press soon after finishes the activity, and ShadowProcess records that the app
        // killed its own pid.
        back(main);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failuresAndTheBackWindowOnlyToast() throws Exception {
        // deadHost comes from AppCase; this first activity is not kept, because only the failure
        // toast is checked, and awaitToast polls for it.
        HttpRequest.SERVER_HOST = deadHost();
        Robolectric.buildActivity(ActivityMain.class).setup();
        awaitToast("获取数据失败！");

        // The real host is restored, then the active network info is set to null so the app sees
        // no connection. The toast is asserted without waiting, yet the weather is still expected
        // to load.
        HttpRequest.SERVER_HOST = "127.0.0.1";
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        TestEnv.await(() -> text(main, R.id.temp).length() > 0);
        sp.setIsFirstLogin(false);
        // Without a network, the chat entry shows a toast and starts no service, even though the
        // first-login flag is cleared.
        grid(main, 0);
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());

        back(main);
        // The clock is taken after the first press. ShadowToast.reset clears the recorded toasts,
        // so the assertion below can only see a toast raised by the second press.
        long first = Calendar.getInstance().getTimeInMillis();
        ShadowToast.reset();
        // Once more than 3.1 seconds of wall time have passed, the next press is expected to count
        // as a first press again: it toasts and does not finish the activity.
        TestEnv.await(() -> Calendar.getInstance().getTimeInMillis() - first > 3100);
        assertTrue(back(main));
        assertEquals("再次点击退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
