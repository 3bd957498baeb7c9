/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to the
 * volatile status field and to a private SharedPreferences file, so the static isLoading, isSaving
 * and isExpanding helpers can answer from any ContextWrapper without binding to the service. The
 * static currentPlaylist is what EXPAND and SAVE work on; a successful load or expand replaces it
 * before its broadcast goes out. CANCEL is acted on in onStartCommand, on the main thread, by
 * flagging the loader, the expander and the cancelled field that the worker checks.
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

public class Audio545170_PlaylistManager extends IntentService {
    /**
     * Action names share the prefix returned by getActionPrefix and are compared with equals in
     * onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.broadcast.ERROR";

    /**
     * The extras use this shorter prefix, which lacks the Audio545170 segment found in the action
     * and broadcast names.
     */
    private static final String EXTRA_PREFIX =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Package-visible so callers can build EXPAND intents; a missing resource id reads as 0.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Holds status.name() in the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status lives in this private preferences file so the static helpers can read it even
     * when the service is not running.
     */
    private static final String SHARED_PREFERENCES =
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager";
    private static final int SHARED_PREFERENCES_MODE = Context.MODE_PRIVATE;
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545170.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the preferences are null or have no STATUS key. setStatus writes only
     * enum names, so valueOf maps the stored text back; any other string would throw
     * IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(
            SHARED_PREFERENCES, SHARED_PREFERENCES_MODE);

        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
            String sval = sharedPrefs.getString(STATUS_KEY,
                                                PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(sval);
        }

        return retval;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
     * an expand, even one that will not save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the currently loaded playlist if any.
     * Note: this method does not return a copy, only a reference to the
     * current playlist. Do not modify the playlist even temporarily, or the changes
     * may be saved permanently.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the playlist that later EXPAND and SAVE intents will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit intent for this service, to be passed to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(ACTION_LOAD, null, context,
                                   Audio545170_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }

    /**
     * Written by setCurrentPlaylist, notifyUserPlaylistLoaded and notifyUserPlaylistExpanded; read
     * by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never reset, so after a cancel every later LOAD or EXPAND
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * One field serves both loading and saving, so onDestroy sees whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set in onCreate; every notify and broadcast method needs onCreate to have run.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio545170_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio545170_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish so that a half-written file is not abandoned; only a
        // loader still pending or running outside SAVING is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
            && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so every exit path replaces it
                // with a final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Used only when the extra is absent; the default is one day (86,400,000 ms),
                // while createLoadIntent always puts 0.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here; broadcastError then leaves out the filename
                    // extra.
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel signals wins over the result, even after loadPlaylist
                // has set FRESH and told AudioService. expander still holds the builder from any
                // earlier EXPAND handled by this instance.
                if (!cancelled && ((loader == null) ||
                    !loader.isCancelled()) && ((expander == null) ||
                                     !expander.isCancelled())) {
                    // A null playlist at this point means NOT_FOUND, STALE or ERROR_LOADING, and
                    // the not-loaded broadcast carries that status.
                    if (playlist != null) {
                        notifyUserPlaylistLoaded(filename, playlist);
                    } else {
                        notifyUserPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                Playlist expanded = null;

                // Needs a playlist already loaded or set through setCurrentPlaylist.
                pl = getCurrentPlaylist();

                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept in a local variable so the error broadcasts below still carry the id.
                String playlistId = pl.id;

                // All four ids must be supplied: a missing one reads as 0, and getStringArray
                // throws Resources.NotFoundException for an id it cannot find.
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING. An empty filename skips the save.
                boolean saveAfterExpanding =
                    (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new builder takes the id and name; author, artwork, description and
                        // category are copied across, and the tracks come from the four resource
                        // arrays.
                        expander =
                            new Playlist.PlaylistBuilder(pl.id, pl.name);
                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.author = pl.author;
                            builder.artwork = pl.artwork;
                            builder.description = pl.description;
                            builder.category = pl.category;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // onStartCommand or onDestroy may cancel the builder from the main thread while it
                // builds, so this check runs after build returns.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    // This replaces currentPlaylist with the expanded playlist after AudioService
                    // has been told and before any save.
                    notifyUserPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        // The save moves the status on to SAVED or ERROR_SAVING, so EXPANDED does
                        // not stay as the final status.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist is saved as it is; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this marks the loader cancelled even while it is saving.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Loads the named playlist, or returns null if it is missing, stale,
     * cancelled or cannot be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new loader replaces the field, so a cancel only reaches the load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the read time is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On failure the status is ERROR_LOADING and the method returns null.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                    // well within one day, so the playlist is read. A negative age, meaning a
                    // timestamp in the future, counts as stale whenever maxAgeMillisecs is above
                    // 0.
                    long ageMillisecs = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) &&
                        ((ageMillisecs < 0) ||
                         (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for a cancel, so it
                        // may receive a playlist whose load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, sets ERROR_SAVING and sends an error
        // broadcast without touching any file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the saving loader; with status SAVING, onDestroy leaves it
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            notifyUserPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory value is set first, so it is already current when a broadcast reads it.
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(
            SHARED_PREFERENCES, SHARED_PREFERENCES_MODE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit writes synchronously on the worker thread, so the static helpers see the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the playlist not loaded intent
     * Later, an activity can receive the intent and update
     */
    private void notifyUserPlaylistNotLoaded(String filename) {
        // Broadcast an Intent to indicate that the playlist could not be loaded.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status reported is the one loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the playlist loaded intent
     * Later, an activity can receive the intent and update
     */
    private void notifyUserPlaylistLoaded(String filename, Playlist playlist) {
        // Broadcast an Intent to indicate that the playlist has loaded.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the id is broadcast; receivers get the playlist itself from the static field
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the playlist expanded intent
     * Later, an activity can receive the intent and update
     */
    private void notifyUserPlaylistExpanded(Playlist playlist) {
        // Broadcast an Intent to indicate that the playlist has been expanded.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in notifyUserPlaylistLoaded, the field is replaced before the broadcast, so
            // receivers calling getCurrentPlaylist get the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the playlist saved intent
     * Later, an activity can receive the intent and update
     */
    private void notifyUserPlaylistSaved(String filename) {
        // Broadcast an Intent to indicate that the playlist has been saved.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error intent
     * Later, an activity can receive the intent and update
     */
    private void broadcastError(String source, String playlistId) {
        // Broadcast an Intent carrying the current status of the failed operation.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status is current, so each caller sets the failure status before
        // calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (source != null) {
            intent.putExtra(EXTRA_FILENAME, source);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
