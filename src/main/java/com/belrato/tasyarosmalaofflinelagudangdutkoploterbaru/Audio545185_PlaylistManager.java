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
 * Background service for PlaylistManager
 */
public class Audio545185_PlaylistManager extends IntentService {
	
	private static final String PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.";
	
	/**
	 * Written on the worker thread that runs onHandleIntent and read by onDestroy on the main
	 * thread, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the loaded playlist outlives each start and stop of this service within the
	 * process; it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared here, so every later LOAD or
	 * EXPAND in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Constants used as extras within intents.
	 */
	public class Extra {
		public static final String FILE_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
	}
	
	/**
	 * Constants used in intent actions.
	 */
	public class Action {
		/**
		 * Loads a playlist file and makes it the current playlist.
		 * 
		 *  Extras (passed to playlistManager in an intent):
		 *  FILE_NAME - a String leaf-name only of the file to load
		 *  MAX_AGE_MILLISECS - a long containing the maximum age in milliseconds of
		 *  file to load
		 */
		public static  final String LOAD = PREFIX + "action.LOAD";
		
		/**
		 * Expands the current playlist using string array resources.
		 * 
		 * Intent Extras:
		 * FILES_RES_ID - int, the resource of an array of Strings (the files)
		 * TITLES_RES_ID - int, the res of an array of Strings (the items are the
		 * titles of each media track).
		 * DESCRIPTIONS_RES_ID - int, the res of an array of Strings containing
		 * descriptions of each track.
		 * TRACK_TYPES_RES_ID - int, the res of an array of Strings which contain
		 * for each track the type of the track.
		 * FILE_NAME, SAVE_AFTER_EXPANDING - saves the expanded playlist to this file.
		 */
		public static  final String EXPAND = PREFIX + "action.EXPAND";
		
		public static  final String SAVE = PREFIX + "action.SAVE";

		public static  final String CANCEL = PREFIX + "action.CANCEL";

	}
	
	public static class Broadcast {
		public static  final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		public static  final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static  final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		public static  final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static  final String ERROR = PREFIX + "broadcast.ERROR";
	}

	public Audio545185_PlaylistManager() {
		super("Audio545185_PlaylistManager");
	}
	
