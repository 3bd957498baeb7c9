/*
 * Drives a music-player screen for one fixed track list: it builds or loads a Playlist, hands it
 * to a bound AudioService for playback, and mirrors the service's broadcasts in the play, pause,
 * seek, time and title controls. onCreate builds the playlist straight from resource arrays, or
 * asks the playlist manager service to load or expand it; the result comes back as a local
 * broadcast that PlaylistManagerReceiver applies. onStart binds the audio service and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist
 * field, audioService, the autoplay flags and the pending ringtone request are shared state that
 * these callbacks, the dialogs and the permission round trips read and update in turn. A
 * long-press menu sets a track as ringtone, notification or alarm sound, shares it, shows its
 * metadata, or drives cache downloads and playback.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio545215 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
   /*----------
     Constants
    ----------*/
   // Context menu groups
   private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
   private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
   private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
   private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
   private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

   // Context menu items
   private static final int AUDIO_CONTEXT_MENU_RINGTONE_ITEM_ID = AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID;
   private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ITEM_ID = AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID;
   private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_ITEM_ID = AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID;

   // Dialogs
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

   // Intents
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
   /**
    * These codes must equal the matching context item ids, because setAsSound passes the item id
    * as the permission request code and onRequestPermissionsResult maps the code back to a sound
    * type; the alarm code is 1 + 2 = 3, matching AUDIO_CONTEXT_MENU_ALARM_SOUND_ITEM_ID.
    */
   private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST_CODE = 1;
   private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
   private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND_REQUEST_CODE = WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST_CODE + WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE;

   // Actions
   private static final String ACTION_PLAY = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY";
   private static final String ACTION_START = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START";
   private static final String ACTION_CACHE_DOWNLOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD";
   private static final String ACTION_CACHE_DELETE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE";
   private static final String ACTION_PLAYLIST_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.action.LOAD";
   private static final String ACTION_PLAYLIST_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.action.EXPAND";
   private static final String ACTION_PLAYLIST_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.action.SAVE";

   // Broadcasts
   private static final String BROADCAST_STATE_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR";
   private static final String BROADCAST_RINGTONE_SET = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET";
   private static final String BROADCAST_RINGTONE_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545215.PlaylistManager.broadcast.ERROR";

   // Intent extras
   private static final String TRACK_INDEX_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX";
   private static final String PLAYER_TYPE_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE";
   private static final String PLAYLIST_ID_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID";
   private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String TITLE_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE";
   private static final String PLAYLIST_LOAD_INTENT_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT";
   private static final String DOWNLOAD_FROMURI_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI";
   private static final String DOWNLOAD_AUTOPLAY_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY";
   private static final String AUTOPLAY_INTENT_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT";
   private static final String STATE_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE";
   private static final String SEEK_POSITION_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION";
   private static final String NOW_PLAYING_TEXT_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT";
   private static final String ERROR_MESSAGE_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE";
   private static final String FILENAME_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
   private static final String MAX_AGE_MILLISECONDS_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String FILES_RES_ID_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
   private static final String TITLES_RES_ID_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
   private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String TRACK_TYPES_RES_ID_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String STATUS_EXTRA = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
   /**
    * Read from the launching intent in onCreate: the first picks a track to autoplay, the second
    * suppresses the default autoplay when the screen is opened from the notification.
    */
   private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
   private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

   // Playlist
   private static final String Audio545215_PLAYLIST_FILENAME = "Audio545215_playlist.json";
   private static final String Audio545215_PLAYLIST_KEY = "Audio545215/playlist_986426_855081_545215";

   // Preferences
   private static final String ACTIVITY_PREFERENCE_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";
   private static final String LISTINDEX_PREFERENCE_NAME = "listIndex";
   private static final String PLAYLIST_MODE_PREFERENCE_NAME = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_PREFERENCE_NAME = "REPEAT_MODE";
   private static final String CURRENT_TRACK_PREFERENCE_NAME = "currentTrack";
   private static final String PLAYER_STATE_PREFERENCE_NAME = "playerState";

   // Savestate
   private static final String PENDING_ITEM_STATE_NAME = "GettingTrackInfo";
   private static final String LAST_BAD_HTML_STATE_NAME = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO_STATE_NAME = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE_STATE_NAME = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_STATE_NAME = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_STATE_NAME = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_STATE_NAME = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_STATE_NAME = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_STATE_NAME = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y_STATE_NAME = "TrackInfoScrollY";
   private static final String STATUS_TEXT_STATE_NAME = "StatusText";
   private static final String START_PROGRESS_WHEN_ACTION_READY_STATE_NAME = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION_STATE_NAME = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE_STATE_NAME = "PlaylistIsExpandable";

   // Service extras
   private static final String AUDIO_ITEM_SERVICE_EXTRA_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM";
   private static final String AUDIO_FOLDER_SERVICE_EXTRA_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER";
   private static final String RINGTONE_TYPE_SERVICE_EXTRA_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE";

   // Timers
   private static final long SEEK_LOOP_DELAY_MILLISECONDS = 1000L;
   // One day
   private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

   // Options
   private static final int PLAYLIST_MODE_SEQUENTIAL_PLAY_OPTION_ID = R.id.shuffle_mode_off;
   private static final int PLAYLIST_MODE_SHUFFLE_PLAY_OPTION_ID = R.id.shuffle_mode_on;
   private static final int REPEAT_PLAY_MODE_OFF_OPTION_ID = R.id.repeat_mode_off;
   private static final int REPEAT_PLAY_MODE_ONE_OPTION_ID = R.id.repeat_mode_single;
   private static final int REPEAT_PLAY_MODE_ALL_OPTION_ID = R.id.repeat_mode_all;

   // Request codes
   private static final int UNDEFINED_REQUEST_CODE = -1;

   // Theme
   private static final int ACTIVE_COLOR_NOT_SET = -1;
   /**
    * Background color from onToolbarSwatchReady, applied to the music controls bar.
    */
   private int toolbarColor;

   private static final int NO_VALUE_SET = -1;

   /*----------
     Variables
    ----------*/

   private static boolean sEnabled = true;
   /**
    * Static helper shared by all instances, used only by isParentReachable.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Last text given to setTrackTitle; updateControls and the receivers compare it with the
    * no_track string to decide whether the title may be overwritten, and it is saved across
    * recreation.
    */
   private String statusText;

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask syncTask;
   /**
    * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
    * scroll offset.
    */
   private View trackInfoView;

   /**
    * Contents of the track info dialog: showTrackInfo or the metadata callback fill them,
    * onPrepareDialog renders them, and onSaveInstanceState keeps them so a recreated activity can
    * show the same dialog.
    */
   int scrollY;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;

   /*----------
      Members
   ----------*/

   int appId = -1;
   /**
    * Hold the sound action and track across a permission dialog, the system permission prompt or
    * the settings screen; every path resets both to -1 once the action runs or is declined.
    */
   private int pendingRequest = NO_VALUE_SET;
   private int pendingTrackIndex = NO_VALUE_SET;
   /**
    * Reloaded from PodcastPreferences each time onStart runs.
    */
   private PlayerType streamType = PlayerType.STREAM;

   /**
    * One toast is reused so a new message replaces the one on screen instead of queueing behind
    * it.
    */
   private Toast toast = null;
   /**
    * Placeholder colors; applyTheme overwrites both from onCreate and again from
    * onToolbarSwatchReady.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   private boolean showRingtone = true;
   private boolean showNotification = true;
   private boolean showAlarm = true;
   private boolean showShare = true;
   private boolean showShareAction = true;

   /**
    * Flipped on each blink tick to alternate the current-time text between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so runnables posted from metadata callbacks run on the thread that
    * owns the views.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the AutoPlayTrack extra, -1 when absent; onServiceConnected or refreshList
    * uses it once and then resets it to -1.
    */
   private int autoPlayIndex = NO_VALUE_SET;

   /**
    * Receives the AudioService instance; binding is started in onStart and, if still unbound, in
    * playTrackAt.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         // Later code checks audioService for null before use, so a binder whose reference yields
         // null leaves the screen in its idle state.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updateControls();

         // If audio service is playing the current playlist and is paused, start blinking
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
         }

         // Reconciles the two playlists: if they are the same, the activity adopts the service's
         // instance so both share one current index and state; if the service has none, it
         // receives ours.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Take over the service's copy of this playlist
                  playlist = servicePlaylist;
                  // startPosition 0 and autoplay off keep the service from resuming or starting on
                  // its own while the playlist is handed over.
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);

                  TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // Service has no playlist, so give it this one
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }

            // Autoplay may start only when the service is stopped, or is paused on a different
            // playlist; a paused session of this same playlist is left alone, so reopening the
            // screen does not restart it.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // An explicit track index wins over the default first-track autoplay; both flags are
            // cleared even when playback is refused, so autoplay is tried once per launch.
            if (autoPlayIndex >= 0) {
               if (canAutoPlay) playTrackAt(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               if (canAutoPlay) playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read.
         updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared; onStop uses it together with serviceBinding to decide whether
         // to unbind.
         serviceBound = false;
      }
   };

   /**
    * On connect it keeps the cache service and names its two cache files, a shared one and one for
    * this screen; disconnect drops the cache handle.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         cacheService.setSharedCacheFile("audio_cache.dat");
         cacheService.setCacheFile("Audio545215_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         cacheHandle = null;
      }
   };

   /*----------
      Methods
   ----------*/

   @Override
   public final void onTrackClick(int index) {
      if (index < 0) {
         return;
      }

      playTrackAt(index);

      getEventCategory();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (showRingtone && hasPhone()) {
            menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (showNotification) {
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (showAlarm) {
            menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (showShare) {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Records the request first so that the rationale dialog and onRequestPermissionsResult can
    * finish it later; when storage permission is already granted it sets the sound at once and
    * clears the record.
    */
   private void setAsSound(int requestCode, int trackIndex) {
      pendingRequest = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale();
         }
         else {
            // The item id is used as the request code; it equals the matching
            // WRITE_EXTERNAL_STORAGE constant, so onRequestPermissionsResult can tell which sound
            // type was asked for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // Request codes outside 1 to 3 fall through the switch and only clear the pending fields.
         switch (requestCode) {
            case AUDIO_CONTEXT_MENU_RINGTONE_ITEM_ID:
               setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ITEM_ID:
               setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case AUDIO_CONTEXT_MENU_ALARM_SOUND_ITEM_ID:
               setSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequest = UNDEFINED_REQUEST_CODE;
         pendingTrackIndex = UNDEFINED_REQUEST_CODE;
      }
   }

   /**
    * Runs when a live-stream metadata lookup ends; it clears the task state at once and posts the
    * dialog work through the handler, which removes the progress dialog and opens the info dialog.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
      metadataTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

               // Compared by reference against TrackMetadata.empty(). That value is passed when
               // the same URL is requested again, and it falls through to title-only info.
               if (result != null && result != TrackMetadata.empty()) {
                  String delimiter = System.getProperty("line.separator");

                  // A non-empty stream title is added below the item title after a blank line,
                  // e.g. "Radio" then two line separators then "Song"; otherwise only the item
                  // title shows.
                  trackTitle = result.getStreamTitle().length() > 0 ? item.title + delimiter + delimiter + result.getStreamTitle() : item.title;

                  StringBuilder sb = new StringBuilder();
                  // Any nonzero status reads as online; the other lines format the listener counts
                  // and bitrate into localized strings, one per line.
                  sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                          .append(delimiter).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                          .append(delimiter).append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                          .append(delimiter).append(getString(R.string.metadata_max_listeners, result.maxListeners))
                          .append(delimiter).append(getString(R.string.metadata_bitrate, result.bitrate));

                  trackShoutcast = sb.toString();
               }
               else {
                  trackTitle = item.title;
                  trackShoutcast = "";
               }
               // Stream metadata has no artist, album or year, so those sections are emptied and
               // onPrepareDialog hides them; the description comes from the playlist item.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;

               scrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist, stores it in
    * preferences and optionally shows a toast; turning on SHUFFLE reorders the lists.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When the service already shares our playlist instance, it was just shuffled above
            // and hasSameOrder holds, so it is not reshuffled; a separate list is shuffled on its
            // own.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // The preference is what getShuffleMode reads back, so the icon, the options menu and new
      // playlists all follow this stored value.
      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null) {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_PREFERENCE_NAME, mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * SHUFFLE only tints the current drawable; any other mode also resets the drawable to the plain
    * shuffle icon before tinting it inactive.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (mode) {
            case SHUFFLE:
               imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Repeat mode goes to the service through its setter and onto the activity's playlist field,
    * then it is shown and stored like the shuffle mode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null) {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_PREFERENCE_NAME, mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * ONE_TRACK swaps in the repeat-one icon; OFF, ALL_TRACKS and any other value use the plain
    * repeat icon, and only OFF and the default are tinted inactive.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // The plain color filter set here is replaced by the SRC_IN filter on the next
               // line, so ALL_TRACKS ends up in the active color.
               imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Both icons are redrawn from the stored preferences, not from the playlist.
    */
   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * Handles the long-press menu built by onCreateTrackMenu, plus groups 11 to 19 for cache and
    * playback commands; the item id is the track index in every case.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AudioItem audioItem;
      Intent intent;

      // The item id holds the track index; -1 marks menu items not built by onCreateTrackMenu.
      int index = item.getItemId();
      if (index == -1) {
         // Unknown context menu; pass back to system for processing
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Anything not matched, including a group id of 5 or 7 to 10, goes to the superclass.
      switch (groupId) {
         case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
            if (showRingtone) {
               // On Android 6.0 and later, changing system sounds needs the write-settings grant;
               // without it the request is parked and the user is sent to the settings screen, and
               // onActivityResult resumes it.
               if (canWriteSettings()) {
                  setAsSound(AUDIO_CONTEXT_MENU_RINGTONE_ITEM_ID, index);
               }
               else {
                  checkWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_ITEM_ID, index);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
            if (showNotification) {
               if (canWriteSettings()) {
                  setAsSound(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ITEM_ID, index);
               }
               else {
                  checkWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_ITEM_ID, index);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
            if (showAlarm) {
               if (canWriteSettings()) {
                  setAsSound(AUDIO_CONTEXT_MENU_ALARM_SOUND_ITEM_ID, index);
               }
               else {
                  checkWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_SOUND_ITEM_ID, index);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
            if (showShare) {
               // The share text is built by getNowPlayingText; the empty-text fallback names the
               // app instead.
               intent = null;
               String text = "";

               if (playlist != null) {
                  audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     text = getNowPlayingText(audioItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
            // Only the item is stored here; showing the progress dialog runs onPrepareDialog,
            // which starts the metadata task for pendingItem.
            if (playlist != null) {
               audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();

                  pendingItem = audioItem;

                  showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            break;
         // Group 11 asks the cache service to download the track and play it when done; live
         // streams and items that cannot be cached are skipped.
         case 11: {
            // Download the track to the cache and play it when done.
            if (playlist != null) {
               audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                  // Separate request codes keep the play PendingIntent and the playlist-load
                  // PendingIntent apart, because PendingIntents with the same code and an equal
                  // intent would resolve to the same one.
                  int token = RequestCodes.next();
                  Playlist playlist = this.playlist;
                  String title = audioItem.title;

                  // The play intent carries the track index, playlist id, manager prefix and
                  // title, plus a PendingIntent that reloads the playlist file, so the service can
                  // rebuild the list if this screen is gone.
                  intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                  intent.putExtra(TRACK_INDEX_EXTRA, index);
                  intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                  if (playlist != null) {
                     intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                  }
                  intent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA, Audio545215_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     intent.putExtra(TITLE_EXTRA, title);
                  }

                  Intent loadIntent = Audio545215_PlaylistManager.createLoadIntent(this, Audio545215_PLAYLIST_FILENAME);
                  intent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, token, intent, 0);
                  if (pendingIntent != null) {
                     // A bound cache service is called directly; otherwise the download is
                     // requested by intent, carrying the same autoplay PendingIntent.
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                     }
                     else {
                        // Queue up and download the selected track.
                        intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(DOWNLOAD_FROMURI_EXTRA, audioItem.uri);
                        intent.putExtra(DOWNLOAD_AUTOPLAY_EXTRA, true);
                        intent.putExtra(AUTOPLAY_INTENT_EXTRA, pendingIntent);
                        startService(intent);
                     }

                     getEventCategory();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Same download without autoplay; the cache service is started by intent when it is not
         // bound.
         case 12:
            // Download item to cache.
            if (playlist != null) {
               audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.startDownload(audioItem.uri);
                  }
                  else {
                     intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra(DOWNLOAD_FROMURI_EXTRA, audioItem.uri);
                     intent.putExtra(DOWNLOAD_AUTOPLAY_EXTRA, false);
                     startService(intent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
            // Stop download to cache.
            if (playlist != null && cacheService != null) {
               audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         // Groups 14 and 15 both just play the track.
         case 14:
         case 15:
            playTrackAt(index);

            getEventCategory();
            getActivityTitleForAnalytics();
            break;
         // Pause is sent only when the service is playing this playlist and the long-pressed track
         // is its current one.
         case 16:
            // Pause podcast/audio.
            if (audioService != null && playlist != null) {
               // Pause, stop and replay act only when the service is playing this same playlist
               // and the track is its current one.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 17:
            // Stop podcast/audio.
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         // If the track is current in the service, it seeks to 0 and resets the cached position;
         // otherwise only the cached position is reset, which needs a bound cache service. The
         // list is redrawn only when something was reset.
         case 18: {
            // Replay podcast/audio.
            if (audioService != null && playlist != null) {
               boolean replayed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setPosition(playlist.getUri(index), 0);
                  }
                  replayed = true;
               }
               else if (cacheService != null) {
                  cacheService.setPosition(playlist.getUri(index), 0);
                  replayed = true;
               }
               if (replayed) {
                  RecyclerView.Adapter adapter = recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletes the cached copy, by direct call or by intent to the cache service when not
         // bound.
         case 19:
            // Delete cached copy of podcast/audio.
            if (playlist != null) {
               audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteDownload(audioItem.uri);
                  }
                  else {
                     intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra(DOWNLOAD_FROMURI_EXTRA, audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      // Every matched group reports the item as consumed, even when its checks skipped the action.
      return true;
   }

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      int id = v.getId();
      // The service gets our playlist before the play intent, so it plays this list from the
      // current index, or index 0 when there is no playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            startService(intent);

            getEventCategory();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         // While the service plays this playlist it moves to the previous track itself; otherwise
         // only the highlighted row moves and nothing plays.
         boolean playbackInProcess = isPlayingCurrentPlaylist();
         if (playbackInProcess) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         boolean playbackInProcess = isPlayingCurrentPlaylist();
         if (playbackInProcess) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            // MANUAL marks a user step, as opposed to an automatic advance at the end of a track.
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         switch (shuffleMode) {
            case SEQUENTIAL:
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               break;
            default:
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               break;
         }
      }
      else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   @Override
   protected void onPause() {
      super.onPause();

      savePosition();

      retainingInstance = false;
   }

   /**
    * Null or empty text shows nothing; the shared toast is created on first use.
    */
   private void showToast(String text) {
      if (text != null) {
         if (text.length() > 0) {
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(text);
               toast.show();
            }
         }
      }
   }

   /**
    * With -1 the active color comes from the toolbar theme's primary color, and stays as it is
    * when no toolbar theme is set; the inactive color starts equal to the active one and is
    * derived from it when that theme exists.
    */
   private void applyTheme(int swatchActiveColor) {
      if (swatchActiveColor == ACTIVE_COLOR_NOT_SET) {
         int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            swatchActiveColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));

            activeColor = swatchActiveColor;
         }
      }
      else {
         activeColor = swatchActiveColor;
      }

      inactiveColor = activeColor;

      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
      }

      // Play, pause, prev, next and the time and title texts take the active color; the shuffle
      // and repeat indicators start inactive until updateModeIcons tints them.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      ImageView imageView2 = (ImageView)findViewById(R.id.prev);
      if (imageView2 != null) {
         imageView2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView2 = (ImageView)findViewById(R.id.next);
      if (imageView2 != null) {
         imageView2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView2 = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView2 != null) {
         imageView2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView2 = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView2 != null) {
         imageView2.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio545215_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Checks in order that external storage is mounted, a playlist and item exist, the item is not
    * a live stream, and a ringtone is asked for only on a phone; each failure shows its own toast.
    * SetRingtoneService does the work and reports back to SetRingtoneReceiver.
    */
   private void setSound(int trackIndex, int type) {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();

         return;
      }

      AudioItem item = null;
      if (playlist != null) {
         if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
         }
         if (item != null) {
            if (item.type.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

               return;
            }

            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

               return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(AUDIO_ITEM_SERVICE_EXTRA_NAME, item);
            intent.putExtra(AUDIO_FOLDER_SERVICE_EXTRA_NAME, playlist.folder);
            intent.putExtra(RINGTONE_TYPE_SERVICE_EXTRA_NAME, type);
            startService(intent);
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The view is looked up once and cached; a missing view leaves the text unset.
    */
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Makes the index current in the playlist first, then reads the item from the adapter; with no
    * adapter, no item or no service nothing plays, though the current index has still moved.
    */
   private void playTrackAt(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      AudioItem audioItem = null;
      TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
      if (adapter != null) {
         audioItem = (AudioItem)adapter.getItem(position);
      }
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, position);
            startService(intent);

            // Clearing titleView forces setTrackTitle to look the view up again.
            titleView = null;
            // When not yet bound, the play intent is reused to bind, and onServiceConnected then
            // refreshes the controls; otherwise the controls refresh now.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
               updateControls();
            }
         }
      }
   }

   private static String getEventCategory() {
      // Yields "audio_event": "Audio" lowercases to "audio" and the suffix is appended.
      return "Audio".toLowerCase() + "_event";
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Maps a RingtoneManager type to its display name; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int resourceId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(resourceId);
   }

   /**
    * statusText is stored even when the view is missing, so later comparisons and saved state
    * follow what was asked for, not what is shown.
    */
   private void setTrackTitle(String text) {
      statusText = text;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Registers a new playlist with this screen's name, modes and owner as the manager's current
    * one, then asks the manager service to fill it from the four resource arrays and save it. The
    * result arrives as BROADCAST_PLAYLIST_EXPANDED or an error, and the spinner runs until then.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio545215_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = Audio545215_PLAYLIST_KEY;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio545215_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra(FILES_RES_ID_EXTRA, R.array.Audio545215_track_files);
      intent.putExtra(TITLES_RES_ID_EXTRA, R.array.Audio545215_track_titles);
      intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio545215_track_descriptions);
      intent.putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio545215_track_types);
      intent.putExtra(FILENAME_EXTRA, Audio545215_PLAYLIST_FILENAME);
      intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);

      startService(intent);

      startRefreshSpinner();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         // The scroll position is saved first so that refreshList can restore it once the expanded
         // playlist arrives.
         case R.id.refresh:
            savePosition();
            expandPlaylist();

            getEventCategory();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
         case R.id.shuffle_mode_off:
         case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);

            // Shuffle choices are left unhandled so the superclass also sees the selection.
            handled = false;
            break;
         case R.id.repeat_mode_off:
         case R.id.repeat_mode_single:
         case R.id.repeat_mode_all:
            // Without a playlist the repeat choice is not applied and goes to the superclass.
            if (playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               switch (item.getItemId()) {
                  case R.id.repeat_mode_off:
                     repeatMode = Playlist.RepeatMode.OFF;
                     break;
                  case R.id.repeat_mode_single:
                     repeatMode = Playlist.RepeatMode.ONE_TRACK;
                     break;
                  case R.id.repeat_mode_all:
                     repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                     break;
               }
               setRepeatMode(repeatMode, null);

               handled = true;
            }
            break;
         // Uses the service's now-playing text, unless it is the no_track string, and appends the
         // URI of a remote item; with no service track it uses the playlist's current item, and
         // with nothing it names the app.
         case R.id.share:
            String listening = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  listening = getString(R.string.listening_to, title);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  if (listening.length() > 0) {
                     listening += " ";
                  }
                  listening += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               listening = getNowPlayingText(playlist.getCurrentItem());
            }
            if (listening.length() == 0) {
               listening = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listening);
            startActivity(intent);

            handled = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent2);
            }

            handled = true;
            break;
      }

      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeMenuItem != null) {
         SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
         if (subMenu != null) {
            int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? PLAYLIST_MODE_SEQUENTIAL_PLAY_OPTION_ID : PLAYLIST_MODE_SHUFFLE_PLAY_OPTION_ID;

            MenuItem menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeMenuItem != null) {
         SubMenu subMenu = repeatModeMenuItem.getSubMenu();
         if (subMenu != null) {
            int itemId = REPEAT_PLAY_MODE_OFF_OPTION_ID;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
               case OFF:
                  itemId = REPEAT_PLAY_MODE_OFF_OPTION_ID;
                  break;
               case ONE_TRACK:
                  itemId = REPEAT_PLAY_MODE_ONE_OPTION_ID;
                  break;
               case ALL_TRACKS:
                  itemId = REPEAT_PLAY_MODE_ALL_OPTION_ID;
                  break;
            }

            MenuItem menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.refresh();

         PlaylistStatus status = Audio545215_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /*----------------
      Savestate
   ----------------*/

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable(PENDING_ITEM_STATE_NAME, pendingItem);
      }
      outState.putString(LAST_BAD_HTML_STATE_NAME, lastBadHtml);

      outState.putBoolean(SHOWING_TRACK_INFO_STATE_NAME, showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               scrollY = scrollView.getScrollY();

               outState.putInt(TRACK_INFO_SCROLL_Y_STATE_NAME, scrollY);
            }
         }
      }

      outState.putString(TRACK_INFO_TITLE_STATE_NAME, trackTitle);
      outState.putString(TRACK_INFO_ALBUM_STATE_NAME, trackAlbum);
      outState.putString(TRACK_INFO_ARTIST_STATE_NAME, trackArtist);
      outState.putString(TRACK_INFO_YEAR_STATE_NAME, trackYear);
      outState.putString(TRACK_INFO_SHOUTCAST_STATE_NAME, trackShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_STATE_NAME, trackDescription);

      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE_NAME, startProgressPending);
      outState.putBoolean(NEED_REFRESH_ACTION_STATE_NAME, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE_NAME, playlistExpandable);

      outState.putString(STATUS_TEXT_STATE_NAME, statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      streamType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;

         // ACTION_START with player type 0 is the bind intent; the playlist is handed over only
         // after the connection arrives.
         Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
         intent.putExtra(PLAYER_TYPE_EXTRA, 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
         filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(BROADCAST_POSITION_CHANGED);
         filter.addAction(BROADCAST_TRACK_CHANGED);
         filter.addAction(BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
         filter.addAction(BROADCAST_RINGTONE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_SAVED);
         filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(BROADCAST_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Shows the idle state at once; onServiceConnected refreshes again when the service arrives.
      updateControls();
   }

   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio545215_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Unbinding also covers a bind still in progress, so the pending connection is released.
      if (serviceBinding || serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      titleView = null;
      seekBar = null;

      stopRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int backColor, int textColor) {
      if (backColor != -1) {
         toolbarColor = backColor;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyTheme(textColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /*----------
      Members
   ----------*/

   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * serviceBinding is true from bindService until onStop; serviceBound is true from connect until
    * disconnect or onStop.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean cacheBound;
   private boolean playlistExpandable;
   /**
    * True on a fresh launch not opened from the notification; it asks for the first track to play
    * once the playlist and service are both ready.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * The playlist shown in the list; it may be the same object the service plays, after
    * onServiceConnected adopts the service's copy.
    */
   private Playlist playlist;
   private CacheHandle cacheHandle;
   private ImageButton pauseButton;
   private ImageButton playButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   /**
    * Each tick flips the current-time text's visibility, so it blinks while paused; stopBlinking
    * makes it visible again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Runs again every second only while playing, so the loop stops itself on pause or stop. -1
    * from getCurrentPosition means no position, shown as 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  // A -1 position is passed to the seek bar as is; ProgressBar clamps progress to
                  // its range, so the bar shows 0.
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, SEEK_LOOP_DELAY_MILLISECONDS);
               }
            }
         }
      }
   };

   /**
    * Track info dialog state: showingTrackInfo is true while it is open, pendingItem is the item
    * whose metadata is being fetched, and metadataTask is the running fetch, cancelled from the
    * progress dialog or onDestroy.
    */
   boolean showingTrackInfo;
   AudioItem pendingItem;
   MetadataTask metadataTask;
   /**
    * Compared with a stream URL by isNewHtml; it is kept across recreation.
    */
   volatile String lastBadHtml;

   /**
    * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI for
    * remote items, and wraps the result in the listening_to format. E.g. title "Song", artist "A",
    * year "1999" gives "Song (A, 1999)"; with no title, the URI or "" is used.
    */
   private String getNowPlayingText(AudioItem audioItem) {
      String text = "";

      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
               text = title + " (";
               if (hasArtist) {
                  text += artist;
                  if (hasAlbum) {
                     text += ", " + album;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               }
               else {
                  if (hasAlbum) {
                     text += album;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  }
                  else if (hasYear) {
                     text += year;
                  }
               }
               text += ")";
            }
            else {
               text = title;
            }

            if (audioItem.isRemote()) {
               text = text.length() > 0 ? text + " " : text;
               text += audioItem.uri;
            }
         }
         else {
            // If title isn't defined use the URI instead
            text = audioItem.uri;
            text = text != null && text.length() > 0 ? audioItem.uri : "";
         }
      }

      text = getString(R.string.listening_to, text);

      return text;
   }

   /**
    * Asks again only on the positive button, reusing pendingRequest as the request code; any other
    * button or a cancel drops the pending request.
    */
   private void showPermissionRationale() {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio545215.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                  break;
               default:
                  pendingRequest = NO_VALUE_SET;
                  pendingTrackIndex = NO_VALUE_SET;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequest = NO_VALUE_SET;
            pendingTrackIndex = NO_VALUE_SET;
         }
      };

      showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
   }

   /**
    * Parks the request, then offers the system write-settings screen; onActivityResult resumes the
    * request when the user returns with the grant.
    */
   private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
      pendingRequest = requestCode;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI must name this app's own package, or the settings screen opens
                  // for a different app.
                  intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                  startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                  break;
               default:
                  pendingRequest = NO_VALUE_SET;
                  pendingTrackIndex = NO_VALUE_SET;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequest = NO_VALUE_SET;
            pendingTrackIndex = NO_VALUE_SET;
         }
      };

      String text = getString(R.string.write_settings_permission_request);
      showConfirmDialog(text, listener, cancelListener);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The same click listener serves two buttons and tells them apart by the button code, as the
    * callers' BUTTON_POSITIVE checks do; the cancel listener handles dismissal without a button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.b(message)
              .a(listener)
              .b(listener)
              .a(cancelListener)
              .b()
              .show();
   }

   /**
    * Before Android 6.0 there is no separate grant, so it is treated as held.
    */
   private boolean canWriteSettings() {
      boolean can = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         can = Settings.System.canWrite(this);
      }

      return can;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
         if (canWriteSettings()) {
            if (pendingRequest != -1 && pendingTrackIndex != -1) {
               setAsSound(pendingRequest, pendingTrackIndex);
            }
         }
         else {
            pendingRequest = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent) {
      }
   }

   /**
    * Mirrors service broadcasts into the controls; broadcasts are ignored while the service plays
    * a different playlist, so another screen's playback does not change this one.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent) {
         String action = intent.getAction();

         // If audio service isn't playing the current playlist, ignore broadcasts
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if (BROADCAST_STATE_CHANGED.equals(action)) {
            String stateName = intent.getStringExtra(STATE_EXTRA);
            intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
            // The state extra must be a PlayerState constant name, since valueOf accepts nothing
            // else.
            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

            switch (state) {
               // Preparing already shows the pause button and resets the position, so the controls
               // react before audio starts.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // A title is cleared only when it shows something other than the no_track text,
                  // leaving that placeholder in place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Rows are redrawn after each state change so the list's per-track state follows
            // playback.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if (BROADCAST_POSITION_CHANGED.equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            String text = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);

            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else {
               if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }

            setTrackTitle(text);
         }
         else if (BROADCAST_TRACK_CHANGED.equals(action)) {
         }
         else if (BROADCAST_ERROR.equals(action)) {
            String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);

            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent) {
         String action = intent.getAction();

         if (BROADCAST_RINGTONE_SET.equals(action)) {
            // Intentionally empty
         }
         else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            // Intentionally empty
         }
      }
   }

   /**
    * Applies playlist manager results: a loaded or expanded playlist replaces the activity's one,
    * a missing file triggers expansion, and expansion errors stop the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context c, Intent intent) {
         String action = intent.getAction();

         boolean playlistReplaced = false;
         if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
            // If audio service is playing the incoming playlist, update the audio service
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // Computed before the field is replaced: true when the service has no playlist or
               // is playing the one being replaced, so it should follow the new one.
               playlistReplaced = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio545215_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
               Audio545215.this.playlist = playlist;
               // Modes come from the stored preferences and override whatever the loaded file
               // held.
               Audio545215.this.playlist.repeatMode = repeatMode;
               Audio545215.this.playlist.shuffleMode = shuffleMode;

               sync(Audio545215.this.playlist);
               refreshList();
               updateModeIcons();

               // The loaded playlist is written back at once, so the saved file holds the modes
               // just applied.
               savePlaylist();

               // playlistReplaced can only be true when audioService was non-null above.
               if (playlistReplaced) {
                  // Audio service is now connected to the current playlist
                  audioService.setPlaylist(Audio545215.this.playlist);
                  audioService.startPosition = 0;
               }

               updateControls();

               // If audio service is playing the current playlist and is paused, start blinking
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                  startBlinking();
               }
            }
         }
         else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            // No saved playlist to load, so it is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            // If audio service is playing the incoming playlist, update the audio service
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               playlistReplaced = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio545215_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio545215.this.playlist = playlist;
               Audio545215.this.playlist.repeatMode = repeatMode;
               Audio545215.this.playlist.shuffleMode = shuffleMode;

               sync(Audio545215.this.playlist);
               refreshList();
               updateModeIcons();

               if (playlistReplaced) {
                  // Audio service is now connected to the current playlist
                  audioService.setPlaylist(Audio545215.this.playlist);
                  audioService.startPosition = 0;
               }
            }
            stopRefreshSpinner();
         }
         else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
         }
         else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
            // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
            // screen, by stopping the spinner.
            String statusText = intent.getStringExtra(STATUS_EXTRA);

            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);

               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * The manager reads the static current playlist set just before the service starts, so both
    * steps must stay in this order.
    */
   private void savePlaylist() {
      Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, Audio545215.this, Audio545215_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, Audio545215_PLAYLIST_FILENAME);
      Audio545215_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The manager answers with BROADCAST_PLAYLIST_LOADED, or with NOT_LOADED, which leads to
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, Audio545215.this, Audio545215_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, Audio545215_PLAYLIST_FILENAME);
      intent.putExtra(MAX_AGE_MILLISECONDS_EXTRA, maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Creates the adapter on first use or swaps the playlist into the existing one, restores the
    * saved scroll position, then runs any pending autoplay once the service is bound.
    */
   private void refreshList() {
      if (recycler == null) {
         return;
      }

      if (recycler.getAdapter() == null) {
         TrackListAdapter adapter = new TrackListAdapter(
                 Audio545215.this,
                 Audio545215.this,
                 Audio545215.this,
                 playlist,
                 R.layout.audio_list_row_audio545215);

         recycler.setAdapter(adapter);
      }
      else {
         TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // A missing index scrolls to the top.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt(LISTINDEX_PREFERENCE_NAME, 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Handle autoplay, either of a requested track or of the first track
      if (playlist != null && audioService != null) {
         if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // A paused session of this same playlist is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
         }
         else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(0);
            }
         }
         else {
            // Nothing to autoplay, so the flags are left as they are.
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * The same named file every time, shared by all instances of this screen.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(ACTIVITY_PREFERENCE_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored repeat mode, OFF by default; the stored text must be a RepeatMode name for
    * valueOf to accept it.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;

      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null) {
         String modeName = sharedPrefs.getString(REPEAT_MODE_PREFERENCE_NAME, Playlist.RepeatMode.OFF.name());

         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Reads the stored shuffle mode, SEQUENTIAL by default; the stored text must be a ShuffleMode
    * name.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;

      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null) {
         String modeName = sharedPrefs.getString(PLAYLIST_MODE_PREFERENCE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());

         mode = Playlist.ShuffleMode.valueOf(modeName);
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row, 0 when none is fully visible, together with the
    * playlist's player state and current track.
    */
   private void savePosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt(LISTINDEX_PREFERENCE_NAME, listIndex);

               if (playlist != null) {
                  ed.putString(PLAYER_STATE_PREFERENCE_NAME, playlist.playerState.name());

                  int trackIndex = playlist.getCurrentIndex();

                  ed.putInt(CURRENT_TRACK_PREFERENCE_NAME, trackIndex);
               }
               ed.commit();
            }
         }
      }
   }

   /**
    * False when either side is missing; otherwise it asks whether the service's playlist is the
    * same one as ours.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean isPlayingCurrent = false;

      if (audioService != null && playlist != null) {
         isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
      }

      return isPlayingCurrent;
   }

   /**
    * A device with no TelephonyManager is treated as having a phone; only a PHONE_TYPE_NONE report
    * counts as no phone.
    */
   private boolean hasPhone() {
      boolean has = true;
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null) {
         if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
         }
      }

      return has;
   }

   /**
    * Aligns a freshly loaded playlist with what the service plays, then makes the service use it.
    * E.g. the service plays its item 4, the new list holds that item at 2: indexOf finds 2 and it
    * becomes current.
    */
   private void sync(Playlist playlist) {
      if (audioService != null && playlist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            // Lists with equal content skip the realignment; a different playlist returns early,
            // so the service keeps its own list.
            if (!servicePlaylist.contentEquals(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(playlist)) {
                  return;
               }

               // Resync the playlist position
               int index = servicePlaylist.getCurrentIndex();
               // The index is searched again when the service has no current index or its item
               // differs from the one it is playing, first by item and then by URI.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  // Not the same track or not found--need to search for current track in this playlist
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     // First try matching the item
                     index = playlist.indexOf(currentItem);
                     if (index == -1) {
                        // No match--try URI
                        index = playlist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index not found, -1, leaves the current index as it was.
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }
            // The player state is copied whenever the service has a playlist, so saved state and
            // row state follow playback.
            playlist.playerState = audioService.getState();
         }

         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }

   /**
    * False with no cache service or an empty name; otherwise it checks the file at the service's
    * cache path.
    */
   private boolean cachedFileExists(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
   }

   /**
    * A null URL is never new; any other URL is new unless it equals lastBadHtml.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /*----------
     Variables
    ----------*/

   private boolean needRefreshAction;
   private MenuItem refreshItem;
   private boolean startProgressPending;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recycler;

   /**
    * Before the menu exists, the spinner is marked pending and onCreateOptionsMenu starts it; once
    * the refresh item exists the action view is expanded and the flag cleared.
    */
   private void startRefreshSpinner() {
      boolean success = true;

      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

         success = false;
      }

      startProgressPending = success;
   }

   /**
    * Clears the pending flag too, so a later menu inflation does not start the spinner.
    */
   private void stopRefreshSpinner() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      startProgressPending = false;
   }

   /**
    * Looks up the seek bar each time; with the service playing this playlist the bar is enabled
    * and shows the service's position, duration and title, otherwise everything resets to the idle
    * state.
    */
   private void updateControls() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               // The seek bar range is the track duration, so progress values are positions in the
               // same unit as getCurrentPosition.
               seekBar.setMax(audioService.getDuration());
               // Reset the track title only if it is not already set to something other than "No track"
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int currentTime = audioService.getCurrentPosition();
               if (currentTime != -1) {
                  seekBar.setProgress(currentTime);
                  setCurrentTimeText(TimeFormatter.format(currentTime));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  setTotalTimeText(TimeFormatter.format(totalTime));
               }
               else {
                  setTotalTimeText("0:00");
               }
               // The progress loop runs only while playing; progressUpdater re-posts itself.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, SEEK_LOOP_DELAY_MILLISECONDS);
               }
            }
            else {
               // No current track in audio service--set position to beginning
               seekBar.setProgress(0);
            }
            // The listener is set again on each refresh; only user drags seek, and only while the
            // service plays this playlist, though the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // Change to default state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The play and pause buttons are mutually exclusive: pause shows only while playing and while
    * the service plays this playlist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      // If audio service is tracking the current playlist, set the Play/Pause buttons accordingly
      playing = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio545215_activity_title);

      // Prepare the music-specific controls
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Connect UI elements
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // The list and layout manager are created before any playlist arrives, since refreshList and
      // the receivers use them.
      recycler = (RecyclerView)findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      if (appId == -1) {
         appId = AppInfo.getAppNameResId(this);
      }

      // Whether a track info request was pending when the state was saved
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null) {
         // A dialog that was showing counts as a track info request to be restored.
         gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE_NAME);
         showingTrackInfo = gettingTrackInfo;

         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE_NAME);

         pendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_ITEM_STATE_NAME);
         if (pendingItem != null) {
            gettingTrackInfo = true;
         }

         trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_NAME);
         trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE_NAME);
         trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE_NAME);
         trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE_NAME);
         trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE_NAME);
         trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE_NAME);

         scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE_NAME, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT_STATE_NAME);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE_NAME);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE_NAME);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE_NAME);
      }

      Intent intent = getIntent();

      boolean fromNotification = false;
      if (intent != null) {
         autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
         fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
      }

      // Autoplay by default only on a fresh launch that did not come from the notification.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // When the manager is idle, an expandable playlist is loaded from its saved file; otherwise
      // it is built straight from the resource arrays and shown.
      if (!Audio545215_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio545215_track_types, R.array.Audio545215_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // While restoring a track info dialog or request, 0 is passed as the maximum age
            // instead of one day.
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
         }
         else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = Audio545215_PLAYLIST_KEY;
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio545215_track_files, R.array.Audio545215_track_titles, R.array.Audio545215_track_descriptions, R.array.Audio545215_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();

            refreshList();
         }
      }
      else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545215_track_types, R.array.Audio545215_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio545215_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // First theming pass from the toolbar theme; onToolbarSwatchReady may apply a swatch color
      // later.
      applyTheme(ACTIVE_COLOR_NOT_SET);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                       }
                    })
                    .a(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                       }
                    });
            dialog = builder.b();
            break;
         case GETTING_TRACK_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Without a running task the cancel does not remove the dialog, so removeDialog
                  // runs only here or in the result handlers.
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               }
            });
            dialog = progressDialog;
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case TRACK_INFO_DIALOG_ID:
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleTextView != null) {
                  // An empty title shows the track_has_no_title text.
                  String trackTitleText = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);

                  titleTextView.setText(trackTitleText);
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               // Each section's heading, rule and text are shown together when its field is
               // non-empty and hidden together otherwise.
               if (trackArtist != null && trackArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistTextView != null) {
                     artistTextView.setText(trackArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistTextView != null) {
                     artistTextView.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumTextView != null) {
                     albumTextView.setText(trackAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumTextView != null) {
                     albumTextView.setVisibility(View.GONE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearTextView != null) {
                     yearTextView.setText(trackYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearTextView != null) {
                     yearTextView.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setText(trackShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastTextView != null) {
                     shoutcastTextView.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackDescription != null && trackDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionTextView != null) {
                     descriptionTextView.setText(trackDescription);
                     descriptionTextView.setVisibility(View.VISIBLE);

                     // The saved scroll offset is applied after layout by posting to the view, and
                     // only when a description is shown.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, scrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionTextView != null) {
                     descriptionTextView.setVisibility(View.GONE);
                  }
               }
            }

            break;
         case GETTING_TRACK_INFO_DIALOG_ID:
            // Picks the fetch: live streams use StreamInfoTask2 unless the URL equals lastBadHtml,
            // assets use AssetInfoTask over the opened file, and other tracks use StreamInfoTask;
            // with no item the progress dialog is just removed.
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  if (isNewHtml(item.uri)) {
                     pendingItem = item;
                     MetadataTask.InfoCallback streamListener = new MetadataTask.InfoCallback() {
                        @Override
                        public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
                           // A failed load (null result) shows title-only info; a cancel, nothing.
                           if (resultCode != MetadataTask.ResultCode.CANCELED) {
                              showTrackInfo(item, result);
                           }
                        }
                     };
                     StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                     metadataTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                  }
                  else {
                     showTrackInfo(item, TrackMetadata.empty());
                  }
               }
               else {
                  pendingItem = item;
                  MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback() {
                     @Override
                     public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
                        // The tasks give no tags, so the item's own fields are shown; a cancel
                        // shows nothing.
                        if (resultCode != MetadataTask.ResultCode.CANCELED) {
                           onLoadCompleted(item.title, item.album, item.artist, item.year);
                        }
                     }

                     public void onLoadCompleted(final String title, final String album, final String artist, final String year) {
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                 trackTitle = title != null && title.length() > 0 ? title : item.title;
                                 trackAlbum = album;
                                 trackArtist = artist;
                                 trackYear = year;
                                 trackShoutcast = "";
                                 trackDescription = item.description;

                                 scrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(TRACK_INFO_DIALOG_ID);
                              }
                           });
                        }
                     }
                  };
                  if (item.isAsset()) {
                     AssetInfoTask asyncTask = new AssetInfoTask(listener);
                     metadataTask = asyncTask;
                     try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/file unless the folder is null or empty, e.g.
                        // folder "tracks" and file "song.mp3" give "tracks/song.mp3".
                        String assetLocation = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetLocation)});
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                 // Show what is known about the item without its metadata
                                 trackTitle = item.title;
                                 trackAlbum = "";
                                 trackArtist = "";
                                 trackYear = "";
                                 trackShoutcast = "";
                                 trackDescription = item.description;

                                 scrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(TRACK_INFO_DIALOG_ID);
                              }
                           });
                        }
                     }
                  }
                  else {
                     StreamInfoTask asyncTask = new StreamInfoTask(listener);
                     metadataTask = asyncTask;
                     asyncTask.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                     }
                  });
               }
            }

            break;
      }
   }

   /**
    * Pins share to the action bar or removes it, and keeps the refresh item only while refresh
    * applies, starting a spinner that was requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressPending) {
            startRefreshSpinner();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Starts the timer whose ticks flip the current-time text's visibility.
    */
   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * Stopping also makes the time visible again so it does not stay hidden mid-blink; without the
    * view nothing is stopped.
    */
   private void stopBlinking() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /*----------
     Handlers
    ----------*/

   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      Audio545215 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean updated = false;
         if (activity.playlist != null && activity.cacheService != null) {
            boolean onWifi = DeviceStatus.isStorageMounted();
            boolean connected = DeviceStatus.isNetworkAvailable();
            if (activity.audioService != null) {
               boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem playingItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               // The loop also stops as soon as the task is cancelled.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isPlayingItem = item.isSameTrack(playingItem);

                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // An item pinned as downloaded is unpinned when its file cannot be used;
                        // one in DOWNLOADED state is pinned if its file exists and otherwise reset
                        // to NONE.
                        if (cacheItem.downloaded) {
                           // Unpin items whose cached file can't be used
                           if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.cacheService.setDownloaded(uri, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }

                        // Start up any queued download
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued item starts downloading once a network is available, unless it
                        // is a live stream or cannot be cached; a PLAYING or STREAMING item that
                        // is no longer the playing track becomes STOPPED.
                        if (connected && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.cacheService.startDownload(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isPlayingItem)) {
                           // Item is no longer being played
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }
                     // The track the service is playing is marked STREAMING or PLAYING while audio
                     // runs, and PAUSED while paused.
                     if (isPlayingCurrent && isPlayingItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           updated = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the audio service only the downloaded and DOWNLOADED records are checked;
               // records that need no change skip the updated flag.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;

                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.cacheService.setDownloaded(uri, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        else {
                           continue;
                        }
                        updated = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.cacheService;
         }

         return new Boolean(updated);
      }

      @Override
      protected final void onPostExecute(Boolean updated) {
         // The list is redrawn only when the task finished uncancelled and changed something.
         if (!isCancelled() && updated && activity.recycler != null) {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
