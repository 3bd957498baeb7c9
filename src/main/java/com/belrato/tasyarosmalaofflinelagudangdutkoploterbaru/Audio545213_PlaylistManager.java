/*
 * Runs as a background IntentService that loads, expands and saves a playlist, handling one
 * request intent at a time on its worker thread and reporting each outcome as a local broadcast. A
 * load reads a stored playlist through Playlist.PlaylistLoader and checks its age. It then
 * publishes the result in the static loadedPlaylist, which later expand and save requests read. An
 * expand builds a new playlist from the loaded one's metadata plus four string-array resources and
 * may save it straight away. Every step records a PlaylistStatus both in the volatile field and in
 * shared preferences, so the static helpers can query progress from other components. Cancel is
 * acted on in onStartCommand, on the caller's thread, by flagging and cancelling the current
 * loader and builder.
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

public class Audio545213_PlaylistManager extends IntentService
{
	public static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int, so the multiplication does
	 * not overflow. Load intents without a max age extra use it.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile; setStatus mirrors it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save and is replaced for each operation;
	 * onStartCommand and onDestroy mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader cache;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never reset in this instance, so later loads and expansions
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand, and
	 * read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;

	public Audio545213_PlaylistManager()
	{
		super("Audio545213_PlaylistManager");
	}

	/**
	 * The outcome comes back as local broadcasts, not as a return value.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio545213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the stored playlist whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none was ever written; a
	 * stored string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
		{
			String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}

		return result;
	}

	/**
	 * Every action and broadcast constant above begins with this string, so receivers can match
	 * all of them by prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio545213_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the age check
	 * passes; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the
	 * status. If the load was cancelled, the status stays LOADING. Example: max age 86,400,000 and
	 * a timestamp 90,000,000 ms ago gives an age above the limit, so STALE and null. A timestamp
	 * in the future gives a negative age, which is also STALE unless the max age is non-positive.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist result = null;

		cache = new Playlist.PlaylistLoader();
		if (cache != null)
		{
			try
			{
				// The time is taken before load, so the time spent loading does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();

				cache.load(this, filename);
				if (!cache.isCancelled() && !cache.hasFailed())
				{
					long playlistAge = currentTime - cache.timestamp;

					// A non-positive max age disables the staleness check
					if ((maxPlaylistAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxPlaylistAge)))
					{
						result = cache.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (cache.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. A successful save ends SAVED with a PLAYLIST_SAVED broadcast; an IOException ends
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// With the status set to SAVING, onDestroy leaves this loader running instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);

		cache = new Playlist.PlaylistLoader(playlist);
		if (cache != null)
		{
			try
			{
				cache.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status, so callers set the error status before calling;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String newPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (newPlaylistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// IntentService calls onCreate before it delivers any intent, so broadcaster is set before
		// onHandleIntent uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a load or expansion still running or pending
		// is cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (cache != null) && (cache.isRunning() || cache.isPending()))
		{
			cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which disables the age
				// check.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
				// The result is discarded if a cancel arrived at any point, whether it shows up in
				// the flag, the loader or the builder.
				if (!cancelled && ((cache == null) || !cache.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is set before the broadcast, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so the whole expansion works on a
				// single playlist.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;

					// An absent extra gives resource ID 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id and name, and the
							// metadata copied below is added before the tracks.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResourceID);
								String[] titles = resources.getStringArray(titlesResourceID);
								String[] descriptions = resources.getStringArray(descriptionsResourceID);
								String[] trackTypes = resources.getStringArray(trackTypesResourceID);

								// Copies description, author, artwork and category so the expanded
								// playlist keeps the old one's metadata.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.category = currentPlaylist.category;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during the build takes precedence over any playlist it
					// produced.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before loadedPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing loadedPlaylist makes later SAVE and EXPAND requests work
							// on the expanded playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs in the same worker call, so the status goes from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when no playlist has been loaded yet, so there is no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				// A null loadedPlaylist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loadedPlaylist, saveFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onHandleIntent processes intents one after another, so a cancel queued behind a running
		// load would only be seen after that load finished; handling it here on the calling thread
		// reaches the running loader and builder at once.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (cache != null)
			{
				cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still passed to super and queued, and onHandleIntent then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
