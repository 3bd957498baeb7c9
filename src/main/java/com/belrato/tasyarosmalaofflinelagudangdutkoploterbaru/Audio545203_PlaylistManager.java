/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work by the incoming Intent's action and reporting each outcome as a local broadcast. Every
 * stage writes its PlaylistStatus to the volatile status field and, through setStatus, to private
 * SharedPreferences named FILE_NAME; the static readStatus helpers read it there, so callers need
 * no reference to the service. A successful load or expand is kept in the static currentPlaylist,
 * which EXPAND and SAVE then read, so one of those or setPlaylist must come first. CANCEL is acted
 * on in onStartCommand on the main thread, because queued intents wait until the running one
 * finishes; it flags the live loader and expander and stops the service.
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

public class Audio545203_PlaylistManager extends IntentService {
    
	/**
	 * The action and broadcast names all start with getActionPrefix(); the EXTRA keys below use a
	 * different prefix.
	 */
	private static final String ACTION_CANCEL = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.SAVE";
    
    /**
     * Names the SharedPreferences file that holds the status, and is the base of the action and
     * broadcast names.
     */
    static final String FILE_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager";

    static final String BROADCAST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_MAX_AGE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries status.name() in BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
	 */
	static final String EXTRA_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
    
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Static, so it outlives each service instance; holds the last loaded or expanded playlist, or
     * whatever setPlaylist put there, and is null before any of these.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL in onStartCommand and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written; broadcasts read it instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The error broadcast carries the current status, so receivers can tell which stage failed,
	 * for example ERROR_SAVING or CANCELLED_EXPANDING; filename and playlist id go in only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}		

	/**
	 * Equals the start of every ACTION_ and BROADCAST_ string, since each is FILE_NAME followed by
	 * a dot.
	 */
	public static String getActionPrefix() {
		return FILE_NAME + ".";
	}
	
	/**
	 * Null until a load, an expand or setPlaylist stores a playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than a live service, so they work from any
	 * ContextWrapper and see UNKNOWN when nothing has been stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
	 * enough; every other path returns null. A cancel sets no status here, leaving LOADING for
	 * onHandleIntent to turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
    		try {
    			// Taken before load, so the age counts from the start of the read, not its end.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if ((loader.isCancelled())|| loader.hasFailed()) {
    				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}
    			long age = now - loader.timestamp;
    			// A maxAge of 0 or less skips the check. With maxAge 86,400,000 and a timestamp
    			// 90,000,000 ms before now, age exceeds maxAge and the result is STALE; a
    			// timestamp after now gives a negative age, also STALE.
    			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(playlist);
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
		return playlist;
	}
	
	/**
	 * valueOf throws IllegalArgumentException on a string that names no constant; setStatus only
	 * ever stores name(), so stored values match.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS)))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything; otherwise a successful write gives SAVED and
	 * BROADCAST_PLAYLIST_SAVED, and an IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
            setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, where onDestroy leaves it uncancelled while
			// status is SAVING, though a CANCEL in onStartCommand still marks it cancelled.
			loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
    			try {
    				loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                	i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
    			}
    			catch (IOException e) {
    				e.printStackTrace();
   					setStatus(PlaylistStatus.ERROR_SAVING);
   					broadcastError(filename, null);
    			}
             }
		}
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
		SharedPreferences prefs = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    public Audio545203_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio545203_PlaylistManager");
    }
    
    /**
     * Sets maxAge to 0 so the loaded file is used however old it is; without this extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent newLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio545203_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	result.putExtra(EXTRA_MAX_AGE, 0L);
    	return result;
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // When the service is destroyed mid-work, a running or pending load is marked cancelled
        // unless a save is under way, and a running or pending expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, when the extra is
            	// absent.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
            	if ((filename == null) ||  ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel outranks a result: even a playlist that loaded is dropped, and
                    // CANCELLED_LOADING goes out as an error.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                    	if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getPlaylist already
                            // see it.
                            currentPlaylist = p;
                        	i.putExtra(EXTRA_FILENAME, filename);
                        	i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                    	}
                    }
                    else {
	                    Intent i = new Intent();
	                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
	                	// or ERROR_LOADING.
	                	i.putExtra(EXTRA_STATUS, status.name());
	                	i.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(i);
                    }
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Expanding builds on the playlist that a previous load, expand or setPlaylist
            	// left here.
            	Playlist p = currentPlaylist;
            	if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	Playlist result = null;
            	String playlistId = p.id;
            	// The four extras are string-array resource ids with default 0; each is looked up
            	// with getStringArray, so each must name an existing array, and the four arrays go
            	// to addTracks side by side.
            	int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off; a null one with the flag set still tries,
            	// and savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = ("".equals(filename))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
            	}
            	else if (p != null) {
                	Resources res = getResources();
                	if (res != null) {
                		// The builder starts from the old playlist's id, name and descriptive
                		// fields, and its tracks come from the four arrays.
                		expander = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (expander != null) {
                        	String[] filesArray = res.getStringArray(files);
                        	String[] titlesArray = res.getStringArray(titles);
                        	String[] descArray = res.getStringArray(descriptions);
                        	String[] typesArray = res.getStringArray(trackTypes);
                        	expander.description = p.description;
                            expander.category = p.category;
                            expander.author  = p.author;
                            expander.artwork = p.artwork;
                        	result = expander.addTracks(filesArray, titlesArray, descArray, typesArray).build();
                        }
                    }
	            }
                // Cancellation is checked after build, so a cancelled expansion discards its
                // result and leaves currentPlaylist untouched.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
	            	if (result != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
                        // The service, the broadcast and currentPlaylist all use the expanded
                        // result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
	                        Intent i = new Intent();
	                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = result;
	                    	i.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcastManager.sendBroadcast(i);
                        }
                        // The save writes the expanded result under filename and sends its own
                        // saved or error broadcast after the expanded one.
                        if (saveAfterExpanding) {
                        	savePlaylist(result, filename);
                        	return;
                        }
	            	}
                	else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or a
                // null or empty filename.
                setStatus(PlaylistStatus.SAVING);
            	Playlist p = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Implemented in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, so onDestroy runs and repeats the cancellation for
            // anything still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);        
    }
}
