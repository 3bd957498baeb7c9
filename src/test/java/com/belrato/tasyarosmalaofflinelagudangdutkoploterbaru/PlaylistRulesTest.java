/*
 * Checks how Playlist moves through its tracks under each repeat mode and under shuffle, and how
 * the playlist-manager service reports a saved playlist's age. The navigation tests use a built
 * three-track playlist and read getCurrentIndex after each next or previous call. The load test
 * writes the file itself, starts the service, and reads the status the service stores in shared
 * preferences.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        // Three asset tracks titled A, B and C with empty descriptions. The repeat mode has to be
        // set on the builder before build().
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "folder")
                .addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, an automatic advance past the last track ends playback (-1). A manual advance
        // wraps to 0, and previous at 0 stays at 0.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        off.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals("a track that ends the list ends playing", -1, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ONE_TRACK repeats the same index only on automatic advances; a manual next still moves
        // on, here from 1 to 2.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: automatic next goes from 2 to 0, and previous goes from 0
        // back to 2.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderButNotTheTracksPositions() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        // Shuffling must leave getItem's positions alone, so A stays at 0 and C at 2; only the
        // play order may change.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals("A", playlist.getItem(0).title);
        assertEquals("C", playlist.getItem(2).title);

        java.util.Set<String> played = new java.util.HashSet<>();
        // A manual next starts playback, then automatic advances run until -1. Collecting three
        // distinct titles shows every track was reached.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        while (playlist.getCurrentIndex() != -1) {
            played.add(playlist.getCurrentItem().title);
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(3, played.size());
    }

    private static final String PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.";

    private PlaylistStatus load(Phone phone, long maxAge) {
        // The service runs the LOAD action on the named file with the given maximum age. settle()
        // lets it finish before its STATUS entry is read.
        Intent load = new Intent(PREFIX + "Audio545163.PlaylistManager.action.LOAD", null, phone.app, Audio545163_PlaylistManager.class);
        load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio545163_playlist.json");
        load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        phone.app.startService(load);
        phone.settle();
        SharedPreferences prefs = phone.app.getSharedPreferences(PREFIX + "Audio545163.PlaylistManager", 0);
        return PlaylistStatus.valueOf(prefs.getString("STATUS", ""));
    }

    @Test
    public void aSavedPlaylistLoadsOnlyWhileFreshAndAMissingOneIsNotFound() throws Exception {
        Phone phone = new Phone();
        File saved = phone.app.getFileStreamPath("Audio545163_playlist.json");
        // Before anything is saved, the file is absent. 86400000 ms is 24 hours.
        assertEquals(PlaylistStatus.NOT_FOUND, load(phone, 86400000L));

        new Playlist.PlaylistLoader(threeTracks(Playlist.RepeatMode.OFF)).save(phone.app, "Audio545163_playlist.json");
        assertEquals(PlaylistStatus.FRESH, load(phone, 86400000L));

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        long dayAndMinuteAgo = System.currentTimeMillis() - 86400000L - 60000L;
        // Rewrites the first timestamp in the saved JSON to 24 hours and one more minute (60000
        // ms) in the past, so a one-day maximum age is exceeded by a minute.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndMinuteAgo).getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, load(phone, 86400000L));
        assertEquals("a maximum age of 0 takes any saved file", PlaylistStatus.FRESH, load(phone, 0L));
    }
}
