/*
 * Runs playlist work on the IntentService worker thread. A LOAD reads a playlist file and rejects
 * it when it is too old. An EXPAND rebuilds the current playlist from four string-array resources
 * and can then save it. A SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so readStatus can
 * answer from any component, and each outcome is sent as a local broadcast. The static
 * currentPlaylist carries a loaded playlist into later EXPAND and SAVE requests, and CANCEL is
 * handled in onStartCommand by flagging the loader and expander.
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

public class Audio545211_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFERENCES_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager";
  private static final String STATUS_PREFERENCE_KEY = "STATUS";
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. A LOAD intent with no max-age extra
   * falls back to this value.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = (24L * 60 * 60 * 1000);
  /**
   * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
   * setCurrentPlaylist can set it from outside; EXPAND and SAVE both read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Mirrors the value persisted by setStatus. broadcastError reads it, so the last status set
   * before an error is the one reported.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the worker thread and read or flagged by onStartCommand and onDestroy on the main
   * thread, hence volatile; savePlaylist also replaces it with a saving loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL in onStartCommand and read by onHandleIntent on the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * ACTION_ and BROADCAST_ strings all begin with this prefix; the EXTRA_ keys do not, since they
   * lack the Audio545211 segment.
   */
  public static String getActionPrefix() {
    return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545211.PlaylistManager.";
  }
  public Audio545211_PlaylistManager() {
    super("Audio545211_PlaylistManager");
  }
  /**
   * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
   * check, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,
            null,
            context,
            Audio545211_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }
  /**
   * Returns the {@link PlaylistStatus} stored in the shared preferences,
   * <code>not</code> the status from {@link #status}.
   * <br><br>Works out the current status even when the application isn't running.
   * Returns {@link PlaylistStatus#UNKNOWN}
   * if the status hasn't been recorded.
   * @param context The ContextWrapper in which to look for the shared preferences with the
   * status information.
   * @return PlaylistStatus
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
      PREFERENCES_FILENAME,
      Context.MODE_PRIVATE
    );

    // valueOf throws IllegalArgumentException for a stored string that names no constant;
    // setStatus always stores status.name(), so values it wrote read back.
    if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
      ret = PlaylistStatus.valueOf(
        prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name())
      );
    }

    return ret;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
   * save.
   */
  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus stored = readStatus(context);
    return stored == PlaylistStatus.LOADING
      || stored == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus stored = readStatus(context);
    return stored == PlaylistStatus.SAVING
      || stored == PlaylistStatus.EXPANDING;
  }

  /**
   * Loads a playlist from a file.
   * If file does not exist or cannot be loaded, returns null.
   * If the playlist is too old, returns null.
   *
   * @param filename Name of the file that the playlist is to be loaded from.
   * @param maxAgeMillisecs Number of milliseconds before a playlist is regarded
   * as too old to be used as a current Playlist.
   *
   * Can run on a background thread.
   *
   * @return Playlist
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillisecs) {
    Playlist ret = null;

    // The new loader is kept in the field so that a CANCEL or onDestroy on the main thread can
    // flag it while load runs.
    this.loader = new Playlist.PlaylistLoader();
    PlaylistStatus failStatus;

    if (this.loader != null) {
      try {
        // Taking the time before load means the time spent reading does not add to the file's age.
        long timeLimit = System.currentTimeMillis();
        this.loader.load(this, filename);
        // After a failure the block below is skipped, ret stays null and the status stays
        // ERROR_LOADING.
        if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);

        if (!this.loader.isCancelled()
          && !this.loader.hasFailed()
          ) {
          // Example with maxAge 86,400,000: timestamp 1,000 and now 90,000,000 give an age of
          // 89,999,000, which is over the limit, so the file is stale. A timestamp later than now
          // gives a negative age and is also stale. A maxAge of 0 or less accepts any age.
          long fileAgeMillisecs = timeLimit - this.loader.timestamp;
          boolean stale =  (
            maxAgeMillisecs > 0
              && (
              fileAgeMillisecs < 0
                || fileAgeMillisecs > maxAgeMillisecs
            )
          );

          if (stale) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
          }

          ret = this.loader.readPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService receives the playlist here, before onHandleIntent stores it in
          // currentPlaylist.
          AudioService.onPlaylistLoaded(ret);
        }

        // When the loader was cancelled, this returns null without changing the status, which
        // stays LOADING.
        return ret;
      } catch (FileNotFoundException fnfEx) {
        // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; in both cases the
        // status is set below and null is returned.
        failStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      }

      this.setStatus(failStatus);
    }

    return ret;
  }

  /**
   * Saves the given playlist to a file and broadcasts
   * whether it was saved.
   */
  private void savePlaylist(final Playlist playlistToSave,
                            final String filename) {
    boolean savedOK = false;

    // A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
    // below.
    if (playlistToSave != null
      && filename != null
      && !"".equals(filename)
      ) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replacing the loader means cancellation now targets the save; onDestroy leaves it alone
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlistToSave);

      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          savedOK = true;
          // SAVED is persisted before the broadcast, so a receiver that calls readStatus sees
          // SAVED.
          this.setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(intent);
        } catch (IOException ioEx) {
          ioEx.printStackTrace();
        }
      }
    }


    // Reached after bad input or an IOException; the filename in the error broadcast may be null.
    if (!savedOK) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }

  }

  /**
   * Stores the current status in the service's {@link SharedPreferences}
   * for later checking if required.
   * @param status The new status.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set first, then persisted. commit writes synchronously, so readStatus in
    // another component sees the new value once this returns.
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(
      PREFERENCES_FILENAME,
      Context.MODE_PRIVATE
    );

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(STATUS_PREFERENCE_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends a broadcast with the latest status, as well as the filename
   * being used and the ID of the current playlist, where given.
   */
  private void broadcastError(String filename,
                              String currentPlaylistName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status tells receivers which failure occurred, such as NOT_FOUND, CANCELLED_LOADING or
    // ERROR_SAVING, since all errors share one action.
    intent.putExtra(EXTRA_STATUS, this.status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (currentPlaylistName != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistName);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the current {@link Playlist} without having to rebuild it
   * from its file.
   *
   * @return Playlist or null
   */
  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  /**
   * Sets an application-wide {@link Playlist} so that other
   * activities or services can share a single copy of it.
   *
   * @param currentPlaylist Playlist
   */
  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    Audio545211_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast in this class can rely on
    // broadcastManager.
    this.broadcastManager = LocalBroadcastManager
      .getInstance(this);
  }

  @Override
  public void onDestroy() {

    // A loader that is still running or pending is marked cancelled, except while saving, so a
    // save in progress is not interrupted.
    if (this.status != PlaylistStatus.SAVING
      && this.loader != null
      && (this.loader.isRunning()
      || this.loader.isPending()
      ) ) {
      // The state is set directly instead of through a cancel method, so only the loader's flag
      // changes.
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (this.expander != null
      && (this.expander.isPending()
      || this.expander.isRunning()
      ) ) {
      // The expander is cancelled whatever the status.
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so an empty filename moves the
        // status from LOADING to ERROR_LOADING.
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS
        );

        if (filename != null
          && !"".equals(filename)
          ) {
          Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a cancelled request reports
          // CANCELLED_LOADING even if loadPlaylist returned a playlist.
          if (this.cancelled
            || (this.loader != null
            && this.loader.isCancelled()
          )
            || (this.expander != null
            && this.expander.isCancelled()
          )
            ) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else if (playlist == null) {
            Intent intent_NOT_LOADED = new Intent();
            intent_NOT_LOADED.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent_NOT_LOADED
                .addCategory(Intent.CATEGORY_DEFAULT);
            intent_NOT_LOADED.putExtra(EXTRA_STATUS, this.status.name());
            intent_NOT_LOADED.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent_NOT_LOADED);
          } else if (playlist != null) {
            Intent intent_PLAYLIST_LOADED = new Intent();


            intent_PLAYLIST_LOADED.setAction(BROADCAST_PLAYLIST_LOADED);
            intent_PLAYLIST_LOADED
                .addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            intent_PLAYLIST_LOADED.putExtra(EXTRA_FILENAME, filename);
            intent_PLAYLIST_LOADED.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent_PLAYLIST_LOADED);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist current = Audio545211_PlaylistManager.getCurrentPlaylist();
        Playlist builtPlaylist = null;

        // EXPAND has nothing to work on until a LOAD or setCurrentPlaylist has set the current
        // playlist.
        if (current == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }

        String currentPlaylistName = current.id;

        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;

        // All four resource IDs must be supplied; a missing extra defaults to 0, which
        // getStringArray cannot resolve.
        int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: a null filename with the flag true gives !"".equals(null) = true, so saving is
        // attempted and savePlaylist reports ERROR_SAVING.
        boolean saveAfterExpanding = (
          !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
          );

        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, currentPlaylistName);
          return;
        } else if (current != null) {
          Resources resources = this.getResources();

          if (resources != null) {
            // The builder is given the current id and name, so the expanded playlist keeps its
            // identity and replaces the old one under the same id.
            this.expander = new Playlist.PlaylistBuilder(current.id, current.name);

            if (this.expander != null) {
              files = resources.getStringArray(filesResourceID);
              titles = resources.getStringArray(titlesResourceID);
              descriptions = resources.getStringArray(descriptionsResourceID);
              trackTypes = resources.getStringArray(trackTypesResourceID);

              // copy relevant playlist metadata to new playlist

              this.expander.description = current.description;
              this.expander.author = current.author;
              this.expander.artwork = current.artwork;
              this.expander.category = current.category;

              builtPlaylist = this.expander.addTracks(
                files,
                titles,
                descriptions,
                trackTypes
              ).build();
            }
          }
        }

        // Cancellation is checked after the build, so a cancel during addTracks discards
        // builtPlaylist.
        if (this.expander != null
          && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, currentPlaylistName);
        } else if (builtPlaylist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before currentPlaylist is replaced.
          AudioService.onPlaylistExpanded(builtPlaylist);

          if (builtPlaylist != null) {
            Intent intent_PLAYLIST_EXPANDED = new Intent();
            intent_PLAYLIST_EXPANDED.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent_PLAYLIST_EXPANDED
              .addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = builtPlaylist;
            intent_PLAYLIST_EXPANDED.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
            this.broadcastManager.sendBroadcast(intent_PLAYLIST_EXPANDED);
          }

          // The save runs after the EXPANDED broadcast, so the status goes EXPANDED, then SAVING,
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            this.savePlaylist(builtPlaylist, filename);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, currentPlaylistName);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVE uses whatever currentPlaylist holds; savePlaylist sets SAVING again and handles a
        // null playlist.
        this.setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = Audio545211_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }

  }

  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId) {

    if (intent != null) {
      String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the loader and expander while onHandleIntent is still busy.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;

        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null) {
          this.expander.cancel();
        }

        stopSelf();
      }
    }

    // The superclass queues every intent, including CANCEL, for onHandleIntent, which ignores
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
