/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome with a local broadcast that carries a filename, a playlist id
 * or a status name. A load reads a file through a PlaylistLoader and may reject the playlist as
 * stale. An expand builds a new playlist from the static lastPlaylist plus four string-array
 * resources and can then save it, and a save writes lastPlaylist. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, which the static status
 * checks read. Cancel requests skip the queue: onStartCommand flags the current loader and
 * builder, and onHandleIntent then ends with a cancelled status.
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
 * Loads, expands and saves playlists in the background and reports the results through local
 * broadcasts. This class deals with the management of a playlist - it doesn't play the playlist,
 * that's the {@link com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioService}'s job.
 * The last loaded or expanded playlist is kept in a static field of this class.
 * Reading and writing the playlist data is handled by a {@link Playlist.PlaylistLoader} instance.
 */
public class Audio545191_PlaylistManager extends IntentService {
    /**
     * Loader of the current load or save, replaced by a new instance on each one. It is volatile
     * because onStartCommand and onDestroy mark it cancelled from the main thread while the worker
     * thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current expand, also reached from the main thread so that a cancel can stop
     * it. It is only set once an expand gets as far as creating a builder.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request on the main thread and read by the worker. Only onStartCommand
     * assigns it, so once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest status, mirrored to preferences by setStatus. broadcastError and the not-loaded
     * broadcast send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance that stops between requests: a load and a later
     * expand or save, sent as separate requests, share it. Other classes read and replace it
     * through getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Used only when a load intent lacks the max-age extra; createLoadIntent always supplies 0.
     */
    private static final Long DEFAULT_MAX_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String preferenceName = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" + ".Audio545191.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";

    private static final String actionPrefix = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" + ".Audio545191.PlaylistManager.";
    private static final String extraPrefix = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" + ".PlaylistManager.";

    /**
     * Broadcast action sent when the playlist manager is unable to perform a requested
     * operation.
     */
    private static final String ERROR_SAVING_ACTION = actionPrefix + "broadcast.ERROR";
    /**
     * Sent when a load succeeds, with the filename and playlist id; the playlist itself is left in
     * lastPlaylist.
     */
    private static final String PLAYLIST_LOADED_ACTION = actionPrefix + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finds no usable playlist, with the status name giving the reason, such as
     * NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent after a successful expand, carrying only the new playlist's id.
     */
    private static final String PLAYLIST_EXPANDED_ACTION = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = actionPrefix + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    private static final String LOAD_ACTION = actionPrefix + "action.LOAD";
    private static final String EXPAND_ACTION = actionPrefix + "action.EXPAND";
    private static final String SAVE_ACTION = actionPrefix + "action.SAVE";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still running.
     */
    private static final String CANCEL_ACTION = actionPrefix + "action.CANCEL";

    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * These resource ids name the string arrays of files, titles, descriptions and track types
     * read during an expand. All four must be supplied, since a missing extra gives 0 and
     * Resources.getStringArray throws for that id.
     */
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only if the expand produces a playlist and the filename extra is not the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    /**
     * Builds a load request. The max age of 0 turns off the staleness check in loadPlaylist, so a
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio545191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers outside this class match the broadcast and request actions, which all start
     * with this prefix.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Reads the status stored by setStatus, so it works from any component, not only from the
     * running service. With no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF_NAME)) {
                String name = preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(name);
            }
        }
        return playlistStatus;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Like the two checks below, this goes through readStatus, so it reflects the last status any
     * service instance stored, even after that instance has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio545191_PlaylistManager() {
        // The name passed to IntentService is the name of its worker thread.
        super("Audio545191_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that onHandleIntent, which only runs after onCreate, can send
        // broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that is still in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))  {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending() == true))  {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; the cancelled flag set in onStartCommand is checked
        // between the steps so that a cancelled request stops early.
        if (intent != null) {
            final String action = intent.getAction();
            // Set only by an expand that asks to save; the save then runs after the expanded
            // broadcast.
            boolean doSave = false;
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day. For example, a loader.timestamp two days
                // old gives an age of 172800000 ms, which is above 86400000, so the load ends as
                // STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING through
                // broadcastError.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded. The expander is checked too because a cancel flags
                    // both.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver can fetch the
                            // playlist with getLastPlaylist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status was set inside loadPlaylist and tells the receiver why nothing
                        // was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local hides the static field of the same name, which is why the new
                // playlist is stored through the class name further down. With no last playlist
                // the request ends in ERROR_EXPANDING without a playlist id.
                Playlist lastPlaylist = getLastPlaylist();
                String lastPlaylistId = null;
                if (lastPlaylist != null) {
                    lastPlaylistId = lastPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and the later save then reports
                    // ERROR_SAVING.
                    doSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the builder exists ends the request here, and
                    // no save is attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else {
                        if (lastPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the last playlist's id and name, and is kept
                                // in the field so that a cancel can reach it while tracks are
                                // added.
                                expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the description, author, artwork
                                    // and category of the playlist it grows from.
                                    expander.description = lastPlaylist.description;
                                    expander.author = lastPlaylist.author;
                                    expander.artwork = lastPlaylist.artwork;
                                    expander.category = lastPlaylist.category;
                                    playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }
                }
                // A cancel that reached the builder during the expand wins over any playlist it
                // returned.
                if (lastPlaylist != null && expander != null && expander.isCancelled() == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                } else if (playlist != null) {
                    // Make sure the AudioService knows about it, and write a broadcast
                    // message to let any interested activities know about it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist before lastPlaylist
                    // is replaced with it below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static here means that a later SAVE request writes the
                        // expanded playlist.
                        Audio545191_PlaylistManager.lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so receivers hear of the new
                    // playlist before PLAYLIST_SAVED or a save error.
                    if (doSave) {
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                }
            } else if (SAVE_ACTION.equals((action))) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static lastPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called only from the worker thread. commit writes before returning, so readStatus in other
     * components already sees the new status when the following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The single error broadcast used for every failure and cancellation of a load, expand or
     * save. Receivers tell these apart by the status name, and the filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String lastPlaylistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(ERROR_SAVING_ACTION);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (lastPlaylistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the playlist
     * passes the age check; otherwise it returns null. The status is then NOT_FOUND, STALE or
     * ERROR_LOADING, while a cancel alone leaves it at LOADING for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() == false && loader.hasFailed() == false) {
                    long playlistAge = now - loader.timestamp;
                    // A negative age means the timestamp is in the future, and it counts as stale
                    // too; for example, with maxAge 86400000 an age of -5000 gives STALE. A maxAge
                    // of 0 or less skips both tests.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING without writing
     * anything. Setting SAVING first is what stops onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    if (false) {
                        throw new IOException();
                    }
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e ) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before it is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // Runs on the main thread while onHandleIntent may be in the middle of a request.
                // The worker checks this flag, the loader state and the builder.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
