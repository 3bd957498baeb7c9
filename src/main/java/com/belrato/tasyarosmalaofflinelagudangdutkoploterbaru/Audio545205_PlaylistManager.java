/*
 * Runs queued load, expand and save requests for playlists one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Each step writes a status name
 * under the key STATUS in a private preferences file, and the static helpers read it back so other
 * components can check progress. A successful load or expand stores the result in the static
 * current playlist, which the expand and save actions later read, so a load has to come before
 * them. A cancel intent is caught in onStartCommand, which sets the cancelled field and flags the
 * loader and builder that the worker checks.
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
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts. The current status is also kept
 * in the shared preferences so other components can query it.
 */
public class Audio545205_PlaylistManager extends IntentService {

	/**
	 * Action strings handled by onHandleIntent; each begins with the value returned by
	 * getActionPrefix.
	 */
	public static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.LOAD";
	/**
	 * Private, so only this class can build a cancel intent; onStartCommand acts on it, and
	 * onHandleIntent does nothing with it.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.SAVE";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; the error
	 * and not-loaded broadcasts also carry the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.ERROR";

	/**
	 * Resource ids of the four string arrays read during expansion; each extra defaults to 0 when
	 * absent.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Keys shared by request intents and broadcasts; unlike the actions, they do not start with
	 * getActionPrefix.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; zero or a negative value turns the staleness check
	 * off, and a load intent without this extra uses 86400000, one day.
	 */
	public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";

	// the current playlist, set when a playlist has been loaded or expanded
	private static Playlist currentPlaylist;

	/**
	 * instance variables for tracking the playlist manager state
	 * 
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * These are volatile because onStartCommand and onDestroy use them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
	 * it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and
	 * broadcastPlaylistNotLoaded read it for the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio545205_PlaylistManager() {
		super("Audio545205_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() 
	{
		// A save in progress is left to finish; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null)
			if (playlistStore.isRunning() == true || playlistStore.isPending() == true )
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistBuilder != null)
			if (playlistBuilder.isRunning() == true || playlistBuilder.isPending() == true)
				playlistBuilder.cancel();
		
        super.onDestroy();
    }
	
	/**
	 * Common prefix of the action and broadcast strings, but not of the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.";
	}

	/**
	 * Creates an intent that loads the playlist from the given file.
	 * The maximum age is 0, so the playlist is never treated as stale.
	 * 
	 * @param context
	 * @param filename the file from which to load the playlist
	 * @return the load intent for this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio545205_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio545205_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until some status has been stored; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefName = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value before
	 * the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String prefName = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// Without the extra, the one-day default applies; createLoadIntent always passes
				// 0, which skips the age check.
				final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested before success, so a cancel wins even when a playlist
					// was read; otherwise a null playlist means stale, not found or failed, and
					// the stored status tells which.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// filename is missing
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist set by an earlier load or expand; without one it
				// ends in ERROR_EXPANDING.
				Playlist currentPlaylist = Audio545205_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
					// Saving follows only when the boolean extra is true and the filename is not
					// the empty string.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in the field so a cancel intent can reach it
							// while addTracks runs.
							playlistBuilder = new Playlist.PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Only the tracks come from the resource arrays; the other
								// metadata is copied from the current playlist.
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.category = currentPlaylist.category;
								playlistBuilder.author = currentPlaylist.author;
								playlistBuilder.artwork = currentPlaylist.artwork;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled during addTracks reports CANCELLED_EXPANDING rather than
					// success, even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded playlist; it becomes current
						// only in broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (saveAfterExpanding) {
							// This saves the expanded playlist just built, which
							// broadcastPlaylistExpanded has also made current.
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
			} else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio545205_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a running job at once rather than waiting behind it.
		if (intent != null && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// if we're in the process of loading or saving a plist
			// send it a cancel message
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			// we've set state so we can stop the thread now
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is stored in the field before load, so a cancel arriving during load can flag
		// it.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent in load does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load leaves the playlist null; a failure sets ERROR_LOADING,
				// and the caller then broadcasts not-loaded or cancelled.
				if (false == (playlistStore.isCancelled() || playlistStore.hasFailed())) {
					long age = now - playlistStore.timestamp;
					// Example with maxAge 86400000: a timestamp 25 hours old gives age 90000000,
					// which exceeds it, so the result is STALE and null; a timestamp in the future
					// gives a negative age, which is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Starts true and is cleared only after save returns, so any skipped or failed path ends
		// in ERROR_SAVING.
		boolean error = true;
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field; with status SAVING, onDestroy leaves it alone.
			playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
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

	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast is sent, so receivers calling
			// getCurrentPlaylist see the new one.
			Audio545205_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, this.status.name());
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Expansion replaces the current playlist in the same way as a load, before receivers
			// are told.
			Audio545205_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

}
