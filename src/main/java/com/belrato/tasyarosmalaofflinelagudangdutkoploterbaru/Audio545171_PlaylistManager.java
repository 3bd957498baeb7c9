/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus. A load
 * reads a named file through Playlist.PlaylistLoader and, if the file is fresh, keeps the result
 * in the static lastPlaylist. An expand rebuilds the tracks of lastPlaylist from four string-array
 * resources and may save the result. A save writes lastPlaylist to a file. Each status change is
 * also written to shared preferences, so other components can query progress through the static
 * readStatus helpers. A cancel intent is acted on in onStartCommand by flagging the volatile
 * fields that the worker checks between steps.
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

public class Audio545171_PlaylistManager extends IntentService {

	/**
	 * Intent actions, broadcast actions and extra keys are all built from these prefixes, so
	 * senders and receivers must use exactly these strings.
	 */
	private static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.";
	private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	public Audio545171_PlaylistManager() {
		super("Audio545171_PlaylistManager");
	}

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
	 * it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Hold the current worker job so that onStartCommand and onDestroy, on the main thread, can
	 * cancel it. Each load, save or expand replaces the previous object.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set by a cancel intent and checked by the load and expand paths. Nothing in this class
	 * resets it afterward.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand and
	 * by setLastPlaylist, and read by expand, save and getLastPlaylist.
	 */
	private static Playlist lastPlaylist;


	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so this load accepts a file of
	 * any age. The one-day default applies only to load intents that carry no max-age extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545171_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or fails with an I/O error. In
	 * each case the reason is recorded through setStatus, except cancelled, which leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if ( loader.isCancelled() || loader.hasFailed() )
					return playlist;

				// Age is measured from just before loading. With start at 100,000,000 and
				// timestamp at 20,000,000, the age is 80,000,000 ms, which is under one day, so
				// the file is read. A timestamp later than start gives a negative age, which
				// counts as stale.
				long playlistAge = (start - loader.timestamp);
				if ( maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis) ) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					// Only a fresh playlist is read and handed to AudioService; a stale file is
					// never read.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate(); 
		
		// Must exist before any intent is handled, because every result and error broadcast goes
		// through it. LocalBroadcastManager delivers only within this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running. Otherwise, running or pending
		// loads and expansions are marked cancelled so that the worker's checks stop them.
		if ( status != PlaylistStatus.SAVING && loader != null ) {
			if ( loader.isRunning() || loader.isPending() )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( expander != null ) {
			if ( expander.isRunning() || expander.isPending() )
				expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they reach the worker queue.
	    if ( intent != null ) {
	    	String action = intent.getAction();
		    if ( ACTION_CANCEL.equals(action) ) {
		    	// These writes happen on the main thread while the worker may be mid-job, which is
		    	// why the fields are volatile. super.onStartCommand still queues the cancel
		    	// intent, and onHandleIntent ignores it.
		    	cancelled = true;
		    	if ( loader != null )
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if ( expander != null )
		    		expander.cancel();
		    	stopSelf();
		    }
	    }

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after the load and wins over its result. Even a playlist
				// that loaded is dropped, lastPlaylist stays unchanged, and an error carrying
				// CANCELLED_LOADING is sent.
				if ( cancelled
					 || (loader != null && loader.isCancelled())
					 || (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ( playlist == null ) {
					Intent rslt_intent = new Intent();
					rslt_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					rslt_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why the load failed, as set by
					// loadPlaylist, for example STALE or NOT_FOUND.
					rslt_intent.putExtra(EXTRA_STATUS, status.name());
					rslt_intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(rslt_intent);
					return;
				}

				if ( playlist != null ) {
					Intent rslt_intent = new Intent();
					rslt_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					rslt_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only the id is broadcast; the playlist itself is available through
					// getLastPlaylist.
					lastPlaylist = playlist;
					rslt_intent.putExtra(EXTRA_FILENAME, filename);
					rslt_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(rslt_intent);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or expand left behind, so a load must
				// succeed first. With no playlist, ERROR_EXPANDING is broadcast.
				final Playlist playlist = lastPlaylist;
				if ( playlist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = playlist.id;

				// Missing ids default to 0. expandPlaylist passes each id straight to
				// getStringArray, so all four must name string-array resources.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test, because null is not equal to the empty
				// string. savePlaylist then rejects it and broadcasts ERROR_SAVING.
				boolean persist = !"".equals(filename)
								  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist rsltPlaylist;
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
					rsltPlaylist = expandPlaylist(playlist, files_res_id, titles_res_id, descs_res_id, types_res_id);

				// The expander is checked again because a cancel can arrive while expandPlaylist
				// runs; in that case the result is discarded.
				if ( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}

				if ( rsltPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);

					// This passes the expanded result, not the source playlist.
					AudioService.onPlaylistExpanded(rsltPlaylist);

					if ( rsltPlaylist != null ) {
						Intent rslt_intent = new Intent();
						rslt_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						rslt_intent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = rsltPlaylist;
						rslt_intent.putExtra(EXTRA_PLAYLIST_ID, rsltPlaylist.id);
						broadcaster.sendBroadcast(rslt_intent);
					}

					// Saving happens only after the expanded broadcast, so receivers see EXPANDED
					// before SAVED or ERROR_SAVING.
					if ( persist )
						savePlaylist(rsltPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever lastPlaylist holds at this moment. savePlaylist reports
				// ERROR_SAVING if it is null or the filename is missing or empty.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancel requests need no work here; onStartCommand handles them.
	    }
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Builds a new playlist that keeps the template's id, name and descriptive fields, with tracks
	 * taken from four parallel string arrays. It returns null when the template or the resources
	 * are missing.
	 */
	private Playlist expandPlaylist(Playlist playlist, int files_res_id, int titles_res_id, int descs_res_id, int types_res_id) {
		Playlist rsltPlaylist = null;

		if ( playlist == null )
			return rsltPlaylist;
		Resources res = getResources();
		if ( res == null )
			return rsltPlaylist;

		// The builder is stored in the field before use so that a cancel from the main thread can
		// reach it during addTracks.
		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		if ( expander != null ) {
			String[] files  = res.getStringArray(files_res_id);
			String[] titles = res.getStringArray(titles_res_id);
			String[] descrs = res.getStringArray(descs_res_id);
			String[] types = res.getStringArray(types_res_id);

			// The template's metadata is copied into the expander first; the tracks come from the
			// resource arrays.
			expander.description = playlist.description;
			expander.author = playlist.author;
			expander.artwork = playlist.artwork;
			expander.category = playlist.category;
			rsltPlaylist = expander.addTracks(files, titles, descrs, types).build();
		}

		return rsltPlaylist;
	}

	/**
	 * A failed check or an IOException falls through to ERROR_SAVING and an error broadcast. Only
	 * success returns early, after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, and onDestroy leaves it uncancelled while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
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
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a context can call it, even
	 * when the service is not running. With nothing stored, it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(PREF_STATUS) ) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(name);
		}

		return readStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is set first because broadcastError reads it right after. commit writes
	 * synchronously, so readStatus sees the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs != null ) {
	        SharedPreferences.Editor edit = prefs.edit();
	        if ( edit != null ) {
	        	edit.putString(PREF_STATUS, status.name());
	        	edit.commit();
	        }
		}
	}

	/**
	 * The status extra carries the current field value, so callers set the failure status before
	 * calling. The filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
