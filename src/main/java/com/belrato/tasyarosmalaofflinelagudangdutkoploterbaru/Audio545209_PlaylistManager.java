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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Every step is
 * mirrored into shared preferences, so other components can read the state with readStatus without
 * binding.
 */
public class Audio545209_PlaylistManager extends IntentService
{
  private static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.LOAD";
  private static final String PREF_FILE_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the same value as the STATUS preference. broadcastError and the not-loaded broadcast
   * read this field, so setStatus must run before they send.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist loaded by one intent is still there for a later EXPAND or SAVE. This
   * only holds while the process lives.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelRequested;

  /**
   * A max age of 0 turns the staleness check off. Files from this intent load however old they
   * are, while a LOAD sent without the extra defaults to one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext , Audio545209_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  public Audio545209_PlaylistManager()
  {
    super("Audio545209_PlaylistManager");
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
   * set to match every case except cancel after the header is read, which leaves it as LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist localPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        long l = System.currentTimeMillis();
        loader.load(this, paramString);
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if ((loader.isCancelled()) || (loader.hasFailed()))
          return localPlaylist;
        // Example: saved at 1000 and read at 5000 gives an age of 4000. A save time later than now
        // gives a negative age.
        long j = l - loader.timestamp;

        // A positive max age rejects files saved too long ago or in the future
        if ((paramLong > 0L) && ((j < 0L) || (j > paramLong))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // FRESH is set only after the body has been read. An IOException here falls through to
        // ERROR_LOADING instead.
        localPlaylist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return localPlaylist;
  }

  /**
   * The commit is synchronous, so the status is on disk before any broadcast that follows it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PREF_FILE_NAME, 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(PREF_STATUS, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Gives UNKNOWN when the key is missing. valueOf throws if the stored text is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localObject = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREF_FILE_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(PREF_STATUS)))
      localObject = PlaylistStatus.valueOf(localSharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return localObject;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }

  /**
   * These checks read persisted state, not the field, so they work from any context. A status left
   * behind by a killed process still counts.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return localPlaylistStatus == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix()
  {
    return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is writing during SAVING is not cancelled here, so a save in progress is
    // allowed to finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null) {
      String str = paramIntent.getAction();

      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is stored before the filename is checked, so a bad request briefly reports
        // LOADING before it reports ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        String filename = paramIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the max age defaults to one day, 86,400,000 ms.
        long maxAge = paramIntent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist localPlaylist = loadPlaylist(filename, maxAge);

        // A cancel flag or a cancelled worker wins over any result, so a playlist that loaded just
        // before the cancel is dropped.
        if ((cancelRequested) || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (localPlaylist != null)
        {
          if (localPlaylist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");

            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist see it.
            currentPlaylist = localPlaylist;

            localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
            localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
        else
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // This carries the failure status set in loadPlaylist, such as STALE or NOT_FOUND.
          localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(localIntent);
        }

        return;

      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding works on the playlist a previous LOAD left in memory. If there is none, the
        // result is ERROR_EXPANDING with no ID.
        Playlist localPlaylist1 = currentPlaylist; 
        if (localPlaylist1 != null) {
          String playlistId = localPlaylist1.id;
          Playlist localPlaylist2 = null;
          // Each array comes from a resource ID in the intent. A missing extra gives 0, and
          // getStringArray throws Resources.NotFoundException for that ID.
          int filesTextResId = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesTextResId = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descTextResId = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesTextResId = paramIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = paramIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
          // A null filename can still give toBeSaved true. savePlaylist then rejects it with
          // ERROR_SAVING.
          boolean toBeSaved = (!"".equals(filename)) && (paramIntent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null) {
              expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);

              if (expander != null)
              {
                String[] files = localResources.getStringArray(filesTextResId);
                String[] titles = localResources.getStringArray(titlesTextResId);
                String[] desc = localResources.getStringArray(descTextResId);
                String[] types = localResources.getStringArray(typesTextResId);

                // Header fields are copied so the expanded playlist keeps the original's metadata.
                // Only the tracks come from the resources.
                expander.description = localPlaylist1.description;
                expander.author = localPlaylist1.author;
                expander.artwork = localPlaylist1.artwork;
                expander.category = localPlaylist1.category;
                localPlaylist2 = expander.addTracks(files, titles, desc, types).build();
              }
            }

          }
          else
          {
            localPlaylist2 = null;
          }if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);

            if (localPlaylist2 != null) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before receivers are told, and
              // before any save.
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              broadcastManager.sendBroadcast(localIntent);
            }

            // Saving runs on this same worker call, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (toBeSaved) {
              savePlaylist(localPlaylist2, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

        return;

      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever playlist is in memory. If none is loaded, savePlaylist reports
        // ERROR_SAVING.
        Playlist localPlaylist = currentPlaylist;
        String filename = paramIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");

        savePlaylist(localPlaylist, filename);
      } else {
        if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.CANCEL".equals(str));
      }
    }
  }

  // Cancel is handled here, before the intent is queued behind running work
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Running on the main thread, this flags the worker, which is still inside onHandleIntent,
      // to cancel.
      cancelRequested = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf leads to onDestroy, which cancels any loader or expander still pending.
      stopSelf();
    }

    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * A null playlist or an empty filename is rejected before any file is touched, and the filename
   * is echoed back in the error.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // The field is replaced by a writing loader. This is how onDestroy sees the SAVING status and
    // leaves the write alone.
    loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, paramString);

      setStatus(PlaylistStatus.SAVED);

      Intent localIntent = new Intent();
      localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", paramString);
      broadcastManager.sendBroadcast(localIntent);
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * The filename and playlist ID are added only when present. Receivers must allow for both being
   * absent, as on an expand with nothing loaded.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", status.name());

    if (paramString1 != null) {
      localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}
