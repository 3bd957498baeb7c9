/*
 * Runs playlist work on a background worker in response to intents: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file. Every phase
 * change goes through setStatus, which keeps the status in a field and in shared preferences so
 * that static helpers such as isLoading can read it from any Context. Results go out as local
 * broadcasts. The static currentPlaylist links the steps: a successful load or expand sets it, and
 * a later expand or save reads it, so a load or a setCurrentPlaylist call has to come before
 * either. A cancel intent is handled on the main thread and raises flags that the worker checks
 * after its load or build returns.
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

public class Audio545194_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is built on this prefix, which getActionPrefix also
	 * returns.
	 */
	public static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545194.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_LOAD_OR_SAVE = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
	public static final String EXTRA_VALUE_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_VALUE_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_VALUE_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_VALUE_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_VALUE_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_VALUE_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_VALUE_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_VALUE_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_VALUE_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Holds just one string, the status enum name, under PREFS_KEY_STATUS; getStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545194.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread change its state while the
	 * worker thread uses it; savePlaylist swaps in a new loader so that cancels reach a running
	 * save as well.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Both broadcastPlaylistNotLoaded and broadcastError copy this into EXTRA_VALUE_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent; read after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Gives UNKNOWN when the key is absent; otherwise valueOf turns the stored name back into the
	 * enum, which matches what setStatus writes with name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio545194_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audio545194_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast method runs, since each one sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isRunning() || fileStore.isPending())
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        // The expander is cancelled whatever the status is, even during a save.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
				cancelled = true;
				// asks a running read or write to stop
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent also gets queued here, but it matches no branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_VALUE_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_VALUE_MAX_AGE, 86400000L);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel check runs after loading because a cancel can arrive during the
					// read, and CANCELLED_LOADING then replaces whatever status loadPlaylist set.
					if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status sent here may be STALE, NOT_FOUND or ERROR_LOADING, depending
						// on what loadPlaylist found.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// The default is 0, and 0 is never a valid resource ID, so all four extras have to
				// be supplied or getStringArray throws.
				int filesResId = intent.getIntExtra(EXTRA_VALUE_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_VALUE_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_VALUE_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_VALUE_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_VALUE_FILENAME);
				// A missing filename still counts as a save request, since null is not "", so
				// savePlaylist is called and reports ERROR_SAVING; only an empty string turns the
				// save off.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_VALUE_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The new builder keeps the current playlist's id and name and copies its
						// other metadata below.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						if (expander != null) {
							String[] filePaths = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);

							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;
							expandedPlaylist = expander.addTracks( filePaths, titles, descriptions, types ).build();
						}
					}
				}

				// A cancel sent during the build calls expander.cancel, and this check catches it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The service and receivers are both given the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    // The save runs after the expanded broadcast, and it moves the status on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    	savePlaylist( expandedPlaylist, filename );
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_VALUE_FILENAME);

				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
		}
	}

	/**
	 * The time is read before load so the read's own duration doesn't count toward age. For
	 * example, with maxAgeMillisecs 86400000 and a file stamped two days ago, age is 172800000,
	 * which is too old, so the status becomes STALE and null is returned. A future timestamp gives
	 * a negative age and is also stale, while maxAgeMillisecs 0 turns the check off.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A failed load never reads; a cancelled one leaves the status at LOADING for the
				// caller to replace.
				if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A missing playlist or filename fails at once with an error broadcast, and nothing is
	 * written.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null)
				return;

			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously on the worker, so getStatus in other components sees each
	 * transition as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null)
			return;

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the send, so receivers that call getCurrentPlaylist get
		// this playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_VALUE_FILENAME, filename);
		broadcast.putExtra(EXTRA_VALUE_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
			return;

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Same ordering as for a load: the expanded playlist becomes current before receivers are
		// told.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_VALUE_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_VALUE_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_VALUE_STATUS, status.name());
		broadcast.putExtra(EXTRA_VALUE_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_VALUE_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_VALUE_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_VALUE_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, and likewise as saving in isSaving.
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio545194_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio545194_PlaylistManager.class);
		intent.putExtra(Audio545194_PlaylistManager.EXTRA_VALUE_FILENAME, filename);
		intent.putExtra(Audio545194_PlaylistManager.EXTRA_VALUE_MAX_AGE, 0L);
		return intent;
	}

}
