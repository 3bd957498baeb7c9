package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the map AudioCacheService.getCache(FILENAME) to that file
 * in app storage and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The ongoing notification the saver and the updater run under, on the channel "audio_cache"
     * that AudioCacheService creates; made here too when it does not exist yet.
     */
    static Notification createNotification(Context context, int titleId) {
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is made only when missing, so this works whichever of AudioCacheService
            // and the saver runs first.
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel(
                        "audio_cache",
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW
                );
                // VISIBILITY_SECRET keeps these notifications off the lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground at once; the
        // notification goes when the service stops after its last intent.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this, R.string.status_saving_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
        // A name with no registered map gives null, and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);

        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent();
        reply.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
