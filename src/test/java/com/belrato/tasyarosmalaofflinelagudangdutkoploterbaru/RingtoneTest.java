/*
 * Drives the context menu of Audio545163's track rows through Phone.choose(screen, row, item). In
 * these tests, item 1 sets the ringtone, 2 the notification sound, 3 the alarm sound and 4 shares.
 * Storage and write-settings grants are toggled through Robolectric shadows, and dialogs or
 * permission results are answered the way the platform would deliver them. After settle() runs the
 * queued work, assertSet checks two things: the file was copied into the matching public
 * directory, and the default sound for that type resolves to it.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Setting Audio545163's tracks as sounds, and sharing them, from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Phone phone;
    private Activity screen;

    @Before
    public void open() {
        phone = new Phone();
        screen = phone.openFromLauncher(Audio545163.class);
    }

    private void grantStorage() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The file the default sound of the type points at. */
    private String defaultSoundFile(int type) {
        // The default uri is queried for its DATA column. The try-with-resources block closes the
        // cursor after the single value is read.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(phone.app, type);
        try (Cursor row = phone.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    private void assertSet(String track, String folder, int type) {
        // Passes only when the copy exists and the default sound of that type points at that same
        // absolute path.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), track);
        assertTrue(file.exists());
        assertEquals(file.getAbsolutePath(), defaultSoundFile(type));
    }

    @Test
    public void assetTracksBecomeTheRingtoneNotificationSoundAndAlarmSound() {
        grantStorage();
        Phone.choose(screen, 0, 1);
        phone.settle();
        assertSet("track1.mp3", Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE);
        assertEquals(screen.getString(R.string.sound_set, "Koplo Track 1", screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        Phone.choose(screen, 1, 2);
        phone.settle();
        assertSet("track2.mp3", Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION);

        Phone.choose(screen, 2, 3);
        phone.settle();
        assertSet("track3.mp3", Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void withoutStorageAccessTheScreenAsksAndCarriesOnWhenGranted() {
        Phone.choose(screen, 1, 2);
        // With no storage grant, choosing an item requests permissions, and the first name
        // requested must be WRITE_EXTERNAL_STORAGE.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        grantStorage();
        // The grant is made first, then the result is passed straight to
        // onRequestPermissionsResult with the request code the screen used. The screen then
        // carries on with the pending notification sound.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        phone.settle();
        assertSet("track2.mp3", Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Answers the open storage request as the phone's permission screen does, through the activity's result path. */
    private void answerStorageRequest(int result) {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The intent is the same one the package manager builds for this request, so the activity
        // can match the result to its request. Names and results line up one to one.
        shadowOf(screen).receiveResult(phone.app.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        phone.settle();
    }

    @Test
    public void afterADenialTheScreenExplainsWhyAndAsksAgain() {
        Phone.choose(screen, 0, 1);
        // The first attempt must start the system permission request rather than show an
        // explanation.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // A denial must leave no copied file behind.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3").exists());

        // Once the platform says a rationale should be shown, the next attempt shows the
        // explanation dialog first. Its positive button sends the request again.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Phone.choose(screen, 0, 1);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(explanation).getMessage());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        grantStorage();
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertSet("track1.mp3", Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE);
    }

    private void allowWriteSettings(boolean allow) {
        // Robolectric's app-ops shadow records the write-settings mode for this app's uid and
        // package: allowed, or errored to withhold it.
        shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), phone.app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void withoutTheWriteSettingsGrantTheScreenPromptsAndCarriesOnAfterItReturns() {
        grantStorage();
        allowWriteSettings(false);
        Phone.choose(screen, 2, 3);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // The settings screen returns RESULT_CANCELED, yet the alarm is still set. So the screen
        // rechecks the grant on return instead of trusting the result code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        phone.settle();
        assertSet("track3.mp3", Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void liveStreamsMissingStorageAndRingtonesWithoutTelephonyAreRefused() throws Exception {
        // The launcher screen is closed, and the playlist with live streams is installed before
        // reopening, so the rows match TrackInfoTest's indices.
        phone.close(screen);
        String server = new LocalServer(TrackInfoTest.SERVER).url;
        phone.installPlaylist("Audio545163", TrackInfoTest.PLAYLIST, server, server);
        screen = phone.openFromLauncher(Audio545163.class);
        grantStorage();
        Phone.choose(screen, TrackInfoTest.LIVE, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage reported as removed, setting the alarm is refused with a toast naming the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Phone.choose(screen, TrackInfoTest.ASSET, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Menu group 1 is offered only while the phone type is not PHONE_TYPE_NONE.
        assertTrue(Phone.menuGroups(screen, TrackInfoTest.ASSET).contains(1));
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Phone.menuGroups(screen, TrackInfoTest.ASSET).contains(1));
        phone.settle();
        // None of the refused requests may have started SetRingtoneService.
        assertTrue(phone.services.keySet().stream().noneMatch(type -> type == SetRingtoneService.class));
    }

    @Test
    public void sharingATrackSendsTheListeningToTextForIt() {
        // Item 4 on row 1 starts a send intent whose text is the listening_to string with that
        // track's title.
        Phone.choose(screen, 1, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Koplo Track 2"), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
