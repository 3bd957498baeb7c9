/*
 * Android service that keeps a static registry of audio cache maps by file name, queues downloads
 * into the current map and relays results as local broadcasts. Work goes to helper services by
 * intent: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their replies
 * come back through four local receivers registered in onCreate, which update the current map, the
 * pending-URI set and the active-download count. Status changes stamp lastChangeTime, and a save
 * starts when that stamp is newer than the last confirmed save, such as when the last download
 * ends or the service is destroyed. A foreground notification is held while downloads run.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Process-wide registry of loaded cache maps, keyed by cache file name. Because it is static
     * it outlives a single service instance, so a map put here by one instance can be picked up by
     * a later one through getCache in setCurrent or mergeAndDelete. putCache creates it lazily,
     * and getCache treats a null registry as empty.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is in cacheMap. It starts empty and only setCurrent changes
     * it. SAVE_CACHE, LOAD_CACHE and saveIfChanged fall back to it.
     */
    private String currentFile = "";
    /**
     * savingFile and loadingFile name the one save and the one load whose replies are awaited;
     * replies for any other name are ignored. They are reset to the empty string, which
     * startSaving and startLoader never accept as a name, so a reset value cannot match a real
     * request.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load to run once the awaited save replies, whether that save succeeded, was cancelled or
     * failed. The saver receiver starts it and clears it, and startLoader also clears it when that
     * file is loaded directly.
     */
    private String pendingFile = "";
    /**
     * hasChanged compares these two stamps. lastChangeTime moves on every status change and after
     * a load or merge; lastSaveTime moves when a save of savingFile is confirmed.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Number of downloads the foreground notification is held for. download raises it before
     * startForeground, and decrementActive lowers it and drops the notification at zero. Example:
     * two downloads started give 2; the first DOWNLOADED reply gives 1 and the notification stays;
     * the second gives 0, which starts a save if anything changed and stops the foreground state.
     */
    private int activeDownloads;
    /**
     * URIs whose download was started here or reported as running. download checks this set first,
     * so a second request for the same URI returns true without starting another download. The set
     * is null whenever it holds nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener; if set, internalStatusListener forwards each status change to it
     * after broadcasting the change.
     */
    private CacheHandle.StatusListener statusListener;
    /**
     * Turns a delete result from the map into a DELETED broadcast on success. On failure it sends
     * an ERROR broadcast whose message names the local path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Declared after deleteListener because field initializers run in source order; declared
     * earlier, this map would be built with a null listener. onCreate replaces it if it is missing
     * or is the shared EMPTY map, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Installed on every map that becomes current. Each change first stamps lastChangeTime, which
     * keeps hasChanged true until the next confirmed save. It then goes out as a STATUS_CHANGE
     * local broadcast carrying the state's enum name and the URI, and finally to statusListener.
     */
    private CacheHandle.StatusListener internalStatusListener = new CacheHandle.StatusListener() {
        @Override
        public final void onStatusChanged(String fileUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATUS", status.name());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILE", fileUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileUri, status);
            }
        }
    };

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null. A null
     * or empty name is ignored, so nothing is ever stored under the empty string. A
     * ConcurrentHashMap takes no null keys or values, which is why a null map becomes a remove.
     */
    public static void putCache(String cacheFile, AudioCacheMap cache) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(cacheFile, cache);
                } else {
                    caches.remove(cacheFile);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && caches != null) {
            return caches.get(cacheFile);
        }
        return null;
    }

    /**
     * Builds the download notification once and keeps the builder. Every later call returns the
     * same builder, so a caller's setContentText or setProgress stays on it until it is changed
     * again. The channel id matches the channel created in onCreate, and onlyAlertOnce keeps
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder createNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service, which clients use to reach the
        // CacheHandle methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends or receives goes through this in-process manager, so
        // none of them leaves the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O, a notification needs an existing channel, and startForeground in
        // download relies on this one. The channel is quiet: low importance, hidden on the lock
        // screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map; this check also replaces the shared EMPTY
        // map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.deleteListener);
        }

        // Routes the current map's status changes into the change stamp and the STATUS_CHANGE
        // broadcast.
        cacheMap.statusListener = this.internalStatusListener;

        // Listens for the five FileDownloader replies. They are received only from this
        // registration until onDestroy unregisters the receiver.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Saver replies are SAVED, CANCELLED and ERROR. savingFile is reset so that no stale name
        // matches a reply.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        // Loader replies, including FILE_NOT_FOUND. loadingFile is reset so that no stale name
        // matches a reply.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        // Updater replies, for downloads recorded into a cache file other than the current one;
        // see sendSetDownloaded.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before cacheMap is set to null below, because their handlers
        // read cacheMap without a null check.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current file if anything changed since the last confirmed save. It
        // has to run while cacheMap is still set, because startSaving returns early on a null map.
        saveIfChanged();

        // Detaches the listeners so that the map, which may stay in the static registry, no longer
        // calls back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    // Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action are used directly, so every start request must carry an
        // action.
        final String action = intent.getAction();

        // START only brings the service up through the start request; nothing else is done for it.
        if (action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.START")) {
        } else if (action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startSaving ignores the request.
            String cacheFile = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                cacheFile = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime. Without it the save always starts, unless the same file's save is
            // already awaited.
            boolean onlyIfChanged = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                p(cacheFile);
            }
        } else if (action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                cacheFile = currentFile;
            }
            // The same fallback to currentFile applies here. startLoader skips the request if this
            // file's load is already awaited.
            startLoader(cacheFile);
        } else if (action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is a PendingIntent that is fired once the file is ready, if autoplay
            // is set.
            String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT");
            download(fileUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");
            deleteDownload(fileUri);
        }

        // Not sticky: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public boolean download(String fileUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI that is already queued or downloading is reported as accepted, and no second
        // download starts.
        if (isPending(fileUri)) {
            return true;
        }

        if (this.cacheMap == null) {
            return false;
        }

        if (fileUri == null || fileUri.length() <= 0) {
            return false;
        }

        // For an item already downloaded and not to be overwritten, if the file is still on disk:
        // mark it READY, broadcast ALREADY_IN_CACHE with the URI and path, and fire the autoplay
        // intent. If the map says downloaded but the file is gone, it is fetched again below.
        if (!overwriteExisting && this.cacheMap.isDownloaded(fileUri)) { // the file is already downloaded
            String cachePath = this.cacheMap.getPath(fileUri);

            if (new File(cachePath).exists()) {
                this.cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);

                Intent alreadyInCache = new Intent();
                alreadyInCache.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCache.addCategory("android.intent.category.DEFAULT");
                alreadyInCache.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fileUri);
                alreadyInCache.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", cachePath);
                this.broadcastManager.sendBroadcast(alreadyInCache);
                if (autoplay && autoplayIntent != null) {
                    try {
                        // A cancelled PendingIntent is ignored, and the call still returns true.
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }

                return true;
            }
        }

        // Without a network, nothing is queued and the item's status is left as it was.
        if (!DeviceStatus.isNetworkAvailable()) {
            return false;
        }

        // If a download starts, show an ongoing notification
        Notification notification = createNotification().setContentText("").build();
        // Raised before startForeground. decrementActive lowers it again when a DOWNLOADED,
        // CANCELLED or ERROR reply for a pending URI arrives.
        activeDownloads++;
        // keep the service active
        startForeground(R.id.audio_download_notification, notification);

        // QUEUED goes out through internalStatusListener before the downloader has even started.
        this.cacheMap.setStatus(fileUri, CacheItem.CacheState.QUEUED);

        // Creates the cache directory if needed before the downloader writes into it.
        File cachePath = new File(this.cacheMap.getDirectory());
        cachePath.mkdirs();

        // The map picks the local file name for this URI and records it, so getPath returns the
        // target path passed as TO_PATH below.
        String cacheFile = this.cacheMap.createFilename(fileUri);

        this.cacheMap.setFilename(fileUri, cacheFile);

        // The downloader gets the source URI, the target path, an audio Accept header, the
        // autoplay flag and PendingIntent, and the current cache file's name.
        // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from each reply to decide whether the
        // reply concerns the current cache.
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fileUri);
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", this.cacheMap.getPath(fileUri));
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", autoplay);
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        download.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        download.putStringArrayListExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(download);

        // Marked pending only after the downloader was started. Replies use this mark to decide
        // whether to lower activeDownloads.
        q(fileUri);

        return true;
    }

    @Override
    public boolean startDownload(String fileUri) {
        // A plain download keeps an existing file and does not autoplay.
        return download(fileUri, false, false, null);
    }

    @Override
    public void cancelDownload(String fileUri) {
        if (cacheMap == null) {
            return;
        }
        if (fileUri == null || fileUri.length() <= 0) {
            return;
        }
        // Only a QUEUED or DOWNLOADING item gets a cancel request. Its status becomes CANCELLED
        // later, when the downloader's CANCELLED reply arrives.
        CacheItem.CacheState state = cacheMap.getStatus(fileUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fileUri);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    @Override
    public boolean deleteDownload(String fileUri) {
        // Returns false only when there is no map, no URI, or the item is not downloaded. True
        // means the delete was handled or started, not that it succeeded. An empty stored path
        // returns true and changes nothing.
        if (cacheMap == null) {
            return false;
        }
        if (fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        if (!cacheMap.isDownloaded(fileUri)) {
            return false;
        }
        final String localFilename = cacheMap.getPath(fileUri);
        if (localFilename == null || localFilename.length() <= 0) {
            return true;
        }
        // An existing file is deleted on a FileDeleteTask, and the callback reports the result by
        // broadcast. If the file is already gone, only the item's state is reset, and no DELETED
        // broadcast is sent.
        File localFile = new File(localFilename);
        if (localFile.exists()) {
            final AudioCacheMap map = cacheMap;
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean result) {
                    if (result) {
                        // The callback may run after the map is replaced or nulled in onDestroy;
                        // it updates the map held when the delete started.
                        map.setDownloaded(fileUri, false);
                        map.setStatus(fileUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fileUri, localFilename);
                    } else {
                        broadcastErrorFor(fileUri, getString(R.string.unable_to_delete_file, localFilename));
                    }
                }
            }).execute(localFilename);
        } else {
            cacheMap.setDownloaded(fileUri, false);
            cacheMap.setStatus(fileUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public CacheItem getItem(String fileUri) {
        // These lookups return an empty item, false or the empty string when no map is present, as
        // after onDestroy.
        return cacheMap != null ? cacheMap.getItem(fileUri) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fileUri) {
        return cacheMap != null ? cacheMap.hasItem(fileUri) : false;
    }

    @Override
    public boolean isDownloaded(String fileUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fileUri) : false;
    }

    @Override
    public String getPath(String fileUri) {
        return cacheMap != null ? cacheMap.getPath(fileUri) : "";
    }

    final boolean isPending(String fileUri) {
        // The set is null when empty; see removePending.
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    @Override
    public void setDuration(String originUri, int duration) {
        if (cacheMap != null) {
            cacheMap.setDuration(originUri, duration);
        }
    }

    @Override
    public void setStatus(String fileUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileUri, status);
        }
    }

    @Override
    public void setDownloaded(String fileUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileUri, downloaded);
        }
    }

    /**
     * Asks the loader to merge the given cache file into the current cache and delete it,
     * unless it was marked as not found or is the current cache file.
     *
     * @param fileNameOrUri the name of the cache file to merge and delete
     */
    @Override
    public void mergeAndDeleteCache(String fileNameOrUri) {
        if (fileNameOrUri.length() <= 0) {
            return;
        }
        // The notfound_ flag set by markNotFound stops repeated loader requests for a file already
        // found missing or already merged. The loader's reply with MERGE_AND_DELETE set reaches
        // AudioCacheLoaderReceiver, which calls mergeAndDelete.
        boolean markedAsNonexistent = false;
        if (fileNameOrUri.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                markedAsNonexistent = prefs.getBoolean("notfound_" + fileNameOrUri, false);
            }
        }
        if (markedAsNonexistent || fileNameOrUri.equals(this.currentFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", fileNameOrUri);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Stores a notfound_<name> flag in the service's private preferences; apply writes it in the
     * background. It is set when the loader finds no such file and after a merge, so from then on
     * mergeAndDeleteCache skips the name.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Saves the map in use under the given name.
     */
    private void p(String cacheFile) {
        startSaving(cacheFile, cacheMap);
    }

    /**
     * Ignores a null or empty name, a null map, and a name whose save is already awaited. The map
     * is put in the static registry under that name, and only the name goes into the intent.
     * Setting savingFile replaces any earlier awaited save, so only the latest save's reply is
     * acted on.
     */
    private void startSaving(String cacheFile, AudioCacheMap cacheMap) {
        if (cacheFile == null || cacheFile.length() <= 0 || cacheMap == null) {
            return;
        }
        if (cacheFile.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(cacheFile, cacheMap);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", cacheFile);
        savingFile = cacheFile;
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void setCacheFile(String cacheFile) {
        // Needs a non-null name; an empty one changes nothing. With a map present: the same name
        // returns at once. With no current name yet, the new file's map takes in what was gathered
        // so far. Otherwise the current map is registered and saved under its own name, and then
        // the new file's map replaces it without merging.
        if (cacheFile.length() > 0) {
            if (cacheMap != null) {
                if (cacheFile.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrent(cacheFile, true);
                    return;
                }
                putCache(currentFile, cacheMap);
                p(currentFile);
            }
            setCurrent(cacheFile, false);
        }
    }

    /** Folds the shared older cache file into the current cache; the screens call it first. */
    public void setSharedCacheFile(String cacheFile) {
        mergeAndDeleteCache(cacheFile);
    }

    /** Stores the saved playback position of a record. */
    public void setPosition(String fileUri, int ms) {
        if (cacheMap != null) {
            cacheMap.setPosition(fileUri, ms);
        }
    }

    /** The full path of a record's file name inside the cache directory. */
    public String getCachePath(String fileName) {
        // Example: a cache directory /cache/audio and the name a.mp3 give /cache/audio/a.mp3.
        // Returns the empty string when there is no map.
        return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * Makes cacheFile current. If no map is registered for it, a new empty map is registered and
     * the loader is asked to fill it; until the LOADED reply, items are tracked in that empty map.
     * If a map is registered, it gets this service's listeners and becomes current. With wait
     * true, the map in use is merged into it first; with wait false, the map in use is replaced.
     */
    private void setCurrent(String cacheFile, boolean wait) {
        AudioCacheMap cacheMap = getCache(cacheFile);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.internalStatusListener;
            putCache(cacheFile, this.cacheMap);
            startLoader(cacheFile);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.internalStatusListener;
            if (wait) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
                this.cacheMap = cacheMap;
            } else {
                this.cacheMap = cacheMap;
            }
        }
        currentFile = cacheFile;
    }

    private boolean hasChanged() {
        // True when a change was stamped after the last confirmed save. Both stamps start at 0, so
        // nothing counts as changed until the first change.
        return (this.lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            p(currentFile);
        }
    }


    /**
     * Asks AudioCacheLoader to read the named cache file. An empty name, or the file whose load is
     * already awaited, is skipped. loadingFile is set so that only replies for this name are
     * handled, and a deferred load of the same file is cleared.
     */
    void startLoader(String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0) {
            return;
        }
        if (cacheFile.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", cacheFile);
        loadingFile = cacheFile;
        startService(intent);
        if (cacheFile.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Called for a loader reply with MERGE_AND_DELETE set. Returns false for an empty name, for
     * the current file, or for a name with no registered map. Otherwise the old map gets the map
     * in use merged into it, becomes current and is registered under currentFile. Then the old
     * file is deleted in the background, flagged as not found, and removed from the registry.
     */
    private boolean mergeAndDelete(String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0) {
            return false;
        }

        if (cacheFile.equals(currentFile)) {
            return false;
        }

        AudioCacheMap oldcache = getCache(cacheFile);
        if (oldcache == null) {
            // nothing to delete
            return false;
        }

        if (oldcache != null) {
            oldcache.deleteListener = this.deleteListener;
            oldcache.statusListener = this.internalStatusListener;
            if (this.cacheMap != null && oldcache != this.cacheMap) {
                oldcache.merge(this.cacheMap);
            }
            this.cacheMap = oldcache;
            putCache(currentFile, this.cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(cacheFile);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask delete = new FileDeleteTask(new AudioCacheDeleteCallback(this, path));
            delete.execute(path);
        }

        // The flag is set even when no file was on disk, so mergeAndDeleteCache does not ask for
        // this name again.
        markNotFound(this, cacheFile);

        if (cacheFile != null && cacheFile.length() > 0) {
            if (caches != null) {
                caches.remove(cacheFile);
            }
        }
        return true;
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error, sent with an empty FILE extra and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes out as FILE and the second as ERROR_MESSAGE.
     */
    void broadcastErrorFor(String fileNameOrUri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE", file);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILE", fileNameOrUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED can go out twice for one URI when the current map knows it but the download
     * belongs to another cache file: once from FileDownloaderReceiver and once when the updater
     * confirms.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops the set when it becomes empty, which is why isPending and q handle a null set.
     */
    private void removePending(String fileUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Adding a URI twice is harmless, so the DOWNLOADING reply may mark a URI that download
     * already queued.
     */
    private void q(String fileUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUri);
    }

    /**
     * Clamped at zero so that extra replies cannot leave the count negative, such as a CANCELLED
     * reply for the current cache without a pending mark. Example: a count of 1 and two such
     * replies give 0, then -1, which is reset to 0. At zero, a changed cache is saved and the
     * foreground notification is removed.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download for another cache file to AudioCacheUpdater; all three strings
     * must be non-empty. The downloader's extras are copied first so AUTOPLAY and AUTOPLAY_INTENT
     * travel along, and then the cache name, KEY and PATH are set over them.
     * AudioCacheUpdaterReceiver handles the updater's reply.
     */
    private void sendSetDownloaded(String filename, String fileUri, String path, Intent intent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (fileUri == null || fileUri.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.KEY", fileUri);
        updateIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Returns the last path segment: /music/song.mp3 gives song.mp3, a name without separators is
     * returned whole, and null gives the empty string. A backslash is used only when there is no
     * slash, so a/b\c gives b\c.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        String str = path;
        if (i >= 0) {
            str = str.substring(i + 1);
        }
        return str;
    }

    /**
     * Handles loader replies, both for the awaited load and for merge-and-delete requests. The two
     * are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
                if (file == null || file.length() <= 0) {
                    return;
                }
                // For a merge, when mergeAndDelete succeeds, the change stamp moves so the merged
                // map is saved later, and LOADED is broadcast for the old file.
                if (intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDelete(file)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                    return;
                }
                // A load for a file that is no longer current is ignored. For the current file,
                // setCurrent with wait true merges the map used while loading into the registered
                // one when the two differ.
                if (file.equals(currentFile)) {
                    setCurrent(file, true);

                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // Stamping a change makes the next saveIfChanged write the loaded state back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);

                    loadingFile = "";
                }
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.MERGE_AND_DELETE", false);
                // A file to merge that does not exist is flagged so it is not requested again.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, file);
                    return;
                }

                // For a normal load, the error is reported only when this is the awaited load. The
                // current map stays the empty one that setCurrent set up.
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }

                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without setting the flag, so the merge may be
                // requested again later.
                if (merge_and_delete) {
                    return;
                }

                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }

    /**
     * Each saver reply that matches the awaited save clears savingFile and then starts the
     * deferred load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // The confirmation time becomes lastSaveTime. Any change stamped before this
                    // moment, including one made while the save was running, no longer counts as
                    // unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(saved);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * current is true when a reply names the current cache file. Even when it does not, a reply is
     * applied to the current map if the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUDIO_CACHE_FILENAME");
            boolean current = (cacheFile != null && cacheFile.equals(currentFile));

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");

                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }
                // Ignored unless it concerns the current cache or a URI the map knows.
                if (!current && !cacheMap.hasItem(fileUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH");

                cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);

                // Marks the URI pending, so a later download call for it returns early and its
                // final reply lowers activeDownloads.
                q(fileUri);

                Intent downloading = new Intent();
                downloading.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory("android.intent.category.DEFAULT");
                downloading.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fileUri);
                downloading.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloading);

                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");

                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                if (current || cacheMap.hasItem(fileUri)) {
                    String toPath = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH");

                    cacheMap.setDownloaded(fileUri, true);
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e_) {
                            }
                        }
                    }

                    // Read before removePending, which would make isPending false. It decides
                    // whether this reply lowers activeDownloads.
                    boolean was_pending = current || isPending(fileUri);

                    removePending(fileUri);

                    broadcastDownloaded(fileUri, toPath);

                    if (was_pending) {
                        decrementActive();
                    }
                } else if (isPending(fileUri)) {
                    // The map does not know the URI, but it was pending here, so the count is
                    // still lowered to release the foreground notification.
                    removePending(fileUri);

                    decrementActive();
                }
                // A download for another cache file is also recorded in that file through
                // AudioCacheUpdater.
                if (!current) {
                    String path = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH");
                    sendSetDownloaded(cacheFile, fileUri, path, intent);
                }
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }
                if (current || cacheMap.hasItem(fileUri)) {
                    // The shared notification builder shows the target file name and bytes done
                    // out of the total. Notifying with the foreground id replaces the notification
                    // started in download.
                    long progress = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        filename = fileNameOf(path);
                    }
                    Notification notification = createNotification()
                            .setContentText(filename)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // update the existing notification with the new progress
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }
                // The item becomes CANCELLED only if the map knows it. The count is lowered
                // separately, for the current cache or a pending URI.
                if (current || cacheMap.hasItem(fileUri)) {
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
                }
                if (current || isPending(fileUri)) {
                    removePending(fileUri);

                    decrementActive();
                }
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }
                if (current || cacheMap.hasItem(fileUri)) {
                    cacheMap.setStatus(fileUri, CacheItem.CacheState.ERROR);

                    // The downloader's ERROR_MESSAGE, when present, is sent as FILE; otherwise the
                    // generic error goes out.
                    String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                    if (filename != null && filename.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.broadcast.ERROR");
                        error.addCategory("android.intent.category.DEFAULT");
                        error.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILE", filename);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                }
                if (current || isPending(fileUri)) {
                    removePending(fileUri);

                    decrementActive();
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies after sendSetDownloaded. SAVED fires autoplay and
     * broadcasts DOWNLOADED. Any reply for a URI still pending drops the mark and lowers
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);

                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast either way; the count is lowered only when the URI is
                // still pending.
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    decrementActive();
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPending(key)) {
                    removePending(key);
                    decrementActive();
                }
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPending(key)) {
                    removePending(key);

                    decrementActive();
                }
                return;
            }
        }
    }
}
