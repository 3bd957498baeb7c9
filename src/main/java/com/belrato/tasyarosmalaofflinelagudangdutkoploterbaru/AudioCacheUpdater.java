package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground IntentService that marks a finished download in a cache file other than the current
 * one: the record KEY gets the file PATH, the downloaded flag and state DOWNLOADED, and the file
 * AUDIO_CACHE_FILENAME is saved. Replies SAVED or ERROR with KEY and PATH, echoing AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Like the saver, it must enter the foreground at once, and the notification goes when the
        // service stops.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this, R.string.status_updating_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; any other action gets no reply at all.
        if (intent == null || !"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.KEY");
        String path = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PATH");

        String result = "ERROR";
        // Any missing or empty extra still sends an ERROR reply that echoes what was given.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The map in memory is changed when there is one, so a later save of it keeps the
                // mark; otherwise the stored copy, or a new map when the file does not exist yet.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // The file does not exist yet; the save below creates it.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the file's name is stored; getPath rebuilds the path from getDirectory, so
                // PATH must lie in the cache directory for getPath to find it.
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Set last, after the name and flag, because setStatus tells the listener of a map
                // in memory, which marks that map as changed.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent();
        reply.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.KEY", key);
        reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PATH", path);
        // AUTOPLAY and AUTOPLAY_INTENT are only passed back; the updater does not act on them.
        reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
