/*
 * Opens Audio545163 on a playlist installed with two local servers: one serves status pages, the
 * other serves a directory without them. Each test asks for info through menu item 6, then checks
 * the dialog's visible texts, the toasts, and how many status requests each server counted. The
 * last two tests also rotate the screen or cancel the progress dialog while the info task runs.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Track info on Audio545163, whose saved playlist holds an asset, a remote file and two live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row indices in playlist.json. They are shared with RingtoneTest and TrackInfoPiecesTest, so
     * they must move with that file. Row 1 is the remote file.
     */
    static final File SERVER = new File("src/test/resources/start/server");
    static final File PLAYLIST = new File("src/test/resources/start/playlist.json");
    static final int ASSET = 0;
    static final int LIVE = 2;
    static final int LIVE_WITHOUT_STATUS = 3;

    private LocalServer server;
    private LocalServer down;
    private Phone phone;
    private Activity screen;

    @Before
    public void openWithStreams() throws Exception {
        server = new LocalServer(SERVER);
        // The second server is filled in for the stream without status, so its status page is
        // never found.
        down = new LocalServer(new File(SERVER, "missing"));
        phone = new Phone();
        phone.installPlaylist("Audio545163", PLAYLIST, server.url, down.url);
        screen = phone.openFromLauncher(Audio545163.class);
    }

    private Dialog askInfo(int row) {
        Phone.choose(screen, row, 6);
        phone.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so a test can assert that a text is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTracksInfoShowsItsTitleAndDescription() {
        Dialog info = askInfo(ASSET);
        assertTrue(info.isShowing());
        assertEquals("Koplo Track 1", text(info, R.id.title_text));
        assertEquals("The first bundled track.", text(info, R.id.description_text));
        // An asset has no server status, so the status text must be hidden.
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamsInfoShowsItsServersStatusAndSong() {
        Dialog info = askInfo(LIVE);
        String sep = System.getProperty("line.separator");
        // The title shows the station name, then a blank line, then the current song, joined with
        // the platform line separator.
        assertEquals("Koplo Radio" + sep + sep + "Live Koplo Show", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + sep
                + screen.getString(R.string.metadata_current_listeners, 12, 30) + sep
                + screen.getString(R.string.metadata_peak_listeners, 40) + sep
                + screen.getString(R.string.metadata_max_listeners, 100) + sep
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusShowsNoInfoAndIsNotAskedAgain() {
        Dialog progress = askInfo(LIVE_WITHOUT_STATUS);
        // On the first ask the progress dialog closes and a toast says the track has no info; only
        // one status request was made.
        assertFalse(progress.isShowing());
        assertEquals(screen.getString(R.string.track_has_no_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, down.count("/7.html"));

        // The second ask reuses what the first learned: it shows the title without a new request.
        Dialog info = askInfo(LIVE_WITHOUT_STATUS);
        assertEquals("Silent Radio", text(info, R.id.title_text));
        assertEquals(1, down.count("/7.html"));
    }

    @Test
    public void rotatingWhileAnAssetTracksInfoIsFetchedKeepsTheScreenUp() {
        Phone.choose(screen, ASSET, 6);
        // The newest activity is recreated while the asset's info task is still running. After
        // settle, the rotated screen must still be up, and the task's toast must still appear.
        Activity rotated = phone.activities.get(phone.activities.size() - 1).recreate().get();
        phone.settle();
        assertFalse(rotated.isFinishing());
        assertEquals(screen.getString(R.string.track_has_no_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        Phone.choose(screen, LIVE, 6);
        // The running task is read from the screen's infoTask field before the dialog is
        // cancelled.
        MetadataTask task = ((Audio545163) screen).infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        phone.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No later dialog replaced the cancelled one, and the status server counted no requests,
        // so the fetch never ran.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, server.count("/7.html"));
    }
}
