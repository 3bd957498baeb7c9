/*
 * Shows one playlist of audio tracks in a list and drives playback through a bound AudioService,
 * mirroring its state in a control bar of buttons, seek bar, times and shuffle and repeat
 * indicators. The playlist is built at once from resource arrays or, when expandable, requested
 * from Audio545171_PlaylistManager by service intents whose results return as local broadcasts.
 * onStart binds the service and registers the receivers, and onStop undoes both.
 * AudioServiceReceiver acts only while this playlist is the one the service holds. Shuffle and
 * repeat modes persist in shared preferences, and a per-track context menu offers info, sharing,
 * cache actions and sound assignment.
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
 * Implements the control-bar click listener and both TrackListAdapter callbacks, so one instance
 * receives button clicks, row clicks and row context-menu creation; bindPlaylistToList passes this
 * activity to the adapter's constructor several times for these roles.
 */
public class Audio545171 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Starts at -1 as an unset mark; onCreate fills it once from AppInfo, and both share actions
     * hand it to AppInfo.getAppName when no track text is available.
     */
    int accentColor = -1;

    // Permission Mgmt
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, records a sound assignment waiting on a permission: the
     * code is 1, 2 or 3 (ringtone, notification, alarm, matching the context-menu group ids) and
     * this field holds the track position. Both are -1 when nothing is pending and are reset after
     * each outcome, so onActivityResult and onRequestPermissionsResult can resume the right
     * request.
     */
    private int permissionTrackType = -1;

    private static boolean enabled = true;

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared static helper; isParentReachable asks it, with the argument "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    private int swatchColor;      // Toolbar color
    /**
     * Both tints start at the same fixed value and are replaced by applyThemeColors, which runs in
     * onCreate and again when the toolbar swatch is ready; the shuffle and repeat icons choose
     * between them to show on or off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // BroadcastReceivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; a non-null field therefore means registered, which keeps onStart from registering a
     * second copy.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // List
    protected RecyclerView recycler;
    /**
     * Used both to restore the saved scroll position in bindPlaylistToList and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily and cached; updatePlayPauseButtons shows one of the two and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager instead of being built straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads it. It
     * survives rotation through the saved instance state.
     */
    private boolean playlistExpandable;

    // UI elements
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the animation it missed. stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it and refreshItem stays
     * null, so the animation calls leave the menu alone.
     */
    private boolean needRefreshAction;

    // Cache Service & helpers
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection; cacheSubscription is cleared on disconnect, and cacheTask is the
     * running CacheSyncTask that onStop cancels.
     */
    private boolean cacheBound;
    private CacheHandle cacheSubscription;
    private CacheSyncTask cacheTask;

    private AudioService audioService;
    private boolean serviceConnected = false;        // True while connected to service
    private boolean serviceBindRequested = false;    // True if bind requested

    // Context menu
    private boolean showRingtoneOption = true;
    /**
     * The four option flags gate both which entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; all are true as declared.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    // TrackInfo Dialog
    private final static int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the showDialog mechanism: the progress dialog shows while track info is fetched and
     * is swapped for the info dialog once the fetch reports back.
     */
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View infoView;
    /**
     * The info fields hold the text of the last track-info dialog and go through the saved
     * instance state, so the dialog can be refilled after rotation; infoScrollY is the offset
     * restored by a posted scrollTo.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched; it is set from the menu choice until the fetch reports
     * or is cancelled, and a non-null value restored in onCreate marks the progress dialog as
     * showing.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * True while the info dialog is meant to be visible; both of the dialog's listeners clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a stream uri by hasChangedHtml and carried through the saved instance state;
     * volatile makes a write from any thread visible to the others.
     */
    volatile String lastHtml;

    // Blinker
    private boolean blinkOn = false;
    /**
     * Each tick toggles the elapsed-time label; blinkOn is flipped after being applied, so
     * starting from false the first tick hides the label, the second shows it, and so on. The
     * timer is started while playback is paused and stopBlink ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // The label is looked up lazily by setCurrentTime, so a tick before that
                    // lookup does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    // UI Handler
    private final Handler handler = new Handler();

    // State retention
    private boolean retaining;

    // Screen rotation
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected and bindPlaylistToList first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True only on a fresh launch not opened from the notification; it asks for track 0 once
     * service and playlist are ready and is cleared after that single attempt.
     */
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle; saved across rotation and compared with the no_track
     * string to decide whether the title may be blanked or replaced.
     */
    private String statusText;

    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service. The result hides the ringtone entry in the context
     * menu and makes setAsSound refuse a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of load, expand and save requests sent to Audio545171_PlaylistManager.
     * LOADED and EXPANDED adopt the manager's last playlist, apply the current shuffle and repeat
     * modes, sync it with the service and rebind the list; NOT_LOADED falls back to expanding;
     * among errors only an expand error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced. It becomes false when
                // no service is bound, or when the service holds a non-null playlist that is not
                // this one, so the service's playlist is replaced below only when it has none or
                // already is this playlist, and audioService is then non-null.
                boolean playlistHasChanged = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistHasChanged = false;
                }

                // The modes come from preferences, so the loaded playlist takes the user's current
                // choices rather than whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio545171_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the loaded playlist's current index onto the track the service is
                    // playing and hands the playlist to the service, so the highlighted row
                    // matches playback.
                    mergePlaylist(playlist);

                    bindPlaylistToList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the adopted playlist back through the manager; the expanded branch
                    // skips this because the expand intent already asks the manager to save
                    // afterwards.
                    savePlaylist();

                    if (playlistHasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null) {
                        // Paused playback of this playlist restarts the blinking time label, which
                        // the refresh above does not start.
                        if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so the tracks are built again by expanding;
                // the result arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as in the loaded branch: the service's playlist is replaced only when
                // it has none or already holds this playlist.
                boolean playlistHasChanged = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistHasChanged = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio545171_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    bindPlaylistToList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistHasChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the refresh animation started by expandPlaylist even when the manager
                // returned no playlist.
                stopRefreshAnimation();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar: player state changes update buttons,
     * seek bar, title and blink, position changes move the seek bar, and text and error messages
     * replace the title. Each broadcast is dropped while another playlist is loaded in the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore if the current play list isn't the playing list
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant, otherwise valueOf
                // throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A new track is being prepared: the pause button shows at once and the
                    // position and time reset to zero before any progress arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Called when MediaPlayer completes or stops.
                    case Stopped: {
                        // The seek bar field is set to null in onStop, so it is looked up again
                        // here before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text, which stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlayerUi also restarts the once-a-second progressUpdater while
                        // the service reports playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Called when MediaPlayer is paused and state changes.
                    case Paused: {
                        // Paused shows the play button and blinks the elapsed time until stopBlink
                        // runs on the next state.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn so each can reflect the new player state; recycler is set up in
                // onCreate.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else

                if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the same units as the service's duration, which
                    // refreshPlayerUi sets as the seek bar maximum.
                    int position = intent.getIntExtra(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else

                if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                String text = intent.getStringExtra(
                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped a non-empty
                // text is blanked, unless the title currently shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else

                    if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                        // No action
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMsg = intent.getStringExtra(
                        "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Watches for SeekBar position and updates it
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            // A position of -1 means none is known; the label then shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else{
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // The runnable posts itself one second later only while the service is playing, so the
            // loop ends on pause or stop and refreshPlayerUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: control bar and button listeners, the list, restored dialog
        // and title state, auto-play flags from the intent, the playlist itself, volume stream, ad
        // and theme colors. The service bind and receivers come later in onStart, so nothing here
        // can rely on audioService being set.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545171_activity_title);

        //
        // Controls
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates the control-bar layout; with NO_ID as inflated id the inflated root
        // keeps whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // The layout must contain the recycler, since later code uses it without a null check;
        // fixed size tells RecyclerView that item changes do not alter its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showingDialog = false;
        // A dialog counts as showing when the info dialog was open or a fetch was interrupted with
        // pendingItem restored; either case changes the maximum playlist age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto play
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification may start playback by
        // itself; rotation, which brings saved state, and notification returns leave the player as
        // it is.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent; its result arrives through the receiver registered in onStart.
        if (!Audio545171_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio545171_track_types, R.array.Audio545171_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age for the stored playlist: normally 86400000 ms, which is one day, and
                // 0 when a dialog is being restored.
                long cachedFor =
                        ((showingTrackInfo) || (showingDialog) ? 0L : 86400000L);
                loadPlaylist(cachedFor);
            } else {
                // A playlist that needs no expansion is built synchronously from four parallel
                // resource arrays and bound straight away, with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545171/playlist_986426_855081_545171";
                Playlist.PlaylistBuilder trackBuilder =
                        builder.fromResources(this, R.array.Audio545171_track_files, R.array.Audio545171_track_titles,
                                R.array.Audio545171_track_descriptions, R.array.Audio545171_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                this.playlist = trackBuilder.build();
                bindPlaylistToList();
            }
        } else {
            // A fresh start recomputes both flags; after rotation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545171_track_types, R.array.Audio545171_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation while an expansion is still running; if the menu is not
            // built yet, startProgressWhenReady defers it.
            if (Audio545171_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Retrieve current screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may apply a
        // swatch text color later.
        applyThemeColors(-1);
    }

    /**
     * Analytics reporting uses the screen title and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545171_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return themeChecker.isReachable(
                this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch color of -1 means none was found, and the control bar keeps its background; the
     * text color goes to applyThemeColors, where -1 again selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Pins the share action or removes it, and keeps the refresh item only while needRefreshAction
     * is set; an animation requested before this call is started now. The base class receives the
     * inflater and menu as well.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes; for example a stored REPEAT_MODE of
     * ONE_TRACK checks repeat_mode_single, and a stored SEQUENTIAL shuffle checks
     * shuffle_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                boolean isOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item = subMenu.findItem(isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items; handled stays false for the shuffle entries and unknown ids,
     * which are then offered to the base class, and a true answer from it is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // Service commands go out as started-service intents built from the service's own
            // action strings, not as direct calls.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Shows a toast only; the list is not scrolled.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Builds the share text in order of preference: the service's now-playing text plus
            // the uri of a remote track, then the local playlist's current item through
            // describeItem, then the app name.
            case R.id.share: {
                handled = true;
                String playing = "";

                String trackTitle;
                // For example a remote track whose text is "Song" shares listening_to formatted
                // with "Song", followed by a space and its uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (playing.length() > 0) {
                            playing = playing + " ";
                        }
                        playing = playing + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playing = describeItem(playlist.getCurrentItem());
                }

                // Falls back to the app name when neither the service nor the local playlist
                // supplied any text.
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(intent);
                break;
            }


            // Saves the scroll position and player state first, then asks the manager to rebuild
            // the playlist; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                handled = true;

                savePlaybackState();

                expandPlaylist();
                getEventName();

                getActivityTitleForAnalytics();
                break;
            }

            default: {
                break;
            }
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        }

        return handled;
    }

    /**
     * Shows the pause button only when playing is true and this playlist is the service's; in
     * every other case play is shown. A service playing another playlist therefore still shows
     * play on this screen.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        boolean contextIsPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (contextIsPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (contextIsPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Hands this playlist to the service from its start and asks it to play the current
            // index, 0 when there is no playlist; nothing happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track;
            // otherwise only the local index moves and the list is redrawn, with no playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffled order and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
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

                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // No action needed
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stores the dialog, title and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and stored only while the info dialog
        // shows; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Make a String that describes this item. Produces:
     *   Listening to: Title (Album, Artist, Year) uri
     */
    private String describeItem(final AudioItem item) {

        // Formats an item for sharing. A title with album "A", no artist and year "2001" gives
        // "Title (A, 2001)"; a remote item adds a space and its uri; an item without title gives
        // its uri; a null item gives an empty detail.
        String listeningTo = "";

        if (item != null) {

            String info = "";

            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;
                info = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parts inside the parentheses are joined with ", " in album, artist, year order,
                // skipping missing ones; with none present no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    if (hasAlbum) {
                        info = info + album;
                        if (hasArtist) {
                            info = info + ", " + artist;
                        }

                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasArtist) {
                        info = info + artist;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasYear) {
                        info = info + year;
                    }
                    info = info + ")";
                }

                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                info = item.uri;
            }

            listeningTo = info;
        }

        // The detail is formatted into the listening_to resource string.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Saves the scroll position and player state whenever the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Tears down in order: save an expandable playlist, cancel the cache task, unbind the service,
     * unregister all three receivers, and drop cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since an expansion already saves its
        // own result.
        if (playlistExpandable) {
            if (!Audio545171_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Its loop checks for cancellation on each track, so it ends early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound as well, so the connection does not leak.
        if (serviceBindRequested || serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // setTrackTitle and refreshPlayerUi look these views up again on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reads the player type, binds AudioService unless a bind is connected or pending, and
     * registers the three receivers once each, then refreshes the controls; until
     * onServiceConnected runs, they show the no_track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type for this start
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService
        if (!serviceConnected && !serviceBindRequested) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind twice; onStop clears it.
            serviceBindRequested = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registered with LocalBroadcastManager, so only broadcasts sent through the same
            // manager inside this process arrive.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme's primary color when color
     * is -1, derives inactiveColor from it, then tints the control bar: buttons, title and times
     * with activeColor, the shuffle and repeat indicators with inactiveColor until their update
     * methods choose.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int widgetTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (widgetTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, widgetTheme));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor equals activeColor unless the theme supplies toolbar_theme, in which case
        // ThemeUtils derives a separate inactive tint.
        inactiveColor = activeColor;

        int widgetTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (widgetTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, widgetTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base class
     * destroys the activity.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Before API 23 the method returns true; from 23 on Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Receives the AudioService instance once binding succeeds, brings the controls up to date,
     * reconciles the activity and service playlists and performs any queued auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iService) {

            // The binder carries a reference to the service; its get may return null, which the
            // later null checks allow for.
            audioService = (AudioService) ((ServiceBinder) iService).serviceRef.get();
            serviceConnected = true;

            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles playlists: an empty service takes this playlist without auto-play; a
            // service already holding the same playlist replaces the local copy, so list and
            // service share one instance; a service holding another playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. Example: autoPlayIndex 3 with the service paused on another playlist
                // plays track 3; with anything playing the request is dropped, and the index and
                // pending flag are cleared either way.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Once connected, the cache service is given the shared and the per-screen cache file names;
     * on disconnect the bound flag and subscription are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iService) {
            cacheService = (AudioCacheService) ((ServiceBinder) iService).serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545171_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSubscription = null;
        }
    };

    /**
     * The gate used across the UI: true only when a service and a playlist both exist and
     * Playlist.isSamePlaylist matches them.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * False without a cache service or with a null or empty path; otherwise checks that a file
     * exists at the path the cache service maps it to.
     */
    private boolean isCachedFile(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getCachePath(path)).exists();
    }

    // Moves the current position of the new playlist to the item the service is playing
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes; when the service holds no playlist,
        // the new one is handed over directly below.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // The comparison uses the playlist field, which callers have already set to
            // newPlaylist. When contents differ but both are the same playlist, the index is
            // carried over; when they are different playlists the method returns without handing
            // anything to the service.
            if (!servicePlaylist.contentEquals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's index is kept only if its item matches the service's current item;
                // otherwise the current item is searched in the new playlist, first as an item,
                // then by uri, and -1 remains when it is absent.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's player state is copied whenever the service has a playlist, including
            // when the contents match.
            newPlaylist.playerState = audioService.getState();
        }

        // The service gets the new playlist and starts from position 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * The item id carries the track position and the group id the action, as set when the menu was
     * built: 1 to 3 assign sounds, 4 shares, 6 shows info, 11 to 19 are cache and playback
     * actions. A recognised group that breaks out of its case still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound assignment first needs the system write-settings permission; when it is
            // missing, requestSettingsPermission asks for it and onActivityResult resumes the same
            // request.
            case 1: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }

            // Shares the chosen row's describeItem text as plain text; a missing item or playlist
            // shows a toast instead and the choice still returns true at the end.
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    String weListenTo = "";
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Get details about the item
                            String details = describeItem(item1);

                            // describeItem's text is used as it is; the app-name text is used only
                            // if that came back empty.
                            if (details.length() != 0) {
                                weListenTo = details;

                            }
                            if (weListenTo.length() == 0) {
                                weListenTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, weListenTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Stores the item and opens the progress dialog, whose preparation starts the fetch; a
            // missing item or playlist still consumes the menu choice.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                return true;
            }

            // Downloads a cacheable, non-live track and has it played afterwards: a PLAY intent
            // for this track and playlist is wrapped in a PendingIntent and handed to the cache
            // service, bound or started with a DOWNLOAD intent.
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem item1 = playlist.getItem(position);
                if ((item1 == null) || !item1.isCacheable() || item1.type.isLiveStream()) {
                    break;
                }

                String uri = item1.uri;

                // Each PendingIntent gets its own request code from RequestCodes, so it is not
                // matched with an earlier PendingIntent that has an equal intent.
                int requestCode = RequestCodes.next();
                Playlist playlist1 = playlist;
                String title = item1.title;

                Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                if (playlist1 != null) {
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                            playlist1.id);
                }

                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio545171_PlaylistManager.getActionPrefix());

                if ((title != null) && !title.isEmpty()) {
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
                }

                // The play intent also carries a PendingIntent that asks the manager to load the
                // stored playlist file.
                Intent loadIntent = Audio545171_PlaylistManager.createLoadIntent(this, "Audio545171_playlist.json");
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same request goes out as
                // a started DOWNLOAD intent with the autoplay extras.
                if (cacheService != null) {
                    cacheService.download(uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                            pendingIntent);

                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download only, without autoplay; the same cacheable and non-live checks apply.
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem item1 = playlist.getItem(position);
                if ((item1 == null) || !item1.isCacheable() || item1.type.isLiveStream()) {
                    break;
                }

                String uri = item1.uri;
                if (cacheService != null) {
                    cacheService.startDownload(uri);
                } else {
                    Intent intent = new Intent(
                            "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", uri);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one the choice falls through to the
            // final return true.
            case 13: {
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }

                AudioItem item1 = playlist.getItem(position);
                if (item1 != null) {
                    cacheService.cancelDownload(item1.uri);
                }
                return true;
            }

            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean isForThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (isForThisPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;
            }

            case 17: {

                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean isForThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (isForThisPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;
            }

            // Rewinds a track: the current track is sought to 0 in the service and its cached
            // position reset; any other track only has its cached position reset, which needs a
            // bound cache service. The list is redrawn when something changed.
            case 18: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }

                boolean rebuildAdapter = false;
                boolean isForThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (isForThisPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                    }
                    rebuildAdapter = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        rebuildAdapter = true;
                    }
                }

                if (rebuildAdapter) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the downloaded file through the bound cache service, or through a started
            // DELETE intent when it is not bound.
            case 19: {
                if (playlist == null) {
                    break;
                }

                AudioItem item1 = playlist.getItem(position);
                if (item1 != null) {
                    if (cacheService != null) {
                        cacheService.deleteDownload(item1.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                item1.uri);
                        startService(intent);
                    }
                    return true;
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reconciles the cache service's entry for each playlist track with the files on disk and with
     * the player state, on a background thread. doInBackground returns a Boolean telling whether
     * anything changed, and onPostExecute redraws the list only for a true result on a task that
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads all state through it.
         */
        Audio545171 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Boolean modified = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // isOnWifi holds DeviceStatus.isStorageMounted and isOnPayAsYouGo holds
                // DeviceStatus.isNetworkAvailable; the checks below use them with those meanings.
                final boolean isOnWifi = DeviceStatus.isStorageMounted();
                final boolean isOnPayAsYouGo = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used so that no track
                    // counts as current.
                    AudioItem currentItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // Cancellation is checked before each track, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; (i < size) && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        final boolean isCurrentTrack =
                                item.isSameTrack(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A pinned entry stays pinned only while storage is mounted and while its
                            // cached file exists. Without mounted storage, every pinned entry is
                            // unpinned, even if its file is still on disk.
                            if (cacheItem.downloaded) {
                                boolean hasFile = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                // An unpinned DOWNLOADED entry is pinned if the storage and file
                                // check passes. Otherwise it is reset to NONE. Either way it
                                // counts as a change.
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // While a network is available, an entry still QUEUED is queued for
                            // download again, but only if it is cacheable and not a live stream.
                            if (isOnPayAsYouGo && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // current track of this playlist is set to STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                        }

                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; play states are left
                    // as they are.
                    final int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean hasFile = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (hasFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The result is unboxed, so doInBackground must return a Boolean, which every path
            // does.
            if (!isCancelled() && modified) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creates the two dialogs on first show; later shows reuse them until removeDialog discards
     * them, and onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        AlertDialog.Builder builder;

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog newDialog = new ProgressDialog(this);
                newDialog.setMessage(getString(R.string.getting_track_info));
                newDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next show creates a fresh one; with no task running, it does nothing further.
                newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio545171.this.removeDialog(Audio545171.GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return newDialog;
            }

            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);

                // Inflated without a parent because the dialog hosts it; both the dialog's button
                // and its cancel listener clear showingTrackInfo.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .a()
                        .a(infoView)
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
                        });

                dialog = builder.b();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the info fields, hiding heading, divider and
     * text when a field is empty. For the progress dialog, starts the fetch for pendingItem, or
     * closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo || (infoView == null)) {
                return;
            }

            TextView textView;
            String content;

            textView = (TextView) infoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text; each other field hides its
                // whole section instead.
                content = (infoTitle != null) && (infoTitle.length() > 0) ? infoTitle :
                        getString(R.string.track_has_no_title);
                textView.setText(content);
            }

            View headingsBar = infoView.findViewById(R.id.artist_heading);
            View headingsLine = infoView.findViewById(R.id.artist_line);
            textView = (TextView) infoView.findViewById(R.id.artist_text);
            if ((infoArtist != null) && (infoArtist.length() > 0)) {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.VISIBLE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.GONE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            headingsBar = infoView.findViewById(R.id.album_heading);
            headingsLine = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);
            if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.VISIBLE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.GONE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingsBar = infoView.findViewById(R.id.year_heading);
            headingsLine = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);
            if ((infoYear != null) && (infoYear.length() > 0)) {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.VISIBLE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.GONE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingsBar = infoView.findViewById(R.id.shoutcast_heading);
            headingsLine = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.VISIBLE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.GONE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingsBar = infoView.findViewById(R.id.description_heading);
            headingsLine = infoView.findViewById(R.id.description_line);
            textView = (TextView) infoView.findViewById(R.id.description_text);
            if ((infoDescription != null) && (infoDescription.length() > 0)) {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.VISIBLE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after the dialog lays out its content,
                        // restoring the offset saved in onSaveInstanceState.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingsBar != null) {
                    headingsBar.setVisibility(View.GONE);
                }
                if (headingsLine != null) {
                    headingsLine.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                final String stream = item.uri;
                // Live streams: when the uri differs from lastHtml, StreamInfoTask2 fetches stream
                // metadata; otherwise the info is shown with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(stream)) {
                        pendingItem = item;
                        MetadataTask.InfoCallback callback = new MetadataTask.InfoCallback() {
                            @Override
                            public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                                // A failed fetch (null metadata) shows the stream without its
                                // status; a cancelled one shows nothing.
                                if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        pendingTask = task;
                        task.execute(new String[]{stream});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other items: the callback fills the info fields from the item itself and
                    // swaps the dialogs on the UI thread through handler.
                    pendingItem = item;
                    MetadataTask.InfoCallback callback = new MetadataTask.InfoCallback() {
                        @Override
                        public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                            // The tasks read no tags, so the item's own title, album, artist and
                            // year are shown; a cancelled fetch shows nothing.
                            if (resultCode == MetadataTask.ResultCode.CANCELED) {
                                return;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        infoTitle = item.title;
                                        infoAlbum = item.album;
                                        infoArtist = item.artist;
                                        infoYear = item.year;
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder: folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                    // empty folder leaves the uri alone. An IOException clears the pending state
                    // and closes the progress dialog.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String mp3Url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String asset = mp3Url;
                            if ((folder != null) && !"".equals(folder)) {
                                asset = folder + "/" + mp3Url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are passed to StreamInfoTask by
                        // uri.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{stream});
                    }
                }
            } else {
                // With no pending item the progress dialog is closed on the next turn of the UI
                // loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the info fields for a live stream. Metadata other than the TrackMetadata.empty()
     * instance, compared by reference, appends the stream title after a blank line and builds
     * lines for status, listeners, peak, maximum and bitrate; a status of 0 reads offline. Artist,
     * album and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            infoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Clears the pending fetch and, on the UI thread, replaces the progress dialog with a freshly
     * filled info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; null gives false.
     */
    private boolean hasChangedHtml(String stream) {
        boolean hasChanged = ((stream != null) && !stream.equals(lastHtml));
        return hasChanged;
    }

    /**
     * On return to an expandable playlist, refreshes the ad and follows the manager's stored
     * status: EXPANDED expands again, SAVED loads the file with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Audio545171_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, restores the saved scroll position, then performs a queued auto-play
     * when the service is already bound.
     */
    private void bindPlaylistToList() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            TrackListAdapter newAdapter =
                    new TrackListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio545171);
            recycler.setAdapter(newAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recycler.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // The row saved by savePlaybackState, 0 when none was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listItem);
            }
        }

        // Without a service the auto-play request stays queued for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A queued auto-play starts only if the service is stopped, or paused on another
                // playlist. In any other case the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was queued, so autoPlayPending is already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the long-press menu for one row; the group id selects the action and the item id
     * carries the position, which onContextItemSelected reads back. An invalid position adds
     * nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is left out on devices without phone service.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Writes the first fully visible row, 0 when none, and with a playlist its player state name
     * and current index, to the activity's private preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            // The label is forced visible at stop so the blink never ends hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the manager with a playlist carrying only name, source, modes and owner, then asks it
     * to fill that playlist from the resource arrays and save it to the JSON file afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545171_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545171/playlist_986426_855081_545171";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The seed is placed in the manager's static slot before the service is started.
        Audio545171_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545171_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545171_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545171_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545171_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545171_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the stored playlist no older than maxAge milliseconds; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.action.LOAD",
                null, this, Audio545171_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545171_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save goes through the manager's
     * static slot first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545171.PlaylistManager.action.SAVE",
                null, this, Audio545171_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545171_playlist.json");
        Audio545171_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the control bar in line with the service. Without a service, or while another
     * playlist plays, the bar is disabled with zero times and the no_track title. Otherwise the
     * seek bar spans the track's duration, position and times follow the service, the progress
     * loop restarts while playing, and a new seek listener is installed.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when no title view is cached, no title is
            // recorded, or it shows no_track, so a status or error message stays visible.
            if ((titleView == null) ||
                    (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from the service means the position is unknown and shows as 0:00; the duration
            // below follows the same rule.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag seeks the service only while this playlist is playing; the time
                // label follows the drag whenever a service is bound.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) { /* not used */ }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) { /* not used */ }
        });

        // The final button state follows whether the service is playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Records the text in statusText even when the title view is missing, so it survives rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise marks the animation for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitForMenu = false;
        }

        startProgressWhenReady = waitForMenu;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; an unknown stored name makes
     * valueOf throw. The playlist, service and default fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String prefValue = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefValue);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to preferences, then shows the message if any; choosing SHUFFLE reorders the local
     * playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when it is not in the same order as the
                // local playlist, which was already shuffled above. Shuffling a shared instance
                // twice is avoided this way.
                boolean reshuffle = playlist == null;
                if (!reshuffle) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL sets the shuffle
     * drawable and tints it inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            boolean shuffling = false;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffling = false;
                    break;

                case SHUFFLE:
                    shuffling = true;
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter((shuffling ? activeColor : inactiveColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String prefValue = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(prefValue);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The service receives the mode through setRepeatMode while the local playlist's field is set
     * directly; the mode is then stored and shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable in inactiveColor; ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both ending tinted activeColor by the last call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        boolean active = false;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    active = false;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    active = true;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    active = true;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter((active ? activeColor : inactiveColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are ignored; one Toast is created on first use and its text replaced
     * for each message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Builds and shows a confirm dialog; the callers' click listener switches on BUTTON_POSITIVE
     * and BUTTON_NEGATIVE, and their cancel listener drops the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Moves the local index to the position, then, if the adapter has an item there and a service
     * is bound, hands the playlist to the service and starts that index; without a service only
     * the index changes.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
                startService(intent);

                // The title view is looked up again on the next update.
                titleView = null;
                // A lost connection is bound again with the same play intent; a live one just
                // refreshes the controls.
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }

            }
        }
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If missing, it shows the rationale
     * dialog or asks directly, using the group id 1 to 3 as request code so the answer maps back,
     * and returns. If granted, it maps the id to a RingtoneManager type, calls setAsSound and
     * clears the pending pair.
     */
    private void saveWithPermission(final int i, final int position) {

        permissionRequestCode = i;
        permissionTrackType = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio545171.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining drops the pending request.
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                            }
                        });
            } else {
                // Just ask
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        i);
            }

            return;
        }

        // Got WRITE_EXTERNAL_STORAGE permission
        switch (i) {
            case 1: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * Checks in order that external storage is mounted, the position is valid, the track is not a
     * live stream and, for a ringtone, that the device has phone service; each failure shows a
     * toast. On success SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int position, final int type) {

        String message;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Records the request and asks for confirmation; the positive button opens the system
     * write-settings screen for this package with request code 50, whose result arrives in
     * onActivityResult.
     */
    private void requestSettingsPermission(final int i, final int position) {

        permissionRequestCode = i;
        permissionTrackType = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Back from the write-settings screen: with permission now granted and a request still
            // recorded, the assignment resumes through the storage check; otherwise the request is
            // dropped.
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackType != -1)) {
                        saveWithPermission(permissionRequestCode, permissionTrackType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
                break;
            }

            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound group ids passed by saveWithPermission; a grant runs
     * setAsSound for the stored position, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, so a later result cannot reuse this request.
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }
}
