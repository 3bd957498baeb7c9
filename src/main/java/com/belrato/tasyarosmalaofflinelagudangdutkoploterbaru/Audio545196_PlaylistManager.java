/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a static current playlist and reports each outcome through local
 * broadcasts. Load reads a stored playlist and keeps it only if it is young enough. Expand builds
 * a new playlist from the current one plus four string-array resources and can then save it, and
 * save writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static helpers can report progress without the service
 * instance. A cancel intent is acted on as soon as it arrives rather than waiting in the queue,
 * and it marks the running loader or builder as cancelled.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545196_PlaylistManager extends IntentService {

    /**
     * onHandleIntent picks its work from these actions; ACTION_CANCEL is also intercepted earlier,
     * in onStartCommand.
     */
    static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; the error
     * and not-loaded broadcasts carry the status name in EXTRA_STATUS.
     */
    static final String BROADCAST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager" + ".extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value means a stored playlist of any age is accepted.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String PREFERENCES_FILE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager";
    static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a load intent gets this when it carries no
     * max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000l;

    /**
     * Static so it outlives a single service instance; a successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    // Used for broadcasting
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError reads the name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio545196_PlaylistManager() {
        super("Audio545196_PlaylistManager");
    }

    /**
     * The max age is set to 0, so a stored playlist is accepted whatever its age; an intent built
     * by hand without the extra gets the one-day default instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio545196_PlaylistManager.ACTION_LOAD, null, context, Audio545196_PlaylistManager.class);
        intent.putExtra(Audio545196_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio545196_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled, failed, found no file, hit an I/O error or found
     * the playlist stale. A cancelled loader leaves the status at LOADING, and the caller then
     * reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        boolean notLoaded = false;
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (storage == null) {
            return playlist;
        }

        try {
            // The current time is taken before loading, so time spent reading the file does not
            // count toward the age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            // notLoaded is true when the loader reports cancelled or failed, and then no playlist
            // is taken.
            notLoaded = (storage.isCancelled() || storage.hasFailed());

            if (!notLoaded) {
                long age = now - storage.timestamp;
                // Example: with a max age of 86,400,000 and a timestamp two hours old, the age is
                // 7,200,000 and the playlist is accepted; a timestamp in the future gives a
                // negative age and is STALE; a max age of 0 accepts anything.
                boolean acceptable = (!(maxAgeMillis > 0) || ((!(age < 0)) && (!(age > maxAgeMillis))));
                if (acceptable) {
                    playlist = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (storage.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefix() {
        return PREFERENCES_FILE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
     * success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOK = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the loader is assigned, so onDestroy sees SAVING and leaves
        // the write running.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage == null) {
            return;
        }

        try {
            storage.save(this, filename);
            saveOK = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (saveOK) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a static helper called right after sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status is current, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can check
     * progress without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that it exists before the first onHandleIntent call uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel the load/expand just started
        // However, if a save has started, it must be allowed to complete

        if (this.status != PlaylistStatus.SAVING && this.storage != null
                && (storage.isPending() || storage.isRunning())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The builder is cancelled whatever the status, because only a save is exempt.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load intent without this extra gets the one-day default.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Cancellation wins over a result: even a playlist that was read is reported as
            // CANCELLED_LOADING and does not become current.
            if (this.cancelled || (this.storage != null && this.storage.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                // The status sent here tells receivers why, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, this.status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a current playlist left by an earlier load or expand.
            Playlist origPlaylist = getCurrentPlaylist();

            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistID = origPlaylist.id;
            // Missing extras give resource id 0; the four arrays go to addTracks in the order
            // files, titles, descriptions, track types.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else if (origPlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    this.expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        // The new playlist keeps the original's id and name through the builder
                        // constructor, and its description, author, source and category here.
                        this.expander.description = origPlaylist.description;
                        this.expander.author = origPlaylist.author;
                        this.expander.source = origPlaylist.source;
                        this.expander.category = origPlaylist.category;
                        newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A build cancelled from onStartCommand or onDestroy is reported as
            // CANCELLED_EXPANDING even if build() returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then the playlist becomes current and is broadcast;
                // a following save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(newPlaylist);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }

                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) { // Nothing to do
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
