/*
 * Launches the app's home activity under Robolectric against the environment TestEnv.online sets
 * up, and prints what it shows. It waits until the temperature text and the weather image are both
 * filled, then reads the city, temperature, weather, date and image status. Finally it clicks each
 * grid entry in turn and prints that entry's icon resource name and the activity the click
 * started.
 */
package com.gw.baidu.push;

import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gw.baidu.push.activity.ActivityMain;
import com.selrilin.sdk.TestEnv;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the stand-in, then the app under Robolectric with its real PushApplication,
 * printing what the home screen shows. Run with
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestEnv.online();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TextView temp = main.findViewById(R.id.temp);
        ImageView image = main.findViewById(R.id.image_weather);
        // The screen fills these later, so reading them at once could print blanks.
        TestEnv.await(() -> temp.length() > 0 && image.getDrawable() != null);
        System.out.println("城市: " + text(main, R.id.city));
        System.out.println("气温: " + temp.getText());
        System.out.println("天气: " + text(main, R.id.des_weather));
        System.out.println("日期: " + text(main, R.id.date));
        System.out.println("天气图片: " + (image.getDrawable() != null ? "已显示" : "无"));
        GridView grid = main.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid item is a map whose "image" value is a drawable resource ID, turned back
            // into its entry name when printed.
            int icon = (Integer) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("image");
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            grid.performItemClick(null, i, i);
            System.out.println("入口 " + (i + 1) + ": " + main.getResources().getResourceEntryName(icon)
                    + " -> " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        }
    }

    /**
     * Reads a view's current text as a String; the ID must belong to a TextView on this screen.
     */
    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
