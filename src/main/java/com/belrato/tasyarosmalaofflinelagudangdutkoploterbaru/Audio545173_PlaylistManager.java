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

/**
 * Background service that loads, expands and saves one shared playlist, handling one intent at a
 * time on a worker thread and recording each status in shared preferences so other components can
 * query it.
 */
public class Audio545173_PlaylistManager extends IntentService
{
  /**
   * Static so the loaded or expanded playlist outlives this service instance; the load and expand
   * actions replace it, and the expand and save actions read it.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio545173_PlaylistManager()
  {
    super("Audio545173_PlaylistManager");
  }

  /**
   * Builds a load request with a maximum age of 0, which turns off the staleness check; an intent
   * without that extra falls back to one day (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.LOAD", null, paramContext, Audio545173_PlaylistManager.class);
    localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, in error or stale; the status
   * says which, except after a cancel reported by the loader, where it is left as LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before opening, so a slow open cannot make a fresh file look older.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists saved too long ago or in the future.
          long l2 = l1 - this.loader.timestamp;
          // Example: with a maximum age of 86400000 and a timestamp 90000000 ms old, the
          // difference exceeds the limit and the playlist is stale.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The status is already FRESH when the audio service is told.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * A stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * commit writes synchronously, so a readStatus call from another component sees the new value as
   * soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so setStatus must come before this call; a null file name or
   * playlist id is left out of the intent.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return PlaylistStatus.EXPANDING == readStatus(paramContextWrapper);
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }

  /**
   * EXPANDING counts here too, since an expand request may go on to save.
   */
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }

  public static String getActionPrefix() {
    return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.";
  }

  /**
   * A null playlist or a null or empty file name goes straight to ERROR_SAVING without trying to
   * write.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both on invalid arguments and after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only running or pending work that is not part of a save
    // is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str5 = paramIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
        // A missing extra means a one day maximum age; a value of 0 or less turns the check off.
        long l = paramIntent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str5 == null) || ("".equals(str5)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str5, null);
          return;
        }
        Playlist localPlaylist3 = loadPlaylist(str5, l);
        // Checked after loading, because a cancel can arrive from onStartCommand while
        // loadPlaylist runs.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str5, null);
          return;
        }
        if (localPlaylist3 == null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why nothing loaded, for example STALE or NOT_FOUND.
          localIntent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", str5);
          this.broadcaster.sendBroadcast(localIntent2);
          return;
        }
        if (localPlaylist3 != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so receivers can read the new playlist through
          // getCurrentPlaylist.
          currentPlaylist = localPlaylist3;
          localIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", str5);
          localIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcaster.sendBroadcast(localIntent1);
        }
        return;
      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str6 = localPlaylist2.id;
        // All four resource ids default to 0; getStringArray throws Resources.NotFoundException
        // for an id that does not exist.
        int i = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str2 = paramIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
        boolean bool1 = false;
        // A null file name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool1 = true;
        Playlist localPlaylist1 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else if (localPlaylist2 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistBuilder(localPlaylist2.id, localPlaylist2.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistBuilder localPlaylistExpander = this.expander;
              localPlaylistExpander.description = localPlaylist2.description;
              localPlaylistExpander.author = localPlaylist2.author;
              localPlaylistExpander.artwork = localPlaylist2.artwork;
              localPlaylistExpander.category = localPlaylist2.category;
              localPlaylist1 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // The expander may have been cancelled from onStartCommand while tracks were being added.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str6);
          return;
        }
        if (localPlaylist1 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service receives the expanded playlist; currentPlaylist is replaced only
          // afterwards.
          AudioService.onPlaylistExpanded(localPlaylist1);
          if (localPlaylist1 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist1;
            localIntent3.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            this.broadcaster.sendBroadcast(localIntent3);
          }
          // Saving runs only after the EXPANDED broadcast, so receivers learn of the expansion
          // before the save result.
          if (bool1)
            savePlaylist(localPlaylist1, str2);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str6);
        }
        return;
      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.SAVE".equals(str1))
      {
        // savePlaylist sets SAVING again itself; this first call covers a null or empty name,
        // where savePlaylist goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.CANCEL".equals(str1))
        return;
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread before the intent is queued, so a cancel can reach work in progress
    // instead of waiting behind it.
    if ((paramIntent != null) && ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545173.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Intents still queued after the cancel may not run once the service stops.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
