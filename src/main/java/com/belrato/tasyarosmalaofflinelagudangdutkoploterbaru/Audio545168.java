/*
 * Drives one screen of a bundled audio playlist. It shows the tracks in a RecyclerView, mirrors a
 * bound AudioService in a control strip (title, seek bar, times, play/pause, shuffle and repeat),
 * and offers per-track actions such as setting a sound, sharing, downloading and showing track
 * details. The list is built directly from resource arrays, or, when it is expandable, by a
 * playlist manager service that loads, expands and saves a JSON file and replies through local
 * broadcasts. Binding and receiver registration happen in onStart and are undone in onStop. Every
 * service callback is filtered through isPlayingThisPlaylist, so the strip reacts only to this
 * list.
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
 * Acts as its own click listener for the strip buttons, and as the track click and track menu
 * listener for TrackListAdapter; updateList passes this instance to the adapter three times. The
 * fields are shared by the service connection callbacks, the local broadcast receivers, the menus
 * and the lifecycle methods. CacheSyncTask also reads several of them through its podcast
 * reference from its background thread. Shuffle and repeat modes persist in a named preferences
 * file, the list position in the activity's own preferences, and dialog content in the saved
 * instance state.
 */
public class Audio545168 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private LinearLayoutManager layoutManager;
    /**
     * Cached views of the control strip. onStop nulls titleView and seekBar, and playTrack nulls
     * titleView, so the next access looks them up again and never holds a view from an older
     * layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The list this screen shows. It can be swapped for the object the service already holds when
     * the service connects, or for the one the playlist manager loaded or expanded, so code should
     * read the field each time rather than keep its own reference.
     */
    private Playlist playlist;
    /**
     * Set only by cacheConnection. Until that callback arrives cacheService stays null, and the
     * code here either checks for it or falls back to sending an intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private AudioServiceReceiver audioReceiver; // for AudioService broadcasts
    private SetRingtoneReceiver ringtoneReceiver; // for SetRingtoneService broadcasts
    private PlaylistManagerReceiver playlistReceiver; // for playlist manager broadcasts
    /**
     * Cancelled with cancel(true) and dropped in onStop; both loops in the task check isCancelled
     * before each item.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * A value of -1 means no sound request is pending. These fields carry the chosen sound type
     * and track index across the asynchronous settings and permission round trips, and are reset
     * to -1 when a flow ends, is declined or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the strip, overwritten by applyTheme. The shuffle and repeat indicators use
     * activeColor for SHUFFLE, ONE_TRACK and ALL_TRACKS, and inactiveColor for SEQUENTIAL and OFF.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Kept so updatePlayControls can swap their visibility: when both are found, one is shown and
     * the other is gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set before bindService, so onStart does not bind twice while a bind is
     * still in flight. onStop clears both flags after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService through the ServiceBinder's serviceRef, then reconciles the
     * service's playlist with this screen's list and performs any auto-play that was waiting for
     * the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()  {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once we have a reference to the service, we can update the service with the
            // playlist and related settings.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The reference taken from serviceRef is tested for null below before the playlist and
            // playback steps use it.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceConnected = true;

            // The strip is refreshed first from whatever the service reports. It shows playback
            // details only when isPlayingThisPlaylist holds, and otherwise shows the no-track
            // state.
            updateTrackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // If the service is paused, start blinking the progress display
                    startBlink();
                }
            }


            // Reconciliation needs both a playlist and a service. When the list is still being
            // loaded by the manager, its broadcast later calls adoptPlaylist to do the equivalent
            // work.
            if (playlist != null && audioService != null) {
                // Check to see if the service is already using it

                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist means no list is installed yet, so this
                // screen's list is handed over with auto-play switched off, which starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's object. Both then share one current index and player state,
                    // and the adapter is pointed at that object too.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Examples: service stopped gives true; paused on another list gives true; paused
                // on this same list gives false, so a paused track is not restarted; neither
                // stopped nor paused, as while playing, gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack from the launching intent wins over startPlayback. Both are
                // consumed here whether or not playback starts, so a later reconnect does not try
                // again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (canAutoPlay) playTrack(0);
                    startPlayback = false;
                }
            }
            // The indicators follow the stored modes. getShuffleMode and getRepeatMode read
            // preferences first and fall back to the playlist or service only when no preferences
            // object is returned.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared here; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };
    /**
     * Stores the AudioCacheService instance and gives it two cache file names: a shared one and
     * one specific to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545168_cache.dat");
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Package-visible reference set by audioConnection and cleared in onDestroy. Most callers test
     * it for null, because binding is asynchronous and may not have completed.
     */
    AudioService audioService;
    /**
     * Blinks the current-time label while paused. blinkVisible starts false, so the first tick
     * hides the label and flips the flag, the second shows it, and so on. stopBlink stops the
     * timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // When we're paused, we want the current time label to blink...this is
            // a runnable executed by the BlinkTimer.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 means unset. onCreate fills it when it is still -1, and both share actions pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and shown again in
     * onCreate. Several checks compare it with the no_track string to tell whether a real title is
     * on screen.
     */
    private String statusText;

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables that metadata callbacks post
     * through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Ticks once per second while the service plays. It copies the service position into the seek
     * bar and label, then reposts itself only while isPlaying is true, so the loop stops by itself
     * on pause or stop. A position of -1 goes to the bar unchanged, while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // This is the runnable that updates the player progress bar when playing

            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Installs p, a freshly loaded or expanded list, in the service without losing the playing
     * track. Example: the service plays item X at index 3 of its list; if index 3 still holds the
     * service's current item, p's index becomes 3. Otherwise p is searched for X, first by item
     * and then by uri, say finding it at 5. p also takes the service's player state. With no
     * service or a null p nothing happens, and when the service list is not the same playlist as p
     * the service is left untouched.
     */
    private void adoptPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The lists hold no state to check, so the comparisons below see the playlists
                // as they are; ids are not reset.
                Playlist.checkState();
                // contentEquals() against the activity's previous playlist decides whether the
                // service's current track must be carried over to the new list p; when they match,
                // p is handed to the service without moving its current index.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    // The playlist the service has is different than the one the activity
                    // last used, so carry the service's current track over to the new playlist
                    if (!servicePlaylist.isSamePlaylist(p)) {
                        // Only restore the state if we have a playlist that matches
                        return;
                    }
                    // An index from the service's list is reused in p only when the item at that
                    // index is still the service's current item. This relies on isSamePlaylist
                    // having just matched the two lists.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            // indexOf is tried before indexOfUri, so an item rebuilt with the same
                            // uri is still found. A result of -1 from both is then passed to the
                            // isValidIndex check below.
                            oldIndex = p.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = p.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (p.isValidIndex(oldIndex)) {
                        p.setCurrentIndex(oldIndex);
                    }
                }
                // p takes the service's player state whether or not the track was carried over, so
                // savePosition later stores the state the service is really in.
                p.playerState = audioService.getState();
            }
            // The service receives p only after p's index and state have been set.
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the track resources need the playlist manager. It decides whether the list is
     * loaded from the JSON file, saved in onStop and rechecked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. Consumed by
     * whichever of updateList and onServiceConnected first has both a playlist and a service.
     */
    private boolean startPlayback;
    /**
     * Set when a non-configuration instance is handed over, and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Looked up in onCreate and then used without null checks by playTrack, onClick and the
     * receivers, which rely on the layout providing it.
     */
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item. It is null until the menu is built, and stays null when the list is
     * not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before refreshItem existed, so onCreateOptionsMenu can
     * start it. It is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent, to be played once both a service and a playlist
     * exist; -1 means none.
     */
    private int autoPlayTrack = -1;
    // showingTrackInfo is true when the dialog box showing track details is visible.
    boolean showingTrackInfo;
    // pendingItem is the item for which the activity is currently getting track information
    AudioItem pendingItem;
    // contents of the track details dialog box
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    // metadataTask retrieves metadata for a track
    MetadataTask metadataTask;
    // lastBadHtml records the last URL used for a webpage with metadata that could not be parsed
    volatile String lastBadHtml;

    // for showing context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private int lastRotation = -1;

    /**
     * All three receivers are registered with this local manager, so they only get broadcasts sent
     * inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Ids of the two managed dialogs, which onCreateDialog builds and onPrepareDialog fills each
     * time they are shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the current playlist to the RecyclerView: the adapter is created on first use, and
     * afterwards only its playlist is replaced. It then scrolls to the position savePosition
     * stored and handles pending auto-play. It can run before the service connects; the auto-play
     * step then does nothing and is left to onServiceConnected.
     */
    protected void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The row layout is specific to this screen; this instance serves as the context, the
            // click listener and the menu listener.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545168));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is kept in this activity's own preferences, not in the named file used for the
        // modes, and defaults to 0 on the first launch.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we're supposed to auto-start playback, do that now that we have a playlist
        // available to send to the service...
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different list; a
                // service paused on this same list is left paused so reopening the screen does not
                // resume it.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whatever the outcome, so each auto-play request is attempted at most
                // once.
                autoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }
    }

    /**
     * Asks Audio545168_PlaylistManager to build the full list from the track files, titles,
     * descriptions and types arrays, and to save it to the JSON file afterwards. A bare builder
     * playlist carrying the name, source, modes and owner class is set as the manager's current
     * playlist first. The finished list comes back through a PLAYLIST_EXPANDED broadcast, and
     * PlaylistManagerReceiver also stops the refresh animation that starts here.
     */
    protected void expandPlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545168_PlaylistManager.class);
        // The same name is given to the resource-built list in onCreate, so both ways of building
        // the list produce a playlist with one name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545168/playlist_986426_855081_545168";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio545168_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545168_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545168_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545168_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545168_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545168_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Writes the current list to the JSON file that loadPlaylistFile reads. The intent carries
     * only the file name; the playlist itself goes through the manager's current-playlist slot,
     * which is filled before startService. The manager answers with PLAYLIST_SAVED or an ERROR
     * broadcast.
     */
    protected void savePlaylistToFile() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.SAVE", null,
                Audio545168.this, Audio545168_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545168_playlist.json");
        Audio545168_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load of the saved JSON list and forwards maxAgeMilliseconds unchanged. The result
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * list from resources instead.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.action.LOAD", null,
                Audio545168.this, Audio545168_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545168_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that savePosition writes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when it is unset. The stored text must be a
     * ShuffleMode name, because valueOf throws IllegalArgumentException on anything else. The
     * playlist, service and SEQUENTIAL fallbacks run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, but for REPEAT_MODE, with OFF as the default. setRepeatMode
     * writes the enum name back under the same key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible. The playlist's player state and current index are stored with it. commit
     * writes synchronously rather than in the background.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545168_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] r = getResources().getStringArray(R.array.activity_000_classes);
        return r;
    }

    /**
     * Builds the screen in a fixed order: the control strip from the ViewStub, button listeners,
     * the RecyclerView, restored dialog and title state, launch flags, and then the playlist,
     * either requested from the manager or built from resources. Binding to the service is left to
     * onStart, so audioService is still null here; updateList can show the list but cannot start
     * playback yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545168_activity_title);

        // The strip is inflated before any of its controls are looked up. If the inflate yields no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout, which
            // later lookups such as R.id.music_controls use.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        // Prev, next, shuffle and repeat share onClick with play and pause; a button missing from
        // the layout is simply left unwired.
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

        // Unlike the buttons, the RecyclerView is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // True when the track info dialog was visible or a metadata fetch was still running at
        // save time. It makes the file load below pass an age of 0 instead of the usual limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the saved title back keeps the last now-playing or error text visible until
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =  savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean startFromNotification = false;
        if (intent != null) {
            // An index into the playlist; -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically if we're not restoring something saved...
        startPlayback = savedInstanceState == null && !startFromNotification;

        // When the manager is already loading or expanding this list, nothing new is requested,
        // and the result is left to the broadcast of the job already running.
        if (!Audio545168_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545168_track_types, R.array.Audio545168_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists come from the saved JSON file. The age limit passed is 86400000
                // ms, that is 24 hours, or 0 when a track info dialog was showing or pending at
                // save time.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four track arrays and
                // shown at once through updateList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545168/playlist_986426_855081_545168";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio545168_track_files,
                        R.array.Audio545168_track_titles,
                        R.array.Audio545168_track_descriptions,
                        R.array.Audio545168_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // Only a fresh launch recomputes expandability here; after recreation the saved
            // PlaylistIsExpandable value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545168_track_types, R.array.Audio545168_track_files);
            }
            if (Audio545168_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Audio streams are played at the media volume level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display any banner-style ads
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme derive its colors from the toolbar theme. onToolbarSwatchReady calls
        // it again with the swatch's accent color.
        applyTheme(-1);
    }

    /**
     * The inflated menu contains both share and refresh, and each is removed when it is not
     * wanted. refreshItem is captured here because startRefreshAnimation can animate it only once
     * the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh icon we will use now for restoring and refreshing the list
        if (needRefreshAction) {
            // A refresh requested before the menu existed was recorded in refreshSpinning, and it
            // is started now that the item is known.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean returnValue = super.onCreateOptionsMenu(inflater, menu, false);


        return returnValue;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made with the strip buttons also show in the menu. Any shuffle mode other than SEQUENTIAL
     * checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /*
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with processed false are also passed to the superclass, and the method
        // returns false only when the superclass does too. The shuffle entries, the repeat entries
        // when there is no playlist, and unknown ids take that path.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePosition(); // Position may change if a new list is expanded
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            // Uses the service's now-playing text when the service has a track, adding the uri for
            // remote items. Otherwise it describes the playlist's current item, and with neither
            // it shares the app name. Example: service text "Song" for a remote item gives the
            // listening_to string around "Song", followed by a space and the uri.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    // No track...just say we're listening to the app
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            // Stop is sent as a service start command carrying the service's stop action, so it
            // works the same way as the strip button.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio545168.this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats an item as its title, then artist, album and year in parentheses joined by commas,
     * skipping empty parts, then the uri for remote items, all wrapped in the listening_to string.
     * Example: title "Song", artist "A", no album, year "2000", local item gives listening_to
     * around "Song (A, 2000)". An item without a title falls back to its uri, and a null item
     * gives listening_to around an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            AudioItem audioItem = item;
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                nowPlayingText = audioTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean started = false;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        started = true;
                    }
                    if (hasAlbum) {
                        if (started) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        } else {
                            nowPlayingText = nowPlayingText + album;
                            started = true;
                        }
                    }
                    if (hasYear) {
                        if (started) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        } else {
                            nowPlayingText = nowPlayingText + year;
                            started = true;
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Applies a shuffle mode to both this screen's list and the service's list, then updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows toastText when it is non-empty.
     * Either list may be missing; each is handled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's list already has the same order as the list just shuffled, it
                // is not shuffled again, so both keep one order.
                if (playlist != null && p.hasSameOrder(playlist)) {
                    // This is the same playlist...there is no need to shuffle it again
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Persist the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
     * drawable and applies the active tint. The view is looked up on every call rather than
     * cached.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat is set on the service through setRepeatMode rather than through its playlist object.
     * It is also copied to this screen's list and stored under REPEAT_MODE, so getRepeatMode and
     * the menu agree with it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persist the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one cached Toast, created on first use, gets
     * the new text and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A mainColor of -1 leaves the strip background unchanged, while the accent color is applied
     * in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        // onToolbarSwatchReady() is called when the Activity Toolbar has been configured and
        // colored. We use this method to tint controls in the Activity to match.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    /**
     * Computes activeColor and inactiveColor and tints every control of the strip. With
     * accentColor -1 the toolbar theme's primary color is used; if that theme attribute is also
     * missing, activeColor keeps its previous value. inactiveColor is derived from activeColor
     * through the toolbar theme, or equals it when there is none. Buttons and labels take
     * activeColor; the shuffle and repeat indicators start with inactiveColor until their update
     * methods retint them.
     */
    private void applyTheme(int accentColor) {
        // If we don't have an accent color, choose the primary color of the toolbar theme
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The gate used by the receivers, the progress display and the prev and next buttons. It is
     * true only when there is a service whose playlist is the same playlist as this screen's, and
     * false whenever either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

    }

    // Returns true if the given cache path points to an existing file
    private boolean cacheFileExists(String path) {
        // The path is resolved through the cache service, so the method also returns false until
        // that service is bound.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with
     * storage, the network and what the audio service is playing. It reaches the activity through
     * podcast. Its Boolean result tells onPostExecute whether any record changed and the list must
     * be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545168 podcast;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // With no playlist or no cache service the pass does nothing and reports no change.
            if (podcast.playlist != null && podcast.cacheService != null) {
                // Both checks (storage, then network) are taken once per pass, so a change during
                // the loop takes effect on the next sync.
                boolean cacheAllowed = DeviceStatus.isStorageMounted();
                boolean downloadAllowed = DeviceStatus.isNetworkAvailable();
                if (podcast.audioService != null) {
                    // The audio service has been initialized so we need to check its state and
                    // not do anything that would interrupt the user or service...
                    boolean nowPlaying = podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());
                    // When another list is playing, nowPlaying is false and an empty item stands
                    // in as the current item, so no record of this list is marked playing below.
                    AudioItem currentItem = nowPlaying ? podcast.audioService.getCurrentItem() : AudioItem.empty();
                    int count = podcast.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = podcast.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean equalTracks = item.isSameTrack(currentItem);
                            if (podcast.cacheService.hasItem(uri)) {
                                // It's in the cache so we need to check to see what the
                                // current status is:
                                CacheItem cacheItem = podcast.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && podcast.cacheFileExists(cacheItem.fileName))) {
                                        // either caching is not allowed or the file doesn't exist
                                        podcast.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && podcast.cacheFileExists(cacheItem.fileName)) {
                                        // Caching is allowed and the file exists so set keep = true
                                        podcast.cacheService.setDownloaded(uri, true);
                                    } else {
                                        // Caching is not allowed or the file does not exist so set state to none
                                        podcast.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes count as a change, because the record leaves
                                    // the DOWNLOADED-but-not-flagged state either way.
                                    changed = true;
                                }
                                // A queued item is downloaded only when the network is available
                                // and the item is cacheable and not a live stream. A record still
                                // marked PLAYING or STREAMING for a track that is not playing here
                                // becomes STOPPED. Example: track 2 was streaming and the user
                                // starts track 5 of the same list, so track 2's record becomes
                                // STOPPED on the next pass.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        podcast.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!nowPlaying || !equalTracks)) {
                                    // The cache needs to be set to stopped
                                    podcast.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // loop moves on without marking a change.
                            if (nowPlaying && equalTracks) {
                                if (podcast.audioService.isPlaying()) {
                                    // If the current item is playing, reflect playing in the cache
                                    if (podcast.audioService.isStreaming()) {
                                        podcast.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        podcast.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!podcast.audioService.isPaused()) {
                                        continue;
                                    }
                                    // If the current item is paused, reflect paused in the cache
                                    podcast.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not initialized so we are not listening
                    int count = podcast.playlist.size();
                    // In this branch only the download flags are reconciled; play states are not
                    // touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = podcast.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (podcast.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = podcast.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && podcast.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    podcast.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && podcast.cacheFileExists(cacheItem.fileName)) {
                                        podcast.cacheService.setDownloaded(uri, true);
                                    } else {
                                        podcast.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The task is raw-typed, so the flag is boxed into an Object here and cast back in
            // onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. A cancelled task or a pass without changes leaves the list
         * alone; otherwise the whole adapter is refreshed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && podcast.recyclerView != null) {
                RecyclerView.Adapter adapter = podcast.recyclerView.getAdapter();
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
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in refreshSpinning, which onCreateOptionsMenu later acts on. Example: onCreate finds
     * an expansion already running before the menu is built, so refreshSpinning becomes true and
     * the animation starts once the refresh item is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one, and clears the pending flag in every case, so the
     * next menu build does not restart a refresh that has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Binds to AudioService with auto-create and registers the three local receivers, each only if
     * not already done, so a repeated call neither double-binds nor double-registers.
     * updateTrackUi then shows what is known before the connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            // Bind to the AudioService so that we can determine which item is playing
            serviceBinding = true;
            // The START action intent carries player type 0, the same value this screen sends with
            // its play requests.
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null,
                    Audio545168.this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Register receiver for service state broadcasts
            IntentFilter intentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register receiver for ringtone service broadcasts
            IntentFilter intentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Register receiver for playlist manager broadcasts
            IntentFilter intentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateTrackUi();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds even a pending bind, and unregisters every
     * receiver. It also drops the title view and seek bar so they are looked up again on return,
     * and stops the refresh animation, which clears refreshSpinning.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio545168_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight is unbound as well, so the connection does not leak.
        if (serviceBinding || serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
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
        stopRefreshAnimation();
    }

    // Check if a given URL is different from the last saved bad HTML URL and return T/F
    private boolean isNewHtml(String html) {
        // With lastBadHtml null, every non-null uri counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Callback for metadata tasks started for regular tracks. INFO shows the fetched metadata.
     * ERROR opens the dialog with empty metadata, so the item's own title and description still
     * appear. Any other code is treated as a cancel and clears the task and the pending item.
     */
    class InfoListener implements MetadataTask.InfoCallback {
        AudioItem item;

        InfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
            switch (resultCode) {
                case INFO:
                    onCompleted(result);
                    break;
                case ERROR:
                    onFailed();
                    break;
                default:
                    onCancelled();
                    break;
            }
        }

        public void onFailed() {
            showTrackInfo(item, TrackMetadata.empty());
        }

        public void onCancelled() {
            // The task was cancelled. Just set the "pending" item
            // to null so that onPrepareDialog() does nothing.
            metadataTask = null;
            pendingItem = null;
        }

        public void onCompleted(TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Used for live streams in onPrepareDialog. It handles results the same way as InfoListener,
     * so a failed stream lookup also opens the dialog with empty metadata.
     */
    class ResolveListener implements MetadataTask.InfoCallback {
        AudioItem item;

        ResolveListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
            switch (resultCode) {
                case INFO:
                    onCompleted(result);
                    break;
                case ERROR:
                    onFailed();
                    break;
                default:
                    onCancelled();
                    break;
            }
        }

        public void onFailed() {
            showTrackInfo(item, TrackMetadata.empty());
        }

        public void onCancelled() {
            // The task was cancelled. Just set the "pending" item
            // to null so that onPrepareDialog() does nothing.
            metadataTask = null;
            pendingItem = null;
        }

        public void onCompleted(TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Posted to the handler when an asset cannot be opened, so the empty info dialog is shown
     * after onPrepareDialog has returned.
     */
    class FailureRunnable implements Runnable {
        AudioItem item;
        FailureRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Posted by onPrepareDialog when the progress dialog is shown with no item to fetch.
     */
    class CloseDialogRunnable implements Runnable {
        @Override
        public void run() {
            // onPrepareDialog is not guaranteed to run because if the dialog has been
            // previously used, it is just shown, so this runnable is run to dismiss it
            removeDialog(DIALOG_GETTING_METADATA);
        }
    }

    /**
     * Only starts the timer; the visibility changes come from the runnable given to BlinkTimer.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the current-time view has been looked up once. After stopping, the label
     * is forced visible so a stop during a hidden phase does not leave it blank.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the bar and label to zero, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Builds the analytics event name from the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Marks that a configuration change is handing over an instance; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * List position and player state are saved on every pause, so updateList can restore the
     * scroll position when the screen is recreated or reopened.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity is being restarted, check to see if there's a new playlist
        // available to be shown.
        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's stored status decides what happens. EXPANDED expands the list again,
            // SAVED reloads the file with the 24-hour age limit, and any other status does
            // nothing.
            PlaylistStatus status = Audio545168_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back: dialog state, the track info text, the refresh
     * flags, expandability and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item, so onCreate treats the track info as pending
        // and asks for a fresh load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured only while the info dialog is visible; otherwise it is not
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

    }
    
    /**
     * Loads the banner into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and service reference before the
     * activity is torn down; the service itself was already unbound in onStop.
     */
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        // This is the single onClick() handler for the player buttons.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // With a service reference, Play hands this screen's list to the service even if
                // another list was active. It starts at the playlist's current index, or at 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio545168.this, audioService.getClass());
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio545168.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio545168.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio545168.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio545168.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and announces the new one in
                // a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example:
                // from ONE_TRACK a tap sets ALL_TRACKS and shows the repeating-all-songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu group ids. onCreateTrackMenu puts the action in the group id and the track
     * index in the item id, and onContextItemSelected reads them back the same way. The ringtone,
     * notification and alarm values also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound was being set.
     */
    static final int CONTEXT_MENU_RINGTONE = 1;
    static final int CONTEXT_MENU_NOTIFICATION = 2;
    static final int CONTEXT_MENU_ALARM = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD = 12;
    static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    static final int CONTEXT_MENU_PLAY = 14;
    static final int CONTEXT_MENU_PLAY_THIS_LIST = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_RESTART = 18;
    static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * The permission requested directly, without a rationale dialog, before a sound file is
     * written.
     */
    static final String[] CONTEXT_MENU_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Builds the long-press menu for a row. The header and the track info entry need an existing
     * item. The ringtone entry appears only when hasCellular is true, and the notification, alarm
     * and share entries appear as enabled. An invalid index or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellular()) {
                    menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. Item id -1 goes straight
     * to the superclass because it cannot name a track. Every recognised group returns true even
     * when its action could not run, so those items never reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info takes two dialogs: setting pendingItem and then showing the progress dialog
        // makes onPrepareDialog start the metadata task for that item.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_METADATA);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound types first need write-settings access. When it is already granted the flow
            // goes straight to the storage permission check; otherwise the user is sent to the
            // system settings first.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_MENU_RINGTONE, itemId);
                        return true;
                    }
                    checkSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                    return true;
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_MENU_NOTIFICATION, itemId);
                        return true;
                    }
                    checkSettingsPermission(CONTEXT_MENU_NOTIFICATION, itemId);
                    return true;
                }
                return true;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_MENU_ALARM, itemId);
                        return true;
                    }
                    checkSettingsPermission(CONTEXT_MENU_ALARM, itemId);
                    return true;
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = nowPlayingText(selectedItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            // Builds a pending PLAY intent for AudioService carrying the track index, player type
            // 0, the playlist id, the manager's action prefix, the title and a pending LOAD intent
            // for the saved JSON file. The PLAY intent goes with the download request: straight to
            // a bound cache service, or otherwise in a DOWNLOAD intent with AUTOPLAY true. Each
            // PendingIntent gets its own request code from RequestCodes.next.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545168_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
                                    title);
                        }
                        // The LOAD intent is built by the manager for the same JSON file name used
                        // everywhere on this screen.
                        Intent loadIntent = Audio545168_PlaylistManager.createLoadIntent(this,
                                "Audio545168_playlist.json");
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                                    service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Same eligibility as download-and-play, but without autoplay. A bound cache service
            // starts the download directly; otherwise a DOWNLOAD intent with AUTOPLAY false goes
            // to AudioCacheService.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                selectedItem.uri);
                        downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the item is left as it is.
            case CONTEXT_MENU_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            // Both play entries go through playTrack with the selected index.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_THIS_LIST:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the track the service is currently on in this same list;
            // for any other row they do nothing.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // For the current track of this list, the service seeks to 0 and the cached position
            // is reset. For another track only the cached position is reset, which needs a bound
            // cache service. Rows are redrawn only when something changed.
            case CONTEXT_MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // A bound cache service deletes the download directly; otherwise a DELETE intent with
            // the item's uri goes to AudioCacheService.
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Below API level 23 there is no runtime write-settings grant to check, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * Second step of setting a sound. It stores the request in the pending fields, then writes at
     * once if storage permission is already held. Otherwise it asks for the permission, first
     * showing a rationale dialog when the system says one should be shown. The sound type doubles
     * as the request code, and onRequestPermissionsResult finishes using pendingTrackPosition.
     */
    private void checkStoragePermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        // Check for write permission to save the ringtone
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button goes on to the system request; any other
                            // button, or a cancel, clears the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio545168.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                }
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                    }
                });

            } else {
                // We need to ask for permission to write the ringtone
                ActivityCompat.requestPermissions(this, CONTEXT_MENU_PERMISSIONS, ringtoneType);
            }
        } else {
            // We already have permission to write the ringtone so write it!
            switch (ringtoneType) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending fields are cleared after a direct write because no asynchronous step
            // follows it.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Explains why write-settings access is needed and, on confirmation, opens the system screen
     * for this package. The pending fields survive that round trip, and onActivityResult resumes
     * with checkStoragePermission.
     */
    private void checkSettingsPermission(int ringtoneType, final int trackPosition) {

        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Ask the user to allow this app to modify system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        startActivityForResult(intent, REQUEST_MODIFY_SOUND_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Builds and shows a confirmation dialog with the given message and listeners; callers treat
     * only the positive button as consent.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Request code for the system write-settings screen, distinct from the sound-type codes 1 to 3
     * used for permission requests.
     */
    static final int REQUEST_MODIFY_SOUND_SETTINGS = 50;

    /**
     * Resumes a sound request after the settings screen. With the grant in place the pending
     * values go on to the storage check; otherwise they are dropped. Other request codes only
     * reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SOUND_SETTINGS) {
            // resultCode is not used; canWriteSettings() decides whether to go forward
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    checkStoragePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set by checkStoragePermission. A grant writes the sound
     * for pendingTrackPosition; a denial, or the empty arrays of a cancelled request, writes
     * nothing. The pending fields are cleared after every result, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Final step of the sound flow. In order, it checks that external storage is mounted, that a
     * playlist exists, that the index is valid, that the track is not a live stream and, for
     * ringtones, that hasCellular is true; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackPosition, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();

        } else {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackPosition)) {
                    selectedItem = playlist.getItem(trackPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // The service is addressed by class, and its result broadcasts arrive
                            // at SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" +
                                    ".SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" +
                                    ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" +
                                    ".SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Assumes cellular when no TelephonyManager is returned. Only a PHONE_TYPE_NONE device counts
     * as lacking it, which hides the ringtone entry and blocks ringtones in setAsSound.
     */
    private boolean hasCellular() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellular = false;
            }
        }
        return hasCellular;
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(int type) {
        int resId;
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
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public void onTrackClick(int trackPosition) {
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor first. Then, if the adapter has an item at that position and a
     * service reference exists, it installs this list in the service and sends PLAY with the
     * index. With no service reference only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio545168.this, audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            // When not connected, the same PLAY intent is used to bind, and onServiceConnected
            // refreshes the strip; when connected, the strip is refreshed at once.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // We are connected...update the player display
                updateTrackUi();
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the control strip. Everything is ignored unless the
     * service is on this screen's playlist, so broadcasts about another list leave the strip as it
     * is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // This is the handler for the track-play broadcasts
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            String text;

            if (!isPlayingThisPlaylist()) {
                // Ignore these broadcasts unless we are on the same playlist as this activity
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = broadcastIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                broadcastIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws on any other text,
                // and on a missing extra too.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing: // Set the new track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, stops any blink and zeroes the
                        // progress before the new track starts.
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A stop resets the progress and shows the play button, and it clears the
                    // title unless the title already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole strip, which also restarts the once-per-second
                    // progress loop.
                    case Playing:
                        updateTrackUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = broadcastIntent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Non-empty text is replaced by an empty title when the service is stopped and a
                // real title is showing. Empty or missing text shows the no_track string.
                text = broadcastIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // We've gotten the "Now Playing" text so update it
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, so it is also kept in statusText and
                // survives recreation.
                text = broadcastIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; neither the success action nor the error
     * action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action necessary here
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
     * playlist, keeps the stored shuffle and repeat modes, goes through adoptPlaylist and
     * refreshes the list and indicators. A failed load falls back to expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we successfully loaded the file then update the title and controls appropriately.
                boolean reassignPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // reassignPlaylist was decided against the old playlist before the swap: it is
                // true when the service has no list or holds the one this screen showed. The modes
                // are read from preferences and copied onto the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio545168_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistToFile();
                    // This hands the new object to the service even when adoptPlaylist returned
                    // early, provided the service had no list or the old one.
                    if (reassignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the UI according to the current state of the audio service
                    updateTrackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // If the service is paused, start blinking the progress display
                            startBlink();
                        }
                    }
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist couldn't be loaded so expand and display it
                expandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without saving again or refreshing the strip;
                // expandPlaylist already asked the manager to save after expanding.
                boolean reassignPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio545168_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reassignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))  {
                // We successfully saved the file so we don't do anything
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545168.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the type of error to see if we need to update the UI
                String statusString = broadcastIntent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name, since valueOf throws otherwise; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: // Clear up progress icon
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the strip from the service. For this list it enables the bar, sets its maximum from
     * the duration, copies position and total time, schedules the progress loop while playing and
     * installs the seek listener. For no service or another list it disables and zeroes everything
     * and shows the no_track title. Example: a track at 65000 of 180000 gets maximum 180000,
     * progress 65000 and both labels formatted by TimeFormatter.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration()); // In case it's not set yet
                    // A title already on screen is kept, so a now-playing or error text that
                    // arrived by broadcast is not overwritten; only a missing view, a missing
                    // title or the no_track text triggers a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int sp = audioService.getCurrentPosition();
                    if (sp != -1) {
                        seekBar.setProgress(sp);
                        setCurrentTime(TimeFormatter.format(sp));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // update the count in 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act here: they seek the service if it still plays this list, and
                // update the time label even if it does not. setProgress calls from the progress
                // loop arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else { // No service or not this playlist...clear the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The title view is looked up lazily, including after onStop or playTrack has cleared it.
     */
    private void setTrackTitle(String title) {
        statusText = title; // Save it so we can restore after rotate
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lazily caches the label; blinking and stopBlink use the same cached view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button replaces play only when requested and the service is on this list;
     * otherwise play is shown. Example: updatePlayControls(true) while the service plays another
     * list still shows play.
     */
    private void updatePlayControls(boolean showPauseButton) {
        boolean showingPauseButton = false;

        if (showPauseButton && isPlayingThisPlaylist()) {
            showingPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can read its scroll;
     * closing or cancelling it clears showingTrackInfo. The progress dialog, when cancelled by the
     * user, cancels a running metadata task and removes itself so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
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
            }

            case DIALOG_GETTING_METADATA: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task exists; the pending item is dropped
                        // with it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the stored strings into
     * the view. For the progress dialog it starts the metadata fetch for pendingItem, or closes
     * itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                // Each optional section has a heading, a line view and a text view that are shown
                // or hidden together, so no heading appears without its text.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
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
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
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
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has had a chance to lay out the new description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // If we have a pending item, we're either getting track info or resolving a live stream
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // Live streams use StreamInfoTask2 with a ResolveListener unless their uri equals
                // lastBadHtml; in that case the dialog opens with empty metadata and no new
                // attempt is made.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        ResolveListener listener = new ResolveListener(item);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                InfoListener listener = new InfoListener(item);
                // Bundled assets are read through an AssetFileDescriptor whose path joins the
                // playlist folder and the uri with a slash. For example, folder "music" and uri
                // "a.mp3" give "music/a.mp3"; a null or empty folder leaves just the uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String name = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and
                        // FailureRunnable opens the info dialog with empty metadata after this
                        // method returns.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new FailureRunnable(item));
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                metadataTask = task;
                // Try extracting information from the URI stream
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog has nothing to wait for, and the posted
            // runnable removes it.
            if (handler != null) {
                handler.post(new CloseDialogRunnable());
            }
        }
    }

    /**
     * Called from the task callbacks and FailureRunnable. The task and pending item are cleared at
     * once. The dialog swap is posted to the handler, which removes the progress dialog, fills the
     * info fields, resets the scroll to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and its metadata into the strings onPrepareDialog shows. With real metadata,
     * the stream title, if any, is appended to the item title after a blank line, and the stream
     * block lists online or offline status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Null or empty metadata leaves only the item title. Example:
     * "Radio" with stream title "Live show" gives "Radio", a blank line, then "Live show".
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those three
        // sections. Only the description is taken from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
