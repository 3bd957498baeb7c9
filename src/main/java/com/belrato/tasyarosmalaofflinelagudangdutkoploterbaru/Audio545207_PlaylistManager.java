/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist to a file. Results and failures go out as local broadcasts whose extras carry the
 * filename, playlist id and status name. The static currentPlaylist holds the playlist that a LOAD
 * or EXPAND produced, and a later EXPAND or SAVE reads it. Each status change is also committed to
 * shared preferences, so readStatus can report progress without holding the service. A CANCEL
 * intent is acted on in onStartCommand, before it joins the job queue.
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

/**
 * Background service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio545207_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
	/**
	 * Name of the preferences file that both setStatus and readStatus use, so they must keep this
	 * same name.
	 */
	private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager";
	/**
	 * 24 hours × 60 × 60 × 1000 = 86,400,000 ms, which is the max age used when a LOAD intent has
	 * no max-age extra.
	 */
	private static final long HOUR24_IN_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result broadcasts carry only this id; receivers get the playlist itself through
	 * getCurrentPlaylist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name(), which readers can turn back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Static so the playlist outlives each service instance and stays visible to other classes
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds the intent that starts a LOAD job for the given file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545207_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public Audio545207_PlaylistManager() {
		super("Audio545207_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// If this the "CANCEL" command, set the "cancelRequested" flag and also
        // signal the loader/builder, if they exist.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Force quit the loader.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If the builder is running, cancel it.
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			boolean cancelled;
			final String action = intent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the limit is 24 hours; createLoadIntent always sends 0,
				// which disables the age check.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, HOUR24_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					// Load playlist.
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// Get cancelled status.
					cancelled = cancelRequested
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled());

					// The LOADED broadcast is sent only if the load was not cancelled and produced
					// a playlist; the playlist is published through currentPlaylist before the
					// broadcast goes out.
					if (!cancelled && playlist != null) {
						if (playlist != null) {
							// Send playlist.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation takes precedence over a null playlist. Otherwise NOT_LOADED
						// carries the status that loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final boolean saveAfterExpanding;
				int fileResourceId;
				int titleResourceId;
				int descResourceId;
				int typeResourceId;
				String filename;
				final Resources res;
				String[] fileNames;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist playlist;
				// The expansion starts from a snapshot of the static playlist. If no LOAD has set
				// currentPlaylist yet, the job fails with ERROR_EXPANDING and no id.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistId;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

					// Get parameters from Intent extras.
					fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename (null) still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelRequested) {
						// If valid playlist, expand it.
						res = getResources();
						if (oldPlaylist != null && res != null) {
							// Create and run the playlist builder.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (builder != null) {
								fileNames = res.getStringArray(fileResourceId);
								titles = res.getStringArray(titleResourceId);
								descriptions = res.getStringArray(descResourceId);
								trackTypes = res.getStringArray(typeResourceId);

								// Copy the playlist details into the builder.
								builder.description = oldPlaylist.description;
								builder.author = oldPlaylist.author;
								builder.category = oldPlaylist.category;
								builder.artwork = oldPlaylist.artwork;
								playlist = builder.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
					}

					// Check if the job was cancelled.
					cancelled = builder != null && builder.isCancelled();
					if (cancelled) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
                        // Make sure the playlist is valid.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Fire onPlaylistExpanded event from AudioService.
							AudioService.onPlaylistExpanded(playlist);

							// Send back the expanded playlist.
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// If the "save after expand" flag is on, save this playlist.
							if (saveAfterExpanding) {
								// The save runs in this same job, after the EXPANDED broadcast,
								// and its own broadcast follows.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds when the job runs, not what it held
				// when the intent was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the last status that any service instance committed, and returns UNKNOWN if none was
	 * ever stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read preferences.
		final SharedPreferences prefSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Read saved status from preferences.
		if (prefSettings != null) {
			if (prefSettings.contains(STATUS_PREF_NAME)) {
				// Enum.valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				result = PlaylistStatus.valueOf(prefSettings.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the file loads and is recent enough; on every other path it
	 * returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The loader can report failure without throwing; that case sets ERROR_LOADING and
				// skips reading the file.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long timeAge = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 25 hours old gives timeAge
					// 90,000,000, which is over the limit, so the status is STALE. A timestamp in
					// the future gives a negative timeAge, which is also STALE unless maxAge is 0
					// or less.
					if (maxAgeInMillisecs <= 0 || (timeAge >= 0 && timeAge <= maxAgeInMillisecs)) {
						// current playlist
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);

						// Fire onPlaylistLoaded event from AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				}
			} catch (final FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Make sure there is a current playlist.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader field, so a CANCEL during a save marks this saving
			// loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				// Save the playlist to the file.
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					// Send response.
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the status both in the instance field, used for broadcast extras, and in preferences
	 * for readStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		// Read preferences.
		final SharedPreferences prefSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefSettingsEditor;

		// Save status to preferences.
		if (prefSettings != null) {
			prefSettingsEditor = prefSettings.edit();
			if (prefSettingsEditor != null) {
				prefSettingsEditor.putString(STATUS_PREF_NAME, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				prefSettingsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must already be set, because the error broadcast reports the current status
		// as its reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
