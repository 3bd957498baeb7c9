/*
 * Runs playlist load, expand and save jobs as a background service, one request at a time on a
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * progress through the static status helpers while a job runs. A loaded or expanded playlist is
 * kept in a static field shared with callers. Expanding works on that field, so a load or
 * setLoadedPlaylist must come first. Cancel requests skip the queue: onStartCommand flags the
 * running loader and builder from the main thread.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each queued intent reaches onHandleIntent on a single worker thread, so
 * load, expand and save never overlap. Fields that onStartCommand or onDestroy touch from the main
 * thread are volatile.
 */
public class Audio545218_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    private volatile Playlist.PlaylistLoader fileTask; /** Loads and saves playlists. */
    private volatile Playlist.PlaylistBuilder expander; /** Expands the loaded playlist from resource arrays. */
    private volatile boolean cancelled; /** Flag set to true if cancel requested. */
    /**
     * Last status written by saveStatus. Broadcasts read it for their status extra, and onDestroy
     * checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with callers in the same process
     * through the getter and setter below.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;


    public Audio545218_PlaylistManager() {
        super("Audio545218_PlaylistManager");
    }

    /**
     * Builds an explicit load request aimed at this service class. Once started, the request is
     * queued behind any job already running.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio545218_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 - so always treat loaded data as valid i.e. regardless of age of file
        return i;
    }

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Falls back to UNKNOWN when the key was never written, for example before the first job.
        // The stored string must name a PlaylistStatus constant, because valueOf maps it back.
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private static final String KEY_STATUS = "STATUS";

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request works on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio545218_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Returns whether the playlist associated with the wrapped context's manager is in the process of being expanded. */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /** Returns whether the playlist associated with the wrapped context's manager is in the process of being loaded or expanded. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * True while a save or an expansion is running. An expansion counts because it ends with a
     * save when its save flag is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns the parsed playlist only when the file loads and passes the age check. Otherwise it
     * returns null and leaves the reason in the status field (ERROR_LOADING, STALE or NOT_FOUND),
     * which handleActionLoad forwards. A cancelled load returns null with status still LOADING,
     * and the caller reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (null != fileTask) {
            try {
                long starttime = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    return null;
                }
                // Age is start time minus the file's timestamp. A start of 10000 with a timestamp
                // of 4000 gives 6000, so a limit of 5000 marks it STALE. A timestamp later than
                // the start gives a negative age, which is also STALE, and a limit of 0 skips the
                // check.
                long fileage = starttime-fileTask.timestamp;
                if (maxAgeMillis > 0 && (fileage < 0 || fileage > maxAgeMillis)) {
                    saveStatus(PlaylistStatus.STALE);
                } else {
                    // Only a file that passes the age check is parsed, and the music service is
                    // told about it before the caller's broadcast goes out.
                    playlist = fileTask.readPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                    // Update music service
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels running tasks.
     */
    @Override
    public void onDestroy() {
        // When the service is destroyed, a save in progress is not marked cancelled. Only a
        // pending or running load is.
        if (PlaylistStatus.SAVING != status) {
            if (null != fileTask && (fileTask.isPending() || fileTask.isRunning())) { // cancel if still busy
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) { // cancel if still busy
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Note, this is executed in its own thread.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Comparisons are against this class's own action names, so an intent with no action
            // or an unknown one is ignored.
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    private void handleActionLoad(Intent intent) {
        saveStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is one day, so a file older than 24 hours counts as stale.
        // createLoadIntent always sets it to 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and is reported as ERROR_LOADING. The error
        // broadcast carries no filename extra when it is null.
        if (null != filename && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading returns, since onStartCommand can set any of
            // these flags while loadPlaylist runs. A cancelled load is reported as an error, not
            // as not-loaded.
            if (cancelled || (null != fileTask && fileTask.isCancelled()) || (null != expander && expander.isCancelled()) ) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (null != playlist) {
                    sendBroadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Passes the status field, so the broadcast carries whatever reason
                    // loadPlaylist saved.
                    sendBroadcastPlaylistNotLoaded(status, filename);
                }
            }
        } else {
            saveStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private static final String ACTION_EXPAND =
            ACTION_PREFIX+"action.EXPAND";

    /**
     * N.B. To save after expanding, set the flag EXTRA_SAVE_AFTER_EXPANDING = true, and also
     * pass a valid filename in the EXTRA_FILENAME extra.
     *
     * @param intent containing the resource ids of the track data
     */
    private void handleActionExpand(Intent intent) {
        saveStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static playlist set by an earlier load, expansion or
        // setLoadedPlaylist, not on a file. Without one it fails with ERROR_EXPANDING and no
        // extras.
        Playlist playlist = loadedPlaylist;
        String listId = null;
        if (null != playlist) {
            listId = playlist.id;
            // Each resource id defaults to 0 when its extra is missing. All four arrays are read
            // and handed together to addTracks.
            int redirectsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedplaylist = null;
            // A cancel that arrived before this job started stops it here, before anything is
            // built.
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (null != playlist) {
                Resources resources = getResources();
                if (null != resources) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (null != expander) {
                        String[] redirects = resources.getStringArray(redirectsResId);
                        String[] names = resources.getStringArray(namesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] typekeys = resources.getStringArray(typesResId);
                        // Metadata not given to the builder's constructor is copied over from the
                        // loaded playlist before the tracks are added.
                        Playlist.PlaylistBuilder builder = expander;
                        builder.description = playlist.description;
                        builder.author = playlist.author;
                        builder.artwork = playlist.artwork;
                        builder.category = playlist.category;
                        expandedplaylist = builder.addTracks(redirects, names, descriptions, typekeys).build();
                    }
                }
            }

            // A cancel received while the tracks were being added is caught here after build
            // returns, and it takes priority over any built result.
            if (null != expander && expander.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, listId);
            } else if (null != expandedplaylist) {
                // The expanded playlist is announced before any save. The final status then
                // becomes SAVED or ERROR_SAVING once savePlaylist runs.
                saveStatus(PlaylistStatus.EXPANDED);
                // Update music service
                AudioService.onPlaylistExpanded(expandedplaylist);
                sendBroadcastPlaylistExpanded(expandedplaylist);
                if (save) {
                    savePlaylist(expandedplaylist, filename);
                }
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, listId);
            }
        } else {
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE =
            ACTION_PREFIX+"action.SAVE";

    /**
     * Saves whatever the static playlist holds at that moment. A save request issued after an
     * expansion therefore writes the expanded version.
     */
    private void handleActionSave(Intent intent) {
        saveStatus(PlaylistStatus.SAVING);
        // save the playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails at once with ERROR_SAVING and a broadcast carrying
        // only the filename, if there is one.
        if (null == playlist || null == filename || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (null == fileTask) {
            return;
        }
        try {
            // On success the status moves from SAVING to SAVED before the saved broadcast. An
            // IOException gives ERROR_SAVING and an error broadcast instead.
            fileTask.save(this, filename);
            saveStatus(PlaylistStatus.SAVED);
            sendBroadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+"extra.PLAYLIST_ID";

    /**
     * The field is set before the preferences so the broadcasts that follow read the new value.
     * commit writes synchronously, so readStatus in another component sees the change as soon as
     * this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private static final String ACTION_CANCEL =
            ACTION_PREFIX+"action.CANCEL";

    /**
     * Error broadcasts carry the current status name, plus the filename and playlist id only when
     * those are non-null. Receivers must allow either extra to be absent.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistid ) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast action sent with the current status when an operation fails or is cancelled.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX+"broadcast.ERROR";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX+"extra.STATUS";

    private void sendBroadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null == playlist) {
            return;
        }
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver calling getLoadedPlaylist gets
        // this playlist.
        loadedPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when loading ends without a playlist and without a cancel. The status extra tells
     * NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void sendBroadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    private void sendBroadcastPlaylistExpanded(Playlist playlist) {
        if (null == playlist) {
            return;
        }
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the static playlist with the expanded one before sending, so later save
        // requests write the expanded tracks.
        loadedPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries only the filename. The saved playlist itself stays in the static field.
     */
    private void sendBroadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Handles cancel requests immediately, without waiting for the worker thread.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect on a job
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this service instance, since nothing here
                // resets it.
                cancelled = true;
                if (null != fileTask) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
