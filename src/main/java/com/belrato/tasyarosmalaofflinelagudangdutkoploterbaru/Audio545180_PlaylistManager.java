/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved playlist through a
 * PlaylistLoader, rejects it when older than a maximum age, and keeps it in the static
 * loadedPlaylist. An expand builds a full playlist from that stored one plus four string-array
 * resources, and can then save it; a save writes the stored playlist to a file. Every stage
 * records a PlaylistStatus in a field and in shared preferences, which other components read
 * through readStatus. Cancel intents are handled on the main thread in onStartCommand, which flags
 * the loader and builder that the worker checks after each step.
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

public class Audio545180_PlaylistManager extends IntentService {
	/**
	 * Written by the worker through setStatus and read in onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and every save, so a cancel or destroy always targets the most
	 * recent loader operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel a build that is still running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; the load and expand paths read it before reporting success.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives any single service instance; it carries the playlist from a load to a
	 * later expand or save, and outside code may replace it through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	static private final String IACTION_PREFIX =	"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.";
	static private final String IACTION_LOAD =		IACTION_PREFIX + "action.LOAD";
	static private final String IACTION_EXPAND =	IACTION_PREFIX + "action.EXPAND";
	static private final String IACTION_SAVE =		IACTION_PREFIX + "action.SAVE";
	static private final String IACTION_CANCEL =	IACTION_PREFIX + "action.CANCEL";
	
	static private final String IBCAST_PLAYLIST_LOADED = 	IACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static private final String IBCAST_PLAYLIST_NOT_LOADED =IACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String IBCAST_PLAYLIST_EXPANDED = 	IACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static private final String IBCAST_PLAYLIST_SAVED = 	IACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static private final String IBCAST_PLAYLIST_ERROR = 	IACTION_PREFIX + "broadcast.ERROR";
	
	// extras use a shorter prefix than the actions and broadcasts
	static private final String EXTRA_PREFIX =			"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
	static private final String EXTRA_FILENAME = 		EXTRA_PREFIX + "extra.FILENAME";
	static private final String EXTRA_PLAYLIST_ID = 	EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID = 	EXTRA_PREFIX + "extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = 	EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static private final String EXTRA_STATUS = 			EXTRA_PREFIX + "extra.STATUS";

	static private final String SETTINGS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager";
	static private final String SETTINGS_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // == 1 Day
	/**
	 * Any maxAge that is not above this value turns off the age check in loadPlaylist.
	 */
	static final long FOREVER = 0;

	public Audio545180_PlaylistManager() {
		super("Audio545180_PlaylistManager");
	}
	
	/*
	 * IntentService Methods
	 */

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast in this class goes through this instance, so it must exist before the
    	// first intent is handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			String playlistid = null;

			if (IACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A missing or empty filename fails before any loader is created; if the filename
				// was null, the error broadcast has no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistid);
					return;
				}

