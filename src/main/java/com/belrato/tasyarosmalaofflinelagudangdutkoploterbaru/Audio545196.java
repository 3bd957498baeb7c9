/*
 * Plays one playlist on a screen with a track list and transport controls. The controls steer a
 * bound AudioService through intents, and the screen follows its state through local broadcasts.
 * The playlist is either built directly from resource arrays or, when expandable, loaded and
 * expanded by Audio545196_PlaylistManager; the result arrives in PlaylistManagerReceiver and
 * replaces the list shared with the service. Shuffle and repeat persist in a named preferences
 * file, while scroll position and current track go to the activity's own preferences. onStart
 * binds the service and registers receivers, and onStop saves, unbinds and unregisters them. A
 * per-track context menu leads to sound, share, cache and track-info actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons wired in onCreate. It is also the track click
 * and context menu callback handed to TrackListAdapter, so row taps arrive in onTrackClick and row
 * menus in onCreateTrackMenu.
 */
public class Audio545196 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Named preferences file holding only REPEAT_MODE and PLAYLIST_MODE. The list index, player
     * state and current track go to getPreferences(0) instead, which is a separate per-activity
     * file.
     */
    private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";
    /**
     * Written by savePlaybackPosition as the first fully visible row; read back by setupRecycler
     * to scroll the list to where the user left it.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Stored as the name of playlist.playerState, next to CURRENT_TRACK, which holds the
     * playlist's current index (-1 when none).
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Both keys hold enum constant names that getRepeatMode and getShuffleMode turn back into
     * values with valueOf, so a stored name outside the enum would throw there.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys for the track info dialog fields, written in onSaveInstanceState and read in
     * onCreate so an open dialog can be refilled after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for the text last shown in the track title view, restored in onCreate and pushed
     * back into the view.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * File name the playlist manager uses for LOAD, EXPAND (with save after expanding) and SAVE
     * requests, so all three act on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio545196_playlist.json";
    /**
     * Per-screen cache index file given to the cache service on connection, next to the shared
     * "audio_cache.dat" name.
     */
    private static final String CACHE_FILENAME = "Audio545196_cache.dat";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Request type and track index remembered while a permission request is pending.
    private int pendingRequestType = -1;
    /**
     * -1 in either field means no request is pending. onActivityResult resumes the flow only when
     * both hold values, and the dialog cancel, negative button and permission result paths reset
     * them together.
     */
    private int pendingRequestTrack = -1;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * The list shown in the RecyclerView. PlaylistManagerReceiver may replace it, and it may be
     * swapped for the service's own instance on connection so both sides share current index and
     * order.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while the refresh item is in the menu; showRefreshAction and hideRefreshAction
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh was requested before the menu item existed; onCreateOptionsMenu replays
     * it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Set for expandable playlists,
     * whose content comes from the manager rather than fixed resources.
     */
    private boolean needRefreshAction;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from the moment the info dialog is filled until its button or cancel resets it.
     * onPrepareDialog leaves the dialog untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate stores the app name resource id; the share actions use it to fall back to
     * the app name when no track label exists.
     */
    int stationId = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStartRequested marks a bind
     * already asked for, so onStart does not bind twice before the connection arrives; onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    /**
     * Gates for the sound and share entries in the track context menu and their handlers; all
     * start true and nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Filled by cacheConnection. CacheSyncTask and the download menu actions check
     * audioCacheService for null and fall back to starting the cache service with intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheHandle cacheRegistration;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on each blink tick, so the current time text alternates between hidden and visible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables (dialog display, metadata callbacks) run on
     * the activity's thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Reused by showToast so a new message replaces the text of the same toast instead of creating
     * another.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Compared against a track uri by isNewTrackHtml to decide whether a live stream's info must
     * be fetched again. It is volatile because metadata work runs off the main thread, and it
     * survives recreation through the saved state.
     */
    volatile String lastLoadedHtml;

    /**
     * Mirrors the last text given to setTrackTitleText even when the view is missing, so it can be
     * saved and so the receivers can tell whether "no track" is showing.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a list the manager must expand. It is computed in
     * onCreate (or restored) and checked in onStop and onRestart to save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first of the
     * connection callback or setupRecycler that sees a service clears it.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    /**
     * Tints for controls and the shuffle/repeat icons. applyThemeColors overwrites them from the
     * toolbar theme or a swatch text color; highlightColor marks active modes and dimColor
     * inactive ones.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * Contents of the track info dialog, filled by showTrackInfoDialog and restored from the saved
     * state. onPrepareDialog hides any row whose field is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable
     * so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. It is cancelled by cancelling dialog 3 or by onDestroy, and cleared
     * when a result is shown.
     */
    MetadataTask trackInfoTask;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of the
     * connection callback or setupRecycler runs with a service first consumes it.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on bind. It first refreshes the controls, then reconciles the activity and service
        // playlists, then performs any pending auto-play, and finally redraws the mode icons from
        // preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service, whose get() result is checked for null
            // below before any service call that needs it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // If the service is paused on this playlist, the current time starts blinking right
            // away instead of waiting for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the service's
                // instance is adopted so current index and shuffle order are shared. An empty or
                // missing service list gets ours instead. A different non-empty list is left
                // untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Resetting the start position and disabling auto-play stops the service
                        // from jumping back to an old offset when the list is re-attached.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only if the service is stopped, or paused on some other
                // playlist. Example: paused on another list with autoPlayTrackIndex 3 plays track
                // 3, while a service already playing anything starts nothing.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit index from the intent wins over shouldAutoPlay, which would start at
                // track 0. Both flags are cleared even when play was skipped, so a later reconnect
                // does not start playback unexpectedly.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Icons come from the stored preferences, not from the possibly adopted service
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The registration handle belongs to the lost connection, so it is dropped together
            // with the bound flag.
            cacheRegistration = null;
        }
    };

    /**
     * Each tick shows or hides the current time according to blinkVisible and then flips it.
     * stopBlinking stops the timer and forces the view visible again, so a paused display never
     * stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. refreshControls starts the loop, and it
     * stops rescheduling itself as soon as isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has no position; the text then falls back to
            // "0:00" while the raw value still goes to the bar.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager outcomes into screen state. A loaded file is adopted and saved back.
     * A missing file triggers expansion from resources. An expanded list is adopted. An expansion
     * error collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated against the old list before it is replaced: true when the service has
                // no list yet or holds this same playlist. Only then is the new instance handed to
                // the service again below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap and written onto the new
                // list, so the user's choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545196_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track while taking the new list; the field
                    // was assigned just above, so syncServicePlaylist compares the service against
                    // the new list.
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list back through the manager, which also becomes the
                    // manager's current playlist.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // Same paused-state blink check as on connection, because the new list may be
                    // the one the service is paused on.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored file could be loaded, so the list is rebuilt from resources;
                // expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as after a load, except that nothing is saved here. The EXPAND
                // request already asked the manager to save after expanding.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545196_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is collapsed even when the manager has no current playlist to hand
                // over.
                hideRefreshAction();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // for a name not in that enum. Only ERROR_EXPANDING changes the screen, by
                // collapsing the spinner.
                String s = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService events onto the controls, but only while the service holds this same
     * playlist. isPlayingThisPlaylist is also false when either the service or the playlist is
     * null, so those broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.PlayerState, since
                // valueOf fails on null or unknown names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
                switch (state) {
                    // A track is loading: the title is taken from the service, pause is shown,
                    // blinking stops and progress resets to zero before any POSITION_CHANGED
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again here before resetting
                    // progress.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only if it currently shows something other than the
                        // "no track" text, so that text is never wiped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track playing state matches the
                // service; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Position pushes from the service move the bar and the time text together, in the
                // same milliseconds unit used by TimeFormatter elsewhere.
                if (seekBar != null) {
                    int p = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows "no track". A real text is suppressed to "" while the
                // service is stopped and the title already shows something else. Example: stopped
                // with title "Song A" plus a new text "Song B" gives an empty title.
                String s = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }
                setTrackTitleText(s);

            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                // Service error messages take over the title slot; a missing message leaves the
                // title as it was.
                String msg = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with files on disk and with the
     * player, and reports whether any record changed. The activity field must be assigned before
     * execute because doInBackground dereferences it. onPostExecute redraws the list only for a
     * changed, uncancelled run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545196 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network availability are sampled once per pass, not per track.
                boolean cacheAllowed = DeviceStatus.isStorageMounted();
                boolean downloadAllowed = DeviceStatus.isNetworkAvailable();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current track, and isCurrentTrack is computed against it.
                    boolean isPlaylistInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackInPlayer = isPlaylistInService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentTrackInPlayer);
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // A record flagged downloaded loses the flag if storage is unmounted
                            // or its file is gone, and counts as a change. Example: a deleted
                            // cache file leaves the record undownloaded.
                            if (cacheItem.downloaded) {
                                if (!(cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled either way: the
                                // flag is set if the file exists, otherwise the state drops to
                                // NONE. Both outcomes count as a change.
                                if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks start downloading only when the network is available,
                            // and only for cacheable tracks that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistInService || !isCurrentTrack)) {
                                // PLAYING or STREAMING records that are not the service's current
                                // track of this playlist are set to STOPPED, so only one row can
                                // show as playing.
                                activity.audioCacheService.setStatus(itemUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and untouched otherwise.
                        if (isPlaylistInService && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; the continue statements skip
                    // records that needed no change, so changed stays accurate.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(itemUri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean b = (Boolean) obj;
            // A task cancelled by onStop never touches the adapter, even if doInBackground
            // finished.
            if (isCancelled()) {
                return;
            }
            if (b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lowercases the fixed type name, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the music_controls stub, the recycler and
        // the ad area used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio545196_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String typeName = "Audio";
        return typeName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsAndSet. If the
     * permission is now granted and a request is pending, the storage permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setAsSoundWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm.
     * Only a first result of PERMISSION_GRANTED counts, so an empty result array means refusal.
     * The pending fields are cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (granted) {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted) {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted) {
                    setTrackAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Builds the share text for one item. Without a title it uses the uri. Otherwise it uses the
     * title plus any of artist, album and year in parentheses, plus the uri for remote items.
     * Example: title "Song", artist "A", year "2000" gives "Song (A, 2000)". The result is wrapped
     * in the listening_to string, which a null item receives as "".
     */
    private String buildTrackLabel(AudioItem item) {
        if (item != null) {
            String title = item.title;
            String label = "";
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);
                if (has_artist || has_album || has_year) {
                    label = title + " (";
                    if (has_artist) {
                        label = label + artist;
                        if (has_album) {
                            label = label + ", " + album;
                        }
                        if (has_year) {
                            label = label + ", " + year;
                        }
                    } else if (has_album) {
                        label = label + album;
                        if (has_year) {
                            label = label + ", " + year;
                        }
                    } else if (has_year) {
                        label = label + year;
                    }
                    label = label + ")";
                } else {
                    label = label + title;
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            }
            return getString(R.string.listening_to, label);
        }
        return getString(R.string.listening_to, "");
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setting the sound. If the user refused before, a confirmation dialog comes first and
     * requests the permission on the positive button; otherwise the system prompt is shown
     * directly. Either way the answer reaches onRequestPermissionsResult under the same code, and
     * an already granted permission sets the sound immediately.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingRequestTrack = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545196.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio545196.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void loadPlaylistFile(long checkIntervalMillis) {
        // Asks the manager to load PLAYLIST_FILENAME, passing checkIntervalMillis as the
        // MAX_AGE_MILLISECS extra. onCreate passes one day (86400000 ms) or 0 and onRestart one
        // day; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent managerIntent = new Intent(
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.LOAD", null,
                this, Audio545196_PlaylistManager.class);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                checkIntervalMillis);
        startService(managerIntent);
    }

    /**
     * Clears the fetch state, then on the handler removes progress dialog 3 and fills the info
     * fields before showing dialog 2. Missing or empty metadata gives a title-only dialog.
     * Otherwise the stream title follows the item title after two line separators, and a listener
     * and bitrate block is built. Artist, album and year are always blanked here, so those rows
     * stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String br = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero metadata status selects the "online" wording, zero the
                        // "offline" wording.
                        boolean networkAccessed = metadata.status != 0;
                        shoutcast =
                            getString(networkAccessed ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                            br +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            br +
                            getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                            br +
                            getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                            br +
                            getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Every mode read and write goes through this one named file in private mode.
     */
    private SharedPreferences getPlayerPrefs() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. valueOf never yields
     * null, so the playlist, service and OFF fallbacks below apply only if no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it lives: service, local playlist, icon and preferences.
     * commit writes synchronously, so a following getRepeatMode already sees the new value. The
     * toast appears only for a non-empty message, which the icon button supplies and the menu does
     * not.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon highlighted, and
     * ALL_TRACKS the plain icon highlighted. The final SRC_IN filter sets the tint for every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        int iconColor = dimColor;
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = highlightColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = dimColor;
                    break;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Choosing SHUFFLE reshuffles the local list each time. The service's list gets the mode too,
     * but is reshuffled only when hasSameOrder reports that it does not already match the local
     * order, for example when the service holds the very instance just shuffled.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceHasOurs = playlist != null && playlist2.hasSameOrder(playlist);
                if (!serviceHasOurs) {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL resets to the shuffle icon dimmed. SHUFFLE keeps the current drawable and only
     * highlights it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        int iconColor = dimColor;
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = dimColor;
                    break;
                case SHUFFLE:
                    iconColor = highlightColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = dimColor;
                    break;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A cached file counts only while the cache service is bound and the name is non-empty; the
     * path is resolved by the service.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only when both the service and the new list exist. If the service's list differs in
        // content and is a different playlist, it returns without touching the service. For the
        // same playlist, the service's current track is carried into the new list: by the service
        // list's index if it still points at the service's current item, else by looking the item
        // up, then its uri. Example: service on "b.mp3" at index 4 with the new list holding it at
        // 2 sets index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist currentInService = audioService.getPlaylist();
            if (currentInService != null) {
                Playlist.checkState();
                if (!currentInService.contentEquals(playlist)) {
                    if (!currentInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackInService = currentInService.getCurrentIndex();
                    if (currentTrackInService == -1 || !AudioItem.areSame(
                            currentInService.getItem(currentTrackInService), audioService.getCurrentItem())) {
                        AudioItem trackInService = audioService.getCurrentItem();
                        if (trackInService != null) {
                            currentTrackInService = newPlaylist.indexOf(trackInService);
                            if (currentTrackInService == -1) {
                                currentTrackInService = newPlaylist.indexOfUri(trackInService.uri);
                            }
                        } else {
                            currentTrackInService = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(currentTrackInService)) {
                        newPlaylist.setCurrentIndex(currentTrackInService);
                    }
                }
                // The new list takes the service's current player state, so rows can show whether
                // the service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions grant it
     * with the manifest.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows a confirmation dialog immediately. The click listener tells buttons apart by
     * DialogInterface constants, and the cancel listener clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .b(message)
            .a(clickListener)
            .b(clickListener)
            .a(cancelListener)
            .b()
            .show();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). When a playlist
     * exists it also stores the player state and the current index. Called from onPause and before
     * a manual refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, position);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Registers a new, contentless list with the manager under the same name used in onCreate,
     * carrying the stored modes and this class as owner. It then asks the manager to fill it from
     * the four resource arrays and save it. The result arrives as PLAYLIST_EXPANDED or an ERROR,
     * and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545196_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio545196.this);
        builder.name = "Audio545196/playlist_986426_855081_545196";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio545196_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545196_track_files);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545196_track_titles);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545196_track_descriptions);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545196_track_types);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managerIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. With a service present it performs pending auto-play under the same rule as the
     * connection callback: start only if the service is stopped or paused on another list. Without
     * a service the flags stay for onServiceConnected.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545196);
            recyclerView.setAdapter(trackAdapter);
        } else {
            TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: an intent index of 2 with a stopped service plays track 2. A service paused
            // on this list plays nothing, but the index is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrackIndex);
                } else if (audioService.isPaused() && !isPlaylistInService) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isPlaylistInService) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play source is pending, so shouldAutoPlay needs no clearing.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Sets the current index first, then takes the item from the adapter; an index without an item
     * stops here with the index already moved. With a service present, the list is handed over and
     * a play intent carries TRACK_INDEX. Nulling trackTitleView makes the next title update find
     * the view again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);
            startService(audioIntent);
            trackTitleView = null;
            // A play request while unbound also rebinds, and the connection callback refreshes the
            // controls once bound; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and its item id as the track index, which
     * onContextItemSelected decodes. Group 6 is info, 1 ringtone (only on devices with telephony),
     * 2 notification, 3 alarm and 4 share. An index outside the list adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * The menu item id is the track index and the group id the action. Ids of -1 and unknown
     * groups go to super. Groups 11 to 19 download and play, download, cancel a download, play,
     * pause, stop, rewind and delete a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked for onPrepareDialog, which starts the metadata fetch
                        // when progress dialog 3 is shown.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneAllowed) {
                    // Without permission to write system settings, the settings screen is
                    // requested first and the storage step resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // buildTrackLabel wraps the label in the listening_to string; the
                            // app-name fallback applies when that result is empty.
                            String trackLabel = buildTrackLabel(audioItem);
                            if (trackLabel.length() == 0) {
                                String appName = AppInfo.getAppName(this, stationId);
                                trackLabel = getString(R.string.listening_to, appName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent with its own request code,
                        // and the manager load intent gets another. Distinct request codes keep
                        // the two PendingIntents from being matched as one. The cache service
                        // fires the play intent after the download.
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545196_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
                                    trackTitle);
                        }
                        Intent managerLoadIntent = Audio545196_PlaylistManager.newLoadIntent(
                                this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0));
                        PendingIntent playPI = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        if (playPI == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with autoplay and the PendingIntent as
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPI);
                        } else {
                            Intent i = new Intent(
                                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                            i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                                    playPI);
                            startService(i);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download-only path: the same bound-or-intent choice, with AUTOPLAY false
                        // and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent i = new Intent(
                                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    // On the playing track the service seeks to 0 and the stored cache position is
                    // reset. On any other track only the stored position is reset, which needs the
                    // cache service. The rows redraw only if something was reset.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // the cache service when not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent i = new Intent(
                               "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null,
                               getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores saved dialog and refresh
     * state. It then decides on auto-play and either starts loading an expandable list or builds a
     * fixed one from resources. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545196_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of receiving a
            // new one.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation fills stationId; the value is the app name resource id.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending metadata fetch means the info dialog must come back, so the load below is
            // treated as if it were showing.
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent i = getIntent();
        if (i != null) {
            // The intent index for auto-play; fromNotification suppresses the default start at
            // track 0.
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);

            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation brings a saved state and disables auto-play; a tap on the
        // notification disables it too. Only a fresh normal launch plays track 0.
        shouldAutoPlay = savedInstanceState == null &&
                !fromNotification;

        // Unless the manager is already loading or expanding, an expandable playlist is loaded from
        // file, or built from resources otherwise; while it is busy, only the refresh flags are
        // restored.
        if (!Audio545196_PlaylistManager.isLoadingOrExpanding(this)) {
            // Example: an expandable list loads its file with a one-day (86400000 ms) limit. That
            // limit becomes 0 when the info dialog was open or being fetched. The list then
            // arrives through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio545196_track_types,
                    R.array.Audio545196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long checkInterval = 86400000L;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    checkInterval = 0L;
                }
                loadPlaylistFile(checkInterval);
            } else {
                // A fixed list is built synchronously from the four resource arrays with the
                // stored modes. setupRecycler runs right away, unlike the expandable path, which
                // waits for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio545196.this);
                builder.name = "Audio545196/playlist_986426_855081_545196";
                Playlist.PlaylistBuilder filledBuilder = builder
                    .fromResources(this,
                            R.array.Audio545196_track_files,
                            R.array.Audio545196_track_titles,
                            R.array.Audio545196_track_descriptions,
                            R.array.Audio545196_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                setupRecycler();
            }
        } else {
            // While the manager is busy, a fresh start computes playlistExpandable itself, since
            // no saved state holds it, and the spinner shows if expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio545196_track_types,
                        R.array.Audio545196_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio545196_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived colors are applied now; onToolbarSwatchReady may replace them once a
        // palette swatch exists.
        applyThemeColors(-1);
    }

    /**
     * A background color of -1 leaves the controls background unchanged. A text color of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedBgColor, int darkMutedTextColor) {
        if (darkMutedBgColor != -1) {
            toolbarColor = darkMutedBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkMutedTextColor);
    }

    /**
     * The highlight color comes from the toolbar theme's primary color when textColor is -1,
     * otherwise from textColor. The dim color is derived from it through the same theme. Play,
     * pause, previous, next, title and times use the highlight color, while shuffle and repeat
     * start dimmed until their update methods retint them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            highlightColor = textColor;
        }
        dimColor = highlightColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), highlightColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    /**
     * Dialog 2 holds the inflated track info layout, and both its button and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel interrupts the
     * running fetch and removes the dialog, so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio545196.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills the title and shows heading, line and text for each of artist, album,
     * year, listener block and description only when that field is non-empty, hiding them
     * otherwise. For dialog 3, starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleTextView != null) {
                // An empty or missing title shows the track_has_no_title string instead of a blank
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackInfoTitleTextView.setText(trackInfoTitle);
                } else {
                    trackInfoTitleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View separator;
            View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingTextView != null) {
                    int visibility = View.VISIBLE;
                    artistHeadingTextView.setVisibility(visibility);
                }
                if (artistSeparator != null) {
                    int visibility = View.VISIBLE;
                    artistSeparator.setVisibility(visibility);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    int visibility = View.VISIBLE;
                    artistTextView.setVisibility(visibility);
                }
            } else {
                if (artistHeadingTextView != null) {
                    int visibility = View.GONE;
                    artistHeadingTextView.setVisibility(visibility);
                }
                if (artistSeparator != null) {
                    int visibility = View.GONE;
                    artistSeparator.setVisibility(visibility);
                }
                if (artistTextView != null) {
                    int visibility = View.GONE;
                    artistTextView.setVisibility(visibility);
                }
            }
            View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingTextView != null) {
                    int visibility = View.VISIBLE;
                    albumHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.VISIBLE;
                    separator.setVisibility(visibility);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    int visibility = View.VISIBLE;
                    albumTextView.setVisibility(visibility);
                }
            } else {
                if (albumHeadingTextView != null) {
                    int visibility = View.GONE;
                    albumHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.GONE;
                    separator.setVisibility(visibility);
                }
                if (albumTextView != null) {
                    int visibility = View.GONE;
                    albumTextView.setVisibility(visibility);
                }
            }
            View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingTextView != null) {
                    int visibility = View.VISIBLE;
                    yearHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.VISIBLE;
                    separator.setVisibility(visibility);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    int visibility = View.VISIBLE;
                    yearTextView.setVisibility(visibility);
                }
            } else {
                if (yearHeadingTextView != null) {
                    int visibility = View.GONE;
                    yearHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.GONE;
                    separator.setVisibility(visibility);
                }
                if (yearTextView != null) {
                    int visibility = View.GONE;
                    yearTextView.setVisibility(visibility);
                }
            }
            View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingTextView != null) {
                    int visibility = View.VISIBLE;
                    shoutcastHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.VISIBLE;
                    separator.setVisibility(visibility);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    int visibility = View.VISIBLE;
                    shoutcastTextView.setVisibility(visibility);
                }
            } else {
                if (shoutcastHeadingTextView != null) {
                    int visibility = View.GONE;
                    shoutcastHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.GONE;
                    separator.setVisibility(visibility);
                }
                if (shoutcastTextView != null) {
                    int visibility = View.GONE;
                    shoutcastTextView.setVisibility(visibility);
                }
            }
            View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingTextView != null) {
                    int visibility = View.VISIBLE;
                    descriptionHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.VISIBLE;
                    separator.setVisibility(visibility);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    int visibility = View.VISIBLE;
                    descriptionTextView.setVisibility(visibility);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new description text is laid
                        // out; an immediate scrollTo would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingTextView != null) {
                    int visibility = View.GONE;
                    descriptionHeadingTextView.setVisibility(visibility);
                }
                if (separator != null) {
                    int visibility = View.GONE;
                    separator.setVisibility(visibility);
                }
                if (descriptionTextView != null) {
                    int visibility = View.GONE;
                    descriptionTextView.setVisibility(visibility);
                }
            }
        }
        else if (id == 3) {
            // With no item, an empty info dialog is posted. A live stream is fetched with
            // StreamInfoTask2 only when its uri differs from lastLoadedHtml, otherwise shown with
            // empty metadata. Asset tracks read their file descriptor with AssetInfoTask, and
            // other tracks use StreamInfoTask. Each task's result goes through a listener back to
            // showTrackInfoDialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
                return;
            }
            if (item.type.isLiveStream()) {
                if (isNewTrackHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    StreamInfoListener listener = new StreamInfoListener(this, item);
                    StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfoDialog(item, TrackMetadata.empty());
                }
            } else {
                pendingTrackInfoItem = item;
                MetadataListener listener = new MetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && ! "".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[] {fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new FallbackRunnable(this, item));
                        }
                    }
                } else {
                    StreamInfoTask task2 = new StreamInfoTask(listener);
                    trackInfoTask = task2;
                    task2.execute(new String[] {item.uri});
                }
            }
        }
    }

    /**
     * Returns true only for a non-null uri different from lastLoadedHtml; a null uri counts as not
     * new.
     */
    private boolean isNewTrackHtml(String newHtml) {
        if (newHtml == null) {
            return false;
        }
        if (newHtml.equals(lastLoadedHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels any running fetch so its result cannot try to show a dialog on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Callback for asset and non-live metadata tasks. A cancelled result is dropped. Any other
     * result, even a null metadata object, is posted to the activity's handler, since
     * showTrackInfoDialog accepts a null and shows a title-only dialog.
     */
    private static class MetadataListener implements MetadataTask.InfoCallback {
        Audio545196 activity;
        AudioItem item;

        MetadataListener(Audio545196 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
            if (resultCode == MetadataTask.ResultCode.CANCELED) {
                return;
            }
            final Handler handler = activity.handler;
            final AudioItem item_ = item;
            final TrackMetadata metadata_ = metadata;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.showTrackInfoDialog(item_, metadata_);
                    }
                });
            }
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the dialog for the item with empty metadata.
     */
    private static class FallbackRunnable implements Runnable {
        Audio545196 activity;
        AudioItem item;

        FallbackRunnable(Audio545196 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.showTrackInfoDialog(item, TrackMetadata.empty());
        }
    }

    /**
     * Posted when dialog 3 is prepared without a parked item; shows an empty item with empty
     * metadata so the progress dialog is replaced.
     */
    private static class NoItemRunnable implements Runnable {
        Audio545196 activity;

        NoItemRunnable(Audio545196 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.showTrackInfoDialog(AudioItem.empty(), TrackMetadata.empty());
        }
    }

    /**
     * Callback for the live stream task. Like MetadataListener it drops cancelled results, but it
     * turns a null result into TrackMetadata.empty() before showing it.
     */
    private static class StreamInfoListener implements MetadataTask.InfoCallback {
        AudioItem item;
        Audio545196 activity;

        StreamInfoListener(Audio545196 activity_, AudioItem item_) {
            this.activity = activity_;
            this.item = item_;
        }

        @Override
        public void onResult(final TrackMetadata info, MetadataTask.ResultCode resultCode) {
            if (resultCode == MetadataTask.ResultCode.CANCELED) {
                return;
            }
            Handler handler = activity.handler;
            final AudioItem item_ = item;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        TrackMetadata trackMetadata;
                        if (info == null) {
                            trackMetadata = TrackMetadata.empty();
                        } else {
                            trackMetadata = info;
                        }
                        activity.showTrackInfoDialog(item_, trackMetadata);
                    }
                });
            }
        }
    }

    /**
     * The share item is always shown in the bar with its icon when showShareAction is set. The
     * refresh item is kept only for lists that need it. A refresh requested before the menu
     * existed is expanded now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(showAsAction);
                if (shareItem != null) {
                    showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    shareItem.setShowAsAction(showAsAction);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the menu item present, the action view is expanded and nothing is left pending. Without
     * it, refreshing is set so onCreateOptionsMenu replays the request. Example: expandPlaylist
     * called from onCreate before the menu exists sets refreshing to true.
     */
    private void showRefreshAction() {
        boolean was_refreshing = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            was_refreshing = false;
        } else {
            was_refreshing = true;
        }
        this.refreshing = was_refreshing;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * The manager saves whatever is its current playlist, so this screen's list is registered
     * there before the SAVE request is sent.
     */
    private void savePlaylistFile() {
        Intent managerIntent = new Intent(
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.action.SAVE", null,
                this, Audio545196_PlaylistManager.class);
        managerIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio545196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Repeat items act only when a playlist exists. goto_current_track always reports that there
     * is no current track. Share prefers the service's now-playing text, adding the uri for remote
     * items, then the playlist's current track label, then the app name. Refresh stores the scroll
     * position before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.share: {
                isHandled = true;
                String shareText = "";
                // The service's text counts only when it is non-empty and not the "no track"
                // string; a remote current item still adds its uri even if that text was rejected.
                if (audioService != null && audioService.hasTrack()) {
                    String trackLabel = audioService.getNowPlayingText();
                    if (trackLabel != null && trackLabel.length() > 0
                            && !trackLabel.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackLabel);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText = buildTrackLabel(currentTrack);
                }
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, stationId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            default:
                break;
        }
        if (!isHandled) {
            boolean menuItemClickHandled = super.onOptionsItemSelected(item);
            if (menuItemClickHandled) {
                isHandled = true;
            }
        }
        if (isHandled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the submenu entry matching the stored modes each time the menu opens, so it reflects
     * changes made with the icon buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId =
                    repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
                            R.id.repeat_mode_all :
                            repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                            R.id.repeat_mode_single :
                            R.id.repeat_mode_off;
                MenuItem item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Scroll row and current track are saved on every pause, so a later recreation or
        // setupRecycler call scrolls back to the same row.
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Along with the track info fields, the dialog's scroll offset is read from the live view
     * while the dialog shows, so onPrepareDialog can restore it. Refresh flags, expandability and
     * status text are saved for onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Only expandable lists react. A manager status of EXPANDED re-runs expansion, and SAVED
     * reloads the file with the one-day limit; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio545196_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long checkInterval = 86400000L;
                loadPlaylistFile(checkInterval);
            }
        }
    }

    /**
     * Binds the service once per start, guarded by serviceStartRequested so a pending bind is not
     * repeated. Each of the three receivers is registered only if not already present.
     * refreshControls runs last, showing "no track" until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent audioIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with the start intent, the same value the play button and
            // download-and-play paths send.
            audioIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache pass. It then unbinds and unregisters everything registered in onStart. The cached
     * views are dropped so the next start looks them up again, and the spinner collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written before the screen stops unless the manager is saving or expanding.
        if (playlistExpandable &&
                !Audio545196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, and both flags
        // are reset so onStart binds afresh.
        if (this.serviceStartRequested || this.serviceBound) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the track is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String soundTypeName = "";
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // The sound type name is looked up only for messages that need it, since
            // getSoundTypeName throws for unknown types.
            soundTypeName = getSoundTypeName(type);
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (soundTypeName.length() == 0) {
                        soundTypeName = getSoundTypeName(type);
                    }
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play hands the list to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go to the service while it holds this playlist; otherwise they
     * only move the local current index and redraw the rows. Shuffle toggles between the two modes
     * and repeat cycles through its three modes, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                        currentTrack);
                audioIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still gets saved and
     * compared.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks only that the service holds the same playlist as the screen, not whether it is
     * playing, so it stays true while paused or stopped. It is false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null ) {
            return false;
        }
        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisPlaylist;
    }

    /**
     * Looks up the seek bar again on every call. While the service holds this playlist, it enables
     * the bar, sets its maximum to the track duration, shows the position and both times, starts
     * the one-second updater when playing, and installs the seek listener. Otherwise every control
     * resets to zero and "no track", and the rows redraw.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when nothing meaningful
                // is shown yet: no view cached, no text, or the "no track" text.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeStr = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeStr = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTimeStr);
                int totalTime = audioService.getDuration();
                String totalTimeStr = "0:00";
                if (totalTime != -1) {
                    totalTimeStr = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(totalTimeStr);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags seek, and only while the service still holds this playlist;
                    // the time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            };
            seekBar.setOnSeekBarChangeListener(changeListener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Blinking is stopped only once currentTimeView has been found, and the view is forced visible
     * so a hidden blink phase never sticks.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pause is shown only when playing and the service holds this playlist; in every other case
     * play is shown. Both buttons are looked up again if missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = false;
        if (isPlaying) {
            active = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package under request code 50. The negative button and cancel drop the pending request;
     * the result continues in onActivityResult.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingRequestTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Empty messages are ignored. One Toast is created lazily and reused, so each new message
     * replaces the text of that same toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
