/*
 * Background service that loads a saved playlist from a file, expands the current playlist with
 * tracks from string-array resources, and saves it back, reporting each outcome by local
 * broadcast. The intent's action picks the branch in onHandleIntent, which IntentService runs one
 * intent at a time on its worker thread. Cancel intents are caught earlier, in onStartCommand on
 * the main thread. The static loadedPlaylist links the steps: a load or expand sets it, and expand
 * and save read it. Each step goes through setStatus, which keeps the status in memory and in
 * shared preferences, where the static is* helpers read it.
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

public class Audio545188_PlaylistManager extends IntentService {

    /**
     * ACTION_PREFIX is a constant expression, so it is already set when the static fields below
     * read it through getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL_LOADING_OR_EXPANDING = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";

    /**
     * Name of the shared preferences file where setStatus stores the status under LAST_STATUS;
     * readStatus reads the same pair.
     */
    private static final String NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager";
    private static final String LAST_STATUS = "STATUS";

    /**
     * Volatile because the worker thread creates the loader and builder while onStartCommand and
     * onDestroy, on the main thread, cancel them. storage holds the loader for a load, or during a
     * save the loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Status last set by setStatus; broadcastError and broadcastPlaylistNotLoaded copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and other classes in the package can read
     * it through getLoadedPlaylist; a successful load or expand sets it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    
    public static String getActionPrefix(){ return ACTION_PREFIX; }

    public Audio545188_PlaylistManager() {
		super("Audio545188_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// The loader is skipped while saving because storage then holds the saver; a running or
		// pending load is marked cancelled, and a running or pending expand is cancelled.
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent handles queued intents one by one, so a cancel queued there would wait
        // behind the load or expand it targets; handling it here on the main thread flags the
        // worker at once.
        if(intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_OR_EXPANDING.equals(action)) {
                // The flag is checked after loadPlaylist returns and before an expand begins, so a
                // load that finishes anyway still reports CANCELLED_LOADING.
                cancelled = true;
                if(storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent matches no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * load, expand or save the playlist, and fire the matching broadcast
     */
	@Override
	protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default age limit is 86400000 ms, which is 24 hours. createLoadIntent sends 0,
            // which loadPlaylist treats as no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                // load the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel signals turns the result into CANCELLED_LOADING with an
                // error broadcast, even when a playlist was read. A null playlist with no cancel
                // becomes BROADCAST_PLAYLIST_NOT_LOADED, whose status extra tells NOT_FOUND, STALE
                // and ERROR_LOADING apart.
                if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // A null or empty filename fails at once with ERROR_LOADING; when it is null, the
                // error broadcast has no filename extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy of the static, so the checks and reads below use one playlist even if
            // setLoadedPlaylist changes the static meanwhile.
            final Playlist loadedPlaylist = Audio545188_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistToExpandId = loadedPlaylist.id;
            // Missing resource ids default to 0, and Resources.getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must pass all
            // four.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs the flag and a filename other than the empty string. A null
            // filename passes this test, and savePlaylist then ends in ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before expanding starts ends here, before anything is built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder starts from the loaded playlist's id and name and copies its
                    // description, artwork, author and category, then appends the four parallel
                    // arrays as tracks.
                    expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] names = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = loadedPlaylist.description;
                        expander.artwork = loadedPlaylist.artwork;
                        expander.author = loadedPlaylist.author;
                        expander.category = loadedPlaylist.category;
                        expandedPlaylist = expander.addTracks(files, names, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel from onStartCommand or onDestroy during addTracks takes precedence over any
            // built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpandId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the expanded playlist, the same one the broadcast
                // carries.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving runs after the expanded broadcast, so receivers get EXPANDED first and a
                // SAVED or error broadcast after it.
                if(saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistToExpandId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static playlist, which is the one last loaded or expanded; if there is
            // none, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
	}

    /**
     * load (deserialize) the given playlist
     * @param filename     filename of the playlist to load
     * @param maxAgeMillisecs     (optional) max age of the playlist, or 0 to always load
     * @return  Playlist or null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Each call puts a new loader in storage, so a cancel reaches the current load.
        storage = new Playlist.PlaylistLoader();
        if(storage != null) {
            try {
                // check the age of the saved file, only load if not too old
                final long currentTimeMillisecs = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    final long ageMillisecs = currentTimeMillisecs - storage.timestamp;
                    // A limit of 0 or less skips the check. A timestamp later than now gives a
                    // negative age and counts as STALE unless the limit is off.
                    if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        final Playlist playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for a cancel and sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * save (serialize) the given playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException each fall through to
        // ERROR_SAVING and an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The saver reuses storage, which is why onDestroy leaves storage alone while the
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if(storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch(final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * update status in preferences, and in memory copy
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus sees the new value once this method returns.
        SharedPreferences preferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(LAST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * fire BROADCAST_PLAYLIST_LOADED broadcast
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if(playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is set before sending, so receivers can fetch the playlist with
            // getLoadedPlaylist; the intent itself carries only the filename and id.
            loadedPlaylist = playlist;
            intent.putExtra(Audio545188_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio545188_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * fire BROADCAST_PLAYLIST_NOT_LOADED broadcast
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fire BROADCAST_PLAYLIST_EXPANDED broadcast
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if(expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the static is updated before the broadcast so receivers can read the
            // expanded playlist by its id.
            loadedPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * fire BROADCAST_PLAYLIST_SAVED broadcast
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fire BROADCAST_ERROR broadcast
     * @param filename    filename, or null
     * @param playlistId    playlist ID, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling here, so the extra names the reason,
        // for example CANCELLED_EXPANDING. A null filename or id is left out.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return  latest playlist that was loaded or expanded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param loadedPlaylist    latest playlist that was loaded or expanded
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio545188_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * @param context   context
     * @return  the status from preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(NAME, MODE_PRIVATE);
        if(preferences != null && preferences.contains(LAST_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; with no stored key the result is UNKNOWN.
            status = PlaylistStatus.valueOf(preferences.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context       context
     * @return  true if currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // These helpers read the stored status rather than a service field, so any ContextWrapper
        // can call them without a service instance; they report whatever status was written last.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context   context
     * @return  true if currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context   context
     * @return  true if currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * create Intent to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, so the file loads however old it
        // is.
        final Intent intent = new Intent(Audio545188_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio545188_PlaylistManager.class);
        intent.putExtra(Audio545188_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio545188_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