				Playlist loaded = loadPlaylist(filename , maxAge);
				boolean success = false;
				// Any cancel flag discards the result, even one from a builder left over by an
				// earlier expand. By this point loadPlaylist has already set FRESH and notified
				// AudioService.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, playlistid);
	    			return;
				} else if (loaded != null) {
					success = true;
				}
				
				if (success && loaded != null) {
					Intent bcast = new Intent();
					bcast.setAction(IBCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = loaded;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					broadcaster.sendBroadcast(bcast);
				} else {
	    			Intent bcast = new Intent();
	    			bcast.setAction(IBCAST_PLAYLIST_NOT_LOADED);
	    			bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
	    			// apart, since all three reach this branch with a null playlist.
	    			bcast.putExtra(EXTRA_STATUS, status.name());
	    			bcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcaster.sendBroadcast(bcast);
				}
				
				
				
			} else if (IACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = loadedPlaylist;
				if (unexpanded == null) { // need base Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistid = unexpanded.id;

				Playlist expanded = null;
				
				// get intent extras
				int file_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int name_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int description_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_type_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveName = intent.getStringExtra(EXTRA_FILENAME);
				// A null saveName passes this test, so savePlaylist rejects it later with
				// ERROR_SAVING.
				boolean save = !"".equals(saveName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, playlistid);
					return;
				} else {
					// expand the unexpanded Playlist
					Resources res = getResources();
					if (res != null) { // need Resources to get data from res XML files
						
						// Assigned to the field before the build starts, so a cancel that arrives
						// meanwhile can reach it.
						expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
						if (expander != null) {
							
							String[] files = res.getStringArray(file_res);
							String[] names = res.getStringArray(name_res);
							String[] descs = res.getStringArray(description_res);
							String[] type  = res.getStringArray(track_type_res);
							
							// The expander is keyed by id and name only; these fields carry the
							// rest of the template's metadata over to the expanded Playlist.
							String description = unexpanded.description;
							String author = unexpanded.author;
							String artwork = unexpanded.artwork;
							String category = unexpanded.category;
							expander.description = description;
							expander.author = author;
							expander.artwork = artwork;
							expander.category = category;
							
							// The four arrays are passed in the order files, titles, descriptions,
							// track types, as read from the intent extras.
							expanded = expander.addTracks(files, names, descs, type).build();
						}
					}
				}
				
				// Checked after expansion so a cancel that arrived during build() discards the
				// result.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistid);
	    			return;
				} else if (expanded != null) {
					// The status and the AudioService hand-off both happen before the broadcast
					// goes out.
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded Playlist.
					AudioService.onPlaylistExpanded(expanded);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistid);
					return;
				}
				
				// Broadcast the expanded Playlist
				if (expanded != null) {
					Intent bcast = new Intent();
					bcast.setAction(IBCAST_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the unexpanded one, so a later SAVE action
					// writes the expanded version.
					loadedPlaylist = expanded;
					bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(bcast);
				}
				
				// save Playlist if requested
				if (save) {
					// Runs after the EXPANDED broadcast; the status then moves to SAVING and ends
					// as SAVED or ERROR_SAVING.
					savePlaylist(expanded, saveName);
				}
				
			} else if (IACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds at this moment; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (IACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// This runs on the main thread when the intent is delivered, before the intent is queued,
		// so a cancel takes effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (IACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping triggers onDestroy, which cancels any loader or builder that is still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
		// A save in progress is left to finish, while the builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/*
	 * Private Load/Save Methods
	 */
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then persisted; commit() writes synchronously, so readStatus
		// in another component sees the new value once this returns.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(SETTINGS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename , long maxAge) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured against the start time.
				long time = java.lang.System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// With the default limit, a timestamp two days old gives an age of 172,800,000,
				// which exceeds 86,400,000, so the result is STALE and null; a negative age, from
				// a timestamp in the future, is also treated as stale.
				long age = time - loader.timestamp;
				if (maxAge > FOREVER && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loaded = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before the caller runs its own cancellation
				// check.
				AudioService.onPlaylistLoaded(loaded);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on every failure path; the status records which failure happened.
		return loaded;
	}

	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Wrapping the playlist in a new loader replaces the field, so a destroy during SAVING
		// leaves this save running.
		loader = new Playlist.PlaylistLoader(toSave);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);

		// Broadcast PLAYLIST_SAVED intent object containing a playlist filename
		Intent bcast = new Intent();
		bcast.setAction(IBCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}

	/**
	 * The status name is always included; the filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent bcast = new Intent();
		bcast.setAction(IBCAST_PLAYLIST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcaster.sendBroadcast(bcast);
	}
	
	
	/*
	 * Static Methods
	 */
	
	final static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(SETTINGS_STATUS)) {
			String name = pref.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());
			statusToReturn = PlaylistStatus.valueOf(name);
		}
		return statusToReturn;
	}
	
	/**
	 * FOREVER turns off the age check, so a playlist loaded through this intent is accepted
	 * however old its file is.
	 */
	static final Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(IACTION_LOAD, null, ctx, Audio545180_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, Audio545180_PlaylistManager.FOREVER);
		return i;
	}
	
	final static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * The same prefix begins every action and broadcast name in this class.
	 */
	public final static String getActionPrefix() {
		return IACTION_PREFIX;
	}

	static final boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	final static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	final static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE request will use.
	 */
	final static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
}
