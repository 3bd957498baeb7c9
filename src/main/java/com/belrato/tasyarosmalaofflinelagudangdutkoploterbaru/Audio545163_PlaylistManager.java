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

// Service to load, expand and save a playlist in the background.
// Progress and outcomes of each request are signalled by
// broadcasts through the support library's LocalBroadcastManager,
// and the current status is also stored in a prefs file.
public class Audio545163_PlaylistManager extends IntentService {
	/**
	 * Broadcasts and actions share this prefix, while extras use EXTRA_PREFIX, which omits the
	 * Audio545163 segment; receivers must match both strings exactly.
	 */
	private static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.";

	// Actions:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts:
	private static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras:
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Default number of milliseconds before a saved file is considered out-of-date
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day;

	// Extras for creating a playlist by expanding resource arrays
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Current status; also stored in the prefs file under PREFS_STATUS_KEY.
	private static final String PLAYLIST_MANAGER_PREFS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager"; // prefs file name
	private static final String PREFS_STATUS_KEY = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistBuilder expander;
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private static Playlist currentPlaylist;

	public Audio545163_PlaylistManager() {
		super("Audio545163_PlaylistManager");
	}
	
	// Creates an Intent that asks this service to load the playlist
	// saved under filename.
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio545163_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	// Attempts to load the playlist specified by filename.
	// Updates status to indicate what it discovers.
	// Returns the loaded playlist, or null if the playlist
	// cannot be loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		long loadTime = 0; // time at which load started in milliseconds UTC

		if (loader != null) {
			try {
				loadTime = java.lang.System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = loadTime - loader.timestamp;
					// A negative age means the saved timestamp is later than the load start, which
					// is treated as stale too; with maxAgeMillis 0 both checks are skipped.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Saved file is out of date
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// Reads the playlist manager's current status from the associated prefs file.
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null	&& prefs.contains(PREFS_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves playlist under filename and sets and broadcasts status.
	private void savePlaylist(Playlist playlist, String filename) {
		// Validate parameters:
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// Status moves to SAVING before writing so onDestroy leaves the loader alone during
			// the save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid parameters and for an IOException during the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Sets and stores this PlaylistManager Service's current status.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,	MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				// commit writes synchronously, so other components reading the prefs right after
				// see the new status.
				editor.commit();
			}
		}
	}
	
	// Broadcasts an ERROR message that identifies its associated filename and/or playlistId,
	// and the PlaylistManager Service's current status.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading, and also as saving below, since an expand may end with a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||	status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file is not left half written; only loading is
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// If the playlist is not being saved, cancel any pending or
			// in-progress loading (though this is not instant).
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		}
		if (expander != null) {
			// Only cancel expanding while it is running or pending.
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading reports true even
				// for a request that fails validation at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist may be up to one day old:
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Validate filename:
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Process the load request:
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and before any success broadcast, so a
					// cancelled load reports CANCELLED_LOADING even if a playlist was parsed.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// Successfully loaded the playlist:
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(msg);
						}
					}
					else {
						// Failed to load playlist:
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(msg);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist template = currentPlaylist;
				if (template == null) {
					// Nothing to expand:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = template.id; // for error broadcasts
				// A missing resource id yields 0, which getStringArray rejects with
				// Resources.NotFoundException, ending the request without a broadcast.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saving may be requested with no filename;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Get the resources:
				String[] files = null, titles = null,
						descriptions = null, types = null;
				Resources resources = null;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (template != null) {
					resources = getResources();
					if (resources != null) {
						// The builder is kept in a field so onDestroy and a cancel request can
						// stop it while build runs.
						expander = new Playlist.PlaylistBuilder(template.id, template.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							types = resources.getStringArray(typesResId);
							// Copy the template's source metadata to the builder:
							expander.description = template.description;
							expander.author = template.author;
							expander.artwork = template.artwork;
							expander.category = template.category;

							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// If all's gone well, we now have a new Playlist object.
					if (playlist != null) {					
						setStatus(PlaylistStatus.EXPANDED);
						// The newly built playlist is handed to AudioService here.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Notify the UI thread that the playlist has been expanded:
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template as currentPlaylist, so a
							// later ACTION_SAVE saves the expanded version.
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(msg);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						// Failed to expand:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) { 
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here rather than in onHandleIntent because IntentService
				// queues intents, so a cancel would otherwise wait behind the work it should stop.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The superclass call still queues the intent, so a cancel also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
