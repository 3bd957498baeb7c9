package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app in Robolectric as a phone would, prints what the
 * launcher shows and saves its screenshot; given -Dstart.screen (a title or class name) it taps
 * that entry and prints and saves the screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Activity shown = phone.launch();
        show(shown, "launcher");
        String screen = System.getProperty("start.screen", "");
        if (screen.isEmpty() || screen.startsWith("$")) {
            return;
        }
        ListView list = ((MainActivity) shown).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            String title = String.valueOf(list.getItemAtPosition(i));
            if (title.equals(screen) || ((MainActivity) shown).classNames.get(i).endsWith(screen)) {
                list.performItemClick(list.getChildAt(i), i, i);
                shown = phone.follow(shown);
                show(shown, shown.getClass().getSimpleName());
                return;
            }
        }
        throw new IllegalArgumentException("no screen " + screen);
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println(Phone.describe(activity));
        System.out.println("screenshot: " + Phone.screenshot(activity, name));
    }
}
