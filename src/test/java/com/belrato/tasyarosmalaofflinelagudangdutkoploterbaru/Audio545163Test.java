/*
 * Tests the Audio545163 screen as a user reaches it, opened through the launcher before each test.
 * The helpers read row titles and text views, and locate and edit the playlist file the screen
 * saves in the app's files folder. restart() and restartWithSavedTitle() close the screen, which
 * saves its playlist, and reopen it, the latter after editing the file, so a test can check what
 * is loaded from disk. Every track lasts Phone.TRACK_MILLIS, 30 s, so waits of that plus a second
 * carry playback into the next track.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio545163Test {
    /**
     * Rebuilt for each test by openFromLauncher.
     */
    private Phone phone;
    /**
     * The screen under test; the restart helpers replace it with a fresh instance.
     */
    private Activity screen;

    @Before
    public void openFromLauncher() {
        phone = new Phone();
        screen = phone.openFromLauncher(Audio545163.class);
    }

    /**
     * Rows come from Phone.row, so the position is a child index of the track list.
     */
    private String rowTitle(int position) {
        return ((TextView) Phone.row(screen, position).findViewById(R.id.title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The file in the app's private files folder where the screen keeps its playlist between
     * starts.
     */
    private File savedPlaylist() {
        return screen.getFileStreamPath("Audio545163_playlist.json");
    }

    /**
     * Replaces every occurrence of the text in the file; it runs while the screen is closed, since
     * closing saves the playlist and would overwrite an earlier edit.
     */
    private void editSavedPlaylist(String from, String to) throws Exception {
        String json = new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);
        Files.write(savedPlaylist().toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Leaves the screen, which saves its playlist, and opens it again. */
    private void restart() {
        phone.close(screen);
        screen = phone.openFromLauncher(Audio545163.class);
    }

    /** Leaves the screen, edits the saved playlist, then opens the screen again. */
    private void restartWithSavedTitle(String from, String to) throws Exception {
        phone.close(screen);
        editSavedPlaylist(from, to);
        screen = phone.openFromLauncher(Audio545163.class);
    }

    @Test
    public void openingExpandsSavesAndListsThePlaylistAndASecondStartLoadsTheSavedFile() throws Exception {
        // The three tracks the playlist expands to on first open.
        assertEquals("Koplo Track 1", rowTitle(0));
        assertEquals("Koplo Track 2", rowTitle(1));
        assertEquals("Koplo Track 3", rowTitle(2));
        assertTrue(savedPlaylist().exists());

        // The edited title showing proves the second open read the saved file and did not expand
        // the playlist again.
        restartWithSavedTitle("Koplo Track 2", "Saved Track 2");
        assertEquals("Saved Track 2", rowTitle(1));
    }

    @Test
    public void aTappedTrackPlaysAndThePlayerBarControlsIt() {
        Phone.row(screen, 0).performClick();
        phone.settle();
        AudioService player = phone.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Koplo Track 1", text(R.id.track_title));
        // The total time comes from the media info Phone gives every source, 30000 ms, shown as
        // "0:30".
        assertEquals("0:30", text(R.id.time_total));
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's tap intent reopens this screen and marks that it came from the
        // notification.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio545163.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));

        screen.findViewById(R.id.pause).performClick();
        phone.settle();
        assertTrue(player.isPaused());
        screen.findViewById(R.id.play).performClick();
        phone.settle();
        assertTrue(player.isPlaying());

        screen.findViewById(R.id.next).performClick();
        phone.settle();
        assertEquals("Koplo Track 2", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        phone.settle();
        assertEquals("Koplo Track 1", player.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Progress is in milliseconds: 5000 moves the player to 5 s, shown as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        phone.settle();
        assertEquals(5000, player.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        phone.settle();
        assertTrue(player.isStopped());
        // Stopping clears the player bar's track title.
        assertEquals("", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing after the stop, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatPlaysToItsEndIsFollowedAsTheRepeatModeSays() {
        AudioService player = phone.service(AudioService.class);
        // Row 1 is "Koplo Track 2"; after one track's length plus a second it has finished and
        // track 3 plays.
        Phone.row(screen, 1).performClick();
        phone.settle();
        phone.wait(Phone.TRACK_MILLIS + 1000);
        assertEquals("Koplo Track 3", player.getCurrentItem().title);
        phone.wait(Phone.TRACK_MILLIS + 1000);
        // Repeat starts off, so when track 3 ends nothing follows it.
        assertTrue("the last track ends the list when repeat is off", player.isStopped());

        // With repeat-all, track 3's end wraps around to track 1.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Phone.row(screen, 2).performClick();
        phone.settle();
        phone.wait(Phone.TRACK_MILLIS + 1000);
        assertEquals("Koplo Track 1", player.getCurrentItem().title);

        // With repeat-one, the same track starts again when it ends and keeps playing.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        phone.wait(Phone.TRACK_MILLIS + 1000);
        assertEquals("Koplo Track 1", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        // Tapping the shuffle indicator turns shuffle on, as its toast says; the menu then turns
        // it off again.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // Each tap on the repeat indicator moves to the next mode: off, then one track, then all
        // tracks.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // Leaving the screen saves the modes; after reopening, the repeat indicator shows the
        // repeat-one icon and the playlist handed to the player carries both modes.
        restart();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Phone.row(screen, 0).performClick();
        phone.settle();
        Playlist played = phone.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, played.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, played.shuffleMode);
    }

    @Test
    public void refreshFromTheMenuExpandsAgainAndSaves() throws Exception {
        // Starts from a saved playlist whose second title no longer matches what expanding gives.
        restartWithSavedTitle("Koplo Track 2", "Saved Track 2");
        assertEquals("Saved Track 2", rowTitle(1));

        Phone.row(screen, 1).performClick();
        phone.settle();
        // Refreshing expands the playlist again, which restores the title and rewrites the saved
        // file without the edited one.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        phone.settle();
        assertEquals("Koplo Track 2", rowTitle(1));
        // The row being played still shows its play-state badge after the rows are rebuilt.
        assertEquals("the playing track keeps its badge", android.view.View.VISIBLE,
                Phone.row(screen, 1).findViewById(R.id.play_state).getVisibility());
        assertFalse(new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8).contains("Saved Track 2"));
    }

    @Test
    public void shareFromTheMenuSendsTheListeningToText() {
        Phone.row(screen, 1).performClick();
        phone.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the listening_to string filled in with the playing track's title, row
        // 1's "Koplo Track 2".
        assertEquals(screen.getString(R.string.listening_to, "Koplo Track 2"), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
