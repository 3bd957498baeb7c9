/*
 * Runs playlist work off the main thread as an IntentService, one queued intent at a time: loading
 * a playlist file, expanding the last loaded playlist with tracks from string-array resources, and
 * saving it back to a file. Each step records its progress in a status that is both kept in a
 * field and persisted to private shared preferences, so other components can read it through the
 * static status helpers without binding to the service. Results go out as local broadcasts whose
 * action is the action prefix plus a broadcast suffix. The static lastPlaylist links the steps: a
 * successful load or expand stores it, and expand and save read it, so a load must finish before
 * either of them has anything to work on. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the instance and cancels the task objects shared through volatile
 * fields while the worker may still be running.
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

public class Audio545187_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns this same literal, and with its trailing dot removed it also names
     * the preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Suffixes that are appended to ACTION_PREFIX, so receivers must register for the full
     * combined string, not for these values alone.
     */
    private static final String BROADCAST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, which lacks the Audio545187 segment found in the action
     * prefix.
     */
    private static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.";
    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy cancel them on the main
     * thread while onHandleIntent uses them on the worker thread; savePlaylist also reuses
     * loadTask for writing.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets this flag and nothing clears it, so every later intent handled by
     * this instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; it is written by a successful load or expand
     * and by setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    public Audio545187_PlaylistManager() {
        super("Audio545187_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.";
    }

    /**
     * A max age of 0 switches off the age check in loadPlaylist, whereas a load intent without
     * this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio545187_PlaylistManager.class);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is always written from
     * status.name() in setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (null != sprefs) {
            if (sprefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sprefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancellation, failure, a stale file, a missing file or an IO error, and sets
     * a matching status that onHandleIntent later puts in its broadcast. For example, with
     * maxAgeMillis 86400000 and a file timestamp two days old, the age is 172800000, which is over
     * the limit, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (null != loadTask) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                // A failed load only sets the status here; the next condition then skips reading
                // the playlist.
                if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = now - loadTask.timestamp;
                    if (maxAgeMillis > 0) {
                        // A negative age, meaning the file timestamp is later than now, is treated
                        // as stale as well.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loadTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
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

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist stores its writer in loadTask, so while the status is SAVING the task is
        // left alone.
        if (this.status != PlaylistStatus.SAVING) {
            // Cancel loading if current status isn't SAVING
            if (null != this.loadTask && (this.loadTask.isPending() || this.loadTask.isRunning())) {
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != this.expandTask && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loadTask) {
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expandTask) {
                    this.expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // A null or empty name fails right away with ERROR_LOADING; when the name is null,
                // the error broadcast carries no file name extra.
                if (null != fileName && !"".equals(fileName)) {
                    playlist = this.loadPlaylist(fileName, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                // Any of the three cancellation signals turns the result into CANCELLED_LOADING,
                // even when a playlist was read.
                if (!this.cancelled && (null == this.loadTask || !this.loadTask.isCancelled()) && (null == this.expandTask || !this.expandTask.isCancelled())) {
            		// The NOT_LOADED broadcast carries the status (STALE, NOT_FOUND, ERROR_LOADING
            		// and so on) so receivers can tell why there is no playlist.
            		if (playlist == null) {
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(ACTION_PREFIX + BROADCAST_NOT_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
	                    broadcast.putExtra(EXTRA_FILE_NAME, fileName);
	                    broadcastManager.sendBroadcast(broadcast);
            			return;
            		}

                    	if (null != playlist) {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(ACTION_PREFIX + BROADCAST_LOADED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // lastPlaylist is set before the broadcast goes out, so a receiver
		                    // that calls getLastPlaylist gets the new playlist.
		                    lastPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_FILE_NAME, fileName);
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);
                    	}
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // The static is copied into a local so a concurrent setLastPlaylist cannot change
                // the source partway through the expansion.
                final Playlist loadedPl = lastPlaylist;
                if (null != loadedPl) {
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPl.id);
                        return;
                    } else {
                        final Resources r = this.getResources();
                        if (null != r) {
                            this.expandTask = new Playlist.PlaylistBuilder(loadedPl.id, loadedPl.name);
                            if (null != this.expandTask) {
                                // All four extras must be valid string-array resource ids; 0 is
                                // not a valid resource id, and getStringArray throws
                                // Resources.NotFoundException for it.
                                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Metadata is carried over from the loaded playlist, because the
                                // expander is given only the id and name.
                                expandTask.description = loadedPl.description;
                                expandTask.author = loadedPl.author;
                                expandTask.artwork = loadedPl.artwork;
                                expandTask.category = loadedPl.category;
                                // The built playlist keeps the loaded playlist's id and name, so
                                // the EXPANDED broadcast reports the same id as before.
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build still wins, and the built playlist is
                    // dropped.
                    if (null != this.expandTask && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPl.id);
                        return;
                    }
                    if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(ACTION_PREFIX + BROADCAST_EXPANDED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    lastPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);
                        }

                        final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                        // A missing file name passes this check as null, and savePlaylist then
                        // reports ERROR_SAVING.
                        if (!"".equals(fileName) && saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, loadedPl.id);
                    }
                } else {
                    // Expanding needs an earlier successful load or a setLastPlaylist call.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saves whatever lastPlaylist holds, which is the expanded playlist if an
                // expansion ran after the load.
                final Playlist loadedPl = lastPlaylist;

                savePlaylist(loadedPl, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller calls setStatus before this method.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (null != fileName) {
            broadcast.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sprefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (null != sprefs) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The playlist is wrapped in a new loader and stored in loadTask, so onDestroy finds it while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playList, String fileName) {
        if (null == playList || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loadTask = new Playlist.PlaylistLoader(playList);
        if (null == this.loadTask) {
            return;
        }
        try {
            this.loadTask.save(this, fileName);
            // SAVED is recorded before the broadcast, so receivers that query getStatus see the
            // finished state.
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILE_NAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

}
