/*
 * Checks the app's first start and the way back from a screen: creating a Phone runs the
 * application's start once, so its launch bookkeeping is already in place, and a screen opened
 * from the launcher returns to it through the up button.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsCountsLaunchesAndOpensTheLauncher() {
        Phone phone = new Phone();
        SharedPreferences rate = phone.app.getSharedPreferences("android_rate_pref_file", 0);
        long installed = rate.getLong("android_rate_install_date", 0);
        // The first start records an install time, so it is no longer 0.
        assertNotEquals(0, installed);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // A second start keeps the install time and raises the launch count from 1 to 2.
        phone.app.onCreate();
        assertEquals(installed, rate.getLong("android_rate_install_date", 0));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));

        Activity launcher = phone.launch();
        assertTrue(launcher instanceof MainActivity);
        assertEquals(phone.app.getString(R.string.app_name), launcher.getTitle().toString());
    }

    @Test
    public void upFromAScreenGoesBackToTheLauncher() {
        Phone phone = new Phone();
        Activity screen = phone.openFromLauncher(Audio545163.class);
        assertEquals(phone.app.getString(R.string.Audio545163_activity_title), screen.getTitle().toString());
        // android.R.id.home is the up button in the action bar.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP goes back to the existing launcher instead of stacking a new one, and the
        // screen finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