	/**
	 * Creates an intent for starting PlaylistManager as a service using the
	 * LOAD intent action.
	 * 
	 * @param context The context used to address the service
	 * @param fileName The leaf-name of the playlist file to load
	 * @return the LOAD intent
	 */
	static Intent loadIntent(Context context, String fileName) {
	
		Intent intent = new Intent(Audio545185_PlaylistManager.Action.LOAD,
				null,
				context,
				Audio545185_PlaylistManager.class
				);
		intent.putExtra(Extra.FILE_NAME, fileName);
		// Zero turns the age check off; without this extra onHandleIntent falls back to 86400000
		// ms, which is 24 h.
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from storage.
	 * @param fileName The leaf-name (i.e. name without path) of the file to load.
	 * @param maxAge Maximum age of file (0 - no limit)
	 * 
	 * @return the loaded playlist or null if there was a problem.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
		Playlist playlist = null;
	
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		try {
			// The time is taken before loading, so a slow load does not count towards the file's
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if(loader.isCancelled()  ||  loader.hasFailed() ) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// check age of document
			long age = now - loader.timestamp;
			// A timestamp in the future (negative age) also counts as stale. For example, with
			// maxAge 86400000 and a file saved 25 h ago, age is 90000000 and the result is STALE.
			if(maxAge  >  0  &&  (age < 0  ||  age > maxAge) ) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sets currentPlaylist and sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch(FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null for NOT_FOUND, STALE, ERROR_LOADING or CANCELLED_LOADING; the status already says
		// which.
		return playlist;
		
	}
	
	/**
	 * Reads the status that setStatus stores, so other components can query it without binding.
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preference = contextWrapper.getSharedPreferences(
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if(preference != null  &&  preference.contains("STATUS") )
			status = PlaylistStatus.valueOf(preference.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		
		// A null playlist, a null file name or an empty file name gives ERROR_SAVING and an error
		// broadcast. Nothing is written.
		if(playlist == null  ||  fileName == null  ||  "".equals(fileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null)
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast	 = new Intent();
			broadcast.setAction(Broadcast.PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Extra.FILE_NAME, fileName);
			broadcastManager.sendBroadcast(broadcast);						
		}
		catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preference = getSharedPreferences(
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager",
				android.content.Context.MODE_PRIVATE);
		if(preference != null) {
			SharedPreferences.Editor editor = preference.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name() );
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Broadcast.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus before broadcastError.
		broadcast.putExtra(Extra.STATUS, status.name() );
		if(fileName != null)
			broadcast.putExtra(Extra.FILE_NAME, fileName);
		if(playlistId != null)
			broadcast.putExtra(Extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);						
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this process-local manager. It must exist before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// the loader is not cancelled while a save is in progress
		if(status != PlaylistStatus.SAVING  &&  loader != null)
			if(loader.isRunning()  ||  loader.isPending() )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			

		if(expander != null)
			if(expander.isRunning()  ||  expander.isPending() )
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			/* Get the action - nothing is done unless it is one of
			 * the handled actions.
			 */
			String action = intent.getAction();
			if((Action.LOAD.equals(action))) {
				String fileName;
				long maxAge;
				Playlist playlist;

				// LOADING is stored before the file name is checked, so a bad name leaves
				// ERROR_LOADING behind and not LOADING.
				setStatus(PlaylistStatus.LOADING);
	
				// Get extras
				fileName = intent.getStringExtra(Extra.FILE_NAME);
				maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
				
				// If filename is bad abort
				if(fileName == null  ||  "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
	
				playlist = loadPlaylist(fileName, maxAge);
				
				// has loading been cancelled?
				if(cancelled || 
						(loader != null  &&  loader.isCancelled()) ||
						(expander != null  &&  expander.isCancelled()) ) {
					// Cancellation wins even if a playlist was loaded. That playlist is dropped
					// and never made current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}			
				
				// The STATUS extra tells receivers why, for example STALE or NOT_FOUND.
				if(playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Extra.STATUS, status.name() );
					broadcast.putExtra(Extra.FILE_NAME, fileName);
					broadcastManager.sendBroadcast(broadcast);									
					return;
				}
							
				// Success - send off the broadcast
				if(playlist != null) {
					Intent loaded = new Intent();				
					loaded.setAction(Broadcast.PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers calling getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = playlist;
					loaded.putExtra(Extra.FILE_NAME, fileName);
					loaded.putExtra(Extra.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
			}
			
			else if(Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				
				// something seriously wrong if current playlist is null
				if(source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = source.id;
				String fileName;
				boolean saveAfterExpanding;
				// Get extras
				int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID,0);
				fileName = intent.getStringExtra(Extra.FILE_NAME);	
				// An empty name turns saving off. A null name still passes, and savePlaylist then
				// reports ERROR_SAVING.
				saveAfterExpanding = 
					!"".equals(fileName) &&
					intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
				
				// expand playlist
				
				Playlist playlist = null;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if(source != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The expanded playlist keeps the source's id and name, so PLAYLIST_ID
						// stays the same across expansion.
						expander = new Playlist.PlaylistBuilder(source.id, 
								source.name);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							
							expander.description = source.description;
							expander.author = source.author;
							expander.artwork = source.artwork;
							expander.category = source.category;
							
							playlist = expander.addTracks(files, 
									titles, 
									descriptions, types).build();
						}
					}
				}
		
				// Checked after build, so a cancel that arrives during expansion throws away the
				// result.
				if(expander != null  &&  expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);					
					if(playlist != null) {
						Intent expanded = new Intent();
						expanded.setAction(Broadcast.PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);						
						currentPlaylist = playlist;
						expanded.putExtra(Extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					// The save runs after PLAYLIST_EXPANDED, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist,  fileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else if(Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(Extra.FILE_NAME);	
				// A null currentPlaylist gives ERROR_SAVING.
				savePlaylist(currentPlaylist,  fileName);			
			}
			
			else if(Action.CANCEL.equals(action)) {
				// CANCEL takes effect in onStartCommand. When its queued intent reaches this
				// point, nothing is left to do.
				return;
			}
		}	
	}
		
	/**
	 * Runs on the main thread before the intent is queued. This is the only place a CANCEL can
	 * reach work already running, because onHandleIntent handles one intent at a time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* 
		 * If we're asked to cancel, then cancel it otherwise continue
		 */
		if(intent != null) {
			String action = intent.getAction();
			if(Action.CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
