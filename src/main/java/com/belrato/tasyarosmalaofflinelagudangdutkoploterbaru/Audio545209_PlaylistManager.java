/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Progress is kept as a PlaylistStatus that
 * setStatus mirrors into SharedPreferences, so other components can query it through the static
 * helpers without binding. Results and failures go out as local broadcasts, and a successful load
 * or expand replaces the static currentPlaylist. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags and cancels the loader or builder the worker thread is using at that
 * moment.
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

public class Audio545209_PlaylistManager extends IntentService
{
  private static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Must equal the action literal compared in onHandleIntent, or intents built by createLoadIntent
   * would match no branch there.
   */
  private static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.LOAD";
  private static final String PREF_FILE_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
   * setStatus keeps the persisted copy in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the loaded playlist outlives this service instance and can be read by other
   * components through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the work the
   * worker thread is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
   * before an expand.
   */
  private volatile boolean cancelRequested;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted; without the extra, onHandleIntent would use one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context , Audio545209_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  public Audio545209_PlaylistManager()
  {
    super("Audio545209_PlaylistManager");
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
   * set to match every case except cancel after the header is read, which leaves it as LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    // Stored in the field rather than a local so that a concurrent cancel can reach this loader
    // while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        long loadTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if ((loader.isCancelled()) || (loader.hasFailed()))
          return result;
        // Age runs from the start of this load back to the timestamp read from the file. Example:
        // loadTime 100000, timestamp 40000 gives age 60000, which with maxAgeMillis 50000 is
        // STALE.
        long age = loadTime - loader.timestamp;

        // A positive max age rejects files saved too long ago or in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // The full playlist is read only after the header has passed the failure, cancel and age
        // checks.
        result = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(result);
        return result;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // Falls through to return the still-null result, so the caller broadcasts
        // PLAYLIST_NOT_LOADED with this status.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return result;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so a readStatus call made after setStatus returns sees the new
    // value.
    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    // Yields UNKNOWN when no status was ever stored; valueOf throws if the stored text names no
    // PlaylistStatus constant.
    if ((prefs != null) && (prefs.contains(PREF_STATUS)))
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These checks read the persisted status rather than the field, so they work from any context
   * whether or not the service instance exists.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix()
  {
    return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast path uses this manager; onCreate runs before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not cancelled, so a file being written is not abandoned midway; a pending
    // or running load is.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread, handling queued intents one after another in
    // arrival order.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so readers see progress from the
        // start.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
        // Without the extra the max age defaults to 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // A null or empty filename ends the load at once with ERROR_LOADING and an ERROR broadcast
        // carrying that status.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);

        // Cancellation wins even when a playlist came back, so a playlist loaded just before a
        // cancel is dropped and currentPlaylist stays unchanged.
        if ((cancelRequested) || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          if (playlist != null) {
            Intent msg = new Intent();
            msg.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            msg.addCategory("android.intent.category.DEFAULT");

            // Assigned before the broadcast is sent, so receivers calling getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;

            msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
            msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(msg);
          }
        }
        else
        {
          // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set in
          // loadPlaylist, or LOADING after a cancel that no check above caught.
          Intent msg = new Intent();
          msg.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          msg.addCategory("android.intent.category.DEFAULT");
          msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", status.name());
          msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(msg);
        }

        return;

      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Taken into a local so the rest of this branch works on one playlist even if
        // currentPlaylist is replaced meanwhile.
        Playlist template = currentPlaylist; 
        if (template != null) {
          String playlistId = template.id;
          Playlist expanded = null;
          int filesTextResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesTextResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descTextResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesTextResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off here; a null filename still passes and is then
          // rejected by savePlaylist with ERROR_SAVING.
          boolean toBeSaved = (!"".equals(filename)) && (intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
            return;
          }
          else if (template != null)
          {
            Resources resources = getResources();
            if (resources != null) {
              // The builder gets the template's id and name, and below its description, author,
              // artwork and category, so only the tracks come from the resource arrays.
              expander = new Playlist.PlaylistBuilder(template.id, template.name);

              if (expander != null)
              {
                String[] files = resources.getStringArray(filesTextResId);
                String[] titles = resources.getStringArray(titlesTextResId);
                String[] desc = resources.getStringArray(descTextResId);
                String[] types = resources.getStringArray(typesTextResId);

                expander.description = template.description;
                expander.author = template.author;
                expander.artwork = template.artwork;
                expander.category = template.category;
                expanded = expander.addTracks(files, titles, desc, types).build();
              }
            }

          }
          else
          {
            expanded = null;
          }if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The expanded playlist replaces currentPlaylist, and AudioService is told before the
            // PLAYLIST_EXPANDED broadcast.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
              Intent msg = new Intent();
              msg.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              msg.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              msg.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(msg);
            }

            // Saving follows the broadcast, so status moves from EXPANDED to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (toBeSaved) {
              savePlaylist(expanded, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

        return;

      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");

        // Saves whatever is in currentPlaylist; a null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else {
        if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.CANCEL".equals(action));
      }
    }
  }

  // Cancel is handled here, before the intent is queued behind running work
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // onHandleIntent reads this flag after a load finishes and before an expand starts.
      cancelRequested = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still passed on to super, which queues it for onHandleIntent, where no
    // work branch acts on it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The loader field is replaced by one wrapping the playlist while status is SAVING, so onDestroy
   * leaves this save running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, filename);

      // SAVED is stored before the PLAYLIST_SAVED broadcast, so receivers that query the status
      // see the result.
      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();
      intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The status extra comes from the field, so callers set the status first; filename and id extras
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}
