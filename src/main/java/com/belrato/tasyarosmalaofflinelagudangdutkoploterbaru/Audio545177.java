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

import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioService.PlayerState;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.CacheItem.CacheState;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.AdvanceReason;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistBuilder;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistSource;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.RepeatMode;
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener for the rows of TrackListAdapter, which refreshList creates with this passed
 * for each listener role.
 */
public class Audio545177 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Also used as a prefix, so PLAYLIST_FILENAME becomes "Audio545177_playlist.json" and
     * AUDIO_CACHE_SUBFOLDER becomes "Audio545177_cache.dat".
     */
    final static String ACTIVITY_TITLE = "Audio545177";

    // File where playlist is stored
    final static String PLAYLIST_FILENAME = ACTIVITY_TITLE + "_playlist.json";

    // File where cached music info is stored
    final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    // This screen's own cache file name handed to the cache service
    final static String AUDIO_CACHE_SUBFOLDER = ACTIVITY_TITLE + "_cache.dat";

    // Keys to load and store preferences
    final static String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";
    /**
     * The stored key text differs from the constant's name; the value under it is a ShuffleMode
     * name written by setShuffleMode and parsed back with valueOf in getShuffleMode, so renaming
     * an enum constant would make previously stored values throw.
     */
    final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Holds a RepeatMode name written by setRepeatMode; getRepeatMode falls back to the name "OFF"
     * when nothing is stored.
     */
    final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Analytics
    final static String ACTIVITY_TYPE = "Audio";

    private static boolean hasParent = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    // View showing track info in the track info dialog
    private View infoView;

    // Track info shown in the track info dialog
    int infoScrollY;
    /**
     * The info strings are filled by fillTrackInfo, drawn into the info dialog by onPrepareDialog,
     * and saved and restored through the instance state so the track info dialog keeps its content
     * when the activity is recreated.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. Set by the track-info menu entry before the progress
     * dialog is shown, read by onPrepareDialog to start the fetch, cleared by showTrackInfo, a
     * cancelled progress dialog and onDestroy, and saved as "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;

    // Dialog identifiers
    final static int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds a dialog the first time,
     * and onPrepareDialog fills the info dialog or starts the fetch for the progress dialog on
     * each show.
     */
    final static int PROGRESS_DIALOG = 3;

    // Task retrieving info for the track we're getting info for
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty, saved under
     * "LastBad7Html". isNewUrl compares against it so the progress dialog skips a second fetch of
     * the same failing stream. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadUrl;

    // Flags indicating states and other settings
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start not launched from a notification. Whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service present
     * consumes it, playing track 0 if the player is idle, and clears it either way.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * True while the track info dialog is shown; cleared by the dialog's button or cancel, and
     * saved so a recreated activity loads the playlist with a max age of 0 instead of reusing a
     * day-old copy.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh item; it is restored from saved state in onCreate
     * before the playlist branches there may set it again.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation request made before refreshItem existed; onCreateOptionsMenu
     * replays it once the menu item is found.
     */
    private boolean progressPending;
    /**
     * Feature switches deciding which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the menu.
     */
    private boolean shareMenuVisible = true;

    // Menu items to keep track of
    private MenuItem refreshItem;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayFirst and is cleared after a single autoplay attempt, whether or not
     * playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * Resource id from AppInfo.getAppNameResId, handed to AppInfo.getAppName to build the fallback
     * share text when a track yields no text.
     */
    int stationIndex = -1;

    // Track index for track we're waiting to set as a sound after permission is granted
    private int pendingTrackIndex = -1;
    /**
     * Request code of the sound being set while permissions are sought: 1 ringtone, 2
     * notification, 3 alarm, -1 none. It is kept with pendingTrackIndex because the permission
     * result and the write-settings screen report back asynchronously, after the requesting method
     * has returned.
     */
    private int pendingRequestCode = -1;

    /**
     * Row list; several methods call recyclerView.getAdapter() directly, so the layout must
     * provide it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    // Colors for buttons and toolbar
    private int primaryColor = -536870913;
    /**
     * Start values are replaced by applyToolbarTheme in onCreate and onToolbarSwatchReady;
     * primaryColor tints the transport buttons, time labels and active indicators, secondaryColor
     * the inactive shuffle and repeat icons.
     */
    private int secondaryColor = -536870913;
    /**
     * Last toolbar swatch color, painted on the music controls layout.
     */
    private int toolbarColor;

    // Audio service binding state
    private boolean serviceBound = false;
    /**
     * True once a bind has been requested, before the connection callback sets serviceBound;
     * onStart checks it to avoid a second bind, and onStop unbinds when either flag is set.
     */
    private boolean serviceStarted = false;
    /**
     * Set and cleared by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    /**
     * The playlist shown in the list. It can be built from resources in onCreate, replaced by the
     * service's own instance in onServiceConnected, or replaced by the manager's result in
     * PlaylistManagerReceiver; it may stay null while a load or expansion is pending.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several places
     * compare it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; many paths null-check it because they can run
     * before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Obtained through cacheConnection; context-menu cache actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheHolder;

    // Receivers to keep track of player changes
    private AudioServiceReceiver audioReceiver;
    /**
     * Non-null only while registered, between onStart and onStop; the null checks in onStart stop
     * a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Offline cache management
    private CacheSyncTask cacheTask;

    // Broadcast manager and handler to communicate with service and views
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so posted runnables run on the main thread; onPrepareDialog and
     * showTrackInfo use it to defer dialog changes until the current callback has finished.
     */
    private final Handler handler = new Handler();

    // Views to display track time and seekbar
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters; titleView and the seek bar are reset to
     * null in onStop so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives AudioService broadcasts and updates the controls, but only when the service holds
     * this screen's playlist, so playback of another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Return now if we're not controlling the service
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of a PlayerState constant;
                // PlayerState.valueOf throws on any other string, including null.
                String stateName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                int type = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                switch (PlayerState.valueOf(stateName)) {
                    // A new track is loading: show its now-playing text, switch to the pause
                    // button, stop blinking and reset progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi resets the seek bar range, time labels and title from
                        // the service and restarts the once-a-second progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Turn pause button into play
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (titleBlinker != null) {
                            // While paused the current time blinks until stopTitleBlink runs on a
                            // later state change.
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so look it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title showing anything other than the no_track text is blanked; the
                        // no_track text itself, or no text at all, is left as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position changed to update seekbar
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in the same units as the seek bar maximum, which refreshPlayerUi
                    // sets from getDuration.
                    int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // Now-playing text changed
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string instead of a blank title.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else {
                    // If player is stopped, empty out track name.
                    if (audioService != null) {
                        // Text arriving while the player is stopped blanks the title, unless the
                        // title currently shows no_track or nothing has been shown yet.
                        if ((audioService.getState() == PlayerState.Stopped) && (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            status = "";
                        }
                    }
                }

                setTrackTitle(status);
            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action))  {
            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message changes nothing.
                String error = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio545177_PlaylistManager; the playlist itself is read from the
     * manager's static holder rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist yet
                // or holds the one this screen showed, in which case the service is switched to
                // the loaded playlist below.
                boolean match = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read the persisted modes first so the last shuffle and repeat choice overrides
                // whatever the loaded playlist carried.
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio545177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncPlaylist carries the service's current track and player state into the
                    // loaded playlist before the list is redrawn.
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist back so the saved file holds the restored modes.
                    savePlaylist();

                    // If we are playing this playlist, then reassign playlist to audio service
                    if (match) {
                        audioService.setPlaylist(playlist);
                        // As elsewhere in this class, handing the service a playlist goes together
                        // with resetting startPosition to 0.
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // If player is paused, make the current time blink
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }

                }
            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading gave no playlist, so rebuild it from the resource arrays through
                // expandPlaylist, whose outcome is handled as PLAYLIST_EXPANDED below.
                expandPlaylist();
            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean match = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio545177_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If we are playing this playlist, then reassign playlist to audio service
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the spinner even when no playlist came back.
                stopRefreshAnimation();
            }

            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; ERROR_EXPANDING stops the
                // refresh spinner that expandPlaylist started, the other statuses change nothing
                // here.
                String statusName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Task that brings the cache state of the playlist's tracks up to date in the background
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, services and cacheFileExists the task uses; doInBackground
         * dereferences it, so it has to be set before execute().
         */
        Audio545177 activity;

        /**
         * Walks the playlist on a background thread and reconciles each track's cache record with
         * the files on storage and with the player's state, returning TRUE if it changed anything
         * so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Read once per run: whether external storage is mounted, and whether a network is
                // available; the second one gates starting queued downloads.
                boolean isCacheAvailable = DeviceStatus.isStorageMounted();
                boolean cacheOnWifi = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and match is false, so the player's state is not written onto this list's
                    // tracks.
                    boolean match = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    if (match) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked between tracks, so cancel(true) in onStop ends the
                    // walk after the track in progress.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track flagged as downloaded whose file is gone, or whose
                                // storage is unmounted, loses the flag.
                                if (cacheItem.downloaded) {
                                    // Drop the keep flag if the cached file can't be used
                                    if (!(isCacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (isCacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the CacheItem fetched before the setStatus or
                                // setDownloaded calls above. If those calls change the stored
                                // state, that change is not seen here.
                                CacheState cacheItemState = cacheItem.state;
                                // Queued tracks start downloading when a network is available,
                                // except live streams and items that are not cacheable.
                                if ((cacheOnWifi) && (cacheItemState == CacheState.QUEUED)) {
                                    // Live streams are never downloaded
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (((cacheItemState == CacheState.PLAYING)
                                        || (cacheItemState == CacheState.STREAMING))
                                        && ((!match) || (!sameTrack))) {
                                    // Track is no longer the one being played
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect player state on the track that is currently playing
                            if (match && sameTrack) {
                                // Worked case: the service streaming this list's current track
                                // sets that track to STREAMING, playing a local copy sets PLAYING,
                                // paused sets PAUSED, and stopped leaves the recorded state as it
                                // is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and the DOWNLOADED state are
                    // reconciled and playback states are left alone; the continue statements skip
                    // tracks that need no change, so changed stays false for them.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses raw types and returns Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after doInBackground and redraws the rows when the task was not
         * cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changedObj = (Boolean)o;
            if ((!isCancelled()) && (changedObj) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection for AudioService; the bind is requested in onStart or playTrack and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be a ServiceBinder; the service instance is taken
            // from its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;

            // Get service instance
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Sync the controls as soon as the service is known.
            refreshPlayerUi();

            // If player is paused, make the current time blink
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconcile playlists: a non-empty service playlist that is the same as ours is
            // adopted, so screen and service share one object; an empty or missing one is replaced
            // by ours; a different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePL = audioService.getPlaylist();

                if ((servicePL != null) && (servicePL.size() != 0)) {
                    // Service already has this playlist, so use the service's copy
                    if (playlist.isSamePlaylist(servicePL)) {
                        playlist = servicePL;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePL);
                        }
                    }
                } else {
                    // If service has no playlist set yet, then initialize it with this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Worked cases for autoPlay: stopped gives true, paused on another playlist gives
                // true, while paused on ours or playing anything gives false, so an ongoing
                // session is not interrupted.
                boolean match = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Autoplay if player is stopped, or paused on a different playlist.
                boolean autoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!match));
                // An explicit track wins over autoPlayFirst, and both flags are cleared after this
                // one attempt so later reconnects do not start playback again.
                if (autoPlayTrack >= 0) {
                    if (autoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (autoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Initialize repeat/shuffle indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it points the service at the shared cache file
     * and at this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // Get service instance
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setSharedCacheFile(AUDIO_CACHE_FILENAME);
            cacheService.setCacheFile(AUDIO_CACHE_SUBFOLDER);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /*
     * Timer that toggles the current time view on and off while the player is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips currentTimeView between visible and invisible; titleBlinkVisible holds the
     * state for the next tick, so ticks alternate hiding and showing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run(){
                    if (currentTimeView != null) {
                        // The visibility is chosen before the flag flips, so starting from false
                        // the first tick hides the time and the next one shows it.
                        int vis = (titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(vis);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Leaves a visible time label; nothing happens while that label has not been found yet.
     */
    private void stopTitleBlink() {
        // Stop blinking and ensure the current time is visible.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looping task to update seekbar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position, showing 0:00 for -1. While the service reports playing
            // it reposts itself every 1000 ms on the seek bar; once playback stops the loop ends
            // and refreshPlayerUi starts it again.
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating seekbar while player is still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the share text for the given track.
     */
    private String formatNowPlaying(AudioItem item) {
        // Builds the text placed into the listening_to string. Worked: title "Song", artist
        // "Band", album "Live" and no year give "Song (Band, Live)"; a title alone gives "Song"; a
        // remote item appends a space and its uri; an item without a title falls back to its uri
        // alone; a null item yields an empty inner text.
        String originalTitle = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist;
                String album;
                String year;
                originalTitle = trackTitle;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis holds artist, album and year in that order, comma-separated,
                // skipping empty parts, and is left out when all three are empty.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    originalTitle += " (";
                    if (hasArtist) {
                        originalTitle += artist;
                        if (hasAlbum) {
                            originalTitle += ", " + album;
                        }
                        if (hasYear) {
                            originalTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            originalTitle += album;
                            if (hasYear) {
                                originalTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            originalTitle += year;
                        }
                    }
                    originalTitle += ")";
                }

                if (item.isRemote()) {
                    if (originalTitle.length() > 0) {
                        originalTitle += " ";
                    }
                    originalTitle += item.uri;
                }
            } else {
                String fileUri = item.uri;
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    originalTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, originalTitle);
    }

    /**
     * Starts a set-sound request; codes 1, 2 and 3 map to ringtone, notification and alarm. With
     * WRITE_EXTERNAL_STORAGE already granted it runs now and clears the pending fields; otherwise
     * it shows a rationale or requests the permission, and onRequestPermissionsResult finishes the
     * request with the same code and the saved track index.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // We have permission to save file to SD card; just start intent now
            switch (requestCode) {
                // Other request codes start nothing but still clear the pending fields.
                case 1:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending track info
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }

        // Don't have permission to save to SD card, so check if we should tell user why we need it.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When a rationale is due, the request waits for confirmation; the negative button, any
        // other button or cancelling clears the pending fields.
        if (showRationale) {
            // Build the alert dialog
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads pendingRequestCode because this callback runs later, after the
                            // enclosing method has returned.
                            ActivityCompat.requestPermissions(Audio545177.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear pending track info
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clear pending track info
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

            showConfirmDialog(message, dialogListener, cancelListener);
        } else {
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible such as in an empty list,
     * in the activity's own preferences, which refreshList reads to restore scrolling; this is a
     * separate store from PREFS_NAME, and commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        // Also stores the playlist's player state name and current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager receives the playlist through its static holder and the intent carries only the
     * file name, so the holder must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.action.SAVE", null,
                this, Audio545177_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", Audio545177.PLAYLIST_FILENAME);
        Audio545177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist with the MAX_AGE_MILLISECS extra set to
     * cacheTime; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheTime) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.action.LOAD", null,
                this, Audio545177_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", Audio545177.PLAYLIST_FILENAME);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(intent);
    }

    private void startRefreshAnimation() {
        boolean doNow = true;
        // With the menu item present the action view expands now and the pending flag is cleared;
        // without it progressPending stays set so onCreateOptionsMenu starts the animation later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            doNow = false;
        }
        // Remember to start the animation once the menu item exists
        progressPending = doNow;
    }

    /**
     * Collapses the action view and drops any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service;
     * when the service is not playing this playlist everything is reset to an idle look with the
     * no_track title.
     */
    private void refreshPlayerUi() {

        // Update the 'now playing' text, progress and duration
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up afresh because onStop nulls it; without it in the layout
        // nothing is updated.
        if (seekBar == null) return;

        if ((audioService != null) && (isPlayingThisPlaylist())) {
            seekBar.setEnabled(true);
            int position;
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Fill the title when the title view has not been found yet, nothing has been
                // shown, or it shows no_track; other text, such as an error message, is kept.
                if ((titleView == null) || (statusText == null)
                        || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position or duration of -1 from the service is shown as 0:00.
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                // Start polling; progressUpdater keeps itself going while the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. User drags seek the service only while it
            // plays this playlist, but the time label follows the thumb either way; programmatic
            // setProgress calls are ignored because fromUser is false.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle look: disabled seek bar, play button, 0:00 labels and the no_track title, with
            // the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the pending sound and asks the user to allow writing settings; confirming opens
     * the system settings screen for this package, and onActivityResult resumes the flow when it
     * returns.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Build the alert dialog
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Create an intent that lets us edit the app permission settings
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        // 50 is the request code onActivityResult checks to resume the pending
                        // sound.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending track info
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending track info
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, dialogListener, cancelListener);

    }

    /**
     * Shared by both permission flows; the listeners passed in tell buttons apart by their which
     * argument, and the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message)
                .a(confirmListener)
                .b(confirmListener)
                .a(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.b();
        dialog.show();
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Null or empty messages show nothing; the toast is created once with empty text and
            // then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * persists the mode and shows a non-empty message as a toast; the options menu passes null to
     * stay silent.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }


        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // A service playlist already in our order is not reshuffled; otherwise it gets
                    // its own shuffle.
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // Persisting matters because getShuffleMode reads preferences first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast if notification text is specified
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible once both are found. Pause shows only when
        // playing is true and the service holds this playlist, so a service playing another list
        // leaves this screen showing play.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a title view, so it can still be saved and compared.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean isNewUrl(String url) {
        // Worked: with lastBadUrl "x", isNewUrl("x") is false and isNewUrl("y") is true; a null
        // url is never new.
        return ((url != null) && (!(url.equals(lastBadUrl))));
    }

    private boolean cacheFileExists(String fileName) {
        // The file name is resolved to a path by the cache service; without the service, or with a
        // null or empty name, the answer is false.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Gives the newly loaded playlist the current track and player state of the playlist
     * held by the audio service, then hands it to the service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service's list differs in content from the current playlist and is not the same
        // playlist as newPlaylist, the method returns without touching the service; otherwise it
        // copies the player state, may copy the current track, and hands newPlaylist to the
        // service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Content equal to the screen's current playlist skips the index search; only the
                // player state is copied.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Trust the service list's own index when it points at the item the service is
                    // playing; otherwise look that item up in newPlaylist by item, then by uri,
                    // falling back to -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so it receives newPlaylist in
            // that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshList() {
        // Creates the adapter on the first call and later only swaps its playlist; then restores
        // the saved scroll row and, if a service is present, runs the one-time autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio545177));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position, if applicable
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Row saved by savePosition, 0 when nothing was saved.
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Should we automatically start playing now?
        if ((playlist != null) && (audioService != null)) {
            // Same autoplay rule as onServiceConnected; whichever of the two first has both a
            // playlist and a service consumes the flags.
            if (autoPlayTrack >= 0) {
                boolean match = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Autoplay if player is stopped, or paused on a different playlist.
                boolean autoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!match));

                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }

            else if (autoPlayFirst) {
                boolean match = (playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean autoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!match));

                if (autoPlay) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences file, separate from getPreferences, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(Audio545177.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    private void expandPlaylist() {
        // The manager starts from an empty playlist carrying this screen's name, modes and owner
        // class, placed in its static holder before the service is started, and fills it from the
        // track resource arrays.
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545177_PlaylistManager.class);

        // Set up an initial playlist
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio545177/playlist_986426_855081_545177";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio545177_PlaylistManager.setCurrentPlaylist(builder.build());

        // The arrays are passed as resource ids, so the manager reads files, titles, descriptions
        // and track types itself.
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545177_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545177_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545177_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545177_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler therefore does
        // not save.
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);  // Starts action immediately in background

        startRefreshAnimation();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The menu group encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the row position, which onContextItemSelected reads back;
        // invalid positions get no menu.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int idx) {
        // Negative indexes are ignored.
        if (idx < 0) {
            return;
        }

        playTrack(idx);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and starts playback with a
     * play-action intent carrying the index. Without a connected service or an adapter item only
     * the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Action and class come from the connected service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // When no connection exists yet, the same play intent is used to bind; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this screen with the audio service and the playlist manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio545177_activity_title);


        // Inflate player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls live in a ViewStub and must be inflated before the buttons below can
        // be found.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                 stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfo.getAppNameResId(this);
        }

        // Whether track info is being shown or retrieved
        boolean trackInfoActive;
        // Restore the track info, title and menu state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was running, which counts as active track
            // info for the load decision below.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Should we start playing first track automatically, if/when media service starts?
        autoPlayFirst = ((savedInstanceState == null) && (!fromNotification));

        // Decide how the playlist is obtained. If the manager is already loading or expanding, no
        // new request is made and the result arrives through the receivers registered in onStart;
        // otherwise an expandable playlist is loaded from its saved copy and a plain one is built
        // directly from the resource arrays.
        if (Audio545177_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Expandability is computed here only for a fresh creation; a recreated activity
                // keeps its restored flags.
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audio545177_track_types, R.array.Audio545177_track_files);
                playlistExpandable = refreshNeeded;
            }

            // If expanding playlist, then start animation in options menu
            if (Audio545177_PlaylistManager.isExpanding(this)) {
                // Show the spinner for an expansion already running.
                startRefreshAnimation();
            }
        }
        // Otherwise create it manually
        else {
            // Expandability is judged from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545177_track_types, R.array.Audio545177_track_files);

            // If playlist expands, we will expand it later
            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before the
                // cast; while track info is active or being fetched the max age is 0.
                if ((!showingTrackInfo) && (!trackInfoActive)) {
                    // Reuse saved playlist if it is less than 24 hours old
                    loadPlaylist((long)(24 * 60 * 60 * 1000));
                } else {
                    loadPlaylist(0);
                }
            }
            // Otherwise just initialize and display it now
            else {
                // Direct path: the builder reads the four resource arrays and takes the persisted
                // modes, then refreshList shows the playlist at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio545177/playlist_986426_855081_545177";
                PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio545177_track_files,
                        R.array.Audio545177_track_titles, R.array.Audio545177_track_descriptions,
                        R.array.Audio545177_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(
                R.id.contentAdLayout);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to AudioService if no bind is outstanding, registers the three broadcast receivers and
     * refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // BIND_AUTO_CREATE creates the service if needed; the START action and player type
                // 0 travel with the bind intent.
                Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register receiver to monitor whether player is running and update ui to match state.
        if (audioReceiver == null) {
            IntentFilter backgroundFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            backgroundFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            backgroundFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            backgroundFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            backgroundFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            backgroundFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, backgroundFilter);
            }
        }

        // Register receiver to receive info about setting ringtones
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register receiver to receive info about playlist manipulation
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545177.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the cache sync task, unbinds, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist unless it is currently being saved or expanded
        if ((playlistExpandable) && (!Audio545177_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind whenever a bind was requested, even if the connection never arrived.
        if (serviceStarted || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Stop monitoring player now
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop monitoring ringtone actions now
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop monitoring playlist actions now
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        // Clear seekbar
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels a running metadata fetch and drops the references to the pending item and the
     * service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The scroll row is saved on every pause so refreshList can restore it.
        super.onPause();

        // Save position and player state
        savePosition();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On a restart the ad is refreshed and the manager's last status decides what to redo:
        // EXPANDED re-expands, SAVED reloads a copy up to one day old, other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio545177_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reuse saved playlist if it is less than 1 day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredState) {
        super.onRestoreInstanceState(restoredState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {

        super.onSaveInstanceState(saveState);
        // Keys mirror those read back in onCreate.
        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveState.putString("LastBad7Html", lastBadUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown; otherwise the key is not
        // written and onCreate reads 0.
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollContainer = infoView.findViewById(R.id.scrollview);
                if (scrollContainer != null) {
                    // Save scroll position for restoring
                    infoScrollY = scrollContainer.getScrollY();
                    saveState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        saveState.putString("TrackInfoTitle", infoTitle);
        saveState.putString("TrackInfoAlbum", infoAlbum);
        saveState.putString("TrackInfoArtist", infoArtist);
        saveState.putString("TrackInfoYear", infoYear);
        saveState.putString("TrackInfoShoutcast", infoShoutcast);
        saveState.putString("TrackInfoDescription", infoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag activity as changing instances because of a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // TRACK_INFO_DIALOG inflates the info layout into infoView, which onPrepareDialog fills;
        // its button and its cancel both clear showingTrackInfo. PROGRESS_DIALOG is an
        // indeterminate spinner whose cancel aborts the fetch.
        switch (id) {
            case TRACK_INFO_DIALOG:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(infoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog makes the next showDialog build a fresh dialog.
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For the info dialog each section is filled from its info field, and its heading, line
        // and text are hidden when the field is empty; for the progress dialog the metadata fetch
        // for pendingItem is started.
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (infoView != null)) {
                    // Set title text
                    TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleStr = "";
                        // An empty title shows track_has_no_title.
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            titleStr = infoTitle;
                        } else {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleStr);
                    }

                    // Set artist text
                    View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    View artistLineView = infoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set album text
                    View albumHeadingView = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set year text
                    View yearHeadingView = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast text
                    View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set description text
                    View descHeadingView = infoView.findViewById(R.id.description_heading);
                    View descLine = infoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(infoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it happens after the dialog's layout
                                // pass, restoring infoScrollY across recreation; it runs only when
                                // a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // Captured in a final local so the callbacks below keep the item after pendingItem
                // is cleared.
                final AudioItem activeItem = pendingItem;
                if (activeItem != null) {
                    if (activeItem.type.isLiveStream()) {
                        // A stream that failed before is shown with empty metadata at once,
                        // without another network fetch.
                        if (!isNewUrl(activeItem.uri)) {
                            // This url failed before, so show the info without retrying it
                            showTrackInfo(activeItem, TrackMetadata.empty());
                            return;
                        }
                        // Use AsyncTask to do webpage retrieval so we don't tie up main thread.
                        pendingItem = activeItem;
                        // A cancelled task shows nothing; null or empty metadata marks the url
                        // bad, and the info dialog is shown either way.
                        MetadataTask.InfoCallback streamListener = new MetadataTask.InfoCallback() {
                            @Override
                            public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                                if (resultCode == MetadataTask.ResultCode.CANCELED) {
                                    return;
                                }
                                if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                                    lastBadUrl = activeItem.uri;
                                }
                                showTrackInfo(activeItem, metadata);
                            }
                        };
                        // Live streams use StreamInfoTask2 with the stream uri.
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { activeItem.uri });
                        return;
                    }

                    // Get info for local file
                    pendingItem = activeItem;
                    MetadataTask.InfoCallback fileListener = new MetadataTask.InfoCallback() {
                        @Override
                        public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                            if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                showTrackInfo(activeItem, metadata);
                            }
                        }
                    };
                    // Assets are opened through the asset manager, with the playlist folder as a
                    // directory prefix. Worked: folder "music" and uri "a.mp3" open "music/a.mp3";
                    // a null or empty folder opens "a.mp3".
                    if (activeItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String fileUri = activeItem.uri;
                            String dataSource = playlist != null ? playlist.folder : null;

                            // Prepend directory name, if applicable
                            String path = ((dataSource != null) && (!"".equals(dataSource)))
                                    ? dataSource + "/" + fileUri : fileUri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the info
                            // dialog is shown with empty metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(activeItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Other items go through StreamInfoTask with their uri.
                    StreamInfoTask fileTask = new StreamInfoTask(fileListener);
                    infoTask = fileTask;
                    fileTask.execute(new String[] { activeItem.uri });
                    return;
                }

                // Nothing to retrieve, so hide the progress dialog
                if (handler != null) {
                    // No pending item: the progress dialog is removed by a posted runnable, since
                    // onPrepareDialog is still preparing it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Audio545177.PROGRESS_DIALOG);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            boolean match;
            // Play gives the service this playlist and starts at its current index, or 0 without a
            // playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // When the service plays this playlist, previous goes to the service; otherwise
                // only this screen's current index moves and the rows redraw, without starting
                // playback.
                match = isPlayingThisPlaylist();
                if (match) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                match = isPlayingThisPlaylist();
                if (match) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (vid == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
                // each step in a toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        // The item id is the track position set in onCreateTrackMenu. -1 falls through to
        // the superclass.
        if (idx != -1) {
            // The group id picks the action, matching the groups added in onCreateTrackMenu;
            // unknown groups go to the superclass.
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Sound requests pass two gates: on API 23 and later the write-settings
                        // grant, then the storage permission inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, idx);
                        } else {
                            requestWriteSettings(1, idx);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, idx);
                        } else {
                            requestWriteSettings(2, idx);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, idx);
                        } else {
                            requestWriteSettings(3, idx);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share sends text/plain built by formatNowPlaying, with the app-name text
                        // as fallback when it is empty; a missing item or playlist shows an error
                        // toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                String shareText = formatNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    // Create a generic message for sharing station
                                    String stationName = AppInfo.getAppName(this, stationIndex);
                                    shareText = getString(R.string.listening_to, stationName);
                                }

                                // Create intent to share text info
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            // onPrepareDialog for the progress dialog starts the fetch for
                            // pendingItem.
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        // Live streams can't be downloaded
                        if ((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Download then play: a play PendingIntent for AudioService carries
                            // the track index, playlist id, manager prefix, an optional title and
                            // a second PendingIntent that loads the playlist file. The two
                            // PendingIntents get separate codes from RequestCodes.next().
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = item2.title;
                            Intent playItemIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playItemIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", idx);
                            playItemIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playItemIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playItemIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545177_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!(trackTitle.isEmpty()))) {
                                playItemIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", trackTitle);
                            }

                            // Intent to load the playlist, so playback can make sure it is loaded
                            Intent loadIntent = Audio545177_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            playItemIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // PendingIntent to launch audio service and play track after download
                            PendingIntent playItemPendingIntent = PendingIntent.getService(this,
                                    requestId, playItemIntent, 0);

                            if (playItemPendingIntent != null) {
                                // With a connected cache service the download is requested
                                // directly; otherwise an intent to AudioCacheService carries the
                                // uri, the autoplay flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true,
                                            playItemPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                            item2.uri);
                                    cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                                            playItemPendingIntent);
                                    startService(cacheIntent);  // Starts action immediately in background
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        // Download only, for cacheable non-live tracks, through the service or an
                        // intent with autoplay off.
                        if ((item2 != null) && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri);
                            } else {
                                // If we can't use cache service reference, then use service call
                                Intent cacheIntent = new Intent(
                                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);  // Starts action immediately in background
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            // Cancels the track's download when the cache service is connected.
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track.
                    playTrack(idx);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause acts only when this track is current in the playlist the service
                        // is playing; group 17 applies the same rule to stop.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(idx))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(idx))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean ready = false;
                        // Restart: for the current track the player seeks to 0; for any track the
                        // cached position is reset to 0 when the cache service is connected; then
                        // the rows redraw.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(idx))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(idx), 0);
                            }
                            ready = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(idx), 0);
                            ready = true;
                        }

                        if (ready) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(idx);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // Deletes the downloaded file, directly or through a DELETE intent
                                // to AudioCacheService.
                                cacheService.deleteDownload(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                        item2.uri);
                                startService(cacheIntent);  // Starts action immediately in background
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Known groups report the item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventKey() {
        // Worked: "Audio" lowercased plus "_event" gives "audio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545177_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate our menu
        MenuInflater inflater = getMenuInflater();
        // Builds the toolbar menu: share pinned or removed per shareMenuVisible, refresh kept only
        // while refreshNeeded is set, and a pending refresh animation started once its item
        // exists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the refresh animation if it was requested before the menu existed
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // refreshItem is cleared so startRefreshAnimation falls back to setting
            // progressPending.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Call superclass so toolbar/activity icon can be added
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize shuffle mode menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Checks the radio item matching the saved mode; any mode other than SEQUENTIAL
                // checks shuffle_mode_on.
                int resourceId = (shuffleMode == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radio = shuffleModeMenu.findItem(resourceId);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }

        // Initialize repeat mode menu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF, or any mode not listed, checks repeat_mode_off.
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem radio = repeatModeMenu.findItem(repeatResId);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private RepeatMode getRepeatMode() {
        // Use the last-used mode in shared preferences, falling back to the playlist,
        // the service or the default mode.
        SharedPreferences prefs = getPrefs();
        // With preferences present the stored name, or "OFF", is parsed, so the playlist and
        // service fallbacks apply only if getPrefs returns null; an unknown stored name makes
        // valueOf throw.
        RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY,
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Use the last-used mode in shared preferences, falling back to the playlist,
        // the service or the default mode.
        SharedPreferences prefs = getPrefs();
        // Same order as getRepeatMode, with SEQUENTIAL as the default name.
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString(SHUFFLE_MODE_KEY,
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Sets the mode on the service and the playlist, updates the icon and persists it; a
        // non-empty message is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        // Show toast if notification text is specified
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        // OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor, ALL_TRACKS the plain icon in primaryColor; the color filter call after the
        // switch sets the final tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorId;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                // The default case sets its own tint and returns before the call after the switch.
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE only retints the current
        // drawable with primaryColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int iconId;
            int colorId;
            switch (mode) {
                case SEQUENTIAL:
                    iconId = R.drawable.ic_shuffle_black_24dp;
                    colorId = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(iconId));
                    button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    colorId = primaryColor;
                    button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconId = R.drawable.ic_shuffle_black_24dp;
                    colorId = secondaryColor;
                    button.setImageDrawable(getResources().getDrawable(iconId));
                    button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them; the method returns
        // false only when an unhandled item is also refused by the superclass.
        ShuffleMode shuffleMode = null;
        RepeatMode repeatMode = null;
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll row first, then re-expands the playlist from resources.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText1 = "";
                // Share text: the service's now-playing text, unless it is no_track, plus the uri
                // for remote items; with no service track, the playlist's current item through
                // formatNowPlaying; with neither, the app-name text.
                if ((audioService != null) && (audioService.hasTrack())) {
                    // Use the now-playing text, followed by the url for remote tracks.
                    String dataSourceTitle = audioService.getNowPlayingText();
                    if ((dataSourceTitle != null) && (dataSourceTitle.length() > 0)
                            && (!(dataSourceTitle.equals(getString(R.string.no_track))))) {
                        shareText1 = getString(R.string.listening_to, dataSourceTitle);
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.isRemote()) {
                            if (shareText1.length() > 0) {
                                shareText1 += " ";
                            }
                            shareText1 += currentAudioItem.uri;
                        }
                    }
                } else if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {

                } else {
                    shareText1 = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareText1.length() == 0) {
                    // Create a generic message for sharing station
                    String stationName = AppInfo.getAppName(this, stationIndex);
                    shareText1 = getString(R.string.listening_to, stationName);
                }

                // Create intent to share text info
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText1);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the sound requests from setSoundWithPermission; on a grant the saved
        // pendingTrackIndex is used, a denied or cancelled request does nothing, and the pending
        // fields are cleared in every case.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    switch (requestCode) {
                        case 1:
                            startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear pending track info
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that isSamePlaylist matches with this screen's;
        // many UI handlers gate on it.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: with the grant given and a request pending,
        // continue with the storage-permission step; without the grant, drop the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear pending track info since permission grant failed
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; otherwise any phone type
        // other than NONE counts.
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onToolbarSwatchReady(int colorValue, int hiliteColor) {
        // -1 means no swatch color: the controls background is left as is and the theme colors are
        // used.
        if (colorValue != -1) {
            toolbarColor = colorValue;

            LinearLayout toolbarView = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarView != null) {
                toolbarView.setBackgroundColor(toolbarColor);
            }
        }

        // Set main colors
        applyToolbarTheme(hiliteColor);
    }

    private void applyToolbarTheme(int primary) {
        // A primary of -1 takes the toolbar theme's primary color and leaves primaryColor
        // unchanged if the theme attribute does not resolve; secondaryColor is the theme's
        // inactive variant of primaryColor, or primaryColor itself without a theme. Transport
        // buttons and time labels take primaryColor, shuffle and repeat take secondaryColor.
        if (primary == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }


        ImageView play = (ImageView) findViewById(R.id.play);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        TextView track = (TextView) findViewById(R.id.track_title);
        TextView state = (TextView) findViewById(R.id.time_current);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        ImageView next = (ImageView) findViewById(R.id.next);

        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (track != null) {
            track.setTextColor(primaryColor);
        }
        if (state != null) {
            state.setTextColor(primaryColor);
        }
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        state = (TextView) findViewById(R.id.time_total);
        if (state != null) {
            state.setTextColor(primaryColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad once the base class reports a delayed ad load.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    private void startSetSoundService(int trackIndex, int type) {

        // Bail if external storage is not available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            // Checks in order: external storage mounted, a playlist, a valid index with an item,
            // not a live stream, and telephony for ringtones; each failure shows a toast,
            // otherwise SetRingtoneService receives the item, the playlist folder and the
            // RingtoneManager type.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                String message = "Invalid type: " + ringtoneType;
                throw new IllegalArgumentException(message);
        }
        return typeName;
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // With metadata, the title gets the stream title after a blank line, and the status block
        // lists online state, listeners, peak, maximum and bitrate, one per line. Worked: title
        // "Show" with stream title "Now" gives "Show", an empty line, then "Now". Without metadata
        // the item title is used alone and the status block is empty.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                infoTitle = item.title + separator + separator
                        + metadata.getStreamTitle();
            } else {
                infoTitle = item.title;
            }
            // A nonzero metadata status reads as online, zero as offline.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch fields at once, then on the handler removes the progress dialog, fills
        // the info fields, resets the scroll offset and shows the info dialog.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress dialog and show the track info
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }
}
