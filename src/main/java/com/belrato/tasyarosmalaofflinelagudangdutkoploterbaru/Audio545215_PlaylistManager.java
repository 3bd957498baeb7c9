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
 * Runs load, expand and save requests one at a time on a single worker thread, so at most one of
 * them is in progress; only a cancel request is acted on at once, in onStartCommand.
 */
public class Audio545215_PlaylistManager extends IntentService {

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	 public Audio545215_PlaylistManager() {
			super("Audio545215_PlaylistManager");
		}
	 
	// Intent actions.
		private static final String ACTION_PREFIX = 
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.action.";
		/**
		 * Every action shares ACTION_PREFIX, which is the same string getActionPrefix() returns
		 * followed by "action."; changing one without the other breaks callers that match on the
		 * prefix.
		 */
		private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
		private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
		private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
		private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

		// Extras.
		private static final String EXTRA_PREFIX =
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.";
		// A filename for an uexpanded or partially expanded playlist.
		public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		// Max age for deciding if a saved playlist is fresh or stale.
		private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		// A playlist ID so that the UI can determine if a completed playlist needs to be reloaded.
		public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		// IDs for string arrays containing playlist data.
		// See Playlist.PlaylistBuilder#addTracks(String[], String[], String[], String[]).
		private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		/**
		 * Each resource ID defaults to 0 when absent, and getStringArray(0) throws, so an expand
		 * request must carry all four IDs.
		 */
		private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		// If set to "true", the specified playlist will be saved to the specified file after expansion.
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		// A status from PlaylistStatus included as an extra in error events.
		private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

		// Local broadcast intents (used with LocalBroadcastManager).
		private static final String BROADCAST_PREFIX =
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.broadcast.";
		/**
		 * The broadcast names share the getActionPrefix() string followed by "broadcast.", so
		 * receivers can match every manager event by that prefix.
		 */
		private static final String ACTION_PLAYLIST_LOADED = 
				BROADCAST_PREFIX + "PLAYLIST_LOADED";
		private static final String ACTION_PLAYLIST_NOT_LOADED = 
				BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		private static final String ACTION_PLAYLIST_EXPANDED =
				BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

		// Shared preferences.
		private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager";
		/**
		 * The stored value is a PlaylistStatus name, and readStatus() turns it back with
		 * valueOf(), so renaming an enum constant makes an old stored value throw on read.
		 */
		private static final String KEY_STATUS = "STATUS";
	 
		/**
		 * Kept in memory for the error broadcasts and mirrored to shared preferences by
		 * setStatus(), which lets other components read it through readStatus() without binding to
		 * the service.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A broadcaster used to report loading and expansion completion.
		private LocalBroadcastManager broadcaster;
		// Helpers doing the current file and expansion work, kept in fields so that
		// cancellation requests can reach them.
		private volatile Playlist.PlaylistLoader playlistStore;
		private volatile Playlist.PlaylistBuilder playlistExpander;
		private volatile boolean cancelRequested;
		/**
		 * Static, so the playlist outlives this service instance and stays readable after the
		 * service stops; it is set from several places and holds whichever playlist was set last.
		 */
		private static Playlist currentPlaylist;
		
