/*
 * Runs playlist work on the worker thread of an IntentService: LOAD reads a saved playlist, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes it back
 * to a file. Each step records its progress in a status field that setStatus also persists to
 * shared preferences, so the static helpers can query it from any context without a service
 * instance. The shared static currentPlaylist holds the last loaded or expanded playlist and is
 * the input to EXPAND and SAVE, so a LOAD or an expansion must come first. Results go out as local
 * broadcasts, and a CANCEL intent is caught in onStartCommand so it can flag work already running.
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

public class Audio545173_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by the static accessors; set after a successful LOAD or EXPAND,
   * or by setCurrentPlaylist, and read as the template for EXPAND and the source for SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read and mark it from the main thread while
   * onHandleIntent runs on the worker thread; it holds the loader of the latest load or save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
   * afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the last status passed to setStatus; broadcasts report its name, and
   * onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio545173_PlaylistManager()
  {
    super("Audio545173_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // Builds an explicit LOAD intent aimed at this service.
    Intent result = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.LOAD", null, context, Audio545173_PlaylistManager.class);
    result.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist.
    result.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return result;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, in error or stale; the status
   * says which, except after a cancel reported by the loader, where it is left as LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before loading, so the age counts from when the load began. Example: with
        // maxAgeMillis 86400000 and a timestamp 90000000 ms before loadTime, the age exceeds the
        // limit and the result is STALE.
        long loadTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists saved too long ago or in the future.
          long age = loadTime - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          result = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service hears of the loaded playlist here; currentPlaylist itself is set
          // later by onHandleIntent, and only if no cancel was seen.
          AudioService.onPlaylistLoaded(result);
          return result;
        }
        // onHandleIntent turns a cancelled load into CANCELLED_LOADING after this returns.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return result;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND rather than as a loading error.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return result;
  }

  /**
   * Reads the status persisted by setStatus, so any context of the app can see it; UNKNOWN when
   * nothing has been stored yet. valueOf throws IllegalArgumentException if the stored string is
   * not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Updates the field and the shared preferences together; commit writes before returning, so a
   * readStatus right after this call sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends a local ERROR broadcast with the current status name, so setStatus must be called with
   * the error status first; filename and playlist id are added only when not null. Needs the
   * broadcaster created in onCreate.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, not the field, so they work without a reference to the
   * running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (PlaylistStatus.LOADING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (PlaylistStatus.SAVING == currentStatus) || (PlaylistStatus.EXPANDING == currentStatus);
  }

  public static String getActionPrefix() {
    return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.";
  }

  /**
   * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
   * plus an error broadcast, as does an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader with one for saving; onDestroy leaves it alone while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        // On success receivers get PLAYLIST_SAVED with the filename; this path returns before the
        // error handling below.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created once per service instance; every broadcast uses it, so it must exist before the
    // first intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only running or pending work that is not part of a save
    // is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // The expander is cancelled whenever it is pending or running, whatever the status.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService calls this on its single worker thread, one intent at a time in arrival order,
    // so LOAD, EXPAND and SAVE never overlap within the service.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is checked, so an empty or missing filename
        // moves it straight on to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
        // Without this extra a one-day limit (86400000 ms) applies.
        long maxAgeMillis = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over the load result: even a loaded playlist is dropped and reported
        // as CANCELLED_LOADING if the flag, the loader or the expander shows a cancel.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The NOT_LOADED broadcast carries the status loadPlaylist left, such as NOT_FOUND, STALE
        // or ERROR_LOADING, so receivers can tell why.
        if (playlist == null)
        {
          Intent msg = new Intent();
          msg.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          msg.addCategory("android.intent.category.DEFAULT");
          msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", this.status.name());
          msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(msg);
          return;
        }
        if (playlist != null)
        {
          Intent msg = new Intent();
          msg.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_LOADED");
          msg.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced only on success, so a failed load keeps the previous
          // playlist for EXPAND and SAVE.
          currentPlaylist = playlist;
          msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
          msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(msg);
        }
        return;
      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPANDING is persisted first so isExpanding and the other static checks report it while
        // tracks are built; with no current playlist as template there is nothing to expand.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist template = currentPlaylist;
        if (template == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = template.id;
        // A missing resource id extra leaves 0, which names no resource, so getStringArray below
        // would throw Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Saving is requested only when the flag is set and the filename is not empty; a null
        // filename passes this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist playlist = null;
        // A cancel received before building stops here, and the error broadcast carries the
        // template's id.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, template.id);
          return;
        }
        else if (template != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistBuilder(template.id, template.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] types = resources.getStringArray(typesResId);
              Playlist.PlaylistBuilder builder = this.expander;
              // The template's id, name, description, author, artwork and category carry over;
              // only the tracks are new, taken from the four resource arrays.
              builder.description = template.description;
              builder.author = template.author;
              builder.artwork = template.artwork;
              builder.category = template.category;
              playlist = builder.addTracks(files, titles, descriptions, types).build();
            }
          }
        }
        // The builder can be cancelled from the main thread while it runs, so a cancel is checked
        // after building and the result is then discarded.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service receives the expanded playlist; currentPlaylist is replaced only
          // afterwards.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null)
          {
            Intent msg = new Intent();
            msg.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            msg.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(msg);
          }
          // With saving requested, the status moves on from EXPANDED to SAVING and then to SAVED
          // or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes currentPlaylist; if no playlist has been loaded or expanded, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.CANCEL".equals(action))
        return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches work already
    // running on the worker thread instead of waiting behind it.
    if ((intent != null) && ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent still goes to super here, so it is also queued and later ignored by
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
