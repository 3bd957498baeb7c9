package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistBuilder;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one intent
 * at a time. Each step's status is written to shared preferences and the outcome is sent as a
 * local broadcast.
 */
public class Audio545217_PlaylistManager extends IntentService {
  static final String ACTION_PREFIX =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545217.PlaylistManager.";
  static final String ACTION_LOAD =
      ACTION_PREFIX+"action.LOAD";
  static final String ACTION_EXPAND =
      ACTION_PREFIX+"action.EXPAND";
  static final String ACTION_SAVE =
      ACTION_PREFIX+"action.SAVE";
  static final String ACTION_CANCEL =
      ACTION_PREFIX+"action.CANCEL";

  static final String EXTRA_FILENAME =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";

  /**
   * Status is kept in shared preferences so other components can read the last action with
   * loadStatus() without binding to the service.
   */
  static final String PREFS_NAME =
      "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545217.PlaylistManager";
  static final String PREFS_STATUS = "STATUS";

  private static final String BROADCAST_ACTION_PREFIX =
      ACTION_PREFIX+"broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
  static final String BROADCAST_ERROR =
      BROADCAST_ACTION_PREFIX+"ERROR";

  /**
   * Volatile because onStartCommand() and onDestroy() run on the main thread while these tasks run
   * on the worker thread.
   */
  private volatile PlaylistLoader loadTask;
  private volatile PlaylistBuilder expandTask;

  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static so the playlist outlives each short-lived service instance. It is replaced by a
   * successful load or expand broadcast.
   */
  private static Playlist currentPlaylist = null;


  public Audio545217_PlaylistManager() {
    super("Audio545217_PlaylistManager");
  }