		/**
		 * Builds an intent to load a playlist from the specified file, without a maximum age.
		 * 
		 * @param context
		 * @param filename
		 */
		static Intent createLoadIntent(final Context context, final String filename) {
			final Intent intent = new Intent(ACTION_LOAD, null, context,
					Audio545215_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// 0 means no age limit, and it overrides the 24-hour default that onHandleIntent()
			// applies when the extra is absent.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		} // End of createLoadIntent()
		
		/**
		 * Loads a playlist from a file, optionally comparing the playlist's time stamp with
		 * the current System time.
		 *
		 * @param filename The name of the playlist file.
		 * @param maxAgeMillis The maximum allowable age of the playlist, in milliseconds, or 0
		 *        for no limit. If this limit is exceeded, the playlist is not loaded.
		 * @return The loaded playlist, or null if it is stale, cancelled or could not be loaded.
		 */
		private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
			Playlist playlist = null;

			playlistStore = new Playlist.PlaylistLoader();
			if (playlistStore == null) {
				return playlist;
			}
			try {
				// The time is taken before the file is read, so time spent loading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return playlist;
				}
				final long fileAge = now - playlistStore.timestamp;
				// A timestamp in the future (negative age) is treated as stale too. For example,
				// with maxAgeMillis 86400000, a file written 25 hours ago has an age of 90000000
				// and is rejected.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only reached for a fresh playlist; stale, cancelled or failed loads never notify
				// AudioService.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// Still null after a cancelled load; in that case the status stays LOADING.
			return playlist;
		}
		
		/**
		 * Reads the PlaylistManager status stored in shared preferences.
		 *
		 * @param wrappedApp The Context used to access the shared preferences.
		 *
		 * @return {@code PlaylistStatus} (defaults to {@code PlaylistStatus.UNKNOWN})
		 */
		static PlaylistStatus readStatus(final ContextWrapper wrappedApp) {
			PlaylistStatus restoredStatus = PlaylistStatus.UNKNOWN;
			// Restore the status from shared preferences.
			final SharedPreferences prefs =
					wrappedApp.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains(KEY_STATUS)) {
				// The stored name is passed straight to valueOf(), so a name that matches no
				// constant throws IllegalArgumentException instead of falling back to UNKNOWN.
				restoredStatus = PlaylistStatus.valueOf(
						prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			return restoredStatus;
		} // End of readStatus()
		
		/**
		 * Returns the common prefix of the action and broadcast names used by PlaylistManager.
		 *
		 * @return
		 */
		public static String getActionPrefix() {
			return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.";
		} // End of getActionPrefix()
		
		/**
		 * Sets the current playlist.
		 *
		 * @param playlist A Playlist to be cached for later access.
		 */
		static void setCurrentPlaylist(final Playlist playlist) {
			currentPlaylist = playlist;	
		}
		
		/**
		 * Saves a playlist to the specified file and broadcasts the result.
		 *
		 * @param playlist The playlist to save.
		 * @param filename The name of the file to save the playlist to.
		 */
		private void savePlaylist(final Playlist playlist, final String filename) {
			// A null playlist, or a null or empty filename, skips the save and falls through to
			// the ERROR_SAVING broadcast.
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore == null) {
					return;
				}
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// Returning here keeps a successful save from also reaching the error path
					// below.
					return;
				} catch (IOException e) { e.printStackTrace(); }
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		/**
		 * Sets the PlaylistManager status to the specified value and stores the latter in
		 * shared preferences.
		 * 
		 * @param newStatus The current processing status.
		 */
		private void setStatus(final PlaylistStatus newStatus) {
			status = newStatus;
			// Store the status in shared preferences.
			final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(KEY_STATUS, newStatus.name());
					// commit() writes synchronously, so the new status is visible to readStatus()
					// callers as soon as this returns.
					editor.commit();
				}
			}
		}
		
		/**
		 * Sends an error broadcast with appropriate extras.
		 *
		 * @param filename The name or absolute path of the file concerned, or null.
		 * @param playlistId The ID of the playlist concerned, or null.
		 */
		private void broadcastError(final String filename, final String playlistId) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// status is read at send time, so callers set the error status first and broadcast
			// afterwards.
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcaster.sendBroadcast(intent);
		}

				
		/**
		 * Returns the current playlist.
		 *
		 * @return {@code Playlist}
		 */
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		/**
		 * Reads the stored PlaylistManager status and tells whether it is expanding a playlist.
		 * 
		 * @param wrappedApp The Context used to access the shared preferences.
		 *
		 * @return {@code true} if the stored status is EXPANDING
		 */
		static boolean isExpanding(final ContextWrapper wrappedApp) {
			return readStatus(wrappedApp) == PlaylistStatus.EXPANDING;
		}
		
		/**
		 * Reads the stored PlaylistManager status and tells whether it is loading or
		 * expanding a playlist.
		 * 
		 * @param wrappedApp The Context used to access the shared preferences.
		 *
		 * @return {@code true} if the stored status is LOADING or EXPANDING
		 */
		static boolean isLoadingOrExpanding(final ContextWrapper wrappedApp) {
			final PlaylistStatus peekStatus = readStatus(wrappedApp);
			return (peekStatus == PlaylistStatus.LOADING || peekStatus == PlaylistStatus.EXPANDING);
		}
		
		/**
		 * Reads the stored PlaylistManager status and tells whether it is saving or
		 * expanding a playlist.
		 * 
		 * @param wrappedApp The Context used to access the shared preferences.
		 *
		 * @return {@code true} if the stored status is SAVING or EXPANDING
		 */
		static boolean isSavingOrExpanding(final ContextWrapper wrappedApp) {
			final PlaylistStatus peekStatus = readStatus(wrappedApp);
			return (peekStatus == PlaylistStatus.SAVING || peekStatus == PlaylistStatus.EXPANDING);
		}
		
		// Called when the PlaylistManager Service is created.
		@Override
		public void onCreate() {
			super.onCreate();
			// Create and save a broadcaster to report events.
			broadcaster = LocalBroadcastManager.getInstance(this);
		}	
		
		// Called when the PlaylistManager Service is destroyed.
		@Override
		public void onDestroy() {
			// Cancel any active playlist loading; saving is left to finish.
			if (status != PlaylistStatus.SAVING) {
				// A save that is in progress is left to finish, so a stored file is not cut off
				// partway.
				if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
					// If the playlistStore is running or pending, ask it to stop.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
				// If the playlistExpander is running or pending, ask it to stop.
				playlistExpander.cancel();
			}
			super.onDestroy();
		} // End onDestroy()
		
		
		/**
		 * Handles load, expand and save requests on the worker thread and broadcasts the results.
		 *
		 * @param intent The request.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					// LOADING is stored before the filename is checked, so even a rejected request
					// overwrites the previous status.
					setStatus(PlaylistStatus.LOADING);
					final String paramFilename = intent.getStringExtra(EXTRA_FILENAME);
					// If no max age is specified, default to 24 hours.
					final long defaultMaxAgeMillis = 86400000L;
					final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
					// If the filename is empty or null, stop and report the error.
					if (paramFilename == null || "".equals(paramFilename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(paramFilename, null);
						return;
					}
					// Attempt to load the specified playlist.
					final Playlist playlist = loadPlaylist(paramFilename, maxAgeMillis);
					// A cancel from onStartCommand may arrive while loading, so the result is
					// reported as cancelled, not loaded, whenever either helper or the flag shows
					// a cancel.
					if (!cancelRequested && (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(ACTION_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the playlist in a static field so that it can be picked up
								// without reloading it.
								currentPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, paramFilename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(resultIntent);
							}
						} else {
							// The status extra lets the receiver tell a stale file apart from a
							// missing or unreadable one.
							final Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, paramFilename);
							broadcaster.sendBroadcast(errorIntent);
						} // /Loading successful
					} else { // Cancellation is the only possible error here, but report an error anyway.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(paramFilename, null);
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// An expansion operation depends on a loaded, presumably unexpanded, playlist.
					final Playlist playlist = currentPlaylist;
					if (playlist != null) {
						final String playlistId = playlist.id;

						// Extract the arrays containing data for all playlists and sub-playlists.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						boolean saveAfterExpanding = false;
						// A null filename passes this check, so saving can still be requested;
						// savePlaylist() then rejects the null and reports ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
						
						Playlist expandedPlaylist = null;
						// cancelRequested is never reset on this instance, so once it is set,
						// every later expand request on the same instance is refused.
						if (cancelRequested) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else if (playlist != null){
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander =
										new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
											resources.getStringArray(trackTypesResId);
									// Copy the top-level attributes of the currently loaded playlist.
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.artwork= playlist.artwork;
									playlistExpander.category = playlist.category;
									// Expand the playlist.
									expandedPlaylist = playlistExpander
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						// Checking for a cancel first matters because a cancelled expansion may
						// still have returned a playlist, which must not be published.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast goes out, so a receiver calling
								// getCurrentPlaylist() gets the expanded playlist.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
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
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancel work is already done in onStartCommand; nothing is left to do once
					// the request reaches the worker thread.
					return;
				}
			}
		} // End of onHandleIntent()
		
		/**
		 * Handles cancel requests at once, before queued requests reach onHandleIntent().
		 * 
		 */
		@Override
		public int onStartCommand(final Intent intent, final int flags, final int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					// Sets flags that the worker thread reads. onHandleIntent() runs one request
					// at a time, so a cancel could otherwise wait behind the very request it is
					// meant to stop.
					cancelRequested = true;
					if (playlistStore != null) {
						playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					// Cancel processing.
					stopSelf();
				}
			}
			// The superclass call still queues the intent, so a cancel request also reaches
			// onHandleIntent().
			return super.onStartCommand(intent, flags, startId);
		}

	} // End of PlaylistManager class
