/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome with local broadcasts whose actions start with
 * getActionPrefix(). Every status change goes through setStatus, which keeps it in a field and
 * commits it to private shared preferences so other components can poll it through readStatus and
 * the is... helpers. A successful load or expand stores its playlist in the static cachedPlaylist,
 * and EXPAND and SAVE work on that cached copy, so one of them or setCachedPlaylist must run
 * first. A CANCEL intent is acted on in onStartCommand on the main thread, where it sets a flag
 * and cancels the current loader and expander; the worker checks these after each step.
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

public class Audio545200_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; it stays UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, and volatile so the main-thread cancel path in
     * onStartCommand and onDestroy sees the one currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned only while handling EXPAND; LOAD also checks it, so a cancelled expander left from
     * an earlier EXPAND on this instance makes a later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true only by a CANCEL intent, and nothing in this class sets it back, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any onHandleIntent call; every result and error
     * broadcast goes through it, so they stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that it outlives the service instance, which is destroyed when its queue is empty;
     * LOAD and EXPAND write it, and EXPAND and SAVE read it.
     */
    private static Playlist cachedPlaylist;

    public Audio545200_PlaylistManager() {
        super("Audio545200_PlaylistManager");
    }

    /**
     * Incoming actions (action.LOAD, action.EXPAND, action.SAVE, action.CANCEL) and outgoing
     * broadcasts (broadcast.PLAYLIST_LOADED, broadcast.ERROR and others) are this prefix plus a
     * suffix, so senders and receivers must build the same concatenation.
     */
    public static String getActionPrefix() {
        return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.";
    }

    /**
     * Reads the value that setStatus last committed to the same preferences file, so the result
     * can come from an earlier run of the service; it returns UNKNOWN when the key is absent, and
     * a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((preferences != null)
                && (preferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True only for LOADING or EXPANDING, taken from the stored value rather than the field, so
     * components without a reference to the service can call it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status)) {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (PlaylistStatus.EXPANDING == status) {
            result = true;
        }
        return result;
    }

    /**
     * True only for SAVING or EXPANDING; EXPANDING counts here because an EXPAND intent can end
     * with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status)) {
            result = true;
        }
        return result;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the age check in
     * loadPlaylist, whereas a LOAD intent without this extra gets the 86400000 ms default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent
                = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio545200_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Attempt to load the specified playlist.
     * If a positive maximum age in milliseconds was specified and the saved
     * playlist is older than that age (or its age is negative), it is discarded.
     *
     * @param filename             the name of the file containing the playlist.
     * @param maxAgeInMilliseconds the maximum age in milliseconds (0 to ignore age).
     * @return the Playlist if one could be loaded, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is read before loading, so the age is measured against the
                // start of the load.
                final long nowInMilliseconds = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load that has not failed sets no status here; the status stays
                // LOADING, and onHandleIntent turns it into CANCELLED_LOADING.
                if ((!loader.isCancelled())
                        && (!loader.hasFailed())) {

                    final long ageInMilliseconds =
                            (nowInMilliseconds - loader.timestamp);

                    // Example with timestamp 1000 and now 5000, giving an age of 4000: a max age
                    // of 3000 gives STALE, 0 skips the check and gives FRESH, and a timestamp
                    // later than now (negative age) is STALE whenever the max age is positive.
                    if ((maxAgeInMilliseconds > 0)
                            && ((ageInMilliseconds < 0)
                            || (ageInMilliseconds > maxAgeInMilliseconds))) {
                        // The saved playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // On this path AudioService is notified of the playlist before it is
                        // returned; caching it and broadcasting PLAYLIST_LOADED are left to
                        // onHandleIntent.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, which happens when SAVE arrives before any load or expand, or a null or
        // empty filename, ends in ERROR_SAVING and an ERROR broadcast; the filename extra is added
        // only when it is not null.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist to be written; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that reads
                    // the status sees the final value.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns, which is before the broadcast that each caller sends next.
     */
    private void setStatus(PlaylistStatus status) {
        // Remember the new status.
        this.status = status;
        // Also store it as a preference
        // so that other components can read it.
        final SharedPreferences preferences =
                getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so each caller sets the failure status first, as
     * every call site here does; filename and playlistId are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS",
                this.status.name());
        if (filename != null) {
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist last stored by a successful LOAD or EXPAND or by setCachedPlaylist, or
     * null if none has been stored.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(final Playlist playlist) {
        // Cache the Playlist locally so that it can be expanded and saved later.
        cachedPlaylist = playlist;
    }

    //-------------------------------------
    // Service overrides.
    //-------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Be sure to cancel any pending operations.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isPending())
                || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && ((expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; CANCEL
        // reaches this method too but does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the filename is checked, so pollers see work started
                // even when it then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null)
                        || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Step 1: Load the playlist.
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeInMilliseconds);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING and caches nothing, even if loadPlaylist already returned
                    // a playlist and notified AudioService.
                    if (cancelled
                            || ((loader != null)
                            && (loader.isCancelled()))
                            || ((expander != null)
                            && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Inform listeners that the load failed.
                        // The status will already have been set inside loadPlaylist().
                        Intent loadErrorIntent = new Intent();
                        loadErrorIntent.setAction(
                                getActionPrefix()
                                        + "broadcast.PLAYLIST_NOT_LOADED");
                        loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why the load failed.
                        loadErrorIntent.putExtra(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS",
                                status.name());
                        loadErrorIntent.putExtra(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(loadErrorIntent);
                    } else {
                        // inform listeners that a Playlist has been loaded successfully
                        // using a PLAYLIST_LOADED broadcast
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is cached before the broadcast, so a receiver can fetch it
                        // at once with getCachedPlaylist.
                        setCachedPlaylist(playlist);
                        loadedIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                                filename);
                        loadedIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion uses the cached playlist; with none cached, the ERROR broadcast has
                // neither a filename nor a playlist id.
                final Playlist playlist = cachedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each of the four array ids defaults to 0 when its extra is missing, and
                    // getStringArray(0) throws Resources.NotFoundException, so senders must supply
                    // all four.
                    final int filesResourceId = intent.getIntExtra(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResourceId = intent.getIntExtra(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns saving off here; a null filename still reads
                    // the flag and then ends in ERROR_SAVING inside savePlaylist.
                    if ((!"".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // Step 1: Expand the playlist.
                    Playlist expandedPlaylist = null;
                    // Cancellation before the build returns early, leaving the cached playlist
                    // unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the cached id and name, copies description,
                            // author, category and artwork, and takes its tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResourceId);
                                final String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during build() wins over a null result, mirroring the order
                    // used for LOAD.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Order here: EXPANDED status, then AudioService, then the cache is
                        // replaced, then the broadcast; from now on the cache holds the expanded
                        // playlist, so a later SAVE writes that one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // inform listeners that the Playlist has been expanded using a broadcast.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCachedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // Step 2: If requested, save the expanded Playlist right away.
                        if (saveAfterExpanding) {
                            // Save the Playlist.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever is cached under the FILENAME extra; savePlaylist reports an error
                // when either is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
                savePlaylist(cachedPlaylist,
                        filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so CANCEL takes effect while an
     * earlier intent is still being handled in onHandleIntent; the flag and the loader and
     * expander states are what that handler checks.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, and for CANCEL it reaches
        // onHandleIntent only as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
