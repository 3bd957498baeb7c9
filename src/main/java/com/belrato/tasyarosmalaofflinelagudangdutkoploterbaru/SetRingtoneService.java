/*
 * An IntentService that handles one intent at a time on its worker thread. onHandleIntent reads
 * the track, its asset folder and the sound type from extras, and copy writes the bytes into a
 * file. The file is then entered in the MediaStore, and the new row's URI is made the default for
 * the type. Each outcome ends in answer, which sends a local broadcast with no extras and shows
 * the message as a toast.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: on its worker thread it copies
 * the track (an asset of the playlist's folder, or the cached download of a remote file) into the
 * public folder for that kind of sound, enters it in the MediaStore and makes it the default
 * sound. It answers with RINGTONE_SET or ERROR and tells the user by a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions are both PREFIX plus a name, such as PREFIX + "AUDIO_ITEM"
     * or PREFIX + "RINGTONE_SET", so senders and receivers must build them the same way.
     */
    private static final String PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.";

    public SetRingtoneService() {
        // Names the worker thread that runs onHandleIntent.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Resolved before the try block so the error message can name the kind of sound too.
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Only the flag that matches the type is true, so the file is listed only as that kind
            // of sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Picks the internal or external audio table from the file's path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removes any row for the same path first, so setting the same track again does not
            // leave a second row; deleting nothing is harmless.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri entry = getContentResolver().insert(table, values);
            // insert gives null when the provider adds no row; throwing sends that case down the
            // same error path as a failed copy.
            if (entry == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            answer("RINGTONE_SET", getString(R.string.sound_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer("ERROR", getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /** Copies the track into the public folder for its kind of sound. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file is named after the last segment of the item's URI, so setting the same track
        // again overwrites the earlier copy.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        // The result of mkdirs is ignored; if the folder cannot be made, opening the
        // FileOutputStream throws an IOException.
        target.getParentFile().mkdirs();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            // A remote file can only be set once it has been downloaded into the cache.
            File cached = AudioCacheMap.cachedFile(item.uri);
            if (cached == null) {
                throw new IOException("Not downloaded: " + item.uri);
            }
            in = new FileInputStream(cached);
        }
        // The source is declared first, so it is closed even when the FileOutputStream cannot be
        // opened.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /**
     * The broadcast carries no extras, so the message reaches the user only through the toast.
     */
    private void answer(String broadcast, final String message) {
        Intent intent = new Intent(PREFIX + broadcast);
        // LocalBroadcastManager matches categories, so a receiver's filter must include
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The toast is posted to the main looper because the worker thread does not run one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context because the service may be destroyed once its queue
                // is empty, before the toast runs.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
