/*
 * Drives an audio player screen: it shows a track list, either built directly from resource arrays
 * or loaded and expanded by Audio545205_PlaylistManager, and it controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. Playlists reach the activity as
 * local broadcasts from the manager and pass to the player service through attachPlaylist or
 * playTrack. The player's state, position and now-playing text come back as further local
 * broadcasts that update the seek bar, buttons, title and list. The shared fields playlist and
 * audioService and the bound flags are set up in onStart and torn down in onStop. Context-menu
 * actions set ringtones through a chain of write-settings and storage permission requests, and
 * track details are fetched in the background behind a progress dialog before the info dialog
 * appears.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as the click target for the transport buttons and as the adapter's row-click and
 * context-menu listener, so rows and buttons both lead into playTrack and onContextItemSelected.
 */
public class Audio545205
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
  /**
   * Resource id of the app name, looked up in onCreate only while still -1 and used as the
   * fallback share text.
   */
  int appId = -1;
  private static boolean sEnabled = true;
  
  /**
   * Shared by all instances and consulted only in isParentReachable.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Which sound action (1 ringtone, 2 notification, 3 alarm) and which row are waiting on a
   * permission step; -1 in both means nothing is pending, and they return to -1 when the chain
   * finishes or is declined.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  /**
   * Bound download cache service; cacheBound and cacheHandle follow that binding and are reset
   * when it disconnects.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheHandle cacheHandle;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Toast toast = null;
  private LocalBroadcastManager localBroadcast;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int toolbarColor;
  /**
   * Both colors start at the same constant and are replaced in applyColors from the toolbar theme
   * or swatch; the icon updaters read them.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding marks a bindService call in flight so that onStart does not bind twice; onStop
   * unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Track index from the AutoPlayTrack intent extra; it is consumed once, by whichever of
   * updateList or onServiceConnected first finds both a playlist and the service.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a first launch that did not come from the notification; it asks once to play
   * track 0, and autoPlayTrack takes priority over it.
   */
  private boolean autoPlayOnStart;
  /**
   * Whether the track arrays need expanding by the playlist manager; it decides between loading
   * from file and building the list directly, and it is saved across restarts.
   */
  private boolean playlistExpandable;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  /**
   * Keeps the refresh item in the options menu; restored from saved state.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;
  /**
   * Set when a refresh starts before the menu exists, so that onCreateOptionsMenu can expand the
   * refresh item once it is created.
   */
  private boolean startProgressWhenReady;
  private boolean retainingInstance;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing and saved with instance
   * state; refreshPlayerUi compares it with the no_track string.
   */
  private String statusText;
  private Playlist playlist;
  /**
   * Flipped on each blink tick; a tick shows the time view when this is true and hides it
   * otherwise.
   */
  private boolean blinkVisible = false;
  private PlaylistCacheTask playlistCacheTask;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at creation.
   */
  private int lastRotation = -1;
  private View trackInfoView;
  /**
   * True while the track info dialog should be visible; its button and cancel clear it, and it is
   * saved across restarts.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and reapplied
   * after the dialog text is written.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by refreshTrackInfoViews; setTrackInfo fills them, and each empty one hides its
   * section of the dialog.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched; non-null means a fetch is under way, and it is saved in
   * instance state so it survives recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running detail fetch, cancelled by the progress dialog's cancel and in onDestroy.
   */
  MetadataTask metadataTask;
  /**
   * URL whose status page counts as bad, so isNewHtml refuses to fetch it again; volatile, so a
   * write from another thread is seen here.
   */
  volatile String lastBadHtml;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Adopts the bound player service, reconciles its playlist with the local one and then runs any
   * pending one-time auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // serviceRef.get() unwraps the service instance that the binder carries.
      Audio545205.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio545205.this.serviceBound = true;
      Audio545205.this.refreshPlayerUi();
      // A paused track from this playlist brings back the blinking time display after a rebind.
      if ((Audio545205.this.audioService != null) && (Audio545205.this.isPlayingPlaylist()) && (Audio545205.this.audioService.getState() == AudioService.PlayerState.Paused)) {
        Audio545205.this.startBlink();
      }
      if ((Audio545205.this.playlist != null) && (Audio545205.this.audioService != null))
      {
        Playlist servicePlaylist = Audio545205.this.audioService.getPlaylist();
        // An idle service with no playlist, or an empty one, takes over the local list without
        // starting playback.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Audio545205.this.audioService.setPlaylist(Audio545205.this.playlist);
          Audio545205.this.audioService.startPosition = 0;
          Audio545205.this.audioService.setAutoPlay(false);
        }
        else
        {
          // When the service already holds this same playlist, the activity switches to the
          // service's instance so that both share the current index and player state, and the
          // adapter shows that instance.
          if (Audio545205.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio545205.this.playlist = servicePlaylist;
            Audio545205.this.audioService.startPosition = 0;
            Audio545205.this.audioService.setAutoPlay(false);
            TrackListAdapter adapter = (TrackListAdapter)Audio545205.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        boolean samePlaylist = Audio545205.this.playlist.isSamePlaylist(Audio545205.this.audioService.getPlaylist());
        // Auto-play happens only when it interrupts nothing: the service is stopped, or it is
        // paused on another playlist. A pause on this same playlist is left for the user to
        // resume.
        boolean canAutoPlay = (Audio545205.this.audioService.isStopped()) || ((Audio545205.this.audioService.isPaused()) && (!samePlaylist));
        // An explicit track wins over the start-of-list request; both flags are cleared even when
        // playback was skipped, so auto-play is tried at most once.
        if (Audio545205.this.autoPlayTrack >= 0)
        {
          if (canAutoPlay) {
            Audio545205.this.playTrack(Audio545205.this.autoPlayTrack);
          }
          Audio545205.this.autoPlayTrack = -1;
          Audio545205.this.autoPlayOnStart = false;
        }
        else if (Audio545205.this.autoPlayOnStart)
        {
          if (canAutoPlay) {
            Audio545205.this.playTrack(0);
          }
          Audio545205.this.autoPlayOnStart = false;
        }
      }
      Audio545205.this.updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      Audio545205.this.serviceBound = false;
    }
  };
  /**
   * Records the cache service on connect and gives it two file names, a shared cache file and one
   * named after this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio545205.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio545205.this.cacheBound = true;
      Audio545205.this.cacheService.setSharedCacheFile("audio_cache.dat");
      Audio545205.this.cacheService.setCacheFile("Audio545205_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio545205.this.cacheBound = false;
      Audio545205.this.cacheHandle = null;
    }
  };
  /**
   * Toggles the current-time view on each tick while playback is paused; the tick interval is set
   * inside BlinkTimer.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio545205.this.currentTimeView != null)
      {
        if (Audio545205.this.blinkVisible) {
          Audio545205.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio545205.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag flips after it is applied, so starting from false the first tick hides the view
        // and the next one shows it.
        Audio545205.this.blinkVisible = (!Audio545205.this.blinkVisible);
      }
    }
  });
  /**
   * Polls the service about once a second while it plays and moves the seek bar and elapsed time.
   * It reposts itself only while isPlaying stays true, so a pause ends the loop, and
   * refreshPlayerUi starts it again, including when a Playing broadcast arrives.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio545205.this.audioService == null) {
        return;
      }
      if (Audio545205.this.seekBar != null)
      {
        int position = Audio545205.this.audioService.getCurrentPosition();
        // -1 means the service has no position, so the label falls back to 0:00.
        if (position != -1)
        {
          Audio545205.this.seekBar.setProgress(position);
          Audio545205.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Audio545205.this.seekBar.setProgress(position);
          Audio545205.this.setCurrentTime("0:00");
        }
        if (Audio545205.this.audioService.isPlaying()) {
          Audio545205.this.seekBar.postDelayed(Audio545205.this.progressRunnable, 1000L);
        }
      }
    }
  };
  
  /**
   * Lower-cases the fixed prefix and appends _event, which gives audio_event.
   */
  private static String trackEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Expands the refresh action view as a progress indicator; if the menu has not been created yet,
   * it sets startProgressWhenReady so that onCreateOptionsMenu does this later.
   */
  private void beginRefresh()
  {
    boolean startLater;
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      startLater = false;
    }
    else
    {
      startLater = true;
    }
    this.startProgressWhenReady = startLater;
  }
  
  /**
   * Collapses the refresh indicator and cancels any deferred start, so a menu built afterwards
   * shows no progress.
   */
  private void endRefresh()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * From API 23, changing system sound settings needs the user-granted write-settings permission;
   * earlier versions grant it at install, so the method returns true there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing telephony service counts as a phone; otherwise a phone type of 0, PHONE_TYPE_NONE,
   * marks a device without calling, and ringtones are refused on it.
   */
  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Asks the playlist manager service to expand the track resource arrays into a full playlist and
   * save it to Audio545205_playlist.json. An empty playlist carrying the name, current modes and
   * owner class is placed with the manager first. The finished list comes back as a
   * PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver, which also stops the refresh indicator
   * started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545205_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio545205/playlist_986426_855081_545205";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The playlist goes through the manager's static current-playlist slot, not through the
    // intent, and is set before startService sends the request.
    Audio545205_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545205_track_files);
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545205_track_titles);
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545205_track_descriptions);
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545205_track_types);
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545205_playlist.json");
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    beginRefresh();
  }
  
  /**
   * Puts the local playlist in the manager's static slot and sends a SAVE request for the same
   * JSON file that loadPlaylist reads.
   */
  private void savePlaylistToDisk()
  {
    Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.SAVE", null, this, Audio545205_PlaylistManager.class);
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545205_playlist.json");
    Audio545205_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * First step toward setting a sound: it records the action and row, asks the user, and on the
   * positive button (-1, BUTTON_POSITIVE) opens the system write-settings screen for this package
   * with request code 50, which onActivityResult picks up. The negative button and cancel clear
   * the pending fields.
   */
  private void requestSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
          Audio545205.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audio545205.this.pendingRequestType = -1;
          Audio545205.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio545205.this.pendingRequestType = -1;
        Audio545205.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Second step: without WRITE_EXTERNAL_STORAGE it requests the permission, after a rationale
   * dialog when Android asks for one, and uses the request type (1 to 3) as the request code so
   * that onRequestPermissionsResult can finish the job. If the permission is already granted, it
   * sets the sound at once and clears the pending fields.
   */
  private void requestStoragePermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    // 0 is PERMISSION_GRANTED, so this branch runs while storage access is still missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case -1: 
              // The stored type serves as the request code, the same value as requestType.
              ActivityCompat.requestPermissions(Audio545205.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio545205.this.pendingRequestType);
              return;
            default: 
              Audio545205.this.pendingRequestType = -1;
              Audio545205.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio545205.this.pendingRequestType = -1;
            Audio545205.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4.
    switch (requestType)
    {
    case 2: 
      setAsSound(trackIndex, 2);
      break;
    case 1: 
      setAsSound(trackIndex, 1);
      break;
    case 3: 
      setAsSound(trackIndex, 4);
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the manager to read Audio545205_playlist.json, passing maxAgeMillis in the
   * MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * the second one triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.action.LOAD", null, this, Audio545205_PlaylistManager.class);
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545205_playlist.json");
    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Shows pause only when playback is on and the service holds this activity's playlist, and shows
   * play otherwise, so another playlist playing in the background still shows play here. Both
   * buttons are looked up once and then cached.
   */
  private void updatePlayButtons(boolean playing)
  {
    if ((playing) && (isPlayingPlaylist())) {
      playing = true;
    } else {
      playing = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the service gives for that name; PlaylistCacheTask uses it to check that downloads still
   * exist.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getCachePath(fileName)).exists());
  }
  
  /**
   * True for a non-null URL that differs from lastBadHtml; a null URL never counts as new, so it
   * is not fetched.
   */
  private boolean isNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Many UI updates are gated on this: true when the bound service holds the same playlist as this
   * activity, whatever its play state.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the service without losing the track it is on.
   * If the service's list differs in content from the local one but is the same playlist, the
   * current index carries over: the old list's own index if it still points at the service's
   * current item, else that item's position in the new list by object and then by URI, else -1. A
   * service holding a different playlist is left alone, and a service with no playlist receives
   * the new one without state.
   */
  private void attachPlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist current = this.audioService.getPlaylist();
      if (current != null)
      {
        Playlist.checkState();
        if (!current.contentEquals((Object)this.playlist))
        {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // Example: if the old list reports no current index (-1) while the service is on an item
          // that sits at position 5 of the new list, the lookup yields 5. An item found neither by
          // object nor by URI leaves -1, which isValidIndex rejects.
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes on the player's state, so the state saved by savePlaylistState
        // matches what the service is doing.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }
  
  /**
   * Plays a row: marks it current in the local list, hands the list to the service with auto-play
   * off, and sends the play action with the index. Nothing happens without a bound service or an
   * adapter item at that index. If not yet bound, it binds with the same intent and the connection
   * callback refreshes the UI; otherwise the UI is refreshed here.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    } else {
      item = null;
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlayerUi rewrite the title, because its title
      // check passes whenever titleView is null.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, 1);
      }
      else
      {
        refreshPlayerUi();
      }
    }
  }
  
  /**
   * Rebuilds the player bar from the service: seek range and position, elapsed and total time,
   * title, buttons and the once-a-second poll. The seek bar is looked up on every call because
   * onStop forgets it. When the service is not on this playlist, the bar is disabled, reset to
   * 0:00 and no_track, and the rows are redrawn.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when no view was cached, no title was set, or the title
          // still reads no_track, so text delivered by a broadcast is not overwritten by a later
          // refresh.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String time;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            time = TimeFormatter.format(duration);
          } else {
            time = "0:00";
          }
          setTotalTime(time);
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Seeking happens only on user drags and only for this playlist, while the elapsed label
        // follows any user drag whenever a service is bound.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio545205.this.audioService != null))
            {
              if (Audio545205.this.isPlayingPlaylist()) {
                Audio545205.this.audioService.seekTo(progress);
              }
              Audio545205.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Shows a support AlertDialog built from the message and the two listeners; the callers tell the
   * buttons apart by the which argument, where -1 is the positive button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
  }
  
  /**
   * Reuses a single Toast, so rapid mode changes replace the message instead of queueing several
   * toasts; null or empty text shows nothing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private void startBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * Leaves the time view visible, because the timer may stop on a hidden tick; it does nothing
   * while the view has not been found.
   */
  private void stopBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Repaints both mode indicators from the stored preferences.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Binds the current playlist to the list, creating the adapter on first use, and scrolls to the
   * row saved by savePlaylistState. It then applies the same one-time auto-play rule as
   * onServiceConnected, so auto-play happens whichever of the playlist and the service arrives
   * second. autoPlayOnStart stays set while the service or list is missing, and the connection
   * callback then handles it.
   */
  private void updateList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio545205));
    }
    else
    {
      TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Per-activity preferences, separate from getPrefs; listIndex defaults to row 0.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else if (this.autoPlayOnStart)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      else
      {
        return;
      }
      this.autoPlayOnStart = false;
    }
  }
  
  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, as opposed to the per-activity
   * getPreferences file that holds the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Reads the stored repeat mode, OFF when none is saved; Enum.valueOf throws on a stored name
   * that matches no constant. The fallbacks to the playlist, the service and OFF apply only when
   * no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * Same scheme as getRepeatMode: the stored shuffle mode, SEQUENTIAL by default, with the
   * playlist, service and SEQUENTIAL fallbacks used only without preferences.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Saves the first fully visible row (0 when there is none, since the layout manager then returns
   * -1) together with the playlist's player state and current index, and commits synchronously;
   * nothing is saved before the layout manager exists.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Formats a track for sharing inside the listening_to string. With a title, any of artist, album
   * and year are added in brackets and separated by commas: title T, artist A and album B give T
   * (A, B), and title T with only year Y gives T (Y). A remote track also gets a space and its
   * URI. Without a title the URI alone is used, and a null item leaves the text empty inside the
   * template.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Maps ringtone types 1, 2 and 4 to their labels; any other value, 3 included, throws, which is
   * why the alarm request type 3 becomes 4 before it reaches setAsSound.
   */
  private String getTypeLabel(int type)
  {
    int labelId;
    if (type != 4)
    {
      switch (type)
      {
      case 1: 
        labelId = R.string.ringtone;
        break;
      case 2: 
        labelId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      labelId = R.string.alarm_sound;
    }
    return getString(labelId);
  }
  
  /**
   * Final step of the sound chain. It needs mounted external storage, a playlist, a valid row, a
   * track that is not a live stream and, for type 1, a device with a phone; each failure shows its
   * own long toast. On success SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setAsSound(int trackIndex, int type)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeLabel(type) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasPhone()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeLabel(type) }), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Like setTotalTime and setTrackTitle, it finds its view once and caches it, and it skips the
   * update while the view is missing.
   */
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }
  
  /**
   * Records the text in statusText before touching the view, so the title survives a missing view
   * and is saved with instance state.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }
  
  /**
   * Applies the mode to the service and the local playlist, repaints the icon, stores the mode in
   * the named preferences, and toasts the message if one is given; menu callers pass null and stay
   * silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Sets the mode on both playlists and shuffles the local one when shuffle is turned on. The
   * service's list is shuffled again only when there is no local list or its order differs from
   * the local one, so a list that already has the local order keeps it. The choice is then stored
   * and optionally toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean reshuffle;
        if (this.playlist == null) {
          reshuffle = true;
        } else {
          reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
        }
        if (reshuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }
  
  /**
   * Fills the dialog fields from a track and its fetched metadata. Only a metadata object other
   * than the shared empty instance, compared by identity, adds the stream title after a blank line
   * and a status block with one line each for online or offline, current and unique listeners,
   * peak, maximum and bitrate. Artist, album and year are always blanked, so those dialog sections
   * stay hidden.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0) {
        this.trackInfoTitle = (item.title + separator + separator + metadata.getStreamTitle());
      } else {
        this.trackInfoTitle = item.title;
      }
      String status;
      if (metadata.status != 0) {
        status = getString(R.string.metadata_status_online);
      } else {
        status = getString(R.string.metadata_status_offline);
      }
      this.trackInfoShoutcast = (status + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) }));
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Ends a detail fetch: it marks no fetch as running, then on the UI thread removes the progress
   * dialog, fills the fields, scrolls back to the top and shows the info dialog, whose
   * onPrepareDialog writes the views.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.metadataTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio545205.this.removeDialog(3);
          Audio545205.this.setTrackInfo(item, metadata);
          Audio545205.this.trackInfoScrollY = 0;
          Audio545205.this.showingTrackInfo = true;
          Audio545205.this.showDialog(2);
          Audio545205.this.isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Ends the request, as showTrackInfo does, for a listener that fills the dialog itself.
   */
  void hideTrackProgress()
  {
    this.metadataTask = null;
    this.pendingTrackItem = null;
  }
  
  /**
   * Puts the description back at the top for the next time the dialog is shown.
   */
  void resetTrackInfo()
  {
    this.trackInfoScrollY = 0;
  }
  
  /**
   * Colors the shuffle button with the active color for SHUFFLE and the inactive color for
   * SEQUENTIAL or any other mode; SHUFFLE is the only case that keeps the current drawable instead
   * of resetting it.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.activeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Picks the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise; ONE_TRACK
   * and ALL_TRACKS end with the active color, and OFF and any other mode with the inactive one.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the player bar colors. A color of -1 means taking the primary color of the toolbar theme,
   * and activeColor stays unchanged if there is no such theme. The inactive color is derived from
   * the active one through the same theme, or equals it without one. Controls, title and times get
   * the active color, and the shuffle and repeat indicators the inactive one until updateModeIcons
   * recolors them.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Row tap: negative indices are ignored and any other index plays at once.
   */
  @Override
  public final void onTrackClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    trackEvent();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds a row's context menu with the group id as the action and the item id as the track
   * index, so onContextItemSelected can recover both. Track info needs a loaded item, the ringtone
   * entry also needs a phone, and each sound and share entry follows its enabled flag.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhone())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Title and type that the base class uses for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio545205_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Parent activity class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Delegates to the shared activityHelper with the key material.
   */
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Return from the write-settings screen (request code 50): if the permission is now granted and
   * a request is still pending, the chain continues with the storage step; otherwise the request
   * is dropped. Every result, 50 included, also goes to the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
          requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Transport and mode buttons. Play hands the local list to the service and starts the list's
   * current index, or 0 without a list. Prev and next drive the service only when it holds this
   * playlist; otherwise they just move the local cursor and redraw the rows. Shuffle toggles, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        int trackIndex;
        if (this.playlist != null) {
          trackIndex = this.playlist.getCurrentIndex();
        } else {
          trackIndex = 0;
        }
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
        startService(intent);
        trackEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * Dispatches a context action by group id, with the track index as the item id; an item id of -1
   * or an unknown group goes to the base class. Every handled group returns true, even when its
   * conditions fail and nothing is done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1) {
      switch (item.getGroupId())
      {
      default: 
        return super.onContextItemSelected(item);
      // Deletes a track's download by a direct call when the cache service is bound, or otherwise
      // through a DELETE intent that starts the service.
      case 19: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteDownload(track.uri);
              return true;
            }
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", track.uri);
            startService(intent);
          }
        }
        return true;
      // Resets a track's saved position to 0. When the track is the service's current track in
      // this playlist, the player also seeks back, and position 0 is stored in the cache service
      // whenever it is bound. The rows are redrawn only if something changed.
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Stop, and pause below, act only on the track the service is currently on within this
      // playlist.
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        return true;
      case 16: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        return true;
      // Both groups simply play the row.
      case 15: 
      case 14: 
        playTrack(itemId);
        trackEvent();
        getActivityTitleForAnalytics();
        return true;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13: 
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            this.cacheService.cancelDownload(track.uri);
          }
        }
        return true;
      // Downloads without playing, and only for cacheable tracks that are not live streams: a
      // direct call when the service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
      case 12: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.startDownload(track.uri);
              return true;
            }
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", track.uri);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        return true;
      // Download and then play: a PendingIntent for the player's PLAY action carries the index,
      // player type 0, playlist id, manager action prefix, title and a nested PendingIntent that
      // loads Audio545205_playlist.json. The cache service receives the play PendingIntent with
      // the download, either directly or through a DOWNLOAD intent with AUTOPLAY true.
      case 11: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream()))
          {
            // Extras alone do not distinguish PendingIntents, so the request code from
            // RequestCodes.next is what can tell play requests for different tracks apart.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545205_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
            }
            Intent loadIntent = Audio545205_PlaylistManager.createLoadIntent(this, "Audio545205_playlist.json");
            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (this.cacheService != null)
            {
              this.cacheService.download(track.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            trackEvent();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      // Track info: the item is stored and the progress dialog is shown, and onPrepareDialog for
      // id 3 starts the fetch.
      case 6: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null)
          {
            track.type.isLiveStream();
            this.pendingTrackItem = track;
            showDialog(3);
          }
        }
        return true;
      // Shares the row's formatted text through an ACTION_SEND intent, with listening_to and the
      // app name when that text is empty; a missing playlist or item gives a toast instead.
      case 4: 
        if (this.shareEnabled)
        {
          Intent intent = null;
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null)
            {
              String text = getNowPlayingText(track);
              String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) }) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        return true;
      // Sound actions 3, 2 and 1 start the permission chain: the write-settings step when that
      // permission is missing, otherwise straight to the storage step.
      case 3: 
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, itemId);
          } else {
            requestSettingsPermission(3, itemId);
          }
        }
        return true;
      case 2: 
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, itemId);
          } else {
            requestSettingsPermission(2, itemId);
          }
        }
        return true;
      case 1: 
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, itemId);
          } else {
            requestSettingsPermission(1, itemId);
          }
        }
        return true;
      }
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Sets up the controls and list, restores dialog, title and refresh state after a restart, reads
   * the auto-play extras and obtains the playlist. It either waits on a load or expansion that is
   * already running, loads the expandable playlist from file, or builds a fixed list from
   * resources at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio545205_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Declares that adapter changes never alter the RecyclerView's own size.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appId == -1) {
      this.appId = AppInfo.getAppNameResId(this);
    }
    // True when track info was showing or being fetched before the restart.
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restores the previous title before the service reconnects.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play from the start only on a first launch; a recreation, or a launch from the
    // notification, keeps whatever the player is doing.
    this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
    // When the manager is already loading or expanding, no new request is sent and the result is
    // left to the receiver. On a first start the expandable flag is computed here, since there is
    // no saved state to restore it from, and the spinner starts only for an expansion.
    if (Audio545205_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545205_track_types, R.array.Audio545205_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio545205_PlaylistManager.isExpanding(this)) {
        beginRefresh();
      }
    }
    else
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545205_track_types, R.array.Audio545205_track_files);
      if (this.playlistExpandable)
      {
        // maxAge is normally 24 hours (86,400,000 ms) and 0 while track info is showing or being
        // fetched.
        long maxAge = 0L;
        if ((!this.showingTrackInfo) && (!trackInfoPending)) {
          maxAge = 86400000L;
        }
        this.needRefreshAction = true;
        loadPlaylist(maxAge);
      }
      else
      {
        // A list that needs no expansion is read straight from the resource arrays with the stored
        // modes and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545205/playlist_986426_855081_545205";
        builder = builder.fromResources(this, R.array.Audio545205_track_files, R.array.Audio545205_track_titles, R.array.Audio545205_track_descriptions, R.array.Audio545205_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        updateList();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 tells applyColors to take the color from the toolbar theme; onToolbarSwatchReady can
    // replace it later.
    applyColors(-1);
  }
  
  /**
   * Dialog 2 is the track info view, and each way of closing it clears showingTrackInfo. Dialog 3
   * is an indeterminate progress dialog whose cancel aborts the running fetch and removes the
   * dialog, so it is built anew the next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    default: 
      return super.onCreateDialog(id);
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio545205.this.showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio545205.this.showingTrackInfo = false;
        }
      }).b();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio545205.this.metadataTask != null)
          {
            Audio545205.this.metadataTask.cancel(true);
            Audio545205.this.metadataTask = null;
            Audio545205.this.pendingTrackItem = null;
            Audio545205.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
  }
  
  /**
   * Shows share as an always-visible action (2, SHOW_AS_ACTION_ALWAYS) or removes it, and keeps
   * the refresh item only when needRefreshAction is set; a refresh requested before the menu
   * existed starts its indicator now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareAsAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
      }
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        beginRefresh();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  /**
   * Reloads the content ad into contentAdLayout whenever the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any running detail fetch and drops the pending track and the service reference.
   */
  @Override
  protected void onDestroy()
  {
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Repeat choices need a playlist and report the item as unhandled without one. Shuffle choices
   * apply the mode and still pass the item on to the base class. Refresh saves the list position
   * first and then expands the playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaylistState();
      expandPlaylist();
      trackEvent();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      // Prefers the service's now-playing text unless it is empty or reads no_track, then adds the
      // URI of a remote item; without a current service track it formats the local current item,
      // and an empty result falls back to the app name.
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) }) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  /**
   * Saves the list position and playback index every time the screen pauses.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    this.retainingInstance = false;
  }
  
  /**
   * Writes the stored texts into the info dialog while it is showing: the title, or
   * track_has_no_title when empty, and then for artist, album, year, stream status and description
   * a heading, divider and text that are shown only when there is text and hidden otherwise. The
   * description also brings back the saved scroll position.
   */
  void refreshTrackInfoViews()
  {
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
          titleText.setText(this.trackInfoTitle);
        } else {
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }
      View heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View line = this.trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.album_heading);
      line = this.trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.year_heading);
      line = this.trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
      heading = this.trackInfoView.findViewById(R.id.description_heading);
      line = this.trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so that the scroll applies after the new text has been laid out.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Audio545205.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
  }
  
  /**
   * Runs before each show of a dialog: for the info dialog it writes the views, and for the
   * progress dialog it starts the fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      refreshTrackInfoViews();
    }
    else if (id == 3)
    {
      final AudioItem track = this.pendingTrackItem;
      if (track != null)
      {
        // Live streams are queried on their URL with StreamInfoTask2; a known-bad URL shows the
        // dialog with empty metadata right away.
        if (track.type.isLiveStream())
        {
          // Streams whose status page failed before are not fetched again.
          if (isNewHtml(track.uri))
          {
            this.pendingTrackItem = track;
            StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio545205$16(this, track));
            this.metadataTask = streamTask;
            streamTask.execute(new String[] { track.uri });
            return;
          }
          showTrackInfo(track, TrackMetadata.empty());
          return;
        }
        this.pendingTrackItem = track;
        MetadataTask.InfoCallback listener = new Audio545205$17(this, track);
        // Bundled assets are opened from the app's assets: with playlist folder f and uri a.mp3
        // the path is f/a.mp3, and a null or empty folder uses the uri alone. If opening fails,
        // the fetch ends and Audio545205$18 is posted with the track.
        if (track.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.metadataTask = assetTask;
          try
          {
            String uri = track.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException exception)
          {
            exception.printStackTrace();
            this.metadataTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio545205$18(this, track));
            }
            return;
          }
        }
        // Any other track is examined by StreamInfoTask on its URI.
        StreamInfoTask infoTask = new StreamInfoTask(listener);
        this.metadataTask = infoTask;
        infoTask.execute(new String[] { track.uri });
        return;
      }
      // Without a pending track, Audio545205$19 is posted instead.
      if (this.handler != null) {
        this.handler.post(new Audio545205$19(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens; repeat defaults to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Final answer to the storage permission for codes 1 to 3: when the first result is 0 (granted),
   * the sound is set for the pending row, with code 3 becoming alarm type 4. The pending fields
   * are cleared whatever the code, including requests handled by the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingTrackIndex, 4);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingTrackIndex, 2);
      }
      break;
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingTrackIndex, 1);
      }
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * On returning to an expandable playlist, refreshes the ads and resumes from the manager's last
   * status: it expands again after EXPANDED, or reloads with a 24-hour maximum age after SAVED.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio545205_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Marks that the activity is being kept across a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves, under the keys that onCreate reads back, the dialog, refresh and title state; the
   * description scroll is captured only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds to the player with the START action unless a binding exists or is under way. It then
   * registers local receivers for player, ringtone and playlist broadcasts, each only if not
   * already registered, and refreshes the bar from whatever service is already known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, 1);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcast.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
      }
    }
    refreshPlayerUi();
  }
  
  /**
   * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds the player and unregisters every receiver. It forgets the cached title
   * view and seek bar so they are looked up again, and stops the refresh indicator.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio545205_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToDisk();
    }
    if (this.playlistCacheTask != null)
    {
      this.playlistCacheTask.cancel(true);
      this.playlistCacheTask = null;
    }
    if (this.serviceBinding || this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    endRefresh();
  }
  
  /**
   * Uses a background color other than -1 for the controls bar; the foreground color goes to
   * applyColors, where -1 means using the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColors(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  // Brings the cache state of every track in line with the player and the stored files.
  final class PlaylistCacheTask
  extends AsyncTask
  {
    /**
     * Activity whose playlist and services the task reads and updates.
     */
    Audio545205 activity;
    
    /**
     * Walks the playlist and corrects each track's cache entry. A download flagged as done whose
     * file is gone, or whose storage is unmounted, loses the flag, and a DOWNLOADED state is
     * either confirmed or reset to NONE by checking the file. With the player bound, queued
     * entries start downloading when online, a PLAYING or STREAMING entry that is not the player's
     * current track becomes STOPPED, and the current track takes STREAMING, PLAYING or PAUSED from
     * the player. Cancelling stops the loop between tracks.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        boolean storageReady = DeviceStatus.isStorageMounted();
        boolean connected = DeviceStatus.isNetworkAvailable();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When another playlist is playing, the empty item serves as the current item, and every
          // PLAYING or STREAMING entry in this list is stopped.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameTrack(currentItem);
              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!((storageReady) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageReady) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((connected) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isCacheable()) && (!track.type.isLiveStream())) {
                    this.activity.cacheService.startDownload(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentTrack)))
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((isCurrentPlaylist) && (isCurrentTrack))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A player that is neither playing nor paused leaves the current track's entry
                  // as it is.
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (this.activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageReady) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageReady) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      // The Boolean tells onPostExecute whether the rows need redrawing.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the list only after a run that was not cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Ignores every broadcast it receives.
   */
  public class AudioCacheServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Turns player broadcasts into UI updates and ignores all of them while the player is on another
   * playlist.
   */
  public class AudioServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio545205.this.isPlayingPlaylist()) {
        return;
      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
        intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
        // Preparing shows pause, resets the timer and sets the new title. Stopped resets the bar,
        // shows play and blanks the title unless it reads no_track. Playing refreshes the whole
        // bar and so restarts the poll. Paused shows play and blinks the time.
        switch (AudioService.PlayerState.valueOf(state))
        {
        case Preparing: 
          if (Audio545205.this.audioService != null) {
            Audio545205.this.setTrackTitle(Audio545205.this.audioService.getNowPlayingText());
          }
          Audio545205.this.updatePlayButtons(true);
          Audio545205.this.stopBlink();
          if (Audio545205.this.seekBar != null) {
            Audio545205.this.seekBar.setProgress(0);
          }
          Audio545205.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          if (Audio545205.this.seekBar == null) {
            Audio545205.this.seekBar = ((SeekBar)Audio545205.this.findViewById(R.id.seekbar));
          }
          if (Audio545205.this.seekBar != null) {
            Audio545205.this.seekBar.setProgress(0);
          }
          Audio545205.this.setCurrentTime("0:00");
          Audio545205.this.updatePlayButtons(false);
          Audio545205.this.stopBlink();
          if ((Audio545205.this.statusText != null) && (!Audio545205.this.statusText.equals(Audio545205.this.getString(R.string.no_track)))) {
            Audio545205.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio545205.this.refreshPlayerUi();
          Audio545205.this.updatePlayButtons(true);
          Audio545205.this.stopBlink();
          break;
        case Paused: 
          Audio545205.this.updatePlayButtons(false);
          Audio545205.this.startBlink();
          break;
        default: 
          break;
        }
        // The rows are redrawn after any state change.
        RecyclerView.Adapter adapter = Audio545205.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio545205.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
          Audio545205.this.seekBar.setProgress(position);
          Audio545205.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      // An empty text becomes no_track, and a non-empty one is blanked when the player has stopped
      // while a title other than no_track is showing.
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio545205.this.audioService != null) && (Audio545205.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio545205.this.statusText != null) && (!Audio545205.this.statusText.equals(Audio545205.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio545205.this.getString(R.string.no_track);
        }
        Audio545205.this.setTrackTitle(text);
        return;
      }
      // Only ERROR changes anything, showing its message as the title; TRACK_CHANGED is accepted
      // and ignored.
      if ((!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) && ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio545205.this.setTrackTitle(message);
        }
      }
    }
  }
  
  /**
   * Receives the manager's results and installs each new playlist.
   */
  public class PlaylistManagerReceiver
  extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: attach unless the service is missing or holds a
        // playlist other than the one the activity had; a service without any playlist qualifies.
        boolean attachToService = true;
        if ((Audio545205.this.audioService == null) || ((Audio545205.this.audioService.getPlaylist() != null) && (!Audio545205.this.audioService.getPlaylist().isSamePlaylist(Audio545205.this.playlist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio545205.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio545205.this.getShuffleMode();
        // The new list takes the stored repeat and shuffle modes, goes through attachPlaylist and
        // onto the screen, and is saved back to the file. The bar is then refreshed, and the blink
        // resumes if the player is paused on this list.
        Playlist loadedPlaylist = Audio545205_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio545205.this.playlist = loadedPlaylist;
          Audio545205.this.playlist.repeatMode = repeatMode;
          Audio545205.this.playlist.shuffleMode = shuffleMode;
          Audio545205.this.attachPlaylist(Audio545205.this.playlist);
          Audio545205.this.updateList();
          Audio545205.this.updateModeIcons();
          Audio545205.this.savePlaylistToDisk();
          if (attachToService)
          {
            Audio545205.this.audioService.setPlaylist(Audio545205.this.playlist);
            Audio545205.this.audioService.startPosition = 0;
          }
          Audio545205.this.refreshPlayerUi();
          if ((Audio545205.this.audioService != null) && (Audio545205.this.isPlayingPlaylist()) && (Audio545205.this.audioService.getState() == AudioService.PlayerState.Paused)) {
            Audio545205.this.startBlink();
          }
        }
        return;
      }
      // No saved copy could be used, so the list is built by expansion instead.
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio545205.this.expandPlaylist();
        return;
      }
      // Handled like a load but without the save or the bar refresh, and the refresh indicator is
      // stopped even when no playlist came back.
      if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean attachToService = true;
        if ((Audio545205.this.audioService == null) || ((Audio545205.this.audioService.getPlaylist() != null) && (!Audio545205.this.audioService.getPlaylist().isSamePlaylist(Audio545205.this.playlist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio545205.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio545205.this.getShuffleMode();
        Playlist expandedPlaylist = Audio545205_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio545205.this.playlist = expandedPlaylist;
          Audio545205.this.playlist.repeatMode = repeatMode;
          Audio545205.this.playlist.shuffleMode = shuffleMode;
          Audio545205.this.attachPlaylist(Audio545205.this.playlist);
          Audio545205.this.updateList();
          Audio545205.this.updateModeIcons();
          if (attachToService)
          {
            Audio545205.this.audioService.setPlaylist(Audio545205.this.playlist);
            Audio545205.this.audioService.startPosition = 0;
          }
        }
        Audio545205.this.endRefresh();
        return;
      }
      // For ERROR, only ERROR_EXPANDING does anything, stopping the refresh indicator; a missing
      // status is ignored.
      if ((!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545205.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio545205.this.endRefresh();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  /**
   * Registered for RINGTONE_SET and ERROR from the ringtone service; neither action changes any
   * state here.
   */
  public class SetRingtoneReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
