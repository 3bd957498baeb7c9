/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued request at a
 * time, with the intent action choosing the step. A successful load or expand stores its result in
 * the static sharedPlaylist, which expand and save then read, so one of those (or
 * setSharedPlaylist) has to come first. Every step records a PlaylistStatus both in a field and in
 * shared preferences, where readStatus and its helpers read it. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. Cancel is caught in onStartCommand
 * on the main thread, ahead of queued work, and the worker checks its flags after each step.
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

public class Audio545216_PlaylistManager extends IntentService {
	////////////////////////////////////////////////////////
	// Service action constants and bundle keys
	////////////////////////////////////////////////////////

	private static final String ACTION_PREFIX = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545216.PlaylistManager.";

	static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age in milliseconds for a loaded playlist; onHandleIntent falls back to 86400000
	 * (one day) when it is absent, and zero or a negative value accepts any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	////////////////////////////////////////////////////////
	// Service action result and status broadcast constants
	////////////////////////////////////////////////////////

	static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	////////////////////////////////////////////////////////
	// Action prefix accessor
	////////////////////////////////////////////////////////

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	////////////////////////////////////////////////////////
	// Local member fields
	////////////////////////////////////////////////////////

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the loader of the latest load or save and the builder of the latest expand; they are
	 * not cleared when the work ends, so onDestroy checks isPending or isRunning before
	 * cancelling.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and stays
	 * visible to getSharedPlaylist for as long as the process lives.
	 */
	private static Playlist sharedPlaylist;

	private static final String PREFERENCES_NAME =
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545216.PlaylistManager";

	private static final String STATUS_PREFERENCE = "STATUS";
	
	private LocalBroadcastManager broadcastManager;

	////////////////////////////////////////////////////////
	// Service Constructor and lifecycle methods
	////////////////////////////////////////////////////////

	public Audio545216_PlaylistManager() {
		super("Audio545216_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running load or expand task, unless a save is in progress.
		// The "cancelled" flag is left untouched here.
		//
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	    }
		// The builder is cancelled even while saving, since the SAVING guard above covers only
		// loadTask, which savePlaylist reuses for the save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	////////////////////////////////////////////////////////
	// Service request handler
	////////////////////////////////////////////////////////
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load; a null or empty name then overwrites it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					
					// cancelled is set by onStartCommand on another thread and never cleared in
					// this class, so after one cancel every later load in this instance ends in
					// CANCELLED_LOADING; the loader and builder flags also catch a cancel from
					// onDestroy.
					if (!cancelled &&
						(loadTask == null || !loadTask.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {

						if (result != null) {
							if (result != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep the result for later access via getSharedPlaylist.
								//
								sharedPlaylist = result;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

								// Broadcast an Intent indicating that loading the playlist 
								// has succeeded.
								//
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the reason loadPlaylist recorded, for example STALE when the
							// file was older than maxAgeMillis or NOT_FOUND when it was missing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							// Broadcast an Intent indicating that no playlist 
							// was loaded.
							//
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// A result loaded before the cancel is neither stored nor broadcast,
						// although loadPlaylist has already handed it to
						// AudioService.onPlaylistLoaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = sharedPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;

					// Resource ids of the string arrays that make up the track listing.
					//
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to the empty string, so the save flag is still
					// read and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					// The flag is checked once before building; a cancel that arrives during the
					// build is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					} else {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (expander != null) {
								// Each id is 0 when its extra is absent, and
								// Resources.getStringArray throws NotFoundException for an id it
								// cannot resolve.
								final String[] defaultFiles = res.getStringArray(filesId);
								final String[] defaultTitles = res.getStringArray(titlesId);
								final String[] defaultDescriptions = res.getStringArray(descriptionsId);
								final String[] defaultTrackTypes = res.getStringArray(trackTypesId);

								// Carry the state of the current playlist over to the builder.
								//
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;

								// build returns a new Playlist that replaces the local reference;
								// sharedPlaylist still points at the old one until the success
								// branch below.
								playlist = expander.
									addTracks(defaultFiles,
										defaultTitles,
										defaultDescriptions,
										defaultTrackTypes). 
									build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// The builder may have been cancelled from onStartCommand or onDestroy while
					// build ran, and that case wins over a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist, even though
						// sharedPlaylist is only replaced below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the result for later access via getSharedPlaylist.
							//
							sharedPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast an Intent indicating that expanding the playlist 
							// has succeeded.
							//
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so receivers see that first
						// and then either PLAYLIST_SAVED or an ERROR broadcast with ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With SAVING set, onDestroy leaves the save loader running; savePlaylist sets it
				// again once its input passes, and a null sharedPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread as soon as the intent arrives, while onHandleIntent may
			// still be busy with earlier work on the worker thread.
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Immediately mark the cancellation operation in a member field
				// and then set the status flags for the task that's running
				// to stop it.
				//
				cancelled = true;
					
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				// Let the service exit.
				//
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	////////////////////////////////////////////////////////
	// Client API for loading and saving playlists
	////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545216_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without failure or cancel and the file is
	 * young enough; otherwise it returns null with the status explaining why, except a cancel,
	 * which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {
			try {
				// Taken before load so the time spent loading does not count toward the playlist's
				// age.
				final long start = System.currentTimeMillis();

				loadTask.load(this, filename);

				if (!loadTask.isCancelled() &&
					!loadTask.hasFailed()) {
					// For example, start 1,000,000 and timestamp 900,000 give age 100,000, within
					// the one-day default of 86,400,000; a timestamp later than start gives a
					// negative age, which counts as stale unless maxAgeMillis is 0 or less.
					final long age = start - loadTask.timestamp;

					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillis <= 0 ||
						(age >= 0 && age <= maxAgeMillis)) {
						result = loadTask.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					} else {
						// Stale files are not read; null goes back and the caller broadcasts
						// PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loadTask.isCancelled()) {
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

	/**
	 * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED on
	 * success; a null playlist, a null or empty filename or an IOException all end in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
		String filename) {
		// Starts true and is cleared only after save returns, so each path that skips or aborts
		// the save reaches the error block below.
		boolean error = true;

		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask != null) {
				try {
					loadTask.save(this, filename);

					error = false;

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);

					// Broadcast an Intent indicating that saving the playlist 
					// has succeeded.
					//
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running; it gives UNKNOWN until setStatus has written once, and otherwise the last status
	 * written, including one left by an earlier run.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null &&
			prefs.contains(STATUS_PREFERENCE)) {
			final String statusStr =
				prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	// Keeps the status in memory and in shared preferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				// commit writes synchronously on the calling thread, so a readStatus right after
				// sees the new value; its boolean result is ignored.
				editor.commit();
			}
		}
	}

	// Broadcasts the current status as an error.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the status last passed to setStatus, so callers set the error status before
		// calling this; filename and id are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast an Intent indicating that loading/saving/expanding the playlist 
		// resulted in an error.
		//
		broadcastManager.sendBroadcast(broadcast);
	}
}
