/*
 * Runs one launcher test per Audio545 screen that the manifest declares, except Audio545163. Each
 * run opens its screen by class name through Phone and checks four things: the listed rows, that
 * the saved playlist file exists, that a tapped row plays through AudioService, and that menu item
 * 6 shows the info dialog.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each screen the manifest declares besides Audio545163 (which has tests of its own), opened from
 * the launcher: its playlist is expanded and listed, a tapped track plays, and track info shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private final String screenClass;

    public ScreensTest(String screenClass) {
        this.screenClass = screenClass;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // The manifest is read from a path relative to the working directory, so the tests must
        // run from the module root.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        List<Object[]> screens = new ArrayList<>();
        // Only relative names written as android:name=".Audio545<digits>" at the start of an
        // activity tag match. A name in any other form or attribute order adds no run.
        Matcher activity = Pattern.compile("<activity android:name=\"\\.(Audio545\\d+)\"").matcher(manifest);
        while (activity.find()) {
            if (!activity.group(1).equals("Audio545163")) {
                screens.add(new Object[]{activity.group(1)});
            }
        }
        return screens;
    }

    private static String rowTitle(Activity screen, int position) {
        // Reads the title view inside the row view that Phone.row returns for that list position.
        return ((TextView) Phone.row(screen, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensListsPlaysAndShowsTrackInfo() throws Exception {
        Phone phone = new Phone();
        Activity screen = phone.openFromLauncher(Class.forName(getClass().getPackage().getName() + "." + screenClass).asSubclass(Activity.class));
        assertEquals("Koplo Track 1", rowTitle(screen, 0));
        assertEquals("Koplo Track 3", rowTitle(screen, 2));
        // Opening the screen must leave a saved playlist file named after the screen class.
        assertTrue(screen.getFileStreamPath(screenClass + "_playlist.json").exists());

        // Tapping row 1 must start playback of its track in AudioService, and show that title on
        // the screen.
        Phone.row(screen, 1).performClick();
        phone.settle();
        AudioService player = phone.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Koplo Track 2", player.getCurrentItem().title);
        assertEquals("Koplo Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Phone.choose(screen, 2, 6);
        phone.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Koplo Track 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
