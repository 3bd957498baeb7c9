/*
 * Runs the same two error-path tests on a fixed list of seven screens, opening each by class name
 * from its own package. One test installs a playlist whose status server serves from a directory
 * with no pages. The other installs a playlist where the remote file row is replaced by an asset
 * that does not exist. In both cases, menu item 6 must still show the info dialog, built from the
 * playlist's own title and description.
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The error paths of the seven screens whose track info runs through their own pieces: a stream
 * whose server has no status page, and an asset that cannot be opened.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoPiecesTest {
    private final String screenClass;

    public TrackInfoPiecesTest(String screenClass) {
        this.screenClass = screenClass;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio545185"}, {"Audio545187"}, {"Audio545191"}, {"Audio545198"},
                {"Audio545205"}, {"Audio545207"}, {"Audio545218"}});
    }

    private Activity open(Phone phone) throws Exception {
        return phone.openFromLauncher(Class.forName(getClass().getPackage().getName() + "." + screenClass).asSubclass(Activity.class));
    }

    private static Dialog askInfo(Phone phone, Activity screen, int row) {
        Phone.choose(screen, row, 6);
        phone.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStreamWithoutStatusShowsItsTrackAndIsNotAskedAgain() throws Exception {
        LocalServer server = new LocalServer(TrackInfoTest.SERVER);
        // This server serves from a subdirectory with no status pages, and it counts requests per
        // path.
        LocalServer down = new LocalServer(new File(TrackInfoTest.SERVER, "missing"));
        Phone phone = new Phone();
        phone.installPlaylist(screenClass, TrackInfoTest.PLAYLIST, server.url, down.url);
        Activity screen = open(phone);

        Dialog info = askInfo(phone, screen, TrackInfoTest.LIVE_WITHOUT_STATUS);
        assertTrue(info.isShowing());
        assertEquals("Silent Radio", text(info, R.id.title_text));
        // Unlike Audio545163 in TrackInfoTest, these screens show the dialog on the first attempt.
        // Exactly one status request is made.
        assertEquals(1, down.count("/7.html"));

        info = askInfo(phone, screen, TrackInfoTest.LIVE_WITHOUT_STATUS);
        assertEquals("Silent Radio", text(info, R.id.title_text));
        // A second ask still shows the title and adds no request, so the missing status is
        // remembered rather than fetched again.
        assertEquals(1, down.count("/7.html"));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsItsTitleAndDescription() throws Exception {
        File template = File.createTempFile("missing-asset", ".json");
        template.deleteOnExit();
        // Swaps the remote file entry for a missing asset. The search text has to match
        // playlist.json exactly, or replace changes nothing and row 1 stays the remote file.
        String playlist = new String(Files.readAllBytes(TrackInfoTest.PLAYLIST.toPath()), StandardCharsets.UTF_8)
                .replace("{\"uri\": \"{server}/remote.mp3\", \"title\": \"Remote Koplo\", \"description\": \"A file on the server.\", \"type\": \"URL\"}",
                        "{\"uri\": \"gone.mp3\", \"title\": \"Gone Koplo\", \"description\": \"No such file.\", \"type\": \"ASSET\"}");
        Files.write(template.toPath(), playlist.getBytes(StandardCharsets.UTF_8));
        Phone phone = new Phone();
        // Both placeholders get the same local address, which no test here connects to.
        phone.installPlaylist(screenClass, template, "http://127.0.0.1:9", "http://127.0.0.1:9");
        Activity screen = open(phone);

        // Row 1 is where the remote file sat, since TrackInfoTest puts the asset at 0 and the
        // streams at 2 and 3.
        Dialog info = askInfo(phone, screen, 1);
        assertTrue(info.isShowing());
        assertEquals("Gone Koplo", text(info, R.id.title_text));
        assertEquals("No such file.", text(info, R.id.description_text));
    }
}
