/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work from the intent
 * action. A load reads a saved file and accepts it only if it is recent enough. An expand builds a
 * larger playlist from the current one plus four string-array resources. A save writes the current
 * playlist out. Progress is kept in the volatile status field and also in a private preferences
 * file, so other components can poll it through the static readStatus helpers.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistBuilder;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545177_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, so changing getActionPrefix
	 * renames all of them at once, and senders and receivers must change with it.
	 */
	public static final String ACTION_PREFIX				= getActionPrefix();
	public static final String ACTION_LOAD					= ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND				= ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE					= ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL				= ACTION_PREFIX+"action.CANCEL";

	public static final String BROADCAST_PREFIX				= ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= BROADCAST_PREFIX+"ERROR";

	/**
	 * Extra keys use their own prefix, which differs from the action prefix, so the two cannot be
	 * derived from each other.
	 */
	public static final String EXTRA_PREFIX							= "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.";
	public static final String EXTRA_FILENAME						= EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS							= EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Name of the private preferences file; setStatus writes and readStatus reads the single
	 * STATUS key in it.
	 */
	public static final String PREFERENCES_PREFIX			= "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager";
	public static final String PREFERENCE_KEY_STATUS		= "STATUS";
	
	/**
	 * Used only when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS		= 24L*60L*60L*1000L; // 24 hours

	/**
	 * Static, so it outlives each service instance; load and expand replace it on success, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist					= null;	

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status					= PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio545177_PlaylistManager() {
		super("Audio545177_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the saved file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent result = new Intent(Audio545177_PlaylistManager.ACTION_LOAD, null, context, Audio545177_PlaylistManager.class);
		result.putExtra(Audio545177_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio545177_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the saved playlist only if the load was neither cancelled nor failed and its
	 * timestamp is within maxAgeMilliSecs of now. Otherwise it returns null and leaves the reason
	 * in status (STALE, NOT_FOUND or ERROR_LOADING); a cancelled load leaves status unchanged.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMilliSecs
	) {
		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader!=null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A value of 0 or less disables the check. Example: with the default
					// 86,400,000 and a file stamped 90,000,000 ms before now, age exceeds the
					// limit and status becomes STALE. A negative age, meaning a timestamp later
					// than now, is also STALE.
					if (maxAgeMilliSecs<=0 || (age>=0 && age<=maxAgeMilliSecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks the cancel flags
						// and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when no status has been stored yet; otherwise returns the enum constant
	 * named by the string that setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREFERENCE_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * These helpers read the stored status rather than the volatile field, so they are static and
	 * need no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Writes the playlist to filename through a PlaylistLoader that wraps it, and on success
	 * broadcasts BROADCAST_PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename
		 ) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy does not cancel the loader while status is
			// SAVING, so shutting the service down does not stop a save.
			loader = new PlaylistLoader(playlist);
			if (loader != null) { 
				try {
					loader.save(this, filename);
					// Save successful
					setStatus(PlaylistStatus.SAVED);

					// Broadcast results
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
					// Returning here keeps the success path from falling through to the error
					// status and broadcast below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Save did not succeed for some reason (null playlist, null/empty filename, or IOE thrown)
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast results
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before this returns and
	 * readStatus can see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (prefs!= null) {
			Editor prefsEditor = prefs.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString(PREFERENCE_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers must call setStatus first for receivers to learn
	 * the kind of failure. The filename and playlist id extras are added only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast results
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);		
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();

    	// Must be set before any intent is handled, because every broadcast goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While a save is in progress the loader is left running; otherwise a pending or running
    	// load is marked CANCELLED.
    	if (status!=PlaylistStatus.SAVING) {
	    	if (loader!=null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander!=null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
       	if (intent != null ) {
           	final String action = intent.getAction();
           	// Cancel is handled here, on the main thread, as soon as the intent arrives; if it
           	// waited in the worker queue it would run only after the work it is meant to stop.
           	if (ACTION_CANCEL.equals(action)) {
           		cancelled = true;
    	    	if (loader!=null) {
    				loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (expander!=null) {
    	    		expander.cancel();
    	    	}
    	    	
          		stopSelf();
           	}
        }       	
       	
    	// The cancel intent is still passed on; if it reaches onHandleIntent, that branch does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist result = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the 24-hour default; createLoadIntent passes 0 to turn the
				// age limit off.
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename!=null && !"".equals(filename)) {
					// Use the saved playlist only if it is up-to-date
					result = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any cancel flag discards the result, even a successful load: status becomes
				// CANCELLED_LOADING and only an error broadcast is sent.
				if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
					if (result!=null) {
						// Broadcast results
						if (result!=null) {
							Intent loadResult = new Intent();
							loadResult.setAction(BROADCAST_PLAYLIST_LOADED);
							loadResult.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only here and after a
							// successful expand, so later expand and save requests work from it.
							setCurrentPlaylist(result);
							loadResult.putExtra(EXTRA_FILENAME, filename);
							loadResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(loadResult);
						}
					} else {
						// Couldn't load the saved playlist

						// Broadcast results
						Intent loadResult = new Intent();
						// A null result here means the file was stale, missing or unreadable;
						// EXTRA_STATUS tells receivers which of these it was.
						loadResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadResult.addCategory(Intent.CATEGORY_DEFAULT);
						loadResult.putExtra(EXTRA_STATUS, status.name());
						loadResult.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadResult);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist fromPlaylist = getCurrentPlaylist();
				Playlist result = null;

				// Expanding needs a current playlist that was set earlier, because the static
				// field is its only source.
				if (fromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String fromPlaylistId = fromPlaylist!=null ? fromPlaylist.id : null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the extra asks for it and the filename is not empty. A
				// null filename still passes this test; savePlaylist later rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding =
					!("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel received before expansion starts ends the request here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast results
					broadcastError(null, fromPlaylist!=null ? fromPlaylist.id : null);
					return;
				} else if (fromPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Expand into a built-in playlist 
						expander = new PlaylistBuilder(fromPlaylist.id, fromPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = fromPlaylist.description;
							expander.artwork = fromPlaylist.artwork;
							expander.category = fromPlaylist.category;
							expander.author = fromPlaylist.author;

							result =
									expander.addTracks(
											files,
											titles,
											descriptions,
											trackTypes)
									.build();
						}
					}
				}

				// Cancellation is checked before the result, so an expansion stopped through
				// expander.cancel() reports CANCELLED_EXPANDING even if build returned a playlist.
				if (expander!=null && expander.isCancelled()) {
					// Broadcast results
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylistId);
				} else if (result!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the expanded broadcast and before any save.
					AudioService.onPlaylistExpanded(result);
					
					// Broadcast expansion results (successful)
					if (result!=null) {
						Intent expandResult = new Intent();
						expandResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandResult.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						expandResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(expandResult);
					}
										
					if (saveAfterExpanding) {
						// The save runs on this worker thread after the expanded broadcast and
						// moves status to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports the outcome; a null current playlist
				// or a null or empty filename gives ERROR_SAVING.
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

}
