/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. LOAD
 * reads a file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks
 * from string-array resources through Playlist.PlaylistBuilder, and SAVE writes the current
 * playlist to a file. The static currentPlaylist is the state these steps share: a successful load
 * or expand replaces it, and a save reads it. Each setStatus call persists the status so the
 * static helpers can query progress, while CANCEL is caught on the main thread in onStartCommand
 * and signalled through volatile fields.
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

public class Audio545214_PlaylistManager extends IntentService {
   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and the
    * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they are called.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
    * cancelled while the worker thread is using it.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set only by a CANCEL intent in onStartCommand and checked by the worker thread in LOAD and
    * EXPAND.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives each service instance and is shared with the static getter and setter
    * below.
    */
   private static Playlist currentPlaylist;

   public Audio545214_PlaylistManager() {
      super("Audio545214_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 makes loadPlaylist skip the age check entirely, overriding the one-day default
    * that onHandleIntent applies when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.action.LOAD", (android.net.Uri)null, context, Audio545214_PlaylistManager.class);
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when loading was cancelled, failed, too old or not
    * found; the status is written before returning except on cancel inside the loader.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistFile = new Playlist.PlaylistLoader();
      if (this.playlistFile != null) {
         try {
            // Taken before load runs, so the time spent loading does not count toward the file's
            // age.
            long currTime = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
               // A cancel leaves the status untouched here; onHandleIntent then sees the cancelled
               // loader and sets CANCELLED_LOADING itself.
               if (!this.playlistFile.isCancelled()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }

            // Example: with maxAgeMillis 86400000 and a timestamp two days old, the age is
            // 172800000, which exceeds the limit, so the result is STALE; a timestamp in the
            // future gives a negative age and is also STALE.
            long ageMillis = currTime - this.playlistFile.timestamp;
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = this.playlistFile.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so any component with a context can query it; with
    * no stored value the result is UNKNOWN, and a stored name that matches no enum constant makes
    * valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus loadStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }

      return status;
   }

   /**
    * Common prefix of this service's action and broadcast strings.
    */
   public static String getActionPrefix() {
      return "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
      // broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistLoader(playlist);
         if (this.playlistFile == null) {
            return;
         }
         try {
            this.playlistFile.save(this, filename);
            // PLAYLIST_SAVED is sent only after save returns without an IOException.
            this.setStatus(PlaylistStatus.SAVED);
            Intent error = new Intent();
            error.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            error.addCategory("android.intent.category.DEFAULT");
            error.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(error);
            return;
         } catch (IOException e) {
            // An IOException falls through to ERROR_SAVING and an error broadcast below.
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status_) {
      this.status = status_;
      SharedPreferences prefs = this.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status_.name());
            // commit writes synchronously, so a loadStatus call made right after this returns sees
            // the new value.
            editor.commit();
         }
      }

   }

   private void broadcastError(String filename, String playlistId) {
      Intent error = new Intent();
      error.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.broadcast.ERROR");
      error.addCategory("android.intent.category.DEFAULT");
      // Carries the status name current at the time of the call, so callers set the failure status
      // first.
      error.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         error.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         error.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(error);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return loadStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = loadStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = loadStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * The broadcast manager is created here, before any intent reaches onHandleIntent, because
    * every branch there broadcasts through it.
    */
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A loader that is running or pending is marked cancelled unless a save is in progress, so a
      // save is never interrupted.
      if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
         this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // Any cancel, whether from the CANCEL flag, the loader or the builder, overrides
               // whatever status loadPlaylist set and is reported as CANCELLED_LOADING.
               if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        loaded.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                     }
                  } else {
                     // playlist is null here, so the status sent is the one loadPlaylist set:
                     // NOT_FOUND, STALE or ERROR_LOADING.
                     Intent notLoaded = new Intent();
                     notLoaded.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoaded.addCategory("android.intent.category.DEFAULT");
                     notLoaded.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", this.status.name());
                     notLoaded.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoaded);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // A missing or empty filename is reported as a loading error without touching the
               // file system.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the playlist held in currentPlaylist; with none held,
            // the request ends with ERROR_EXPANDING and an error broadcast without a playlist id.
            Playlist original = currentPlaylist;
            String playlistId;
            Playlist expanded;
            if (original != null) {
               playlistId = original.id;
               // Each resource id defaults to 0 when its extra is absent.
               int filesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
               // A null filename still makes this true when the flag is set; savePlaylist then
               // rejects the null name and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, original.id);
                  expanded = null;
               } else if (original != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The builder is created with the original playlist's id and name, and the
                     // next lines copy over its other metadata, so the expanded playlist keeps the
                     // same identity.
                     this.expander = new Playlist.PlaylistBuilder(original.id, original.name);
                     if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = original.description;
                        this.expander.artwork = original.artwork;
                        this.expander.author = original.author;
                        this.expander.category = original.category;
                        // The four resource arrays are passed to addTracks in this order, and
                        // build produces the new playlist.
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // The cancel was already broadcast above, so nothing more is sent here.
               if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                  // already reported when the request was found cancelled
               } else if (this.expander == null || !this.expander.isCancelled()) {
                  if (expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // Receives the expanded playlist, before currentPlaylist is replaced.
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null) {
                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedBroadcast.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcast);
                     }

                     if (saveAfterExpanding) {
                        // The save runs only after EXPANDED is set and the expanded broadcast is
                        // sent, so SAVING and then SAVED or ERROR_SAVING replace EXPANDED as the
                        // status.
                        this.savePlaylist(expanded, filename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself; a null currentPlaylist ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME"));
         } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing is left to do here, because onStartCommand already handled the cancel when
            // the intent arrived.
            ;
         }
      }

   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD or
    * EXPAND is still running on the worker thread instead of waiting behind it.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545214.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // Every intent, CANCEL included, is still passed to the superclass, which queues it for
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
