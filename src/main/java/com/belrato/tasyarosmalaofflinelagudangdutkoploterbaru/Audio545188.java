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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity presents a list of audio streams and/or files. The user can
 * play, pause, and stop audio playback, and select the current audio item
 * for playback by tapping it in the list.
 */
public class Audio545188 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    //
    // Constants
    //

    // Request codes for permissions
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * Values 1 to 3 serve twice: as request codes for ActivityCompat.requestPermissions and as the
     * pendingRequestCode selector that onRequestPermissionsResult and setRingtoneWithPermission
     * map to ringtone, notification or alarm sound.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    // Dialog types
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: DIALOG_GETTING_INFO is a progress dialog whose preparation
     * starts the metadata lookup, and DIALOG_TRACK_INFO shows the result once showTrackInfo has
     * filled the trackInfo fields.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    //
    // Members
    //
    private static boolean defaultEnabled = true;

    /**
     * Last text passed to setTrackTitle; kept even when no title view is found, saved under
     * "StatusText", and compared with the no_track string to decide whether later updates may
     * overwrite it.
     */
    private String statusText;

    // Theme helper
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // The player service
    private AudioService audioService;

    // Receives audio state related broadcasts
    private AudioServiceReceiver audioServiceReceiver;

    // Player and cache service status
    private boolean cacheServiceBound;

    // The cache service
    private AudioCacheService audioCacheService;

    // Receives messages from the set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receives messages from the audio playlist service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Track info dialog view
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState,
     * restored in onCreate, applied after layout in onPrepareDialog and reset to 0 each time
     * showTrackInfo builds new content.
     */
    int trackInfoScrollY;

    /**
     * These strings are the info dialog's content: showTrackInfo writes them, onPrepareDialog
     * reads them, and they round-trip through the saved instance state so a rebuilt activity can
     * show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The file info currently being displayed in the track info dialog
    AudioItem pendingTrackInfoItem;

    // Track info task
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentHtml: when they are equal the network lookup
     * is skipped and the dialog opens with empty metadata. It is saved and restored with the
     * instance state.
     */
    volatile String lastHtml;

    // True if the playlist can be expanded at this time
    private boolean playlistExpandable;

    // See comment in "onServiceConnected"
    private boolean autoPlayPending;

    // Set while retaining nonconfiguration instance for a possible orientation
    // change
    private boolean retainingConfiguration;

    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaybackState (first fully visible row) and used by refreshPlaylistView to
     * scroll back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    // Reference to the toolbar Refresh icon
    private MenuItem refreshMenuItem;

    // Indicates that the Refresh icon needs to be animated
    private boolean refreshAnimating;

    // Indicates that the refresh action has been created
    private boolean needRefreshAction;

    // Indicates that the track info dialog is showing
    boolean showingTrackInfo;

    // The playlist being presented
    private Playlist playlist;

    // Cache binding
    private CacheHandle cacheLoader;

    // The time and seek bar UI components
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily with findViewById and cached; onStop clears
     * trackTitleView and seekBar so they are looked up again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Source id
    int sourceId = -1;

    // Track index and request code while a permission request is pending
    private int pendingRequestCode = -1;
    /**
     * -1 in either pending field means no ringtone request is in progress; both are set before a
     * permission step and cleared once it completes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    // Player type to use
    private PlayerType playerType = PlayerType.STREAM;

    // Toast to reuse
    private Toast toast = null;

    // Theme-based colors
    private int toolbarColor;
    /**
     * Starting values only; applyThemeColors replaces them at the end of onCreate and again when
     * onToolbarSwatchReady supplies a text color.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    // Player service binding status and binding requests
    private boolean serviceBound = false;
    /**
     * serviceBindRequested is set before bindService so a second onStart does not bind again while
     * the first connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBindRequested = false;

    // Indicates whether the ring/notification/alarm/share option is enabled or not
    private boolean canSetRingtone = true;
    /**
     * These flags gate both adding the matching entries in onCreateTrackMenu and acting on them in
     * onContextItemSelected.
     */
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    // Indicates whether the share action should be visible or not
    private boolean showShareAction = true;

    // Timer control for blinking the time display when playback is paused.
    private boolean timeBlinkOn = false;

    // Main UI handler
    private final Handler uiHandler = new Handler();

    // Display rotation
    private int displayRotation = -1;

    // Track to auto play if one is requested in an intent
    private int autoPlayTrack = -1;

    // Binds to the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player binding completes: stores the service, refreshes the controls, then
        // reconciles this activity's playlist with the one the service holds and finally consumes
        // any pending auto-play request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to our service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks the binding live so onStart and playTrack do not bind again.
            serviceBound = true;
            // Update the controls
            updateControls();
            shouldLogProgress();

            // Start blinking the time
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // A paused player on this same playlist shows its elapsed time blinking, matching
                // what AudioServiceReceiver does on a Paused broadcast.
                startBlinkingTime();
            }

            // Should we re-use the existing playlist?
            if (playlist != null && audioService != null) {
                // Only the service's current list decides reuse: an empty or missing one is
                // replaced by this activity's list, while a non-empty list that is not the same
                // playlist is left untouched.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // Use the playlist the player is already using
                    if (playlist.isSamePlaylist(current)) {
                        // From here the activity works on the service's own Playlist object, and
                        // the adapter is pointed at it too, so both show the same current index.
                        playlist = current;
                        audioService.startPosition = 0;
                        // isCacheEnabled returns false, so auto-play in the service is turned off
                        // here.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // Service doesn't have the playlist
                    audioService.setPlaylist(playlist);
                    // The service had no usable playlist, so it receives this one with its start
                    // position reset.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // Start playing at the requested track, if there is one,
                // or at the start of the list if autoPlay is set
                boolean canStart = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Playback starts only when the player is stopped, or paused on another playlist
                // (canStart); a track paused on this same list is never restarted. Example: paused
                // on this list with autoPlayTrack 4 gives canStart false, so the request is
                // dropped without playing.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so each runs at
                    // most once.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without an explicit track, a pending auto-play starts from position 0.
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons reflect the modes stored in preferences once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    // Binds to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and gives it two file names: one shared cache file and one
            // named for this activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio545188_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the cache binding also drops the cacheLoader handle.
            cacheServiceBound = false;
            cacheLoader = null;
            isCacheEnabled();
        }
    };

    // Timer handler that blinks the time display when playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each run flips the current-time label between visible and invisible; stopBlinkingTime
        // stops the timer and forces the label visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggled only while the label exists, so the visible/invisible sequence
                // alternates on each tick.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time while playing
    private Runnable progressUpdater = new Runnable() {
        // Reads the player position and shows it on the seek bar and the time label, then reposts
        // itself after 1000 ms only while the player is playing, so pausing or stopping ends the
        // loop until updateControls starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no known position, so the label falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties each tick to that view; once onStop
                        // nulls seekBar the next tick finds no bar and does not repost.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // The trailing call below is reached only when no seek bar is available.
                    return;
                }
                shouldLogProgress();
            }
        }
    };

    //
    // Override methods
    //

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the base class's onCreate method
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the toolbar
        setToolbarTitle(R.string.Audio545188_activity_title);

        //
        // Initialize the music controls (it's a ViewStub)
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub filled with the music_controls layout; -1 (View.NO_ID)
        // leaves the inflated root's own id unchanged.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // A failed inflation hides the stub so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the play, pause, previous, next button click handlers

        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility on every state change; the other buttons only need a click listener.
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
        // One local variable is reused for prev, next, shuffle and repeat; each gets this activity
        // as listener and is told apart by id in onClick.
        ImageButton otherButton = (ImageButton) findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        // Click handlers for shuffle and repeat
        otherButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, so the RecyclerView can skip remeasuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the source ID
        if (sourceId == -1) {
            // sourceId gives the app name used as the fallback share text.
            sourceId = AppInfo.getAppNameResId(this);
        }

        // True when the restored state holds a showing info dialog or an unfinished lookup; it
        // then forces a maximum age of 0 instead of one day (86400000 ms) when loading an
        // expandable playlist.
        boolean retainedInfo;
        if (savedInstanceState != null) {
            // Get the dialog state, if any
            retainedInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The managed dialogs are re-shown by the Activity after recreation, so these restored
            // fields let onPrepareDialog rebuild the info dialog or restart the lookup.
            showingTrackInfo = retainedInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was in progress, which also counts as retained dialog
            // state.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                retainedInfo = true;
            }

            // Restore remaining state
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 puts the dialog at the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown right away, before the player service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh icon state
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored refresh state is applied later, in onCreateOptionsMenu, once the menu
            // exists.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            retainedInfo = false;
        }

        // Get parameters, if specified as intent extras
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent requested no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-start playback after the service connects unless we are
        // being restored or were started from a notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Get the playlist
        if (!Audio545188_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is not loading or expanding yet
            // Is this an expandable playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545188_track_types,
                    R.array.Audio545188_track_files);
            // An expandable playlist arrives asynchronously: the manager answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver
            // start an expansion instead.
            if (playlistExpandable) {
                // Show progress while the new playlist is being loaded
                needRefreshAction = true;

                // Load the playlist from our playlist manager service
                loadPlaylist(!showingTrackInfo && !retainedInfo ? 86400000L : 0L);
            } else {
                // Create the playlist manually
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                // The same playlist name is given to the builder in expandPlaylist, so lists built
                // either way carry one name.
                playlistExpander.name = "Audio545188/playlist_986426_855081_545188";
                Playlist.PlaylistBuilder loadedExpander = playlistExpander.fromResources(this,
                        R.array.Audio545188_track_files,
                        R.array.Audio545188_track_titles, R.array.Audio545188_track_descriptions,
                        R.array.Audio545188_track_types);
                // The new list takes the shuffle and repeat modes stored in preferences, so a
                // user's choice survives recreation.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                // audioService is still null here because binding starts in onStart, so
                // refreshPlaylistView skips its auto-play step and leaves it to
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager service is already loading or expanding it
            if (savedInstanceState == null) {
                // On a fresh start while the manager is already busy, expandability and the
                // refresh action are recomputed; on a restore both already came from the saved
                // state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545188_track_types, R.array.Audio545188_track_files);
            }

            // An expansion in progress shows the refresh animation, which PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast later stops.
            if (Audio545188_PlaylistManager.isExpanding(this)) {
                // Playlist manager is expanding the playlist
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create any advertisements
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation stays -1 in that case.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // updates the (colors) theme
        applyThemeColors(-1);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the current track before the activity may go
        // away; refreshPlaylistView scrolls back to that row.
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change is under way.
        retainingConfiguration = false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here mirror the ones onCreate reads; renaming one side breaks
        // restoration.
        super.onSaveInstanceState(outState);

        // Save any task that is being run
        if (pendingTrackInfoItem != null) {
            // Stored only when a lookup is running, so onCreate treats its presence as retained
            // dialog state.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // earlier value stays in the field but is not written.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroller position
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save info fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the current state of the refresh icon
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service (unless a binding was already requested)
        if (!serviceBound && !serviceBindRequested) {
            // Set before the bind call so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with every play and bind intent in this activity.
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

            // Connect to the service
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for local Audio broadcasts
        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive; the null check pairs each registration with the unregister in
            // onStop.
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

        // Register for local Set Ringtone broadcasts
        if (setRingtoneReceiver == null) {
            // Ringtone results come back as RINGTONE_SET or ERROR broadcasts after setTrackAsSound
            // starts SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for the playlist manager service
        if (playlistManagerReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error results of the playlist manager all
            // arrive on this receiver.
            IntentFilter filter = new IntentFilter(
                    "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI controls
        updateControls();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist unless the playlist manager service
        // is saving or expanding it
        if (playlistExpandable && !Audio545188_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is written back to its file only when the manager is not already saving
            // or expanding it, so two writes do not overlap.
            savePlaylist();
        }

        // Stop cache sync task
        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops touching the cache service after the activity
            // stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked because a bind may have been requested without the connection
        // having arrived yet.
        if (serviceBindRequested || serviceBound) {
            // Unbind the service so we don't leak service and activity threads
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister from local broadcast manager
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one next
            // time.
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

        // Clear UI references
        trackTitleView = null;
        // Clearing the seek bar also ends the progress loop; updateControls looks it up again on
        // the next start.
        seekBar = null;

        // The refresh animation and its deferred flag are reset so a stopped activity does not
        // resume a stale spinner.
        stopRefreshAnimation();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Update the music controls panel color
        if (backgroundColor != -1) {
            // -1 means no swatch color was found, and the control bar keeps its layout color.
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Update the accent color (or default if one isn't supplied)
        applyThemeColors(textColor);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onDestroy() {
        // The metadata lookup is cancelled and the pending item and service reference dropped
        // before the base class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the activity's visible title string.
        return getString(R.string.Audio545188_activity_title);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Window colors are left to the base class here.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected boolean isParentReachable() {
        // Can the parent activity be reached?
        return themeHelper.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void setContentView() {
        // Inflates the list-plus-controls layout that onCreate then searches for views.
        setContentView(R.layout.audio_main);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are removed from the inflated menu when not wanted, rather
        // than hidden.
        MenuInflater inflater = getMenuInflater();

        // Get the appropriate options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action if allowed
        if (showShareAction) {
            // When allowed, share is always an action button with its own icon.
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

        // Set the refresh action if needed
        if (needRefreshAction) {
            // The refresh item is kept so start and stop of the animation can expand and collapse
            // its action view; an animation requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action the reference is dropped, so startRefreshAnimation only
            // records a deferred request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Show the options menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        int menuItemId;

        // Set shuffle checked state
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set repeat checked state
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown modes fall through to OFF.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Show the options menu
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String message;

        // Act on the user's menu choice
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh the playlist
                savePlaybackState();
                // Refresh stores the list position, then rebuilds the playlist through the
                // manager's expand action.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Set shuffle mode on
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // handled stays false for the shuffle entries, so the item is also offered to the
                // base class below.
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // Set shuffle mode off
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat is off
                if (playlist != null) {
                    // Repeat changes are applied only when a playlist exists.
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Repeat the current song
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat all songs
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share the current station or track
                message = "";
                // The share text prefers what the service is playing: its now-playing text
                // (skipped when it is the no_track string) plus the item's uri for remote items.
                // Example: title "Song" on remote uri U gives the listening_to text for "Song", a
                // space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    // Construct a message about what's playing
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no active service track, the playlist's selected item supplies the
                    // text.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message falls back to the listening_to text with the app's name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, sourceId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    // Stopping goes through a service intent with the service's own stop action
                    // rather than a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Anything not handled above goes to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;

        // Item ids are track positions, as added by onCreateTrackMenu, while group ids select the
        // action; -1 is not a track.
        int itemId = item.getItemId();
        if (itemId == -1) {
            // Let the default processing take place
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Set this track as the current ringtone
                if (canSetRingtone) {
                    // Setting a sound takes two steps: the system write-settings permission, then
                    // storage permission in setRingtoneWithPermission. Without the first,
                    // requestWriteSettingsPermission stores the request and onActivityResult
                    // resumes it.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, itemId);
                    }
                }
                break;

            case 2:
                // Set this track as the current notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, itemId);
                    }
                }
                break;

            case 3:
                // Set this track as the current alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_SOUND_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, itemId);
                    }
                }
                break;

            case 4:
                // Share this track or station
                if (canShare) {
                    // The share intent is created only when the playlist and the item exist;
                    // otherwise a toast explains why and nothing starts.
                    intent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(itemId);
                        if (itemToShare != null) {
                            String text = buildNowPlayingText(itemToShare);
                            String message = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppInfo.getAppName(this, sourceId))
                                    : text;
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
                // Show info about the selected track
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored first because showing the progress dialog calls
                        // onPrepareDialog, which starts the lookup for this item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            case 11:
                // Download selected file and then auto-play
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items can be downloaded and then played.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // since PendingIntents whose intents differ only in extras would otherwise
                        // resolve to one shared instance.
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        // This PLAY intent is what the cache service fires when the download
                        // finishes; it names the track index, player type, playlist id, manager
                        // prefix and title so the player can start without this activity.
                        Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
                                0);
                        if (p != null) {
                            // Set the playlist as the one to be used
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545188_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
                                    title);
                        }

                        // Intent for the playlist manager, used when the playlist is needed
                        Intent playlistManagerIntent = Audio545188_PlaylistManager.createLoadIntent(this,
                                "Audio545188_playlist.json");
                        // The nested PendingIntent lets the player ask the playlist manager to
                        // load the playlist file when it does not have the list.
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD intent with the auto-play PendingIntent in its
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing can start the player later, so
                            // the user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download selected file
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Plain downloads follow the same cacheable, non-live rule but carry no
                    // auto-play intent.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download of the selected file
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play selected track
                playTrack(itemId);
                // Result unused; the call only mirrors the other play paths.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause playing
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    // Pause applies only when the service is on this playlist and the selected row
                    // is its current track; auto-play is turned off first.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop playing
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    // Stop follows the same rule as pause: same playlist, current track only.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // Reset the playback position of the selected track
                if (audioService != null && playlist != null) {
                    // For the playing track the player seeks to 0 and the cached position is
                    // reset; for any other track only the cached position is reset, which needs
                    // the cache service. The list is redrawn only if one of those happened.
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete selected file
                if (playlist != null) {
                    // Deletion is sent to the bound cache service, or as a DELETE intent when it
                    // is not bound.
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Let the default processing take place
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as consumed, even when its checks made it do nothing.
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String message;
        AudioItem audioItem;
        TextView textView;

        // onPrepareDialog runs each time a managed dialog is shown, so fields are rewritten from
        // the current trackInfo values every time.
        super.onPrepareDialog(id, dialog);

        // Set the dialogs fields, now that we have them
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filling requires the view inflated in onCreateDialog and the showing flag set by
                // showTrackInfo.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        message = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(message);
                    }

                    // Set the artist field
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text together when it has
                    // content, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album field
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year field
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast field
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description field
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll view to saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the dialog has been laid out;
                            // the offset comes from trackInfoScrollY.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // The lookup target set by the context menu, or restored with the instance state.
                audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried over the network by uri; other items are read as
                    // files.
                    if (audioItem.type.isLiveStream()) {
                        // Get the HTML at that URL
                        if (isDifferentHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask.InfoCallback callback = new StreamInfoCallback(this, audioItem);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                            // trackInfoTask keeps the running task so cancelling the progress
                            // dialog or onDestroy can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        // Get the metadata from the file
                        pendingTrackInfoItem = audioItem;
                        MetadataTask.InfoCallback callback = new FileInfoCallback(this, audioItem);
                        // Bundled assets are opened as file descriptors, other items are read
                        // through their uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                String subFolder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item's uri.
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = subFolder != null && !"".equals(subFolder) ?
                                        subFolder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An unopenable asset clears the task and pending item, then posts
                                // an error runnable that opens the dialog with empty metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new FileInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to look up, so the progress dialog is removed on a later pass
                    // through the message queue.
                    if (uiHandler != null) {
                        uiHandler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    //
    // Public methods
    //

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Set up the context menu for the selected item
        if (playlist != null) {
            // Entries use the track position as item id and group numbers 1 to 4 and 6, which
            // onContextItemSelected maps back to actions.
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The info entry is added only when the item exists; the others depend on
                    // their flags alone.
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone is offered only on devices that report telephony.
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Item has been clicked
        if (position < 0) {
            // Negative positions are ignored so no invalid index reaches playTrack.
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onClick(View v) {
        // Determine which view has been clicked and act on that
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start or restart playback
                if (audioService != null) {
                    // Play hands the activity's list to the service and starts at its current
                    // index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);

                    // Reset the change count
                    audioService.startPosition = 0;

                    // Now build the intent and play the station
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Move to the previous item
                if (isPlayingThisPlaylist()) {
                    // When the service plays this list it moves itself; otherwise only the
                    // activity's selection moves and the rows are redrawn.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Move to the next item in the list
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Local moves use the MANUAL advance reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set the shuffle mode to shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set the shuffle mode to sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        // Set repeat mode to one track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Set repeat mode to all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Set repeat mode to none
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Use a layout that includes scrollable text fields
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Construct the dialog builder
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by button or by cancel clears the flag, so it
                                // is not restored or refilled.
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

                // Return the dialog
                return dialog;

            case DIALOG_GETTING_INFO:
                // Construct the progress dialog
                progressDialog = new ProgressDialog(this);
                // An indeterminate spinner shown while the metadata task runs.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog so a
                        // later request builds a new one; with no running task nothing is done.
                        if (trackInfoTask != null) {
                            // Stop the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission passes to startActivityForResult; if the
        // permission was granted the pending request goes on to the storage step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 map to the three sound types; an empty or denied result sets
        // nothing.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the manager's saved status decides the next step:
        // EXPANDED expands again, SAVED reloads the file with a one-day (86400000 ms) maximum age,
        // and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Refresh the playlist (expand it or load it from the
            // temporary playlist file)
            PlaylistStatus playlistStatus = Audio545188_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand the playlist
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        String[] parentArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentArray;
    }

    //
    // Private methods
    //

    /**
     * Gets the event name used for analytics.
     */
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fixed values; isCacheEnabled is false, so every setAutoPlay(isCacheEnabled()) call passes
     * false.
     */
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Formatting of millisecond positions is left to TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Starts blinking the position display (used when playback is paused).
     */
    private void startBlinkingTime() {
        // The blink timer starts only once blinkHandler exists.
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Stops blinking the position display and leaves it visible.
     */
    private void stopBlinkingTime() {
        // The timer is stopped and the label made visible only when the label exists; otherwise
        // the timer keeps running.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the track title.
     *
     * @param newTitle Title text.
     */
    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view is found, so the saved state still holds
        // the latest title.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Displays the specified amount of time.
     *
     * @param timeText Time text.
     */
    private void setCurrentTimeText(String timeText) {
        // The label is looked up once and cached; a missing label leaves the call without effect.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Displays the specified total time.
     *
     * @param timeText Time text.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Updates the player controls.
     */
    @SuppressWarnings("deprecation")
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls appear only when the service is bound and playing this playlist; any
            // other case falls through to the reset below.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Restore controls
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, the same unit as the positions it
                    // later receives.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no cached view, no
                    // status text, or the no_track text, so other text already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String timeText;
                    // -1 means no position is known yet, shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Restart the progress updater
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second progress loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the one playing;
                // programmatic setProgress calls arrive with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress,
                                                  boolean fromUser) {
                        // User has manually changed the seekbar
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The method returns here so the reset below runs only when this playlist is not
                // active.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disable all controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Show the pause button while playing, otherwise the play button
    private void updatePlayPauseButtons(boolean pendingState) {
        // Pause shows only when playing was requested and the service is on this playlist;
        // otherwise play shows. Exactly one of the two is visible.
        boolean b = pendingState && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (b) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (b) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Playlist UI code
    //

    private void applyThemeColors(int swatchTextColor) {
        // If a text color wasn't supplied, use the default from the toolbar theme
        if (swatchTextColor == -1) {
            // -1 means no swatch color, so the accent comes from the toolbar theme's primary
            // color; a theme id of 0 leaves the previous accent in place.
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            accentColor = swatchTextColor;
        }
        // The tint starts as the accent and becomes the toolbar theme's inactive variant when that
        // theme exists.
        tintColor = accentColor;

        // Make sure the tint color is legible on the toolbar
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), accentColor);
        }

        // Update colors in the music controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Transport buttons and time labels use the accent; shuffle and repeat start with the tint
        // until their icon methods recolor active states.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks to see if the specified html is different from the last saved html.
     *
     * @param html The html to be compared.
     * @return boolean true if the specified html is different than the last saved html.
     */
    private boolean isDifferentHtml(String html) {
        // A null value counts as not different, so a null uri gets empty metadata instead of a
        // query.
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Checks whether a cached file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // A file counts as cached only when the service is bound, the name is non-empty and the
        // file exists at the service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Show info about the given track.
     *
     * @param loadResult Results from parsing the track's metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata loadResult) {
        // Task and pending item are cleared on the calling thread; the dialog work is posted to
        // the UI handler so callers off the main thread can use it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String message;

                    // The progress dialog is removed, not only dismissed, so the next lookup
                    // creates a fresh one.
                    removeDialog(DIALOG_GETTING_INFO);

                    // TrackMetadata.empty() is compared by reference, so it marks "no metadata". In
                    // that case only the title and description are shown.
                    if (loadResult != null && loadResult != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        // Add the parsed data to the info dialog
                        trackInfoTitle = loadResult.getStreamTitle().length() > 0 ?
                                audioItem.title + eol + eol + loadResult.getStreamTitle() :
                                audioItem.title;
                        // A non-zero status counts as online; the listener counts and bitrate
                        // follow, one per line.
                        message = getString(loadResult.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        loadResult.currentListeners, loadResult.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        loadResult.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        loadResult.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        // Without metadata only the item title and description appear; all other
                        // fields are emptied.
                        trackInfoTitle = audioItem.title;
                        message = "";
                    }
                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;

                    // onPrepareDialog will be called just before it is shown
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Asks the manager to load the playlist file; maxAgeMillis passes through unchanged and the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Create the playlist manager service intent
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.action.LOAD",
                null, this, Audio545188_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545188_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        // Start the service
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.action.SAVE",
                null, this, Audio545188_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545188_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent starts, so
        // the service finds it when it runs.
        Audio545188_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the name and current modes, then sends the
     * resource ids it expands from; SAVE_AFTER_EXPANDING asks the manager to write the result to
     * the file as well.
     */
    private void expandPlaylist() {
        // The application context is used here rather than the activity.
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545188_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.name = "Audio545188/playlist_986426_855081_545188";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio545188_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545188_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545188_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545188_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545188_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545188_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Start visual indication that expansion is in process
        startRefreshAnimation();
    }

    /**
     * Starts the refresh icon animation, or defers it until the menu item is ready.
     */
    private void startRefreshAnimation() {
        // With the menu item ready the action view is expanded at once; otherwise refreshAnimating
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Menu item isn't ready
            refreshAnimating = true;
        }
    }

    /**
     * Stops the refresh icon animation.
     */
    private void stopRefreshAnimation() {
        // Collapses the action view when present and always clears the deferred flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Refreshes the playlist view and starts any pending auto play.
     */
    private void refreshPlaylistView() {
        // Nothing can be shown before onCreate has created the RecyclerView.
        if (recyclerView == null) {
            // If the playlist view is not ready we can't update it
            return;
        }

        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // One-time view setup
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545188));

        } else {
            // View is already set up
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll playlist to show the saved track index
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Scrolls to the row savePlaybackState stored, or row 0 when none was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing if a track autoplay was requested or autoPlay is pending
        if (playlist != null && audioService != null) {
            // Same start rule as onServiceConnected: play only when stopped, or paused on another
            // list. playingNewPlaylist is true when the service already holds this same list.
            if (autoPlayTrack >= 0) {
                boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start playing requested track from new playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playingNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it started, and execution falls
                // through to clear autoPlayPending too.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play from the first track
                if (audioService.isStopped() || (audioService.isPaused() && !playingNewPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the return keeps autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Manually starts the specified track.
     *
     * @param position 0-based playlist position to be started.
     */
    private void playTrack(int position) {
        AudioItem audioItem;

        // Move to the selected item on the playlist
        if (playlist != null) {
            // The selection moves even when the service is not bound, so the list shows it.
            playlist.setCurrentIndex(position);
        }

        // See if this item is available
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter decides whether the position is playable; without an item or service nothing
        // is started.
        audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Tell the player service to start
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Reset the change count
            audioService.startPosition = 0;
            // Auto-play is turned off for a manual start, with the service's start position reset.
            audioService.setAutoPlay(false);

            // Prepare intent to create or reuse the player
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent so the service plays that row of the list it was
            // just given.
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);

            // Start playing the desired item
            startService(intent);

            // Bind to the audio player service if not already bound
            trackTitleView = null;
            // Without a binding the same intent is bound, and updateControls waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls refresh at once.
            updateControls();
        }
    }

    /**
     * Makes the given playlist current in the player service, keeping the
     * playing track selected.
     */
    private void syncPlaylistTrack(Playlist newPlaylist) {
        // Hands a newly loaded list to the service while keeping its playing track selected. When
        // the service's list differs in content from the activity's and is not the same playlist
        // as the new one, the method returns and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.contentEquals((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = current.getCurrentIndex();
                    // The service's own index is trusted unless it is -1 or no longer matches the
                    // item actually playing; then the item is searched in the new list, first by
                    // item and then by uri. Example: the playing track moved from index 3 to 5, so
                    // the new list's current index becomes 5.
                    if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the currently playing item in the new playlist
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list records the player's state before the service takes it over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the mode from the preferences file, defaulting to SEQUENTIAL; valueOf needs the stored
     * text to match a constant name exactly. The playlist, service and SEQUENTIAL fallbacks are
     * used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = (Playlist.ShuffleMode) null;

        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            String s = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = (Playlist.RepeatMode) null;

        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            String s = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getModePreferences() {
        // A named private preferences file holds the shuffle and repeat modes, apart from the
        // getPreferences file that holds list position and track.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", MODE_PRIVATE);
        return sharedPreferences;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Indicate repeat status
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF draws the plain repeat icon in the tint color; ALL_TRACKS the same icon in the
            // accent; ONE_TRACK the repeat-one icon in the accent. The color filter after the
            // switch decides the final color.
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Indicate shuffle status
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL resets the plain shuffle icon in the tint; SHUFFLE keeps the current
            // drawable and recolors it with the accent.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // -1 (no fully visible row) is stored as row 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == ListView.INVALID_POSITION) {
            listIndex = 0;
        }

        // Save playback state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state and current index are stored only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity moves
                // on.
                editor.commit();
            }
        }
    }


    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            // The activity's list always takes the new mode and is reshuffled when SHUFFLE is
            // chosen.
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its tracks are in a different order, so
                // a list in the same order is not shuffled twice.
                boolean notSamePlaylist = playlist == null || !aPlaylist.hasSameOrder(playlist);
                if (notSamePlaylist) {
                    aPlaylist.shuffle();
                }
            }
        }
        // Icon, stored mode and optional toast follow, whether or not any playlist exists.
        updateShuffleIcon(newShuffleMode);

        // Save the shuffle mode to the shared preferences file
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast, if one is supplied
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {

        if (audioService != null) {
            // The service and the activity's list each get the new mode, then the icon and the
            // preferences file follow.
            audioService.setRepeatMode(newRepeatMode);
        }

        // Must also set the repeat mode in the playlist itself
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Update the indicator icon
        updateRepeatIcon(newRepeatMode);

        // Save the repeat mode to the preferences file
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, the key getRepeatMode reads.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Show a toast, if one is supplied
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a toast.
     *
     * @param message The message to toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast object is created once and reused, its text replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(Audio545188.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * General methods
     */

    /**
     * Returns whether the audio service is bound and is using this playlist.
     *
     * @return True if the audio service is bound and playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds the same playlist as this activity; most
        // UI updates depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From Android M, changing system sounds needs the user-granted write-settings permission;
        // earlier versions need none at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so every later path, whether dialog, permission result or
        // direct call, knows which sound type and track it belongs to.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains first and its
            // positive button asks for permission with the stored code; negative or cancel drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio545188.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code passed here comes back in onRequestPermissionsResult to choose
                // the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the stored code picks the type at once. Example: code 2
            // calls setTrackAsSound with TYPE_NOTIFICATION. The pending values are then cleared.
            switch (pendingRequestCode) {
                case SET_RINGTONE_REQUEST:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The positive button opens the system write-settings screen for this package with code
        // 50; negative or cancel drops the stored request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Shows a confirmation dialog
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // One click listener handles both buttons by checking which, and the cancel listener
        // covers dismissal.
        new android.support.v7.app.AlertDialog.Builder(this).
                b(message).
                a(clickListener).
                b(clickListener).
                a(cancelListener).
                b().show();
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "Title (Album, Artist, Year)" with only the parts present, adding the uri for
        // remote items. Example: title "Song", album "A", artist "B" gives "Song (A, B)". With no
        // title only the uri is used. The result is always wrapped in the listening_to string.
        String message = "";
        if (audioItem != null) {
            // Construct a message about what's playing
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                message = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Format: Title (Album, Artist, Year)
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.isRemote()) {
                    message = message.length() > 0 ? message + " " : message;
                    message += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private String getSoundTypeLabel(int audioType) {
        int labelId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. Callers pass only those three.
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return getString(labelId);
    }

    private void setTrackAsSound(int trackIndex, int audioType) {
        // Storage must be mounted before any checks on the track; otherwise a toast names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                // An out-of-range index leaves selectedItem null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Inform the user that the sound can't be set from a stream URL
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(audioType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without telephony
                    if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set up the Set Ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                            audioType);
                    startService(intent);
                } else {
                    // No selected item
                    Toast.makeText(Audio545188.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // No playlist
                Toast.makeText(Audio545188.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(audioType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /*
     * Runnable classes
     */

    /**
     * Runnable that is used to clear the getting info dialog.
     */
    static class ClearTrackInfoRunnable implements Runnable {
        /**
         * Holds the activity and removes the progress dialog when run from the UI handler.
         */
        Audio545188 activity;

        ClearTrackInfoRunnable(Audio545188 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_INFO);
        }
    }

    /**
     * Runnable that is used to show the track info dialog when a file
     * info error occurs.
     */
    static class FileInfoErrorRunnable implements Runnable {
        Audio545188 activity;
        AudioItem audioItem;

        FileInfoErrorRunnable(Audio545188 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            // Opens the info dialog with empty metadata after a file could not be opened.
            activity.showTrackInfo(audioItem, TrackMetadata.empty());
        }
    }

    /**
     * Callback for stream type tracks.
     */
    static class StreamInfoCallback implements MetadataTask.InfoCallback {
        Audio545188 activity;
        AudioItem audioItem;

        StreamInfoCallback(Audio545188 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(TrackMetadata loadResult, MetadataTask.ResultCode resultCode) {
            // INFO results show the parsed metadata and ERROR results show empty metadata; any
            // other result code leaves the progress dialog as it is.
            if (resultCode == MetadataTask.ResultCode.INFO) {
                activity.showTrackInfo(audioItem, loadResult);
            } else if (resultCode == MetadataTask.ResultCode.ERROR) {
                activity.showTrackInfo(audioItem, TrackMetadata.empty());
            }
        }
    }

    /**
     * Callback for file type tracks.
     */
    static class FileInfoCallback implements MetadataTask.InfoCallback {
        Audio545188 activity;
        AudioItem audioItem;

        FileInfoCallback(Audio545188 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(TrackMetadata loadResult, MetadataTask.ResultCode resultCode) {
            // Same handling as StreamInfoCallback, used for file and asset lookups.
            if (resultCode == MetadataTask.ResultCode.INFO) {
                activity.showTrackInfo(audioItem, loadResult);
            } else if (resultCode == MetadataTask.ResultCode.ERROR) {
                activity.showTrackInfo(audioItem, TrackMetadata.empty());
            }
        }
    }

    /**
     * Handles messages from the set ringtone service.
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

    /**
     * Handles messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the manager's broadcast action; PLAYLIST_SAVED and unlisted actions
            // change nothing.
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist was loaded
                boolean playTracks = true;
                // playTracks is false when the service is missing or holds a different non-null
                // playlist, so another list's playback is not replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playTracks = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot; a null slot means nothing is
                // adopted.
                Playlist currentPlaylist = Audio545188_PlaylistManager.getLoadedPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The loaded list takes the current preference modes rather than the ones
                    // stored in its file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's playing track is kept selected in the new list before the view
                    // is refreshed.
                    syncPlaylistTrack(playlist);

                    // Set up the recycler view
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the playlist file
                    savePlaylist();

                    // Only when playTracks held does the service take the list and reset its start
                    // position.
                    if (playTracks) {
                        audioService.setPlaylist(playlist);
                        // Reset the change count
                        audioService.startPosition = 0;
                    }
                    shouldRefreshControls();
                    // Controls and paused blinking are refreshed for the newly adopted list.
                    updateControls();
                    shouldLogProgress();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinkingTime();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Playlist wasn't loaded, so expand it
                expandPlaylist();
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without saving, since the expand request
                // already asked the manager to save.
                boolean playTracks = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playTracks = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio545188_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistTrack(playlist);

                    // Set up the recycler view
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playTracks) {
                        audioService.setPlaylist(playlist);
                        // Reset the change count
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }

                // Stop the refresh icon animation
                stopRefreshAnimation();
                return;
            }
            // For ERROR broadcasts only ERROR_EXPANDING changes anything here: it stops the
            // refresh animation.
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545188.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Handles service messages pertaining to the AudioCache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Handles service messages pertaining to the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player broadcast is ignored unless the service is playing this activity's
            // playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // These aren't our broadcasts
                return;
            }

            // The state extra names an AudioService.PlayerState constant.
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state
                String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                // Take action based on the player's current state
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new track's text, switches to the pause button and
                    // resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();

                        // Set the seek bar back to the beginning
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets seek bar, time and buttons, and clears the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinkingTime();

                        // Clear the status text unless it shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the controls, which also restarts the progress loop.
                    case Playing:
                        shouldRefreshControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingTime();
                        break;

                    default:
                        break;
                }

                // Notify the Adapter so that it will update the state
                // for the selected stream.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so each shows its own playing state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and time label only when a seek bar is
                // cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                shouldLogProgress();
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String nowPlayingText =
                        intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; when the player is stopped and the title is not
                // no_track, it is blanked instead. Example: stopped with title "Song" and new text
                // "Next" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // ERROR broadcasts put their message in the title; TRACK_CHANGED needs nothing here.
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Inner classes
     */

    /**
     * Background task that synchronizes the cache state of each file with the
     * actual availability of the file on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, reading the playlist, cache service and player fields
            // directly. result becomes true whenever a cache entry changes, and the list is then
            // redrawn in onPostExecute.
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // networkConnected holds the storage-mounted state and wifiNetworkConnected holds
                // network availability.
                boolean networkConnected = DeviceStatus.isStorageMounted();
                boolean wifiNetworkConnected = DeviceStatus.isNetworkAvailable();
                if (audioService != null) {
                    // Determine if the player is playing this playlist
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Get the item that is currently being played
                    AudioItem currentAudioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the playlist and sync the cache items
                    int trackCount = playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A saved entry is unmarked when storage is not mounted or its
                                    // file is missing. Both conditions must hold for it to stay
                                    // saved.
                                    if (!(networkConnected && isCachedFileAvailable(cacheItem.fileName))) {
                                        // A downloaded entry whose file is gone or whose storage
                                        // is unmounted loses its downloaded mark.
                                        audioCacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED but not yet marked becomes
                                    // marked when its file exists, and returns to NONE otherwise.
                                    if (networkConnected && isCachedFileAvailable(cacheItem.fileName)) {
                                        // File is in cache
                                        audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when the network is available,
                                // and only for non-stream, downloadable items.
                                if (wifiNetworkConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Cache the file if it is queued up for cache and the network is available
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Queued entries start downloading only with network and
                                        // only for cacheable, non-live items.
                                        audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentAudioItem)) {
                                    // Not playing this item anymore
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING entry that is not the current item of
                                    // this playlist becomes STOPPED.
                                    result = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; in any other state it is left unchanged
                            // and no change is counted.
                            if (playingThisPlaylist && isCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Iterate through the playlist and sync the cache items
                    int trackCount = playlist.size();
                    // Without a player service only the downloaded flags are checked against the
                    // files on disk.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // An entry that is still valid is skipped without counting a
                                    // change.
                                    if (networkConnected && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File is no longer valid
                                    audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    // Entries neither marked nor in state DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkConnected && isCachedFileAvailable(cacheItem.fileName)) {
                                        // File is in cache
                                        audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task ran to completion and changed something.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
