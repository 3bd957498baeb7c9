/*
 * Runs one screen that lists a playlist of audio tracks, drives a bound playback service and
 * mirrors that service's state in a bar of play, pause, previous, next, shuffle, repeat and seek
 * controls. The playlist is either built at once from resource arrays or loaded and expanded by
 * the playlist manager service, which answers with local broadcasts that swap in the new list and
 * hand it to the playback service. The playlist, audioService and the bound flags are shared by
 * the lifecycle methods, the service connection callbacks and the receivers. onStart binds the
 * service and registers the receivers, and onStop undoes both, so every callback that touches the
 * service must cope with a null reference. Long-pressing a row opens a context menu whose group id
 * picks the action and whose item id carries the row position, covering system sounds, sharing,
 * cache work and the track info dialogs. Shuffle and repeat modes are stored in shared preferences
 * and read back each time they are needed.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click, track click and track menu listener, so the adapter rows and the
 * control buttons all call back into the methods below with a view or a row position.
 */
public class Audio545207 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3), cleared once a result, cancel or error arrives, and saved as
     * "GettingTrackInfo" so a recreated activity can start the fetch again.
     */
    AudioItem pendingInfoItem;

    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it and
     * drop the reference.
     */
    MetadataTask trackInfoTask;


    private static boolean trackingEnabled;


    static {
        trackingEnabled = true;
    }


    /**
     * Starts at -1, which onCreate treats as unset and replaces with AppInfo.getAppNameResId. It
     * is later passed to AppInfo.getAppName for the share text fallback.
     */
    int themeAccent;
    /**
     * Last real toolbar color from onToolbarSwatchReady. A value of -1 is never stored, so the
     * controls keep their previous background.
     */
    private int toolbarColor;

    /**
     * Last text written to the title view. It is kept even when the view is missing so
     * onSaveInstanceState can save it, and it is compared with the no_track string to decide
     * whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Built once in the static block below. isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker compatHelper;

    /**
     * Carries only in-process broadcasts. All three receivers are registered on it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;


    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshPlaylistAdapter that has both a playlist and a service
     * consumes it and clears it, so auto-play happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * can be expanded from its resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the playlist manager rather than directly from resources.
     * onRestart and onStop skip their load and save work when it is false.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Request code of a system-sound request that is waiting on a permission, or -1 when none is
     * pending. Every outcome of a permission dialog resets it to -1.
     */
    private int pendingRequestCode;
    /**
     * Row position paired with pendingRequestCode. It uses the same -1 sentinel and is reset at
     * the same points.
     */
    private int pendingTrackIndex;

    /**
     * The fields from here to trackInfoScrollY hold the content of the track info dialog.
     * showTrackInfo or TrackInfoLoadedCallback fills them, refreshTrackInfoViews reads them, and
     * the instance state saves them so the open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is saved only while the dialog is showing
     * and is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * True from the moment dialog 2 is requested until either of its dismissal paths runs. When it
     * is restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * This screen's playlist. After onServiceConnected or syncAudioService it can be the very
     * object the service holds, so changing its order or modes also changes the service's list.
     */
    private Playlist playlist;
    /**
     * Service instance taken from the binder's reference. It stays null until the connection
     * arrives and is dropped in onDestroy, so every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheHandle pendingSession;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set as soon as bindService is called, before the connection arrives. Together with
     * serviceBound it keeps onStart and playTrack from binding twice, and onStop unbinds when
     * either one is set.
     */
    private boolean serviceBinding;
    /**
     * True between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * Marks a refresh animation as owed. startRefreshAnimation leaves it set when no menu item
     * exists yet, and onCreateOptionsMenu starts the animation once the item is found. It is also
     * saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * Tint for active controls and text. applyTheme replaces the starting constant, either with a
     * color from the toolbar theme or with one passed in by onToolbarSwatchReady.
     */
    private int normalTint;
    /**
     * Tint that marks shuffle or repeat as off. applyTheme derives it from normalTint through
     * ThemeUtils.getInactiveColor and falls back to normalTint when no toolbar theme is set.
     */
    private int selectedTint;

    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start, or -1 for none. When set
     * it wins over autoPlayPending, and both are cleared once acted on.
     */
    private int autoPlayTrackIndex;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Cached title view. onStop and playTrack clear it, which makes refreshPlayerControls write
     * the service's now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * The flags from here to shareEnabled gate the matching context menu entries and their
     * handlers. Each starts as true in the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    private boolean shareEnabled;
    /**
     * When true, the share action is always shown in the app bar. When false, the item is removed
     * from the menu.
     */
    private boolean shareMenuVisible;
    /**
     * Flips on every blink tick, so the current time view alternates between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Bound to the looper of the thread that constructs the activity, so posted runnables update
     * the UI there even when a task callback posts them from elsewhere.
     */
    private final Handler handler;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;


    /**
     * Read from preferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast;

    private int lastDisplayRotation;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. refreshTrackInfoViews and
     * onSaveInstanceState find their child views through it.
     */
    private View trackInfoView;

    /**
     * Uri of the last stream whose info query failed, compared by isNewHtml. It is volatile so a
     * write made on a callback thread is visible to the UI thread, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadUrl;

    static {
        compatHelper = new AndromoActivity.ParentChecker();

    }

    /**
     * Receives the cache service instance and tells it which cache files to use.
     */
    private ServiceConnection cacheServiceConnection;
    /**
     * Receives the playback service instance and reconciles its playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection;

    /**
     * Sets the -1 sentinels and default flags, then builds the callbacks and runnables that
     * capture this activity.
     */
    public Audio545207() {
        themeAccent = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        normalTint = -536870913;
        selectedTint = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        lastDisplayRotation = -1;
        autoPlayTrackIndex = -1;

        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder exposes the service through a reference whose get() can return null,
                // which is why the uses below check audioService again.
                audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                serviceBound = true;
                // Controls are refreshed first so they reflect the service's state before its
                // playlist may be replaced below.
                refreshPlayerControls();

                // If the service already holds this list and is paused, the current time starts
                // blinking to show the paused state.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes this screen's playlist. The
                    // start position and the auto-play are reset so the new list starts fresh.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio545207.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (Audio545207.this.playlist.isSamePlaylist(playlist)) {
                        // The service's copy of the same playlist is adopted, so this screen and
                        // the service share one instance and its current index. The adapter is
                        // rebound to that instance.
                        Audio545207.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // Auto-play runs only when the service is stopped, or paused on another list,
                    // so a track already loaded from this list is never restarted.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit index from the launch intent wins over the plain pending flag,
                    // which plays track 0. Both are cleared so the action runs once.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Indicators are drawn from the stored preferences rather than from the service's
                // playlist.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared. The audioService reference is kept until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                cacheServiceBound = true;
                // The shared cache file is set before this screen's own cache file.
                audioCacheService.setSharedCacheFile("audio_cache.dat");
                audioCacheService.setCacheFile("Audio545207_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                // A cache session that was waiting on the disconnected service is dropped.
                pendingSession = null;
            }
        };
        // Each tick flips the current time view, so a paused track shows a blinking time.
        // stopBlink stops the timer and leaves the view visible.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second. It posts itself again only while the service reports
        // playing, so the chain ends on its own after a pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has no position yet, so the text
                        // falls back to "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    }

    /**
     * Builds the share text. Example: title "A", artist "B", year "Y" gives "A (B, Y)". A remote
     * item also gets its uri appended after a space. With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String song = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            song = audioItem.title;

            String band = audioItem.artist;
            String album = audioItem.album;
            String genre = audioItem.year;

            boolean bandAvailable = band != null && band.length() > 0;
            boolean albumAvailable = album != null && album.length() > 0;
            boolean genreAvailable = genre != null && genre.length() > 0;

            // The brackets are added only when at least one of artist, album or year is
            // non-empty. Joining them in a fixed order means no separator is ever left dangling.
            if (bandAvailable || albumAvailable || genreAvailable) {

                song += " ";
                song += "(";

                if (bandAvailable) {
                    song += band;
                    if (albumAvailable) {
                        song += ", ";
                        song += album;
                    }
                    if (genreAvailable) {
                        song += ", ";
                        song += genre;
                    }
                } else if (albumAvailable) {
                    song += album;
                    if (genreAvailable) {
                        song += ", ";
                        song += genre;
                    }
                } else if (genreAvailable) {
                    song += genre;
                }
                song += ")";
            }

            if (audioItem.isRemote()) {
                if (song.length() > 0) {
                    song += " ";
                }
                song += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            song = audioItem.uri;
        }

        return getString(R.string.listening_to, song);
    }

    /**
     * Sets a system sound only after external storage write permission is granted. Without the
     * permission it asks for it, first through an explanation dialog when the system says one is
     * due. The answer arrives in onRequestPermissionsResult under the same request code, which
     * then reads pendingTrackIndex.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        // Stored first so that the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult can resume or reset the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // True when the user has denied the permission before, so the reason is explained
            // before the system asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                // The positive button requests the permission with the stored
                                // code. The negative button, and any other button through the
                                // default case, drop the pending request.
                                switch (n) {
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio545207.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        requestCode);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm sound types
            switch (requestCode) {
                case 1: {
                    setSystemSound(trackIndex, 1);

                    break;
                }
                case 2: {
                    setSystemSound(trackIndex, 2);

                    break;
                }
                case 3: {
                    // Request code 3 passes sound type 4, the alarm type, matching
                    // getSoundTypeName. Codes 1 and 2 pass the ringtone and notification types, 1
                    // and 2.
                    setSystemSound(trackIndex, 4);

                    break;
                }
            }

            // Once the sound is handed off directly there is nothing left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes either 0 or one day, which is 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.action.LOAD",
                null, this, Audio545207_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545207_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * True when the uri is non-null and differs from the last failing one. Example: after a failed
     * query set lastBadUrl to "u", an item with uri "u" gives false, and onPrepareDialog shows
     * empty metadata instead of querying again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * False without a cache service or a file name. Otherwise it checks that the file exists at
     * the service's cache path. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Receives the result of a live stream query and shows it in dialog 2. The task state is
     * cleared at once, while all view and dialog work is posted to the handler so it runs on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(3);

                    // Null, or a result that is the same object as TrackMetadata.empty(), counts
                    // as no data, and only the title is shown.
                    if (result != null && result != TrackMetadata.empty()) {
                        String endl = System.getProperty("line.separator");

                        // A non-empty stream title goes under the item title after two line
                        // separators. Example: item "Radio" with stream title "Song" gives
                        // "Radio", a blank line, then "Song".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + result.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status value of 0 selects the offline status string. Any other value
                        // selects online.
                        String status = getString(
                                (result.status == 0 ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online));

                        // Builds the statistics block as five lines: status, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast =
                                status + endl +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
                                        getString(R.string.metadata_bitrate, result.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those sections hide themselves in
                    // refreshTrackInfoViews.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog opens scrolled to the top instead of keeping the previous
                    // track's scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the request, as showTrackInfo does, for a listener that fills the dialog itself.
     */
    void hideTrackProgress() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            // SEQUENTIAL draws the shuffle icon in the off tint. SHUFFLE keeps whatever drawable
            // the button has and uses the active tint. The default case sets its own filter and
            // returns early, skipping the shared filter call below.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = selectedTint;
                    break;
                case SHUFFLE:
                    tint = normalTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list, to the service's list, to the indicator and to
     * preferences, then shows the message if there is one. Menu callers pass null so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // This screen's list is shuffled first, and the check below compares the service's
            // list against that new order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs. A shared
            // instance has already been shuffled once above, and shuffling it again would reorder
            // it a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under "PLAYLIST_MODE" by enum name, which getShuffleMode reads back through
        // valueOf. commit writes synchronously, so an immediate read sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            // OFF uses the plain repeat icon in the off tint, ONE_TRACK the repeat-one icon in the
            // active tint, and ALL_TRACKS the plain icon in the active tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = selectedTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service before the local list, then updates the indicator and stores
     * the mode under "REPEAT_MODE". A null or empty message skips the toast, which is how the
     * options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows the confirmation. Callers' click listeners switch on the button constant
     * they receive, and their cancel listeners clear the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service reports playing and
     * holds this screen's list. Example: another screen's list is playing, so play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Explains why the app needs to change system settings, then opens the system screen for this
     * package under request code 50. onActivityResult(50) checks the permission again and resumes
     * saveWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                                // The result comes back to onActivityResult with code 50, which is
                                // the only code it acts on.
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place in it. It does
     * nothing without a service or a new list.
     */
    private void syncAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list matches this screen's old list by content, no index
                // needs carrying over.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // The service is left holding another screen's playlist untouched when the new
                    // list is not the same playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the currently playing track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: playing item at old index 4, moved to
                    // index 2 after a reload, gives 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's current player state before the service is
                // given the list.
                newPlaylist.playerState = audioService.getState();
            }
            // Start position is reset so the handover does not resume from an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Ignores null or empty text. Otherwise it creates the shared toast once and reuses it for
     * each message.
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
     * Recomputes both tints and repaints the controls. An argument of -1 means the color is
     * derived from the toolbar theme's primary color, and any other value is used as the active
     * tint directly.
     */
    private void applyTheme(int n) {
        if (n == -1) {
            n = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, which reads as 0, normalTint keeps its earlier
            // value.
            if (n != 0) {
                n = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, n));
                normalTint = n;
            }
        } else {
            normalTint = n;
        }
        // The off tint starts equal to the active tint and is replaced by an inactive variant only
        // when a toolbar theme exists.
        selectedTint = normalTint;
        n = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (n != 0) {
            selectedTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, n), normalTint);
        }
        // Play, pause, previous, next, title and times take the active tint. Shuffle and repeat
        // take the off tint until their update methods repaint them.
        final ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        final TextView textView2 = (TextView)findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(normalTint);
        }
        final ImageView imageView3 = (ImageView)findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(normalTint);
        }
    }


    /**
     * Sends a track to SetRingtoneService to become a system sound. Storage must be mounted, the
     * item must exist and must not be a live stream, and a ringtone needs telephony. Every refusal
     * is shown as a long toast, and results come back as SetRingtoneService broadcasts.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        // "mounted" is the value Environment uses for readable and writable external storage, so
        // any other state refuses the request.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                1).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        // Only the ringtone type, 1, is refused on a device without telephony.
                        // Notification and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                1).show();
                    } else {
                        // The service receives the item, the playlist folder used to find its
                        // file, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    1).show();
        }
    }

    private void setTotalTimeText(String seekBarTotalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(seekBarTotalTime);
        }
    }

    /**
     * Makes a row current and asks the service to play it. The playlist index moves even if
     * nothing is played, which happens when the adapter has no item at that position or the
     * service is not connected.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, so the row that was tapped is the one checked.
        TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null ?
                (AudioItem)playlistAdapter.getItem(trackIndex) : null);

        if (audioItem != null && audioService != null) {
            // The service is given this list with a zero start position and no auto-play before
            // the play intent, so the track index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes refreshPlayerControls write the new track's
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE. When not yet bound, the connection callback
                // refreshes the controls, and otherwise they are refreshed at once.
                bindService(intent, this.audioServiceConnection, 1);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String n) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if  (currentTimeView != null) {
            currentTimeView.setText(n);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type, 1, 2 or 4, to its label string. Any other value throws
     * IllegalArgumentException, and all the callers shown here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId = R.string.ringtone;

        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }

    /**
     * Writes the title view and always records the text in statusText, even when the view cannot
     * be found.
     */
    private void setTrackTitle(String seekBarCurrentTime) {
        statusText = seekBarCurrentTime;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(seekBarCurrentTime);
        }
    }

    /**
     * Restarts expansion from the resource arrays. An empty playlist carrying the name, source,
     * modes and owner is published to the manager first, then the manager is asked to expand it
     * from the arrays and save it to the JSON file. Completion arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and both stop the animation started here.
     */
    private void launchExpandPlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545207_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.name = "Audio545207/playlist_986426_855081_545207";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Must run before startService so the manager finds this playlist when it handles the
        // EXPAND action.
        Audio545207_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545207_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545207_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545207_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545207_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545207_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and runs any pending auto-play with the same rules as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio545207));
            } else {
                TrackListAdapter playlistAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own file, separate from the named file used for
            // modes. savePlaylistState writes "listIndex" there.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int position = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrackIndex >= 0) {
                        boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Auto-play of track 0 runs only when the service is stopped, or paused on
                        // another list.
                        boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Example: a stored
     * "ONE_TRACK" gives ONE_TRACK. valueOf throws for a name that is not a constant, and the
     * fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences. It does nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for instance an empty list, is stored as 0 so restoring scrolls to the
            // top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no separate permission for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when the device reports phone type NONE. A missing telephony manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the animation starts once the menu is created
        refreshInProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * Collapses the item if it exists and always clears the owed flag, so a stopped refresh is not
     * restarted when the menu is next created.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Brings the control bar in line with the service. With no service, or one holding another
     * list, everything is reset to idle. Otherwise the duration, position, times and title are
     * read and the progress poll and seek listener are set up.
     */
    private void refreshPlayerControls() {
        // Looked up again on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Idle state: seek disabled, times at "0:00", title no_track, blink stopped, and the
            // rows redrawn so none is marked as current.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // A service with no track loaded leaves the bar enabled at progress 0, without
                // times or title.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it holds nothing meaningful: the view was
                    // cleared, nothing was recorded, or it shows no_track. A stream title or error
                    // text set by a broadcast survives.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String curr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curr = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        curr = "0:00";
                    }
                    setCurrentTimeText(curr);

                    // A duration of -1 means unknown and is shown as "0:00".
                    int duration = audioService.getDuration();
                    String total = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(total);

                    // Starts the once-a-second poll, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only drags by the user move playback, and only when the service holds
                        // this list. The time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Play and pause visibility comes last, after the service state has been read.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist to the manager, then asks it to save to the JSON file. That
     * order lets the manager find the list when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.action.SAVE",
                null, this, Audio545207_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545207_playlist.json");
        Audio545207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time visible so a stop during a hidden tick does not leave the
     * time hidden. It does nothing until the time view has been found.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as a row no longer bound, is ignored.
        if (position < 0) {
            return;
        }

        // switch track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and the action
     * as its group id, and onContextItemSelected decodes both. Invalid positions get no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // VIEW STREAM METADATA
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry is hidden on devices without telephony, where setSystemSound
            // would refuse it anyway.
            if (ringtoneEnabled && hasTelephony()) {
                // SET AS RINGTONE
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // SET AS NOTIFICATION SOUND
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // SET AS ALARM SOUND
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // SHARE
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545207_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the permission now holds and both
     * pending values are set, the stored request resumes. If not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play gives the service this list and starts the current
     * index, or 0 without a list. Previous and next go through the service only when it holds this
     * list, and otherwise move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {

        }
        else {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The list is handed over on each press so play always starts this
                        // screen's list, even if another list was loaded.
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;

                        Intent intent =
                                new Intent(audioService.getPlayAction(), null,
                                        this, audioService.getClass());
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);

                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }

                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Without the service on this list, only the highlighted row changes and
                        // nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles on the stored mode rather than the list's own field, so the button
                    // stays in step with preferences.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id the action.
     * Id -1 and unknown groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }

            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // The progress dialog is shown first. onPrepareDialog(3) reads
                        // pendingInfoItem and starts the matching fetch.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Set as ringtone
            case 1: {
                if (ringtoneEnabled) {
                    // Changing system sounds needs the write-settings permission first. Only after
                    // that does saveWithPermission check storage permission, and both flows reuse
                    // request codes 1 to 3.
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            }

            // Set as notification sound
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            // Set as alarm sound
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Share
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String song = buildNowPlayingText(audioItem);
                            // When the share text is empty, a line naming the app is shared
                            // instead.
                            if (song.length() == 0) {
                                song = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeAccent));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", song);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                1).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);

                    }
                }
                break;
            }

            // Download, then play when the download completes
            case 11: {
                AudioItem audioItem = playlist != null ?
                        playlist.getItem(position) : null;
                // Only cacheable items that are not live streams can be downloaded.
                if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {

                    // Builds the PLAY intent the cache service fires once the download is done. It
                    // carries the index, playlist id, manager prefix, optional title and a nested
                    // intent to reload the saved playlist first. Each PendingIntent gets a fresh
                    // request code so an earlier one with different extras is not reused.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackName = audioItem.title;
                    Intent loadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                            null, this, AudioService.class);
                    loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                            position);
                    loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
                            0);

                    if (currentPlaylist != null) {
                        loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio545207_PlaylistManager.getActionPrefix());
                    if (trackName != null && trackName.isEmpty() == false) {
                        loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
                                trackName);
                    }

                    Intent playlistLoadIntent = Audio545207_PlaylistManager.createLoadIntent(this,
                            "Audio545207_playlist.json");
                    loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                    // Handed to the cache service so it can start playback after downloading
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent carries the same autoplay intent to the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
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
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Download
            case 12: {
                AudioItem audioItem = playlist != null ?
                        playlist.getItem(position) : null;
                // Same checks as download-and-play, but nothing plays when the download ends.
                if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
                break;
            }

            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service. No intent is sent as a fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Play
            case 14:
            // Both groups play the row through playTrack.
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause the selected track if it is the current one
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedTrackCurrentTrack =
                            isCurrentPlaylistPlaying && playlist.isCurrentIndex(position);

                    // Pause is sent only when the tapped row is the current track of this list in
                    // the service. Rows of other lists are ignored.
                    if (isSelectedTrackCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Stop the selected track if it is the current one
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedTrackCurrentTrack =
                            isCurrentPlaylistPlaying && playlist.isCurrentIndex(position);

                    if (isSelectedTrackCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Rewind the selected track to the start
            case 18: {
                // Rewinds the tapped row. The current track seeks to 0 in the service, and any
                // track's stored cache position resets to 0 when the cache service is bound. The
                // rows redraw only if one of those happened.
                int handled = 0;

                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedTrackCurrentTrack =
                            isCurrentPlaylistPlaying && playlist.isCurrentIndex(position);

                    if (isSelectedTrackCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }

                        handled = 1;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        handled = 1;
                    }

                    if (handled != 0) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete from cache
            case 19: {
                AudioItem audioItem = playlist != null ?
                        playlist.getItem(position) : null;
                // Deleting falls back to a DELETE intent when the cache service is not bound.
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Builds the screen, restores saved dialog and refresh state, reads the launch extras, then
     * picks how to get the playlist. A non-expandable list is built from resources at once. An
     * expandable one is loaded in the background, and while the manager is already busy the screen
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545207_activity_title);


        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeAccent == -1) {
            themeAccent = AppInfo.getAppNameResId(this);
        }

        boolean restoringInstance = false;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUrl = bundle.getString("LastBad7Html");

            pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time marks a restored instance. That, or a showing info
            // dialog, forces a playlist reload with max age 0.
            restoringInstance = pendingInfoItem != null;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // An animation owed at save time is restored so onCreateOptionsMenu can start it.
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh start, so recreating the activity does
            // not play the track again.
            if (bundle == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }


        // Example: a fresh launch from the launcher gives true, and a launch with
        // "fromNotification" set or any restored instance gives false.
        autoPlayPending = bundle == null && fromNotification == false;

        // When the manager is idle, this screen starts the work itself. When it is busy, the
        // running load or expand will broadcast its result.
        if (Audio545207_PlaylistManager.isLoadingOrExpanding(this) == false) {

            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio545207_track_types,
                            R.array.Audio545207_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Uses max age 0 when info was showing or being fetched, and otherwise one day.
                loadPlaylist((showingTrackInfo || restoringInstance) ?
                        0 : TimeUnit.DAYS.toMillis(1));
            } else {
                // A list that cannot be expanded is built right away from the four resource
                // arrays, with the stored modes, and bound to the list view.
                Playlist.PlaylistBuilder playlistExpander =
                        new Playlist.PlaylistBuilder(this);
                playlistExpander.name = "Audio545207/playlist_986426_855081_545207";

                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio545207_track_files,
                        R.array.Audio545207_track_titles,
                        R.array.Audio545207_track_descriptions,
                        R.array.Audio545207_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();


                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start still needs the expandable flag. A restored
            // one already read it from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio545207_track_types,
                                R.array.Audio545207_track_files);
            }

            // An expansion already running shows its animation now, or once the menu exists.
            if (Audio545207_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
        // Derives the tints from the toolbar theme. onToolbarSwatchReady may repaint them later
        // with a real color.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog built on trackInfoView, and
     * id 3 is the indeterminate progress dialog shown while info loads. Any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            default: {
                return super.onCreateDialog(dialogId);
            }

            // Track info
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                // Both the button and cancel paths clear the flag, so a dismissed
                                // dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }

            // Getting track info
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        // With no task running, the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is kept in the bar when allowed and removed when not.
     * Refresh is kept only when the list can be expanded, and any owed refresh animation starts
     * once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload takes the inflater and a flag in addition to the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops references the task or service could otherwise keep
     * alive.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items act only when a playlist exists. Shuffle items change
     * the mode but still report unhandled, so the superclass sees them too. Anything unhandled
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                savePlaylistState();
                launchExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(allTracks, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatOnce = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatOnce, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.share: {
                String endl = "";
                // The share text comes from the service when it has a track with real now-playing
                // text, and a remote track adds its uri. Without a service track it comes from
                // this list's current item, and as a last resort it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        endl = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (endl.length() > 0) {
                            endl = endl + " ";
                        }
                        endl = endl + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    endl = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                String listeningToApp = endl;
                if (endl.length() == 0) {
                    listeningToApp = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeAccent));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToApp);
                this.startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(sequential, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffle, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the info fields. The title is always shown, with a placeholder when
     * empty. Artist, album, year, statistics and description each show their heading, divider and
     * text together only when their text is non-empty, and hide all three otherwise.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // Title {{
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            // }}

            // Artist {{
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            // }}

            // Album {{
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            // }}

            // Year {{
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            // }}

            // Shoutcast {{
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            // }}

            // Description {{
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description is laid out.
                        // An immediate scroll would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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
            // }}
        }
    }


    /**
     * Runs on every showDialog. For id 2 it redraws the info views, and for id 3 it starts the
     * fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            default: {
                return;
            }

            // Track info
            case 2: {
                refreshTrackInfoViews();
                break;
            }

            // Getting track info
            case 3: {
                // Chooses how to load the info: a stream query for live streams whose uri is new,
                // the asset descriptor for assets, and a file read otherwise. Every path ends in
                // the info dialog.
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is queried only when its uri did not fail last time.
                        // Otherwise empty metadata goes straight to the info dialog.
                        if (isNewHtml(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new TrackDownloadListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = audioItem;
                        MetadataTask.InfoCallback loadListener = new TrackInfoLoadedCallback(this, audioItem);
                        // Assets are read through an asset file descriptor, and the playlist
                        // folder is prefixed when set. Example: folder "music" and uri "a.mp3"
                        // open "music/a.mp3".
                        if (audioItem.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        "".equals(folder) == false) {
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If opening the asset fails, the request is cleared and
                                // TrackInfoFallbackRunnable is posted to the handler instead.
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read from their uri by
                            // StreamInfoTask with the same callback.
                            StreamInfoTask fileInfoTask = new StreamInfoTask(loadListener);
                            trackInfoTask = fileInfoTask;

                            fileInfoTask.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on the next loop rather
                    // than left open, and the user is told.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu is shown. An
     * unexpected repeat mode falls to the default case and checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleMode =
                        submenu.findItem(
                                (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Codes 1 to 3 come from saveWithPermission. If the grant succeeded, the sound is set for
     * pendingTrackIndex with type 1, 2 or 4. The pending values are cleared on every result,
     * including denials and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 4);
                }
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Returning from the background refreshes expandable lists only. A manager status of EXPANDED
     * runs the expansion again, and SAVED reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == false) {
            return;
        }

        AdHelper.refresh();

        PlaylistStatus status = Audio545207_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            launchExpandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
            loadPlaylist(maxAgeMillis);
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

    /**
     * Saves the info dialog state, the pending fetch and the refresh flags that onCreate reads
     * back. The scroll is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // When the dialog is not showing, no scroll is written, and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service if neither bound nor binding, registers the three receivers once each, and
     * refreshes the controls. onStop reverses the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // The player type is read on every start, so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);


        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding also creates the service if needed.
            bindService(intent, this.audioServiceConnection, 1);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, so it usually draws the idle state first.
        // onServiceConnected refreshes again.
        refreshPlayerControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then stops
     * background work, unbinds, unregisters all receivers, drops cached views so the next start
     * finds them again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio545207_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while binding is still in progress is covered too, so no connection leaks when
        // the screen stops before the callback.
        if (serviceBinding || serviceBound) {
            unbindService(this.audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * A color of -1 means no toolbar color, so the controls' background stays as it is. The tint
     * is applied either way, and -1 there makes applyTheme derive it.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(tint);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    private Runnable progressUpdater;

    private BlinkTimer blinkTask;

    /**
     * Follows the playback service's broadcasts, but only while the service holds this screen's
     * list. It updates the title, buttons, blink, seek bar and row highlights.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false) {}
            else {
                if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                            intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                    intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a state name that is not a constant.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    switch (playerState) {
                        default: {

                        }
                        break;

                        // Preparing shows pause, resets progress and time, and takes the title
                        // from the service.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Stopped clears the title only if it showed something other than
                            // no_track, so an idle screen keeps its no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            refreshPlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }

                        // Paused swaps to the play button and starts the blinking time, while
                        // Playing and Preparing stop the blink.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                                break;
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after each state change so the current row shows its new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    // Empty now-playing text shows no_track. Non-empty text becomes "" while the
                    // service is stopped and the title still shows something, keeping a stopped
                    // title cleared.
                    if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        else {
                            if (audioService != null) {
                                AudioService.PlayerState playerState = audioService.getState();
                                if (playerState == AudioService.PlayerState.Stopped &&
                                        statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {

                        } else {
                            // An error message from the service replaces the title. A missing
                            // message leaves it unchanged.
                            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current list
     * with the stored modes, sync it to the service and rebind the rows. NOT_LOADED falls back to
     * expanding from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list. It is
                // true when the service has no list or holds the old version of this one, and that
                // service is then given the new list below.
                boolean onInterval = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio545207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (onInterval) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();

                    // A paused service on this list restarts the blinking time after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved list could be loaded, so it is rebuilt from the resource arrays.
                    launchExpandPlaylist();
                } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean onInterval = audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio545207_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncAudioService(playlist);

                        refreshPlaylistAdapter();

                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (onInterval) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // The animation stops even if the manager returned no list.
                    stopRefreshAnimation();
                } else {
                    if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                    } else {
                        if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545207.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                            if (statusText != null) {
                                // valueOf throws for an unknown status name. Only ERROR_EXPANDING
                                // changes anything, by stopping the animation.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                                switch (status) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        stopRefreshAnimation();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Matches the cache service's records to the files on storage and to the playback state, off
     * the UI thread. It returns whether any record changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field is reached through this reference from the worker thread, so it must be set
         * before execute.
         */
        Audio545207 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, not once per item.
                boolean storageReady = DeviceStatus.isStorageMounted();
                boolean connected = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in so no row
                    // here is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Reconcile the cache record with the file on storage
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is gone, or whose
                                    // storage is unavailable, loses its downloaded flag.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists, and otherwise goes back to NONE.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while the network is up, and
                                // only if cacheable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // Example: a queued live stream stays queued because it can
                                    // never be cached.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record on any track other than the
                                    // service's current one here becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: streaming, playing
                            // or paused. If the service is none of those, the record is left
                            // alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flag and file checks run.
                    // Play states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when the run finished without cancellation and changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            final Boolean b = (Boolean)o;
            if (!this.isCancelled() && b && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Callback for live stream info queries, holding the item that was asked about.
     */
    final class TrackDownloadListener
      implements MetadataTask.InfoCallback
    {
      private final Audio545207 activity;
      private final AudioItem item;

      TrackDownloadListener(Audio545207 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
        // A failed request is reported as error -1, so the stream is not asked again; a cancelled
        // one shows nothing.
        if (resultCode == MetadataTask.ResultCode.ERROR) {
          onError(this.item.uri, -1);
        }
        // Any result that was not cancelled, failures included, is passed to showTrackInfo, which
        // handles missing data.
        if (resultCode != MetadataTask.ResultCode.CANCELED) {
          this.activity.showTrackInfo(this.item, result);
        }
      }

      public final void onError(String resourceUrl, int code) {
        // only the codes -3 and -1 remember the failing url
        switch (code) {
        case -3:
        case -1:
            this.activity.lastBadUrl = resourceUrl;
            break;
        default:
          break;
        }
      }
    }

    /**
     * Callback for asset and file info tasks. It removes the progress dialog, fills the info
     * fields from the playlist item, and shows dialog 2.
     */
    final class TrackInfoLoadedCallback
      implements MetadataTask.InfoCallback
    {
      private final Audio545207 activity;
      private final AudioItem item;

      TrackInfoLoadedCallback(Audio545207 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read shows
        // its playlist entry's own.
        if (resultCode == MetadataTask.ResultCode.CANCELED) {
          return;
        }
        // A non-null metadata object counts as a read, and the item's own artist, album and year
        // are shown. A null one clears them.
        AudioItem trackInfo = metadata != null ? this.item : null;
        this.activity.removeDialog(3);
        this.activity.hideTrackProgress();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
          this.activity.trackInfoArtist = trackInfo.artist;
          this.activity.trackInfoAlbum = trackInfo.album;
          this.activity.trackInfoYear = trackInfo.year;
        } else {
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed here and again by onPrepareDialog(2) when the dialog is shown.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfo();
        this.activity.showDialog(2);
      }
    }

    /**
     * Posted when onPrepareDialog(3) finds no pending item. It removes the progress dialog and
     * shows a long toast.
     */
    final class TrackInfoErrorRunnable
      implements Runnable
    {
      private final Audio545207 activity;

      TrackInfoErrorRunnable(Audio545207 activity)
      {
        this.activity = activity;
      }

      @Override
      public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
