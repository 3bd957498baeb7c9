package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService used to load, expand and save playlists in the background. Requests 
 * arrive as Intents and are handled on the IntentService's worker thread; results are 
 * reported back through local broadcasts.
 */
public class Audio545168_PlaylistManager extends IntentService {
	
	/**
	 * Loader used to read a playlist from a file, or to write one to a file.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	/**
	 * Playlist builder used to expand the current playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The current playlist loaded and in use by the service, if there is one.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Local broadcast manager used to report results via broadcast Intents.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Set when a cancel request has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current playlist management state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates a new PlaylistManager object.
	 */
	public Audio545168_PlaylistManager() {
		super("Audio545168_PlaylistManager"); // use class name as worker thread name
	}

	/**
	 * Creates an intent asking this service to load the specified playlist file. The maximum 
	 * age is set to zero, so the file is accepted regardless of its age.
	 * @return An intent to configure this task.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio545168_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
		// Zero turns off the age check in loadPlaylist, because only a value above zero is
		// compared; leaving this extra out would instead apply the one-day default in
		// onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads the playlist from the given file. If maxAgeMilliSecs is larger than zero, a file 
	 * older than that (or dated in the future) is reported as stale and not used.
	 * @return The playlist object loaded, or null if loading was unsuccessful.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
		Playlist playlist = null;
		try {
			// Load or re-load the playlist.
			storage = new Playlist.PlaylistLoader();
			if (storage != null) {
				long now = System.currentTimeMillis();
				storage.load(this, playlistFile);
				// A cancelled load returns null without setting a status, and the caller then sees
				// the cancel flags. A failed load sets ERROR_LOADING and returns null.
				if (storage.isCancelled()) return playlist;
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// The current time is taken before the load, so the age is measured from when the
				// request began. A file stamped later than that gives a negative age.
				long fileAge = now - storage.timestamp;		// note when the file was last modified
				if (maxAgeMilliSecs > 0) {
					// Example with a one-day limit of 86400000 ms: a file 90000000 ms old is
					// stale, and a file with a negative age is stale too. An exact age of 86400000
					// ms is still accepted.
					if (fileAge < 0 || fileAge > maxAgeMilliSecs) {
						// Playlist file loaded successfully but is outside of specified 
						// maximum age.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = storage.readPlaylist(this);
				// Playlist file loaded successfully and is recent enough to be used.
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent stores the playlist in
				// currentPlaylist. During this call getCurrentPlaylist still returns the previous
				// playlist.
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			// Playlist file searched for but not found.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// Playlist file found but could not be loaded.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private static final String EXTRA_FILENAME = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.LOAD";

	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the shared preferences file holding the service status.
	 */
	private static final String PREFFILE_PLAYLIST_MANAGER = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager";

	/**
	 * Default maximum playlist age when a load request does not specify one (one day).
	 */
	private static final long PLAYLIST_EXPIRY_MILLISECS = 86400000L;

	/**
	 * Reads the current status of the PlaylistManager service from a shared preferences file.
	 * @return the current PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences s = 
				c.getSharedPreferences(PREFFILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (s != null && s.contains("STATUS")) {
			String statusText = s.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name does not match any
			// PlaylistStatus constant, for example after a constant has been renamed.
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}
	
	/**
	 * Returns the common prefix used when referencing actions performed by this service.
	 * @return The prefix string, which ends with a dot.
	 */
	public static String getActionPrefix() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist held by the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Saves the specified playlist to the file system.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		// Invalid input is reported as ERROR_SAVING and nothing is written, so a save request with
		// no current playlist only produces an error broadcast.
		if (playlist == null || 
				(playlistFile == null || "".equals(playlistFile))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Save the playlist.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			storage.save(this, playlistFile);
			setStatus(PlaylistStatus.SAVED);
			// Report the saved playlist.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}
	
	/**
	 * Sets the current status of the PlaylistManager service, an indicator of 
	 * saving/loading/expanding progress, and possible error conditions.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences s = 
				getSharedPreferences(PREFFILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so a status read in another process straight after
				// this call sees the new value. It also blocks the worker thread until the write
				// completes.
				e.commit();
			}
		}
	}	

	/**
	 * Reports an error via a broadcast Intent.
	 * @param playlistFile - the name of the playlist file being worked upon
	 * @param playlistId - playlist identifier
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whatever status was set last, so setStatus must be called
		// before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist loaded in the service, if there is a current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines if the stored status says the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if the stored status says the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if the stored status says the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles load, expand and save requests on the IntentService's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// The stored status is LOADING for the whole load, which is what isLoadingOrExpanding
			// reports to callers.
			setStatus(PlaylistStatus.LOADING);
			// Read the following intent extras:
			// - EXTRA_FILENAME 
			// - EXTRA_MAX_AGE_MILLISECS
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					PLAYLIST_EXPIRY_MILLISECS);
			if (playlistFile == null || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			// loadPlaylist replaces storage with a new loader. A cancel that arrives before this
			// point only marks the old loader, so the cancelled flag is the only thing that
			// catches it.
			Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliSecs);
			// Report cancellation if a cancel request arrived or a task was cancelled.
			if (cancelled || 
					(storage != null && storage.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				// Notify of success.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on success; any failure path leaves the
				// previous playlist in place.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy is taken because the static field can be replaced from elsewhere while
			// the expansion runs.
			Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Read the following intent extras:
			// - EXTRA_FILES_RES_ID
			// - EXTRA_TITLES_RES_ID
			// - EXTRA_DESCRIPTIONS_RES_ID
			// - EXTRA_TRACK_TYPES_RES_ID
			// - EXTRA_FILENAME 
			// - EXTRA_SAVE_AFTER_EXPANDING 
			String playlistId				= pl.id;
			// A missing resource id gives 0, and getStringArray then throws
			// Resources.NotFoundException on the worker thread.
			int files_res_id				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFile				= intent.getStringExtra(EXTRA_FILENAME);
					// N.B. the playlist filename is only used when saving after expanding
			boolean saveAfterExpanding		= 
					!"".equals(playlistFile) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else
			if (pl != null) {
				Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the id and name of the current playlist, and its
					// metadata is copied across next.
					expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
					if (expander != null) {
						String[] files = 
								res.getStringArray(files_res_id);
						String[] titles = 
								res.getStringArray(titles_res_id);
						String[] descriptions = 
								res.getStringArray(descriptions_res_id);
						String[] track_types = 
								res.getStringArray(track_types_res_id);
						Playlist.PlaylistBuilder builder = expander;
						builder.description = pl.description;
						builder.author = pl.author;
						builder.artwork = pl.artwork;
						builder.category = pl.category;
						playlist = builder
							.addTracks(
									files, 
									titles, 
									descriptions, 
									track_types
							).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// Expanded the playlist successfully.
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the newly expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Notify of success.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces currentPlaylist before any save, so a later
					// ACTION_SAVE writes the expanded version.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, playlistFile);
				}
			}
		} else
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, playlistFile);
		} else
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	private static final String EXTRA_PLAYLIST_ID = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.CANCEL";
	
	/**
	 * Processes a request to cancel any background process to load, expand or save the 
	 * playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, outside the worker queue, so a cancel takes effect
				// while the worker is busy. That is why cancelled, storage and expander are
				// volatile.
				cancelled = true;
				// Cancel any running load or save task.
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel any running playlist expansion.
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // stop the service
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches the
		// front.
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any playlist loading task still in progress, unless a save is under way.
		if (status != PlaylistStatus.SAVING && 
				storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any playlist expansion still in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
