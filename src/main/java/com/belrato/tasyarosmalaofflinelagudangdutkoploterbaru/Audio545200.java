/*
 * Shows a list of audio tracks and controls playback of that list through a bound AudioService.
 * The list is either built at once from resource arrays or, when it can be expanded, requested
 * from Audio545200_PlaylistManager, which answers with local broadcasts that swap a new Playlist
 * in. onStart binds the service and registers three LocalBroadcastManager receivers, and onStop
 * undoes all of it and saves an expandable list, so the service and receiver fields are valid only
 * between those two calls. Context-menu actions set a track as ringtone, notification or alarm
 * sound after a chain of permission steps, share a track, show a track-info dialog filled by
 * background tasks, or drive the audio cache. Shuffle and repeat modes live in SharedPreferences
 * and are copied to both the local playlist and the service's playlist.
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
 * Activity that acts as click listener for the transport buttons and as click and context-menu
 * callback for TrackListAdapter rows. Its fields cache views, hold the bound services and
 * receivers, and keep the short-lived state of the info dialogs and the permission chain, much of
 * which is written to the Bundle in onSaveInstanceState and read back in onCreate.
 */
public class Audio545200 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; it is later passed
     * to AppInfo.getAppName for the fallback share text when no track text is available.
     */
    int themeId;
    private static boolean defaultEnabled = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady only when a real colour (not -1) arrives, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text sent to the track title view, kept even when the view is missing. It is saved in
     * the Bundle, and several places compare it with the no_track string to decide whether the
     * title may be overwritten or cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running reconciliation never outlives the started
     * state of the activity.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission; -1 means
     * nothing is pending. It is always set and reset together with pendingTrack.
     */
    private int pendingRequest;
    /**
     * Track index that belongs to pendingRequest; onRequestPermissionsResult reads it because the
     * permission callback carries only the group as request code.
     */
    private int pendingTrack;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast;
    /**
     * Tint for play, pause, prev, next, title and times, and for shuffle or repeat when they are
     * on; applyThemeColors sets it.
     */
    private int activeColor;
    /**
     * Tint for shuffle and repeat when they are off; applyThemeColors derives it from the toolbar
     * theme or copies activeColor.
     */
    private int inactiveColor;
    /**
     * True only between onServiceConnected and an unbind or disconnect of the audio service.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives. With serviceBound it
     * keeps onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean bindRequested;
    /**
     * This flag and the next three gate both the context-menu entries in onCreateTrackMenu and
     * their handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides whether the share item stays in the options menu.
     */
    private boolean shareMenuEnabled;
    /**
     * Phase of the blinking current-time view; the blinker flips it on each tick.
     */
    private boolean timeVisible;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled again in each onPrepareDialog call.
     */
    private View infoView;
    /**
     * Scroll offset of the info dialog; saved in onSaveInstanceState and re-applied when the
     * dialog is prepared, reset to 0 for each new track.
     */
    int infoScrollY;
    /**
     * Texts of the info dialog, filled by fillTrackInfo and carried across recreation in the
     * Bundle so the dialog can be redrawn without another fetch.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is (or should be) running. It is
     * saved as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when they match, onPrepareDialog skips the
     * network fetch and shows empty metadata.
     */
    volatile String lastHtml;
    /**
     * Whether the track list comes from the playlist manager (load or expand) rather than directly
     * from resource arrays. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first start that does not come from the notification; it allows playTrack(0)
     * once the list and the service are both ready, then it is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean progressStarted;
    /**
     * Whether the refresh menu item is kept in the options menu; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; cleared by the dialog's button or cancel, and saved so
     * the dialog content can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheHandle cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Timer that runs the toggle Runnable built in the constructor; started while paused and
     * stopped by showCurrentTime.
     */
    private BlinkTimer blinker;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets the sentinels used across the class: -1 for "none" in themeId, pendingRequest,
     * pendingTrack, rotation and autoPlayTrack, and every feature flag on.
     */
    public Audio545200() {
        this.themeId = -1;
        this.pendingRequest = -1;
        this.pendingTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at the same placeholder value; applyThemeColors replaces them in
        // onCreate and again in onToolbarSwatchReady.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.timeVisible = false;
        this.rotation = -1;
        // -1 means no track was asked for by the launching intent; onCreate may replace it with
        // the AutoPlayTrack extra.
        this.autoPlayTrack = -1;
        // Toggles the current time view to make it blink while paused
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // The view is set to the current phase and then the phase flips, so runs
                    // alternate visible and invisible. showCurrentTime stops the timer and forces
                    // the view visible, so the time never stays hidden after play resumes.
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    @Override
    public final void onTrackClick(int n) {
        // Negative positions, such as a row that is no longer bound to an adapter position, are
        // ignored.
        if (n < 0) {
            return;
        }
        // Plays the tapped row; the two calls after it only compute analytics names and use
        // nothing they return.
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int n) {
        // No menu at all without a playlist or for an index outside it.
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(n);
        // The header shows the track title and the info entry is added only when the playlist has
        // an item at that index; otherwise a generic header is used.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Group 6 marks the info action; the item id is the track index, which
            // onContextItemSelected reads back with getItem.
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, so devices whose phone type is none do not
        // offer it.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the base class sets the layout first, then the control stub is
        // inflated, views are found, saved state is read, and only then is the playlist built or
        // requested, because those steps use the restored flags.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio545200_activity_title);
        // The music controls come from a ViewStub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated layout keeps its own id, which onToolbarSwatchReady later finds as
        // R.id.music_controls. The stub is hidden if inflation returns nothing.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached; they are also found lazily in updatePlayButtons.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Each transport and mode button that exists in the layout routes its clicks to onClick.
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The recycler is used without null checks in several later methods, so the layout must
        // contain it.
        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change, which suits the many
        // notifyDataSetChanged calls below.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // Restoring after recreation: the info dialog texts, status text and refresh flags come
        // back from the Bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a fetch was running, so it counts as getting track info
            // even if the dialog flag was false.
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title on screen right away, before the service connects and
            // updateControls runs.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit track; refreshTrackList and the
            // service connection consume it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Auto play is allowed only on a fresh launch: a rotation (saved state present) or a start
        // from the notification disables it.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading or expanding this list, decide now how to get it;
        // otherwise the ongoing work will broadcast its result.
        if (!Audio545200_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545200_track_types, R.array.Audio545200_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Asks for the saved list with a max age of 86400000 ms (24 hours) normally, but 0
                // when the info dialog was open or a fetch was pending. For example, a rotation
                // with the dialog shown restores ShowingTrackInfo true, so 0 is passed.
                this.requestPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable list: built right here from the four resource arrays with the
                // stored shuffle and repeat modes, so no manager round trip or receiver is needed.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio545200/playlist_986426_855081_545200";
                Playlist.PlaylistBuilder loaded = expander.fromResources(this, R.array.Audio545200_track_files, R.array.Audio545200_track_titles, R.array.Audio545200_track_descriptions, R.array.Audio545200_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                // Records this activity's class as owner of the list.
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                // Creates or updates the adapter and may trigger auto play if the service is
                // already connected.
                this.refreshTrackList();
            }
        }
        else {
            // The manager is busy. On a fresh start the expandable flag and the refresh action are
            // recomputed; after recreation both come from the Bundle.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545200_track_types, R.array.Audio545200_track_files);
            }
            // Shows the refresh progress while an expansion runs, or defers it until the menu
            // exists.
            if (Audio545200_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The window service supplies the display whose current rotation is stored.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the active colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again once the base class signals that delayed ads may load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. Flag 1 is BIND_AUTO_CREATE, so the
        // service is created if needed; the START action and player type 0 travel with the bind
        // intent.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and nulls the field, so each start registers exactly once.
        if (this.audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService after setAsSound started it.
            final IntentFilter intentFilter2 = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            // Results of load, save and expand requests sent to the playlist manager.
            final IntentFilter intentFilter3 = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Before the service connects, audioService is null, so this shows the idle state;
        // onServiceConnected calls it again with real data.
        this.updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on return to the activity. An EXPANDED status
        // triggers a new expansion, and SAVED a load with the 24 hour max age; other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio545200_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and no save or expand is already under way.
        if (this.playlistExpandable && !Audio545200_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Stops the background cache reconciliation; cancel(true) may interrupt it.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when a bind was requested even if the connection never arrived, then clears both
        // flags so the next onStart binds again.
        if (this.bindRequested || this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // All three receivers are unregistered, so no broadcast reaches a stopped activity;
        // results that arrive meanwhile are picked up by onRestart through the manager status.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Drops the cached title view and seek bar so they are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and clears progressStarted, so it is not shown again by a
        // later menu creation.
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so its callback does not post into a destroyed activity, and
        // drops the service reference.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // Request code 50 is the one requestWriteSettings uses to open the system write-settings
        // screen. If the permission is now granted and a request is pending, the chain goes on to
        // the storage permission; otherwise the pending pair is cleared.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingTrack != -1) {
                    this.requestRingtonePermission(this.pendingRequest, this.pendingTrack);
                }
            }
            else {
                this.pendingRequest = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    /**
     * Second step of setting a sound, reached once settings may be written. The group and track
     * are stored first because the storage permission prompt is asynchronous. If storage access is
     * already granted the sound is set at once.
     */
    private void requestRingtonePermission(final int n, final int n2) {
        this.pendingRequest = n;
        this.pendingTrack = n2;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, a confirm dialog comes first. Button
            // -1 (positive) requests the permission with the group as request code; button -2
            // (negative), any other button and cancelling all clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                pendingRequest = -1;
                                pendingTrack = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio545200.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequest);
                                return;
                            }
                            default: {
                                pendingRequest = -1;
                                pendingTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // The group (1..3) is the request code, so onRequestPermissionsResult can tell which
            // sound type to set.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            return;
        }
        // Groups map to sound types as group 1 to 1, 2 to 2 and 3 to 4, the values
        // getSoundTypeLabel accepts. For example, alarm (group 3) on track 5 calls setAsSound(5,
        // 4).
        switch (n) {
            case 1: {
                this.setAsSound(n2, 1);
                break;
            }
            case 2: {
                this.setAsSound(n2, 2);
                break;
            }
            case 3: {
                this.setAsSound(n2, 4);
                break;
            }
            default:
                break;
        }
        // Cleared after acting so a later result for another request cannot reuse this track.
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrack, 4);
                }
                break;
            }
            // Other request codes belong to the base class.
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        // The pending pair is cleared whether or not permission was granted.
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * First step when system settings may not be written. It stores the group and track, then asks
     * for confirmation; the positive button opens the system screen for this package with request
     * code 50, and onActivityResult resumes the chain. Declining or cancelling clears the pending
     * pair.
     */
    private void requestWriteSettings(final int n, final int n2) {
        this.pendingRequest = n;
        this.pendingTrack = n2;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        pendingRequest = -1;
                        pendingTrack = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingRequest = -1;
                        pendingTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio545200.this.pendingRequest = -1;
                Audio545200.this.pendingTrack = -1;
            }
        });
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both permission flows use this; their click listener handles the positive and negative
        // button ids itself, and the cancel listener clears the pending request.
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(onCancelListener).b().show();
    }

    /**
     * Pause is shown only when the caller says playback is on and the service holds this
     * activity's playlist; otherwise play is shown. For example, while the service plays another
     * screen's list, this screen keeps showing play.
     */
    private void updatePlayButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * n is a track index and n2 a sound type (1, 2 or 4). Checks run in order: external storage
     * mounted, a playlist, an item at the index, not a live stream, and telephony for a ringtone.
     * Each failure shows a toast; success starts SetRingtoneService with the item, the playlist
     * folder and the type, and its result comes back as a broadcast.
     */
    private void setAsSound(final int n, final int n2) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // getSoundTypeLabel throws for any type other than 1, 2 or 4, so callers must pass
            // only those.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(n)) {
                item = this.playlist.getItem(n);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(n2)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone (type 1) is refused on devices without telephony, even though
                // notification and alarm sounds are allowed.
                if (!this.hasTelephony() && n2 == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", n2);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * True when no TelephonyManager is available or the phone type is not 0 (PHONE_TYPE_NONE);
     * only a device that reports no phone radio returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Asks the manager service to load the saved JSON list if it is not older than maxAgeMillis.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.action.LOAD", null, this, Audio545200_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545200_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
     * other mode reset to the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and, if shuffling, reorders it. The service's list gets the
     * same mode but is reshuffled only when it does not already have the local list's order, so a
     * shared list is not shuffled twice. The mode is then persisted, which is where getShuffleMode
     * reads it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode parses it back with
                // valueOf. commit writes synchronously so an immediate read sees it.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Clicks pass a message to toast; menu selections pass null and stay silent.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active tint; ALL_TRACKS uses the
     * normal repeat drawable with the active tint; OFF and unknown modes use the normal drawable
     * with the inactive tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, icon and preferences follow. Unlike shuffle,
     * the service gets the mode through its own setter rather than its playlist field.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved by enum name under REPEAT_MODE, which getRepeatMode reads back.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * With -1 the active colour comes from the primary colour of the toolbar theme; if the theme
     * attribute is missing (id 0), activeColor keeps its previous value. Any other argument is
     * used as is, as onToolbarSwatchReady does.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            final int e = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, e));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }
        // Inactive falls back to the active colour unless the toolbar theme gives an inactive
        // colour.
        this.inactiveColor = this.activeColor;
        final int e2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, e2), this.activeColor);
        }
        // Playback controls, title and times take the active colour; shuffle and repeat start with
        // the inactive colour until updateModeIndicators sets their real state.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Builds the share text for an item. Artist, album and year that are present are added in
     * brackets after the title, separated by commas; remote items get their uri after a space. For
     * example, title Song, artist A, no album, year 2000 gives Song (A, 2000). A missing title
     * falls back to the uri, and no item yields an empty text; the result is always wrapped in
     * listening_to.
     */
    private String getListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the first fully visible row, 0 when there is none as in an empty list, in this
     * activity's private preferences. refreshTrackList scrolls back to it. The player state name
     * and current index are stored only when a playlist exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True for a non-null value different from lastHtml; onPrepareDialog uses it to decide whether
     * a live stream needs a fresh fetch.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastHtml);
    }

    /**
     * TrackMetadata.empty() is compared by identity, so only real results build the stream
     * section. With a stream title, the title becomes the item title, two line breaks and the
     * stream title. The stream block lists online or offline (status non-zero means online),
     * current and unique, peak and max listeners, and bitrate. Artist, album and year are always
     * cleared here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata loadResult) {
        String shoutcast;
        if (loadResult != null && loadResult != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.infoTitle = loadResult.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + loadResult.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate))).toString();
        }
        else {
            this.infoTitle = item.title;
            shoutcast = "";
        }
        this.infoShoutcast = shoutcast;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Clears the pending task and item first, so a recreation after this point does not restart
     * the fetch. The UI work is posted to the handler, which belongs to the thread that built the
     * activity, before the progress dialog is removed and the info dialog shown with a fresh
     * scroll position.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackMetadata loadResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio545200.this.removeDialog(3);
                    Audio545200.this.fillTrackInfo(pendingItem, loadResult);
                    Audio545200.this.infoScrollY = 0;
                    Audio545200.this.showingTrackInfo = true;
                    Audio545200.this.showDialog(2);
                    Audio545200.this.isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream, description) has a heading, a rule and a
            // text; all three are shown when the text is non-empty and hidden otherwise. An empty
            // title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.infoView != null) {
                final TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.infoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.infoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.infoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.infoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.infoView.findViewById(R.id.album_heading);
                final View viewById4 = this.infoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.infoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.infoView.findViewById(R.id.year_heading);
                final View viewById6 = this.infoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.infoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.infoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.infoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.infoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.infoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.infoView.findViewById(R.id.description_heading);
                final View viewById10 = this.infoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.infoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // at once would be clamped to the old content height. infoScrollY holds
                        // the saved offset after a rotation and 0 for a new track.
                        final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio545200.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the fetch. Live streams
            // with a new uri use StreamInfoTask2 and a seen uri shows empty metadata at once;
            // assets use AssetInfoTask on a file descriptor; other items use StreamInfoTask with
            // their uri. Cancelled results are dropped by the callbacks.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataTask.InfoCallback infoLoadedCallback = new MetadataTask.InfoCallback() {
                            @Override
                            public final void onResult(final TrackMetadata loadResult, final MetadataTask.ResultCode resultCode) {
                                // A cancelled task, for example one cancelled from the progress
                                // dialog, must not open the info dialog.
                                if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                    showTrackInfo(pendingItem, loadResult);
                                }
                            }
                        };
                        final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(infoLoadedCallback);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final MetadataTask.InfoCallback infoLoadedCallback2 = new MetadataTask.InfoCallback() {
                    @Override
                    public final void onResult(final TrackMetadata loadResult, final MetadataTask.ResultCode resultCode) {
                        if (resultCode != MetadataTask.ResultCode.CANCELED) {
                            showTrackInfo(pendingItem, loadResult);
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(infoLoadedCallback2);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path: folder plus slash plus uri, or the uri alone when the folder
                        // is null or empty. For example, folder music and uri a.mp3 give
                        // music/a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pendingItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask fileInfoTask = new StreamInfoTask(infoLoadedCallback2);
                this.pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // Nothing to fetch, for example when the progress dialog is restored after the fetch
            // already finished, so the dialog is removed again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio545200.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Id 2 is the info dialog over the inflated audio_track_info view; closing it by button or
     * cancel clears showingTrackInfo so it is not brought back. Id 3 is an indeterminate progress
     * dialog whose cancel cancels the running task and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().a(this.infoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio545200.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio545200.this.showingTrackInfo = false;
                    }
                }).b();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio545200.this.pendingTask != null) {
                            Audio545200.this.pendingTask.cancel(true);
                            Audio545200.this.pendingTask = null;
                            Audio545200.this.pendingItem = null;
                            // Removal rather than dismissal makes the next showDialog(3) create
                            // and prepare a fresh dialog.
                            Audio545200.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    /**
     * The share item is kept only when shareMenuEnabled and then shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS). The refresh item is kept only when refreshNeeded, and a progress
     * request made earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // There is no jump to the current track here; the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position before asking the manager to rebuild the list, so the new
            // list opens at the same row.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries act only when a playlist exists; otherwise the base class gets the
            // item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track placeholder, plus the uri of a remote current item. Without a service track
            // it uses the local current item; if the text is still empty, listening_to is filled
            // with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as a start command with its stop action.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the modes read from preferences, so the menu shows
        // the same state as the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes everything onCreate reads back. The dialog scroll offset is read from the live view
     * only while the info dialog is shown; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a fetch is pending, so onCreate can treat the screen as still getting
        // track info.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            final View viewById = this.infoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                final int scrollY = viewById.getScrollY();
                this.infoScrollY = scrollY;
                bundle.putInt("TrackInfoScrollY", scrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll and player state whenever the activity leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return checker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio545200_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play hands this playlist to the service, starts at position 0 and asks to play the current
     * index, or 0 without a list. Prev and next go to the service when it holds this list;
     * otherwise they only move the local current index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, it owns the position, so the list itself is
                // not moved here.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Without the service on this list only the highlighted row changes; nothing
                    // starts playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recycler.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle starts from the mode stored in preferences, not from the service.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Group 6 opens track info; groups 1 to 3 enter the
     * permission chain; 4 shares one track; 11 to 19 handle cache and playback actions. Ids are
     * track indices, as set in onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int handled = 0;
                groups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // On API 23 and later the write-settings step comes first;
                            // requestRingtonePermission follows either now or from
                            // onActivityResult.
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the chosen track's text, or the app-name fallback if it is empty;
                        // a missing playlist or item only shows a toast.
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    final String text = this.getListeningText(selected);
                                    final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    // Only cacheable, non-live items are downloaded. A
                                    // PendingIntent that plays the track after the download is
                                    // built with the playlist id, the manager's action prefix, the
                                    // title and a PendingIntent to reload the list. The bound
                                    // cache service gets it directly; otherwise a DOWNLOAD intent
                                    // with autoplay set is sent.
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        final int requestCode = RequestCodes.next();
                                        final Playlist playlist = this.playlist;
                                        final String title = selected.title;
                                        final Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545200_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio545200_PlaylistManager.createLoadIntent(this, "Audio545200_playlist.json");
                                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // No PendingIntent means no autoplay callback can be
                                        // given, so the user is told the audio service could not
                                        // start.
                                        if (service != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Same download path but without autoplay.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(selected.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling is possible only through the bound cache service.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups simply play the chosen track.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop act only when the service holds this list and the
                            // chosen row is its current track; autoplay is turned off and the
                            // start position reset first.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Restart from the beginning: the current track is sought to 0 and its
                            // cached position reset; another track only has its cached position
                            // reset. The list is redrawn whenever something changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = 1;
                                    }
                                    else if (this.cacheService != null) {
                                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        handled = 1;
                                    }
                                    if (handled != 0) {
                                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the downloaded file through the bound cache service or,
                            // without it, a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteDownload(selected.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached from the inner cases that break out normally (11 and 14/15);
                        // they return true after computing the analytics names.
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                // Track info: remembering the item and showing dialog 3 starts the fetch in
                // onPrepareDialog.
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Moves the local current index first. Playback starts only when the adapter has a row for n
     * and the service reference exists; the service then gets this playlist, position 0, autoplay
     * off and a play intent for n. If not yet bound, the same intent binds, and updateControls
     * runs later from the connection.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final TrackListAdapter playlistAdapter = (TrackListAdapter)this.recycler.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Forgets the cached title view so the title is looked up and updated afresh.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.updateControls();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this list, whatever its play state; stopped or paused states
        // pass too.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved row. With a list and a service, an explicit autoPlayTrack wins over the
     * first-start autoplay. Either plays only if the service is stopped, or paused on another
     * list, and is then used up.
     */
    private void refreshTrackList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio545200));
        }
        else {
            final TrackListAdapter playlistAdapter = (TrackListAdapter)this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // For example, service paused on this same list: no auto play, so the user's
                // paused track is kept.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // No pending autoplay leaves autoPlayPending as it is and returns.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences file shared with no other file shown here; it holds PLAYLIST_MODE
        // and REPEAT_MODE.
        return this.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks are used only when
     * no preferences object is returned; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            valueOf = null;
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    // Carries the current track and player state over to the given playlist and hands it to the service
    private void syncServicePlaylist(final Playlist playlist) {
        // When the service's list differs in content from the current local list but is the same
        // playlist, the current track is carried over. If the service's current index does not
        // match its current item, the new list is searched by item and then by uri; for example, a
        // track now at row 4 is found and made current. The player state is copied, and the
        // service then takes the new list with position 0.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.contentEquals((Object) this.playlist)) {
                    // A different playlist in the service is left alone: no index or state is
                    // copied and the service is not given this list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Sets the seek bar and the current time to zero, finding the seek bar first if it was
     * dropped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both indicators are drawn from the stored modes, so they match the preferences rather than
     * the service.
     */
    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * The binder is a ServiceBinder whose serviceRef yields the cache service; once connected, it
     * gets a shared cache file and this screen's own cache file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545200_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * On connect the controls are refreshed and the time starts blinking if this list is paused.
     * If the service holds the same non-empty list, the local list is replaced by the service's
     * object so both share one instance; if the service has no list or an empty one, it gets the
     * local list. Autoplay then runs once, as in refreshTrackList.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final TrackListAdapter playlistAdapter = (TrackListAdapter)recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Uses the service list captured before any setPlaylist call. Because && binds
                // tighter than ||, a stopped service always qualifies, and a paused one only when
                // it was on another list.
                final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio545200.this.serviceBound = false;
        }
    };
    private int rotation;
    private int autoPlayTrack;
    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the position once a second while playing and stops rescheduling when playback stops;
     * updateControls starts it. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio545200.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With the refresh item present, expanding its action view shows the progress; without it,
     * progressStarted records the wish for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean progressStarted;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
        this.progressStarted = progressStarted;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStarted = false;
    }

    /**
     * The playlist is passed through the manager's static cache, so it must be set before the SAVE
     * intent is sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.action.SAVE", null, this, Audio545200_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545200_playlist.json");
        Audio545200_PlaylistManager.setCachedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Places an empty list with this screen's name, modes and owner in the manager's cache, then
     * asks the manager to fill it from the four resource arrays and save it afterwards. The result
     * arrives as PLAYLIST_EXPANDED; the application context ties the request to no activity.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio545200_PlaylistManager.class);
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio545200/playlist_986426_855081_545200";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio545200_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545200_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545200_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545200_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545200_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545200_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Ends blinking and leaves the time visible; nothing happens if the time view was never found.
     */
    private void showCurrentTime() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(final String statusText) {
        // Stored even when the view is missing, so the next lookup and the saved state still have
        // it.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to label strings and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeLabel(final int n) {
        int n2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * Empty or null messages are skipped; otherwise the single reused toast shows the new text.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * The seek bar is looked up again each call. While the service holds this list, the bar is
     * enabled with the track's duration as maximum, position and times are set, polling starts if
     * playing, and user drags seek. Otherwise everything resets to the idle state and the list is
     * redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is set, or the text is the no_track placeholder, so a custom title is
                    // not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String s;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTimeText(s);
                    final int duration = this.audioService.getDuration();
                    String s2;
                    if (duration != -1) {
                        s2 = TimeFormatter.format(duration);
                    }
                    else {
                        s2 = "0:00";
                    }
                    this.setTotalTimeText(s2);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek; progress set by code reports false and is ignored
                        // here.
                        if (b && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(n);
                            }
                            setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showCurrentTime();
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds another list. State changes update buttons,
     * title, time and blinking and then redraw the list; position updates move the bar; text
     * changes set the title; errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio545200.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio545200.this.audioService != null) {
                            Audio545200.this.setTrackTitle(Audio545200.this.audioService.getNowPlayingText());
                        }
                        Audio545200.this.updatePlayButtons(true);
                        Audio545200.this.showCurrentTime();
                        if (Audio545200.this.seekBar != null) {
                            Audio545200.this.seekBar.setProgress(0);
                        }
                        Audio545200.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio545200.this.resetProgress();
                        Audio545200.this.updatePlayButtons(false);
                        Audio545200.this.showCurrentTime();
                        // On stop, a real title is cleared to empty, but the no_track placeholder
                        // is kept.
                        if (Audio545200.this.statusText != null
                                && !Audio545200.this.statusText.equals(Audio545200.this.getString(R.string.no_track))) {
                            Audio545200.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio545200.this.updateControls();
                        Audio545200.this.updatePlayButtons(true);
                        Audio545200.this.showCurrentTime();
                        break;
                    case Paused:
                        Audio545200.this.updatePlayButtons(false);
                        Audio545200.this.startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio545200.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio545200.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    Audio545200.this.seekBar.setProgress(position);
                    Audio545200.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A new text is blanked when the service is stopped and the current title is
                    // not the placeholder, so a stopped player does not show a stale track name;
                    // an empty text becomes no_track.
                    if (Audio545200.this.audioService != null && Audio545200.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio545200.this.statusText != null
                            && !Audio545200.this.statusText.equals(Audio545200.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio545200.this.getString(R.string.no_track);
                }
                Audio545200.this.setTrackTitle(text);
                return;
            }
            // Track-change broadcasts change nothing here; only the error action sets the title,
            // and only when a message is present.
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio545200.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's cached list with the stored modes, sync it with the
     * service, rebuild the list and indicators, and hand it to the service unless the service
     * holds another list. LOADED also saves and refreshes the controls; NOT_LOADED starts an
     * expansion; EXPANDED and expansion errors hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            int updateService = 1;
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays 1 only when a service exists and has no list or the same
                // playlist; for example, a service on another screen's list is not given this one.
                if (Audio545200.this.audioService == null
                        || Audio545200.this.audioService.getPlaylist() != null && !Audio545200.this.audioService.getPlaylist().isSamePlaylist(Audio545200.this.playlist)) {
                    updateService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio545200.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio545200.this.getShuffleMode();
                final Playlist cachedPlaylist = Audio545200_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    Audio545200.this.playlist = cachedPlaylist;
                    Audio545200.this.playlist.repeatMode = repeatMode;
                    Audio545200.this.playlist.shuffleMode = shuffleMode;
                    Audio545200.this.syncServicePlaylist(Audio545200.this.playlist);
                    Audio545200.this.refreshTrackList();
                    Audio545200.this.updateModeIndicators();
                    // Saving right after a load keeps the saved copy in step with the adopted
                    // list.
                    Audio545200.this.savePlaylist();
                    if (updateService != 0) {
                        // Safe to use the service here because updateService is 1 only when
                        // audioService was non-null.
                        Audio545200.this.audioService.setPlaylist(Audio545200.this.playlist);
                        Audio545200.this.audioService.startPosition = 0;
                    }
                    Audio545200.this.updateControls();
                    if (Audio545200.this.audioService != null && Audio545200.this.isPlayingThisPlaylist()
                            && Audio545200.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio545200.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio545200.this.expandPlaylist();
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio545200.this.audioService == null
                        || Audio545200.this.audioService.getPlaylist() != null && !Audio545200.this.audioService.getPlaylist().isSamePlaylist(Audio545200.this.playlist)) {
                    updateService = 0;
                }
                final Playlist.RepeatMode repeatMode2 = Audio545200.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio545200.this.getShuffleMode();
                final Playlist cachedPlaylist2 = Audio545200_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist2 != null) {
                    Audio545200.this.playlist = cachedPlaylist2;
                    Audio545200.this.playlist.repeatMode = repeatMode2;
                    Audio545200.this.playlist.shuffleMode = shuffleMode2;
                    Audio545200.this.syncServicePlaylist(Audio545200.this.playlist);
                    Audio545200.this.refreshTrackList();
                    Audio545200.this.updateModeIndicators();
                    if (updateService != 0) {
                        Audio545200.this.audioService.setPlaylist(Audio545200.this.playlist);
                        Audio545200.this.audioService.startPosition = 0;
                    }
                }
                Audio545200.this.hideRefreshAction();
                return;
            }
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545200.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf. Load and save errors change nothing
                // here, and an expansion error hides the progress so the refresh action does not
                // spin forever.
                final String stringExtra = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio545200.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player in the background, returning
     * true when any record changed so onPostExecute redraws the list. The loop stops early when
     * the task is cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio545200 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean b = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Storage and network are sampled once per run and used for every item.
                final boolean canCache = DeviceStatus.isStorageMounted();
                final boolean connected = DeviceStatus.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    // With a service on this list, the current item is the service's; otherwise an
                    // empty item is used, which matches no track.
                    final boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (sameList) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }
                    for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(audioItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is reset when storage is not
                                    // mounted, the file name is missing or empty, or the file is
                                    // gone.
                                    if (!canCache || this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when the network is up, but only
                                // if cacheable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameList && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queued and playback states are
                    // left alone.
                    for (int count = this.activity.playlist.size(), j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!canCache || this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recycler != null) {
                final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
