/*
 * Each test serves TrackInfoTest.SERVER from a local server, installs TrackInfoTest.PLAYLIST with
 * both {server} and {down} set to that server, and opens Audio545163, whose row REMOTE plays a
 * file from that server. The tests choose row actions by context-menu group: group 11 downloads
 * and then plays, 12 only downloads, and 19 deletes the cached copy. Playback from the cache is
 * checked through AudioCacheMap, the player's streaming flag and the server's request count for
 * "/remote.mp3".
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Caching Audio545163's remote file through the cache actions of its row. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Row 1 of the installed playlist, the track whose file is on the server.
     */
    private static final int REMOTE = 1;

    /**
     * Kept so tests can count the requests made for the remote file.
     */
    private LocalServer server;
    private Phone phone;
    private Activity screen;
    private String remoteUri;

    @Before
    public void openWithARemoteFile() throws Exception {
        server = new LocalServer(TrackInfoTest.SERVER);
        phone = new Phone();
        phone.installPlaylist("Audio545163", TrackInfoTest.PLAYLIST, server.url, server.url);
        screen = phone.openFromLauncher(Audio545163.class);
        // The address the row plays from, which is also the key the cache uses.
        remoteUri = server.url + "/remote.mp3";
    }

    /**
     * Passes only if the cached copy exists and matches the served file byte for byte.
     */
    private void assertCached() throws Exception {
        File cached = AudioCacheMap.cachedFile(remoteUri);
        assertNotNull(cached);
        assertArrayEquals(Files.readAllBytes(new File(TrackInfoTest.SERVER, "remote.mp3").toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void downloadAndPlayCachesTheFileUnderADownloadNotificationThenPlaysIt() throws Exception {
        // Group 11 downloads and then plays.
        Phone.choose(screen, REMOTE, 11);
        // startServices only starts the requested services and does not settle, so the download's
        // foreground notification can be checked before the download runs.
        phone.startServices();
        AudioCacheService cache = phone.service(AudioCacheService.class);
        Notification downloading = shadowOf(cache).getLastForegroundNotification();
        assertEquals(screen.getString(R.string.status_downloading), downloading.extras.getString(Notification.EXTRA_TITLE));
        phone.settle();
        assertCached();
        // Once settled, the file is cached and the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        AudioService player = phone.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote Koplo", player.getCurrentItem().title);
        // It plays the cached copy, not a stream from the server.
        assertFalse(player.isStreaming());
    }

    @Test
    public void aDownloadedFileLaterPlaysFromTheCache() throws Exception {
        Phone.choose(screen, REMOTE, 12);
        phone.settle();
        assertCached();
        AudioService player = phone.service(AudioService.class);
        // Group 12 only downloads: the player has not moved to the remote track.
        assertEquals("a fresh start plays the first track", "Koplo Track 1", player.getCurrentItem().title);

        Phone.row(screen, REMOTE).performClick();
        phone.settle();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The one request is the download itself; the tap plays the cached copy and fetches
        // nothing.
        assertEquals(1, server.count("/remote.mp3"));
    }

    @Test
    public void downloadAndPlayOfACachedFilePlaysItAtOnceWithoutADownloadNotification() {
        Phone.choose(screen, REMOTE, 12);
        phone.settle();
        Phone.choose(screen, REMOTE, 11);
        phone.settle();
        assertEquals("Remote Koplo", phone.service(AudioService.class).getCurrentItem().title);
        // The second choice finds the copy already cached and asks the server for nothing more.
        assertEquals(1, server.count("/remote.mp3"));
        for (Notification shown : shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertFalse(screen.getString(R.string.status_downloading).equals(shown.extras.getString(Notification.EXTRA_TITLE)));
        }
    }

    @Test
    public void deleteRemovesTheCachedFileAndRowsOfferOnlyWhatTheScreenCarriesOut() throws Exception {
        // Only the remote row offers the cache groups 11, 12 and 19; row 0 and the live row offer
        // the same five other groups.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 19), Phone.menuGroups(screen, REMOTE));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), Phone.menuGroups(screen, 0));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), Phone.menuGroups(screen, TrackInfoTest.LIVE));

        Phone.choose(screen, REMOTE, 12);
        phone.settle();
        assertCached();
        Phone.choose(screen, REMOTE, 19);
        phone.settle();
        assertNull(AudioCacheMap.cachedFile(remoteUri));
    }

    @Test
    public void aCachedFileIsDeletedWithoutANetwork() throws Exception {
        Phone.choose(screen, REMOTE, 12);
        phone.settle();
        assertCached();
        // With no active network, deleting the cached copy still works.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Phone.choose(screen, REMOTE, 19);
        phone.settle();
        assertNull(AudioCacheMap.cachedFile(remoteUri));
    }

    @Test
    public void theCacheMapSurvivesARestartOfTheService() {
        // The cache file is set as the screens' cache connection sets it.
        phone.service(AudioCacheService.class).setCacheFile("Audio545163_cache.dat");
        phone.settle();
        Phone.choose(screen, REMOTE, 12);
        phone.settle();
        assertTrue(phone.service(AudioCacheService.class).isDownloaded(remoteUri));

        // Stopping the service destroys it, and the next service() call builds a new instance
        // whose cache map starts empty until setCacheFile reads the saved file.
        phone.stopService(AudioCacheService.class);
        assertTrue(phone.app.getFileStreamPath("Audio545163_cache.dat").exists());
        AudioCacheService restarted = phone.service(AudioCacheService.class);
        assertFalse(restarted.isDownloaded(remoteUri));
        restarted.setCacheFile("Audio545163_cache.dat");
        phone.settle();
        assertTrue(restarted.isDownloaded(remoteUri));
    }
}
