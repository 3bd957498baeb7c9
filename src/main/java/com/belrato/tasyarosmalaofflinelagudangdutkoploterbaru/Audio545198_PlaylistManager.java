/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist under an age
 * limit, expanding the current playlist with tracks from string-array resources, and saving it to
 * a file. onHandleIntent dispatches on prefixed action names. It stores each step's PlaylistStatus
 * in shared preferences, where the static is-loading and is-saving checks read it, and it reports
 * results through local broadcasts. Expand and save work on the static current playlist, which a
 * successful load or expand sets. Cancel requests arrive on the main thread through onStartCommand
 * and reach the worker through volatile fields.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545198_PlaylistManager extends IntentService {
	/**
	 * Broadcast names are sent with getActionPrefix() in front, so receivers must match the full
	 * prefixed string.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String ACTION_LOAD = "action.LOAD";
	static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	static final String ACTION_CANCEL = "action.CANCEL";
	/**
	 * Extra keys are always used with getExtraPrefix() in front, and that prefix differs from the
	 * action prefix.
	 */
	static final String EXTRA_FILES_RES_ID = "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the status enum's name in the file named by
	 * getSharedPrefsFilename().
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance: successful load and expand set it, expand
	 * and save read it, and setCurrentPlaylist lets other code replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and not cleared in this class; while it is true, load ends in
	 * CANCELLED_LOADING and expand in CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is; an intent
	 * without that extra gets a one-day limit (86400000 ms) in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
				Audio545198_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		intent.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader succeeded and its timestamp is within the age
	 * limit, after setting FRESH and passing it to AudioService.onPlaylistLoaded. Otherwise it
	 * returns null with the reason in the status (STALE, NOT_FOUND or ERROR_LOADING); a cancelled
	 * load returns null without changing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		// Collects the failure status so a single setStatus call at the end covers both the stale
		// case and the exceptions.
		PlaylistStatus triggerStatus = null;
		try {
			// The current time is taken before load, so time spent loading does not count toward
			// the age.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// A non-positive maximum age accepts a saved playlist of any age
			final long playlistAge = currentTimeMillis - loader.timestamp;
			// Example: now 10000, saved timestamp 4000 and limit 5000 give an age of 6000, so the
			// playlist is STALE; a timestamp later than now gives a negative age, which is
			// rejected whenever the limit is positive.
			if (maxAgeMillis <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMillis) {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				triggerStatus = PlaylistStatus.STALE;
			}
		} catch (FileNotFoundException e1) {
			triggerStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e2) {
			e2.printStackTrace();
			triggerStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (triggerStatus != null) {
			setStatus(triggerStatus);
		}
		return playlist;
	}

	/**
	 * Reads what setStatus persisted, so any component with a ContextWrapper can check progress;
	 * returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				getSharedPrefsFilename(), 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private static String getSharedPrefsFilename() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager";
	}

	private static String getExtraPrefix() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
	}

	// Prefix of the actions this service handles and of the broadcasts it sends
	public static String getActionPrefix() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename; every other outcome, including an IOException from save,
	 * ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				if (false) {
					throw new IOException();
				}
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here is the only way to skip the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another context sees the new value
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(getSharedPrefsFilename(), 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn which step failed from the current status name, so setStatus must run before
	 * this; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(getExtraPrefix() + EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so all broadcasts go only to receivers registered with
		// LocalBroadcastManager in this process.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish while the status is SAVING; a pending or running load
		// or expand is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	public Audio545198_PlaylistManager() {
		super("Audio545198_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A missing or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked after loading returns, through the shared flag, the loader
			// or the expander; a cancel that arrived mid-load means no LOADED broadcast is sent
			// and currentPlaylist is left unchanged.
			if (!this.cancelled && (loader == null || !loader.isCancelled())
					&& (this.expander == null || !this.expander.isCancelled())) {
				Intent intent2;
				if (playlist != null) {
					if (playlist != null) {
						intent2 = new Intent();
						intent2.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist;
						intent2.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
						intent2.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(intent2);
					}
				} else {
					intent2 = new Intent();
					intent2.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory("android.intent.category.DEFAULT");
					// Receivers get the status loadPlaylist left behind, such as STALE or
					// NOT_FOUND, to tell why there is no playlist.
					intent2.putExtra(getExtraPrefix() + EXTRA_STATUS, this.status.name());
					intent2.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent2);
				}
			} else {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			}
		} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the playlist from the last load or expand; with none it fails at
			// once with ERROR_EXPANDING and no id.
			final Playlist playlist = currentPlaylist;
			String savedPlaylistFilename = null;

			if (playlist != null) {
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + EXTRA_TRACK_TYPES_RES_ID, 0);
				savedPlaylistFilename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// An empty filename turns saving off; a null one passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(savedPlaylistFilename)) {
					saveAfterExpanding = intent
							.getBooleanExtra(getExtraPrefix() + EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The new builder keeps the playlist's id and name and copies its
						// description, author, artwork and category, so only the tracks come from
						// the resource arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (this.expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							final Playlist.PlaylistBuilder builder = this.expander;
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.artwork = playlist.artwork;
							builder.category = playlist.category;

							expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				} 
				// A cancel during building is checked first, so it wins over a playlist that was
				// built.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent, and only then comes the save, so its broadcast
					// follows the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(intent2);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, savedPlaylistFilename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			// savePlaylist sets SAVING again and reports ERROR_SAVING for a null current playlist
			// or filename.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME));
		} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2) {
		// Handled on the main thread because the worker takes intents one at a time, so a queued
		// cancel would only run after the job it was meant to stop. The intent is still passed to
		// super and reaches onHandleIntent, which ignores it.
		if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, n, n2);
	}
}
