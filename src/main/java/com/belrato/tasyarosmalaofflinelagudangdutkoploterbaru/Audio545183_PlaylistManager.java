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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audio545183_PlaylistManager
		extends IntentService {

// ------------------------------------------------------------------------
// PUBLIC STATIC CONSTANTS
// ------------------------------------------------------------------------

	public static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.";
	/**
	 * Extras use a prefix distinct from ACTION_PREFIX, so extra keys never collide with action
	 * names.
	 */
	public static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.";
	// receive intent-actions
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	// intent extras
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// broadcast intent-actions
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR =
			BROADCAST_PREFIX + "ERROR";

// ------------------------------------------------------------------------
// PRIVATE STATIC FIELDS
// ------------------------------------------------------------------------

	private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static Playlist currentPlaylist = null;

// ------------------------------------------------------------------------
// STATIC METHODS
// ------------------------------------------------------------------------

	/**
	 * Creates a new Intent to trigger this service with the
	 * {@link #ACTION_LOAD} action for the given file, without an age check.
	 *
	 * @param context  The context from which the method is called.
	 * @param filename The name of the playlist file to load.
	 * @return A fresh Intent, pre-configured for a LOAD operation,
	 * ready to start
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio545183_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; without this extra, onHandleIntent falls
		// back to a one-day limit.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age check
		return i;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Kept in a field so a cancel request arriving on the main thread can reach the loader that
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

// ------------------------------------------------------------------------
// HELPER METHODS
// ------------------------------------------------------------------------

	/**
	 * Attempts to load the playlist from the named file.
	 *
	 * @param filename   Name of the playlist file.
	 * @param maxAgeMsec Maximum age in milliseconds; if positive, a file
	 *                   that is older (or dated in the future) is reported
	 *                   as stale and not loaded. Zero or negative values
	 *                   disable the age check.
	 * @return The loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMsec) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older than it is.
				long nowMsec = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without setting a status, so the caller
				// decides between CANCELLED_LOADING and NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) return result;
				// Example: a file modified 90,000,000 ms ago with maxAgeMsec 86,400,000 gives
				// diffMsec 90,000,000, which is over the limit, so it is stale. A negative
				// difference means a future timestamp and counts as stale too.
				long diffMsec = nowMsec - loader.timestamp;
				if (maxAgeMsec > 0 && (diffMsec < 0 || diffMsec > maxAgeMsec)) {
					// file is older than maxAge
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist before the LOADED broadcast goes out
				// from onHandleIntent.
				AudioService.onPlaylistLoaded(result);

			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the last operation's status from the shared preferences.
	 *
	 * @return The last operation's status, or PlaylistStatus.UNKNOWN if none
	 * has been stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name does not match any
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * The prefix of all actions handled and broadcast by this service.
	 *
	 * @return {@link #ACTION_PREFIX}
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio545183_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the given playlist to the named file and broadcasts
	 * {@link #ACTION_PLAYLIST_SAVED} on success or {@link #ACTION_ERROR}
	 * on failure.
	 *
	 * @param playlist The playlist to save.
	 * @param filename Name of the target file; must not be null or empty.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename still reaches broadcastError, which leaves out the filename
		// extra when it is null.
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, so a cancel or onDestroy during the save targets
			// this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status is written to the field for this instance and to shared preferences for the
	 * static isXxx queries. commit() is synchronous, so a reader on another thread sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, so callers set the error status
		// before broadcasting.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

// ------------------------------------------------------------------------
// CONSTRUCTORS
// ------------------------------------------------------------------------

	public Audio545183_PlaylistManager() {
		// The string names the worker thread of the IntentService.
		super("Audio545183_PlaylistManager");
	}

// ------------------------------------------------------------------------
// STATIC METHODS
// ------------------------------------------------------------------------

	/**
	 * Returns the playlist currently set as the current playlist.
	 *
	 * @return The playlist currently set as the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Answers if the playlist is currently expanding.
	 *
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio545183_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Answers if the playlist is currently loading or expanding.
	 *
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio545183_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Answers if the playlist is currently saving or expanding.
	 *
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio545183_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

// ------------------------------------------------------------------------
// INSTANCE METHODS
// ------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut off halfway. Only loading is
		// cancelled.
		if (status == PlaylistStatus.SAVING) {
			// don't interrupt while saving
		} else if (loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				// The loader state is set directly; the loader is expected to check it and stop.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and
	 * {@link #ACTION_SAVE} requests on the worker thread and broadcasts
	 * the results.
	 *
	 * @param intent The value passed to {@link Context#startService}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String resName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is one day (86,400,000 ms).
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				if (resName == null || "".equals(resName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(resName, null);
				} else {
					Playlist result =
							loadPlaylist(resName, maxAgeMilliSecs);
					// Any cancel flag counts, including one set by onStartCommand while
					// loadPlaylist was running.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(resName, null);
					} else if (result != null) {
						if (result != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = result;
							i.putExtra(EXTRA_FILENAME, resName);
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						if (status == PlaylistStatus.LOADING) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, resName);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					// The id is captured before expanding because currentPlaylist is replaced on
					// success.
					String currentPlaylistId = currentPlaylist.id;
					// A missing extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int rawTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int rawDescrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int rawTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean doSave = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(rawFilesResId);
								String[] titles = res.getStringArray(rawTitlesResId);
								String[] descrs = res.getStringArray(rawDescrsResId);
								String[] types = res.getStringArray(rawTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.category = currentPlaylist.category;
								result = expander.addTracks(files, titles,
										descrs, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if(result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist;
							// currentPlaylist is swapped for the expanded one just below.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(i);
							}
							// Saving happens after the EXPANDED broadcast, so listeners learn of
							// the expansion even if the save then fails.
							if (doSave) {
								savePlaylist(result, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * If the intent is an {@link #ACTION_CANCEL} request, cancels the
	 * current load/expand operation and stops the service before passing
	 * the intent on to the superclass.
	 *
	 * @param intent The intent passed to startService.
	 * @param flags Additional data about this startService request.
	 * @param startId A unique integer representing this specific request to start.
	 * @return The value returned by the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running job finished. The cancelled flag is never reset for the life of
			// this instance.
			if (ACTION_CANCEL.equals(action)) {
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
		// The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