  /**
   * Get the action prefix used in PlaylistManager intent actions.
   *
   * @return A string containing the action prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Get the status of the PlaylistManager from a previous service action.
   *
   * @param context The context used to get the shared preferences.
   * @return The status of the most recent PlaylistManager action.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    // When nothing has been recorded yet, UNKNOWN is returned. A stored name that no longer
    // matches an enum constant makes valueOf() throw.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
        MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PREFS_STATUS)))
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
          status.name()));

    return status;
  }

  /**
   * Determine if the PlaylistManager is expanding a playlist according to
   * its last action.
   *
   * @param context The context in which the check is made.
   * @return {@code true} if the playlist is being expanded, {@code false}
   *         otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    boolean expanding = false;

    PlaylistStatus status = loadStatus(context);
    if (status == PlaylistStatus.EXPANDING)
      expanding = true;

    return expanding;
  }

  /**
   * Determine if the PlaylistManager is loading or expanding its playlist
   * according to its last action.
   *
   * @param context The context in which the check is made.
   * @return {@code true} if the PlaylistManager is loading or expanding a
   *         playlist, {@code false} otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean active = false;

    PlaylistStatus status = loadStatus(context);
    if ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING))
      active = true;

    return active;
  }

  /**
   * Determine if the PlaylistManager is saving or expanding its playlist
   * according to its last action.
   *
   * @param context The context in which the check is made.
   * @return {@code true} if the PlaylistManager is saving or expanding a
   *         playlist, {@code false} otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean active = false;

    PlaylistStatus status = loadStatus(context);
    if ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING))
      active = true;

    return active;
  }

  /**
   * Get the currently loaded playlist.
   *
   * @return The current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Set the current playlist.
   * @param playlist The current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Create an {@code Intent} to load a playlist with the PlaylistManager.
   *
   * @param context The context of this PlaylistManager.
   * @param filename The filename of the playlist's file on disk.
   * @return An intent for use with Context.startService().
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio545217_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Always load the playlist; ignore its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Unless the playlist is being saved, stop a running or pending
    // loader.
    if ((status != PlaylistStatus.SAVING) &&
        (loadTask != null) &&
        (loadTask.isRunning() ||
            loadTask.isPending())) {
      loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expandTask != null) &&
        (expandTask.isRunning() ||
            expandTask.isPending()))
      expandTask.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Record loading playlist status.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to a maximum age of one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked before the null test, so a cancelled load is reported as an
          // error even when a playlist came back.
          if (cancelled ||
              (((loadTask != null) && loadTask.isCancelled()) ||
                  ((expandTask != null) && expandTask.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
            broadcastPlaylistLoaded(playlist, filename);
          else
            broadcastPlaylistNotLoaded(filename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Record expanding playlist status.
        setStatus(PlaylistStatus.EXPANDING);

        // Get the parameters.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistID = playlist.id;
          // An id of 0 is never a valid resource, so a missing extra makes getStringArray() throw.
          final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. In that case savePlaylist() reports ERROR_SAVING
          // instead of saving.
          final boolean save =
              (!"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // Expand the playlist.
          Playlist expandedPlaylist;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expandTask = new PlaylistBuilder(playlist.id,
                  playlist.name);
              if (expandTask != null) {
                final String[] files =
                    res.getStringArray(filesResID);
                final String[] titles =
                    res.getStringArray(titlesResID);
                final String[] descriptions =
                    res.getStringArray(descriptionsResID);
                final String[] trackTypes =
                    res.getStringArray(trackTypesResID);
                // Carries the template's description, author, artwork and category over to the
                // expanded playlist.
                expandTask.description = playlist.description;
                expandTask.author = playlist.author;
                expandTask.artwork = playlist.artwork;
                expandTask.category = playlist.category;
                expandedPlaylist = expandTask.addTracks(files, titles,
                    descriptions, trackTypes).build();
              }
              else
                expandedPlaylist = null;
            }
            else
              expandedPlaylist = null;
          }
          else
            expandedPlaylist = null;

          if ((expandTask != null) &&
              expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // The service, the broadcast and currentPlaylist all use the expanded playlist.
              AudioService.onPlaylistExpanded(expandedPlaylist);

              if (expandedPlaylist != null)
                broadcastPlaylistExpanded(expandedPlaylist);

              if (save)
                // Have the loader task to save the playlist.
                savePlaylist(expandedPlaylist, filename);
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Record saving playlist status.
        setStatus(PlaylistStatus.SAVING);

        // Get the parameters.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Save the playlist.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
        // Cancelling is handled in onStartCommand().
        ;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) &&
        ACTION_CANCEL.equals(intent.getAction())) {
      // This runs on the main thread before the intent is queued, so a load or expand already in
      // progress sees the flag and the cancelled task state.
      cancelled = true;

      if (loadTask != null)
        loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
      if (expandTask != null)
        expandTask.cancel();

      // This stops the service once the intent queue empties, which triggers onDestroy() cleanup.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Load a playlist from disk.
   *
   * @param filename The filename of the playlist's file on disk.
   * @param maxAge The maximum age of the playlist in milliseconds; zero
   *               or less disables the age check.
   * @return The playlist that was loaded or {@code null} if something
   *         went wrong.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loadTask = new PlaylistLoader();
    if (loadTask != null) {
      PlaylistStatus error = null;
      try {
        // Load the file.
        long currentTime = System.currentTimeMillis();
        loadTask.load(this, filename);
        if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

        if (!loadTask.isCancelled()) {
          if (!loadTask.hasFailed()) {
            // Example: with maxAge 86400000 and a playlist saved 90000000 ms ago, the playlist is
            // STALE and null is returned.
            long elapsedTime = currentTime - loadTask.timestamp;

            if ((maxAge <= 0) ||
                ((elapsedTime >= 0) &&
                    (elapsedTime <= maxAge))) {
              // Construct the playlist from the loader task.
              playlist = loadTask.readPlaylist(this);
              // Only this path sets FRESH. A cancelled load leaves LOADING in place and returns
              // null.
              setStatus(PlaylistStatus.FRESH);

              AudioService.onPlaylistLoaded(playlist);
            }
            else
              setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e) {
        // A missing file is recorded as NOT_FOUND without a stack trace. Other IO errors become
        // ERROR_LOADING.
        error = PlaylistStatus.NOT_FOUND;
      }
      catch(IOException e) {
        e.printStackTrace();
        error = PlaylistStatus.ERROR_LOADING;
      }

      if (error != null)
        setStatus(error);
    }

    return playlist;
  }

  /**
   * Save a playlist to disk.
   *
   * @param playlist The playlist to be saved.
   * @param filename The filename of the playlist's file on disk.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Error stays true unless the save completes. A null playlist, an empty filename or an
    // IOException all end in ERROR_SAVING plus an error broadcast.
    boolean error = true;
    if ((playlist != null) &&
        (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // loadTask is replaced with a saver wrapping the playlist, so onDestroy() and cancel act on
      // the save instead.
      loadTask = new PlaylistLoader(playlist);
      if (loadTask != null) {
        try {
          loadTask.save(this, filename);

          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);

          error = false;
        }
        catch(IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Set and record the status of the PlaylistManager;
   *
   * @param status The current status.
   */
  private void setStatus(PlaylistStatus status) {
    // The in-memory status is set first so the broadcasts sent after this call can read it.
    this.status = status;

    // Save the status in shared prefs.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREFS_STATUS, status.name());
        // commit() writes synchronously, so a loadStatus() call made right after sees the new
        // value.
        prefsEditor.commit();
      }
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    // Broadcast playlist loaded intent.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is updated before the broadcast is sent, so receivers calling
    // getCurrentPlaylist() get the new playlist.
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    // Don't pass an ID as there is no playlist.
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    // Broadcast playlist expanded intent.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    // Broadcast playlist saved intent.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistID) {
    // Broadcast error intent.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(intent);
  }
}
