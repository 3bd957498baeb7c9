/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static getStatus and is… helpers can read progress from
 * other components. Inside this service, the static currentPlaylist is replaced only by a
 * successful load or expand. Expand and save both work on it, so a load, or setCurrentPlaylist,
 * has to come first. Cancel intents are handled in onStartCommand on the main thread, where they
 * flag the running loader and expander instead of waiting in the queue behind them.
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

public class Audio545166_PlaylistManager extends IntentService {
	/** Loads the playlist file named in EXTRA_FILENAME. */
	public static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.LOAD";
	/**
	 * Saves currentPlaylist to the path in EXTRA_FILENAME. The status goes to SAVING, then to
	 * SAVED or ERROR_SAVING.
	 */
	public static final String ACTION_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.SAVE";
	/**
	 * Builds a new playlist from currentPlaylist plus the string arrays named by the four
	 * resource-id extras. It fails with ERROR_EXPANDING if nothing is loaded yet.
	 */
	public static final String ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.EXPAND";
	/**
	 * Takes effect in onStartCommand, before the intent reaches the queue, so it can interrupt
	 * work that is already running.
	 */
	public static final String ACTION_CANCEL = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.CANCEL";

	/**
	 * Sent when a playlist was loaded. Extra keys:
	 * EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a playlist could not be loaded. Extra keys:
	 * EXTRA_STATUS, EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent when a playlist was expanded. Extra key:
	 * EXTRA_PLAYLIST_ID
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a playlist was saved. Extra key:
	 * EXTRA_FILENAME
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent on errors; carries the status in EXTRA_STATUS
	 */
	public static final String BROADCAST_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Read by load and save, and by expand together with EXTRA_SAVE_AFTER_EXPANDING.
	 */
	public static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
	/**
	 * Boolean, false when absent. Saving also needs a filename that is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Long. A value of zero or less turns off the staleness check, because loadPlaylist only
	 * compares ages when maxAgeMillis is greater than 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource id of a string array of files. <p/>
	 * This appears in expand intents.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Like the other resource-id extras, an absent value reads as 0 and is passed unchanged to
	 * Resources.getStringArray, so each id must name a string array resource.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Static, so it outlives a single service instance for the life of the process. It is written
	 * on the worker thread and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set in onCreate. Every result goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process hear them.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset here, so any later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and every save. A cancel intent or onDestroy marks it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio545166_PlaylistManager() {
		super("Audio545166_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check, so a load started with this intent never
	 * reports STALE.
	 */
	static Intent buildLoadIntent(Context c, String playlistFilePath) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio545166_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilePath);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null on staleness, failure, a missing file or cancellation, setting STALE,
	 * ERROR_LOADING or NOT_FOUND in the first three cases. On cancellation it leaves the caller's
	 * LOADING status for onHandleIntent to replace. Example: with a maxAgeMillis of 86400000 and a
	 * file stamped two days earlier, age is 172800000, which is greater than the maximum, so the
	 * result is STALE. A timestamp in the future gives a negative age, which is also stale.
	 */
	private Playlist loadPlaylist(String playlistFilePath, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		try{
			if(loader != null) {
				// Captured before load runs, so the age is measured from the start of the load
				// rather than its end.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilePath);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					p = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService learns of the playlist here, before onHandleIntent checks for
					// cancellation and before currentPlaylist is assigned.
					AudioService.onPlaylistLoaded(p);
					
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		
		return p;
	}
	
	
	/**
	 * Reads the last status stored in the shared preferences.
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// The file name and key must match the ones setStatus writes.
		SharedPreferences prefs = c.getSharedPreferences( 
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		
		return retVal;
	}
	
	
	
	/**
	 * This prefix matches the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a different
	 * prefix that lacks the class segment.
	 */
	public static String getActionPrefix() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.";
	}
	
	/**
	 * Lets other components supply the playlist that ACTION_SAVE and ACTION_EXPAND operate on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	/**
	 * A null playlist, or a null or empty path, yields ERROR_SAVING plus an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader, which also replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if(playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// not cancelled on shutdown.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filePath);
			broadcaster.sendBroadcast(i);
			
		}catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
	/**
	 * Sets the status both in this manager and in the shared preferences,
	 * where other components can read it with getStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences(
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status as an error, with the filename and
	 * playlist id if they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Returns most recently loaded or expanded playlist if known, or null otherwise.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Reads the persisted value, so it reflects the last status written by any instance of this
	 * service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING ? true : false;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent sends anything. IntentService calls onCreate before
        // it delivers any intent.
        broadcaster = LocalBroadcastManager.getInstance(this);
        
        
    }

	@Override
	public void onDestroy() {
		
		// Cancel the loader if it is still busy and not saving.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel the expander if it is still busy.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction(); 
		if(intent == null) {
			
		} else if(ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is validated, so even a rejected request briefly
			// reports LOADING.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Playlists older than this are reported as stale; the default is one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A missing or empty filename is rejected before any loader is created.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Don't overwrite current playlist either if cancelled. 

			if(cancelled || 
					(loader != null && loader.isCancelled()) || 
					expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Reached for STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS tells receivers which
			// one.
			if(tempPlaylist == null) {
				
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			
			
			if(tempPlaylist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the only point where a load replaces the shared playlist.
				currentPlaylist = tempPlaylist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
				broadcaster.sendBroadcast(i);
			}
			
			
			
		} else if(ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			boolean save = false;
			// A snapshot of the shared playlist. The built playlist keeps the base id and name and
			// copies its description, artwork, author and category.
			Playlist base = currentPlaylist;
			if(base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String baseUuid = base.id;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			// Each extra defaults to 0 when absent, and every id is resolved with getStringArray
			// below.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test and reaches savePlaylist, which then reports
			// ERROR_SAVING.
			if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				save = true;
			}
			
			
			Playlist tempPlaylist = null;
			
			// The cancel flag is checked before building, and the expander's own cancellation is
			// checked after building, so both early and mid-build cancels are caught.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
				return;
			} else if(base != null) {
				Resources res = getResources();
				if(res != null) {
					expander = new Playlist.PlaylistBuilder(base.id, base.name);
					if(expander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						
						
						expander.description = base.description;
						expander.artwork = base.artwork;
						expander.author = base.author;
						expander.category = base.category;
						
						// The four arrays are passed in this fixed order of files, titles,
						// descriptions and track types.
						tempPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						
					}
					
				}
			}
			
			// Check whether the expander was cancelled meanwhile.

			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseUuid);
				return;
			}
			
			if(tempPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, baseUuid);
				return;
			}
			
			
			
			// Set before AudioService is notified and before the broadcast, so listeners that
			// query getStatus see EXPANDED.
			setStatus(PlaylistStatus.EXPANDED);
			
			AudioService.onPlaylistExpanded(tempPlaylist);
			
			if(tempPlaylist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = tempPlaylist;
				i.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
				
				broadcaster.sendBroadcast(i);
				
			}
			
			// Saving happens after the expanded broadcast. The status then moves on to SAVING, and
			// a separate saved or error broadcast follows.
			if(save) {
				savePlaylist(tempPlaylist, filename);
			}
				
		} else if(ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded yet.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if(intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// Cancel any loader and expander that exist.
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();					
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
