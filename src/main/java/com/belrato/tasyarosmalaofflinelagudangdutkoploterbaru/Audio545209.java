/*
 * Runs a screen that lists one playlist of tracks and drives playback through AudioService, with
 * play, pause, previous and next buttons, a seek bar, shuffle and repeat indicators, and a context
 * menu on each row for sound settings, sharing, track info and cache actions. The activity binds
 * to the service in onStart and unbinds in onStop. Commands go to the service as intents through
 * startService, and state comes back as local broadcasts handled by AudioServiceReceiver. The
 * playlist is either built at once from resource arrays or loaded and expanded by a separate
 * playlist manager service, whose broadcasts PlaylistManagerReceiver merges with whatever list the
 * audio service already holds. Most decisions depend on isPlayingPlaylist, which checks that the
 * service's list is the same playlist as the activity's own. Shuffle and repeat modes are stored
 * in shared preferences and copied into both the local list and the service's list.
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
import com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioService.PlayerState;

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener; refreshList passes this for both when it builds the TrackListAdapter, so row taps
 * arrive in onTrackClick and row menus in onCreateTrackMenu.
 */
public class Audio545209 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Each category value is also the context menu group id set in onCreateTrackMenu. For the
     * three sound types it is also the permission request code passed to requestPermissions, so
     * onRequestPermissionsResult can map the code straight back to a sound type. With Menu.FIRST
     * equal to 1 the values are 1, 2, 3, 4 and 6. They must stay distinct from each other and from
     * the literal group ids 11 to 19 handled in onContextItemSelected.
     */
    private static final int TYPE_CATEGORY_RINGTONE = Menu.FIRST;
    private static final int TYPE_CATEGORY_NOTIFICATION = Menu.FIRST + 1;
    private static final int TYPE_CATEGORY_ALARM = Menu.FIRST + 2;
    private static final int TYPE_CATEGORY_SHARE = Menu.FIRST + 3;
    private static final int TYPE_CATEGORY_TRACK_INFO = Menu.FIRST + 5;
    /**
     * Managed dialog id for the track info box. onCreateDialog inflates it, and onPrepareDialog
     * refills it from the track info fields on each showDialog. The literal id 3 names the
     * separate progress dialog shown while a lookup runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean retainState = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * use here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private MenuItem refreshItem; // not set unless refresh action appears
    /**
     * showRefreshSpinner sets this when the refresh menu item does not exist yet, and
     * onCreateOptionsMenu calls showRefreshSpinner again once the item has been found. It is also
     * carried across recreation through the saved state.
     */
    private boolean startProgressWhenReady; // show the action
    private boolean needRefreshAction; // refresh action can appear
    /**
     * The activity's own playlist. It is replaced wholesale on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and onServiceConnected can swap in the service's instance so that both
     * sides share one object.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays hold entries that the playlist manager must expand. It decides
     * whether onCreate loads asynchronously, whether onStop saves and whether onRestart reloads,
     * and it is restored from saved state when the manager is already busy.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
     * after the first auto-play attempt in either onServiceConnected or refreshList, so track 0 is
     * started at most once per launch.
     */
    private boolean startPlayback;
    private boolean retainingConfig;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * against the no_track string use it to decide whether the shown title may be overwritten or
     * cleared.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means unset; onCreate replaces it with the value AppInfo.getAppNameResId
     * returns, and the share paths pass it back to AppInfo.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog looks up its
     * sections, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Category and row index of a sound request that is waiting for a permission answer, with -1
     * meaning none. Every exit of the permission flow (refusal, cancel, result or completion)
     * resets both fields to -1.
     */
    private int permRequestCode = -1;
    private int permItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for buttons and time labels until applyTheme overwrites it from the toolbar
     * theme or the swatch foreground color.
     */
    private int controlColor = -536870913;
    /**
     * Starting tint for the inactive shuffle and repeat indicators; applyTheme derives the real
     * value from controlColor.
     */
    private int indicatorColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * decide between binding and simply refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so that
     * onStart and playTrack do not bind twice and onStop knows an unbind is owed.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private CacheHandle cacheBinding;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Every cache action checks it and, where it has a
     * fallback, sends an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * These four flags decide which sound and share entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built as the activity is constructed, so it posts to the main thread; lookup results and
     * dialog removals are posted through it.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Row index taken from the AutoPlayTrack intent extra on a fresh launch, with -1 meaning none.
     * Whichever of onServiceConnected or refreshList first has both a service and a playlist
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Saved scroll offset of the description area of the track info dialog; onPrepareDialog
     * restores it and onSaveInstanceState updates it.
     */
    int trackInfoScrollY;
    /**
     * Content shown by the track info dialog. The strings are filled by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's button and cancel
     * listeners clear it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved across recreation as GettingTrackInfo, and
     * showTrackInfo and the cancel path clear it.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * Restored from and saved to the instance state under LastBad7Html. differsFromLastBadHtml
     * compares a stream uri with it to decide whether a live stream lookup should run.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService. On connect it hands the activity's playlist to the service, or
     * adopts the service's copy, and then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Unwraps the service through the binder's serviceRef; the null checks that follow
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and title reflect the service before
            // any playlist is handed over.
            refreshControls();
            // A service that is paused on this playlist makes the current time blink, as the
            // Paused state broadcast does.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconcile Playlist data from the service with our Playlist and with the Adapter
            if (playlist != null && audioService != null) {
                Playlist updateList = audioService.getPlaylist();
                // A service with no list or an empty list receives the activity's playlist,
                // positioned at the start and with auto-play off, so it holds the list without
                // starting playback.
                if (updateList == null || updateList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and repoints the adapter at it, so the current index and
                    // player state shown in the rows come from one shared object. A different
                    // non-empty list in the service is left as it is.
                    if (playlist.isSamePlaylist(updateList)) {
                        playlist = updateList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updateList);
                        }
                    }
                }
                // Auto-play may start only when the service is stopped, or is paused on some other
                // playlist. For example, a service paused on this same list keeps its paused
                // session, and a playing service is never interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent takes precedence over the start-at-track-0
                // request. Both are cleared whether or not playback started, so a later reconnect
                // does not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else {
                    if (startPlayback) {
                        if (canAutoPlay) playTrack(0);
                        startPlayback = false;
                    }
                }
            }
            // Indicators are read back from preferences rather than from the service, since
            // preferences are where setShuffleMode and setRepeatMode persist the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, and onStart binds again
            // when it sees serviceBound and bindRequested both false.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected it points the service at a shared cache file
     * and at a cache file specific to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545209_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Blink tick for the current-time label while playback is paused. Each run flips blinkOn and
     * sets visibility from its old value, and stopBlinking stops the timer and forces the label
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkOn ? TextView.VISIBLE : TextView.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    /**
     * Polls the service position about once a second while playing. It reposts itself only when
     * isPlaying is true, so polling ends by itself on pause or stop. refreshControls posts the
     * first tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position; the bar is handed -1, which
                // SeekBar clamps to its minimum, and the label shows 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private static String getEventName() {
        // Returns "audio_event": the literal "Audio_event" lowercased.
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Builds the share text for a track. With a title it gives title, then the non-empty artist,
     * album and year in parentheses joined by commas, then the uri for remote items. Without a
     * title it gives the bare uri. For example, title "Song", artist "A", no album and year "2001"
     * gives "Song (A, 2001)". The result is wrapped in the listening_to string, and a null item
     * wraps an empty subject.
     */
    private String describeTrack(AudioItem audioItem) {
        String subject = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    subject = audioItem.uri;
                }
            } else {
                subject = audioItem.title;
                boolean displayArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean displayAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean displayYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (displayArtist || displayAlbum || displayYear) {
                    subject += " (";
                    if (displayArtist) {
                        subject += audioItem.artist;
                        if (displayAlbum) {
                            subject += ", " + audioItem.album;
                        }
                        if (displayYear) {
                            subject += ", " + audioItem.year;
                        }
                    } else {
                        if (displayAlbum) {
                            subject += audioItem.album;
                            if (displayYear) {
                                subject += ", " + audioItem.year;
                            }
                        } else {
                            if (displayYear) {
                                subject += audioItem.year;
                            }
                        }
                    }
                    subject += ")";
                }
                // The uri is appended only on the titled path; an untitled item already uses its
                // uri as the subject.
                if (audioItem.isRemote()) {
                    subject = (subject.length() > 0 ? subject + " " : subject) + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, subject);
    }

    /**
     * Starts or completes a sound assignment for a row. It records the request first, so the
     * permission answer can find it. Without storage permission it either shows the rationale
     * dialog or asks the system directly, with the category as request code. With permission it
     * maps the category to a RingtoneManager type, calls setSound and clears the record.
     */
    private void requestSetSound(int type, int index) {
        permRequestCode = type;
        permItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Asks with permRequestCode, which still holds the category, so
                                // onRequestPermissionsResult receives that category as its request
                                // code.
                                ActivityCompat.requestPermissions(Audio545209.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permRequestCode = -1;
                                permItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permItemIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequestCode);
            }
        } else {
            // Categories other than the three sound types fall through with no action, and the
            // pending record is still cleared.
            switch (type) {
                case TYPE_CATEGORY_RINGTONE:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_CATEGORY_NOTIFICATION:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_CATEGORY_ALARM:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permRequestCode = -1;
            permItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist saved in Audio545209_playlist.json,
     * passing the age limit in milliseconds as an extra. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the receiver responds to the second with
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.LOAD", null,
                Audio545209.this, Audio545209_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545209_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Finishes a lookup and shows the info dialog. The task and pending track are cleared at once,
     * so saved state no longer records a lookup, and the dialog work is posted to the handler so
     * it runs on the main thread after the caller returns. onPrepareDialog calls this directly
     * with TrackMetadata.empty() when a lookup is skipped.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingTrack = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Drops the progress dialog before the info dialog is shown.
                removeDialog(3);
                String shoutcastInfo = "";
                // Comparing with TrackMetadata.empty() by reference identifies the "no result" case
                // that onPrepareDialog passes in directly.
                if (result != null && result != TrackMetadata.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (result.getStreamTitle().length() > 0) {
                        // The stream title goes below the track title after a blank line, formed
                        // by two line separators.
                        trackTitle = item.title + newLine + newLine + result.getStreamTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    // Listener counts and bitrate come from the stream metadata. status 0 reads as
                    // offline and any other value as online.
                    int listeners = result.currentListeners;
                    int listenerLimit = result.uniqueListeners;
                    int peaklisteners = result.peakListeners;
                    int maxListeners = result.maxListeners;
                    shoutcastInfo = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    shoutcastInfo += newLine;
                    shoutcastInfo += getString(R.string.metadata_current_listeners, listeners, listenerLimit);
                    shoutcastInfo += newLine;
                    shoutcastInfo += getString(R.string.metadata_peak_listeners, peaklisteners);
                    shoutcastInfo += newLine;
                    shoutcastInfo += getString(R.string.metadata_max_listeners, maxListeners);
                    shoutcastInfo += newLine;
                    shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackTitle = item.title;
                }
                trackShoutcast = shoutcastInfo;
                // Artist, album and year are blanked on every lookup, so onPrepareDialog hides
                // those sections; only the title, the stream status text and the description can
                // appear.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                // Show the dialog
                showingTrackInfo = true;
                // showDialog triggers onPrepareDialog, which copies the fields set above into
                // trackInfoView.
                showDialog(TRACK_INFO_DIALOG);
                differsFromLastBadHtml(item.uri);
            }
        });
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active controlColor. SEQUENTIAL and
     * any other mode reset the shuffle icon and tint it with the inactive indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = controlColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then to the
     * indicator, preferences and an optional toast. The service list is shuffled only when its
     * order differs from the just-shuffled local list; when both fields hold the same object, as
     * after onServiceConnected adopts the service's list, this avoids shuffling it twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set shuffle mode in the playlist and in the service's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null) {
                    needsShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Set shuffle mode in the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name, the form getShuffleMode parses back with valueOf; commit
                // writes synchronously.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with controlColor and differ in icon. OFF and any other
     * mode show the plain repeat icon in indicatorColor. In the ALL_TRACKS branch the later SRC_IN
     * filter replaces the colorPrimary filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = indicatorColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode straight to the service and to the local playlist, then updates the
     * indicator and stores the enum name under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set repeat mode in the service and in the playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Set repeat mode in the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows a dialog with the message and listeners. Each caller's click listener
     * switches on the button id it receives and treats anything other than BUTTON_POSITIVE as a
     * refusal, while the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(okClickListener)
                .b(okClickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Shows pause instead of play only when the service is playing and the list it is playing is
     * this activity's. Playback of another list therefore still shows play here. Both buttons are
     * looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Switch the play/pause buttons
        boolean show = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A null uri yields false, which
     * onPrepareDialog treats as "skip the lookup and show an empty result".
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * Asks the user to grant write-settings access before a sound can be assigned. Positive opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there. Any other choice, or a cancel, drops the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        permRequestCode = type;
        permItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permRequestCode = -1;
                        permItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                permItemIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Null or empty text is ignored. Otherwise the single cached Toast is created on first use
     * with a short duration, then given the text and shown.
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
     * Sets the control and indicator colors and tints the player views. An argument of -1 takes
     * the primary color of the toolbar theme, and if that theme attribute resolves to 0
     * controlColor keeps its old value. Any other argument is used directly. The indicator color
     * is the theme's inactive variant of controlColor, or controlColor itself when there is no
     * theme. Called from onCreate with -1 and from onToolbarSwatchReady with the swatch's
     * foreground color.
     */
    private void applyTheme(int argbColor) {
        if (argbColor == -1) {
            // use default
            int themeBaseAttr = R.attr.toolbar_theme;
            int baseResId = ThemeUtils.getAttrResourceId(this, themeBaseAttr);
            if (baseResId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, baseResId));
            }
        } else {
            controlColor = argbColor;
        }

        int indicatorDefaultColor = controlColor;

        int themeBaseAttr = R.attr.toolbar_theme;
        int baseResId = ThemeUtils.getAttrResourceId(this, themeBaseAttr);
        if (baseResId != 0) {
            indicatorDefaultColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, baseResId), controlColor);
        }
        indicatorColor = indicatorDefaultColor;

        // Set button colors and text
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Hands one playlist row to SetRingtoneService as a ringtone, notification or alarm sound. The
     * checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and, for ringtones only, a cellular radio present. Each failure shows its
     * own long toast and returns. The service receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone radio; hasCellularRadio also answers true when there is no
        // TelephonyManager, so only a reported PHONE_TYPE_NONE blocks here.
        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the total-time view up once and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a row through the service. It marks the row current in the local playlist, takes the
     * item from the adapter and, only if both the item and the service exist, gives the service
     * the playlist and sends a play intent carrying TRACK_INDEX. Without a bound service it binds
     * with the same intent; otherwise it refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set unconditionally in onCreate before any path that reaches here, so it
        // is dereferenced without a check.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes refreshControls fetch the service's
                // now-playing text again instead of keeping the old title.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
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

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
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
     * statusText is recorded even when the view is missing, so later no_track comparisons and the
     * saved state see the intended text.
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

    // PlaylistManager related methods ---------------------------------------------------------------------------------

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist. A skeleton playlist carrying the name,
        // source, current shuffle and repeat modes and this class as owner is placed in the
        // manager's current slot, and the intent passes the four resource array ids, the save file
        // name and a request to save after expanding. The refresh spinner runs until
        // PLAYLIST_EXPANDED or an expanding error arrives.
        final Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545209_PlaylistManager.class);
        Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
        pe.name = "Audio545209/playlist_986426_855081_545209";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio545209_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545209_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545209_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545209_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545209_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545209_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist and performs any pending auto-play. The adapter is created on the
     * first call and re-pointed at the new playlist afterwards. The scroll position saved under
     * listIndex in the activity's private preferences is restored. Auto-play here follows the same
     * stopped-or-paused-elsewhere rule as onServiceConnected, but only when the service is already
     * connected; otherwise the connection callback does it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio545209));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the file private to this activity, separate from the mode file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start playing if needed
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean keepSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !keepSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (startPlayback) {
                        boolean keepSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !keepSame)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }
                // Reached after either auto-play branch, so the one-shot launch request is
                // consumed even when the service was busy and nothing started.
                startPlayback = false;
            }
        }
    }

    // Methods for shared preferences ----------------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored repeat mode, defaulting to OFF when no value was stored. A stored name
        // that is not a constant makes valueOf throw IllegalArgumentException. The fallbacks to
        // the playlist, then the service, then OFF run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode for shuffle: key PLAYLIST_MODE, default SEQUENTIAL, falling
     * back to the playlist, then the service, when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545209_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as parent, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Preferences for shuffle and repeat modes, opened under a fixed file name rather than this
     * activity's own preference file, so any code opening the same name reads the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Records the first fully visible row, falling back to 0 when none is fully visible. When a
     * playlist exists it also records the player state name and current index. Nothing is written
     * if the layout manager does not exist yet.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The central test used by the controls, the seek listener and AudioServiceReceiver: true only
     * when a service is connected and holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 (M) onward, changing system sounds needs the user-granted write-settings access
     * checked by Settings.System.canWrite; earlier versions grant it with the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists the
     * request is parked in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any parked request, so a later menu
     * creation does not show it again.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player controls in line with the service. The seek bar is looked up afresh on
     * each call because onStop clears the field. If the service is not playing this list,
     * everything is reset to an idle display and the rows are redrawn. Otherwise the method syncs
     * the bar maximum, title, position and duration, starts position polling when playing,
     * installs the seek listener and sets the play and pause buttons.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            String title = null;
            // The service's now-playing text replaces the title only when the view is not cached
            // yet, nothing has been shown, or the screen still shows no_track, so a title set by a
            // broadcast is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(formatTime(seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // The variable is reused for the duration; -1 again means unknown and shows 0:00.
            seekPos = audioService.getDuration();
            if (seekPos != -1) {
                setTotalTime(formatTime(seekPos));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags act. The service seeks only when it is playing this list, but the time
        // label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                if (user && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Places the current playlist in the manager's static slot and asks it to save to
     * Audio545209_playlist.json; the manager later answers with PLAYLIST_SAVED or an ERROR
     * broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.action.SAVE",
                null, this, Audio545209_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545209_playlist.json");
        Audio545209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been found; otherwise stops the timer and
     * leaves the label visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        // Stop blinking
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored; any other row
     * starts playing through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's context menu. Every item uses the category as its group id and the row
     * position as its item id, which is how onContextItemSelected recovers both. Track info is
     * offered only when the row has an item, and the ringtone entry additionally needs a cellular
     * radio. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TYPE_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(TYPE_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(TYPE_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(TYPE_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(TYPE_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is pending, it continues through requestSetSound, which may still
     * ask for storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permRequestCode != -1 && permItemIndex != -1) {
                    requestSetSound(permRequestCode, permItemIndex);
                }
            } else {
                permRequestCode = -1;
                permItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop are forwarded to the service, prev and next
     * move within the list, and the indicators change the modes. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts at the local current
                // index, or 0 without a playlist; nothing happens while no service is connected.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int currentTrack = (playlist != null ? playlist.getCurrentIndex()
                        : 0);

                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves tracks itself; otherwise only the local
            // selection moves and the rows are redrawn, without starting playback. The no_playlist
            // toast appears only when there is no local list.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and any other mode: SEQUENTIAL turns shuffle on, anything
            // else turns it off, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
        }
    }

    /**
     * Acts on a row's context menu choice. The item id is the row position set in
     * onCreateTrackMenu, and -1 means the item did not come from that menu and goes to the
     * superclass. The group id selects the action. A case that breaks out without acting still
     * returns true, so only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int dataIndex = item.getItemId();
        if (dataIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        int category = item.getGroupId();

        switch (category) {
            case TYPE_CATEGORY_RINGTONE:
                if (ringtoneEnabled) {
                    // Sound assignment is a chain: write-settings access first through
                    // requestWriteSettings and onActivityResult, then storage permission through
                    // requestSetSound and onRequestPermissionsResult, and finally setSound.
                    if (canWriteSettings()) {
                        requestSetSound(TYPE_CATEGORY_RINGTONE, dataIndex);
                        return true;
                    } else {
                        requestWriteSettings(TYPE_CATEGORY_RINGTONE, dataIndex);
                        return true;
                    }
                }
                break;
            case TYPE_CATEGORY_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(TYPE_CATEGORY_NOTIFICATION,
                                dataIndex);
                        return true;
                    } else {
                        requestWriteSettings(
                                TYPE_CATEGORY_NOTIFICATION,
                                dataIndex);
                        return true;
                    }
                }
                break;
            case TYPE_CATEGORY_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(TYPE_CATEGORY_ALARM,
                                dataIndex);
                        return true;
                    } else {
                        requestWriteSettings(TYPE_CATEGORY_ALARM,
                                dataIndex);
                        return true;
                    }
                }
                break;
            case TYPE_CATEGORY_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(dataIndex);
                        if (audioItem != null) {
                            // Sharing uses the same subject format as describeTrack, falling back
                            // to the app name when the subject is empty.
                            String subject = describeTrack(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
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
            case TYPE_CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(dataIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the lookup.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live row and then plays it. The play intent carries the
            // row, player type, playlist id, manager action prefix and title, plus a PendingIntent
            // that reloads the saved playlist, and is itself wrapped in a PendingIntent. A
            // connected cache service receives it directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY true carries it to AudioCacheService.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(dataIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        PendingIntent playIntent = null;
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one, and with flags 0 the earlier extras would be reused.
                        int requestId = RequestCodes.next();
                        Playlist plist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null,
                                Audio545209.this, AudioService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", dataIndex);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", plist.id);
                        }
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545209_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio545209_PlaylistManager.createLoadIntent(this, "Audio545209_playlist.json");
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        playIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                // Cache service is not running, so send a message to it via the intent
                                intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live row without playing it, directly or through a
            // DOWNLOAD intent with AUTOPLAY false when the cache service is not connected.
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(dataIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                            return true;
                        } else {
                            // Cache service is not running, so send a message to it via the intent
                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Cancels a row's download; this needs a connected cache service, with no intent
            // fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(dataIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrack(dataIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when the row is the current track of the service's playlist and that
            // playlist is this one; any other row falls through and changes nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isTrack = (isPlaylist && playlist.isCurrentIndex(dataIndex));
                    if (isTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Same current-track check as the pause case, then sends the stop action.
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isTrack = (isPlaylist && playlist.isCurrentIndex(dataIndex));
                    if (isTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets a row to its start. For the service's current track it seeks the service to 0
            // and clears the cached position; for another row it clears the cached position only
            // when the cache service is connected. The rows are redrawn only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isTrack = (isPlaylist && playlist.isCurrentIndex(dataIndex));
                    boolean causeUpdate = false;
                    if (isTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(dataIndex), 0);
                        }
                        causeUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(dataIndex), 0);
                            causeUpdate = true;
                        }
                    }
                    if (causeUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes a row's cached file, directly or through a DELETE intent to
            // AudioCacheService.
            case 19: // Delete from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(dataIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                            return true;
                        } else {
                            // The cache service isn't running, so send a message to it via the intent
                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in order: the control bar is inflated before its buttons are looked
        // up; the list is created; saved dialog and refresh state are restored; the launch intent
        // is read; the playlist is built or requested; then volume, ad, rotation and theme are
        // set.
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545209_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide the controls if the stub could not be inflated.
                stub.setVisibility(View.GONE);
            }
        }

        //----------------------------------------------------------------------------------------------------------------------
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

        //----------------------------------------------------------------------------------------------------------------------
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The item count of the list does not change the RecyclerView's own size, so it skips
        // re-measuring itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //----------------------------------------------------------------------------------------------------------------------
        if (themeColor == -1) {
            // -1 marks themeColor as unset, so it is filled only once.
            themeColor = AppInfo.getAppNameResId(this);
        }
        // Show track info
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means a lookup was in progress; it forces a fresh playlist
            // load below.
            gettingTrackInfo = (pendingTrack != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last shown title before the service connects, so the bar does not
                // fall back to no_track.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //----------------------------------------------------------------------------------------------------------------------
        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The auto-play row is taken only on a fresh launch. For example, after a rotation
            // savedInstanceState is non-null, autoPlayTrack stays -1 and the row is not restarted.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        startPlayback = (savedInstanceState == null && !fromNotification);

        //----------------------------------------------------------------------------------------------------------------------
        if (!Audio545209_PlaylistManager.isLoadingOrExpanding(Audio545209.this)) {
            // If the playlist needs to be expanded, load it asynchronously; otherwise build it here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545209_track_types, R.array.Audio545209_track_files);
            // An expandable list is loaded from the manager's saved file, accepted if no older
            // than one day (24 × 60 × 60 × 1000 = 86,400,000 ms). The limit becomes 0 when the
            // info dialog was showing or a lookup was pending before recreation.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays
                // with the stored modes and shown by refreshList; auto-play happens there or in
                // onServiceConnected.
                Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
                pe.name = "Audio545209/playlist_986426_855081_545209";
                pe = pe.fromResources(this,
                        R.array.Audio545209_track_files,
                        R.array.Audio545209_track_titles,
                        R.array.Audio545209_track_descriptions,
                        R.array.Audio545209_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent and the
            // result arrives later as a broadcast. Flags are recomputed only on a fresh start,
            // since a restored start has them from the saved state, and the spinner is shown if an
            // expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545209_track_types, R.array.Audio545209_track_files);
            }
            if (Audio545209_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        //----------------------------------------------------------------------------------------------------------------------
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        //----------------------------------------------------------------------------------------------------------------------
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the ad container; onDelayedAdLoad repeats the call.
        AdHelper.loadContentAd(this, adContainer);

        //----------------------------------------------------------------------------------------------------------------------

        // Get and store display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay is checked for null before its rotation is read.
        if (display != null) {
            rotation = display.getRotation();
        }

        //----------------------------------------------------------------------------------------------------------------------

        // bottom toolbar color
        int bgColor = -1;
        // -1 makes applyTheme use the toolbar theme's colors until onToolbarSwatchReady supplies
        // real ones.
        applyTheme(bgColor);
    }

    /**
     * Creates the two managed dialogs. TRACK_INFO_DIALOG wraps the inflated audio_track_info view,
     * and 3 is an indeterminate progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // its children.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by its button or by cancel clears
                                // showingTrackInfo, so it is not treated as open after recreation.
                                Audio545209.this.showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio545209.this.showingTrackInfo = false;
                            }
                        })
                        .b();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a new one; with no task running the
                // cancel does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed according to
     * showShareAction. The refresh item is kept, and any parked spinner request replayed, only
     * when the list needs a refresh action.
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

        // Save a reference to the refresh action, so we can show/hide the spinner
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled, so its callback does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set isBuiltInItem are consumed here; the rest go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isBuiltInItem = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isBuiltInItem = true;
                break;
            case R.id.refresh:
                // Scroll position is saved before expanding, so refreshList can restore it when
                // the expanded list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isBuiltInItem = true;
                break;
            case R.id.share: {
                String subject = "";
                // With a loaded service track, sharing uses the service's now-playing text (unless
                // it is no_track) plus the uri for remote items. Without one it describes the
                // local playlist's selected track. The app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else {
                    // If a track is selected, use info for the selected track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        subject = describeTrack(audioItem);
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(share);
                isBuiltInItem = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat choices apply only when a playlist exists; without one the item goes on
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isBuiltInItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isBuiltInItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isBuiltInItem = true;
                }
                break;
            // Stop is consumed even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                isBuiltInItem = true;
                break;
        }
        if (!isBuiltInItem) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog before it appears. For track info, each of the artist, album, year,
     * stream status and description sections shows its heading, line and text when its field is
     * non-empty and hides all three otherwise. For id 3 it starts the metadata lookup for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if (trackTitle == null || trackTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has been laid
                                // out, when the scroll view can reach the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                return;
            case 3:
                // Id 3 begins a lookup for the row chosen in onContextItemSelected.
                final AudioItem item = pendingTrack;
                if (item == null) {
                    // Nothing to look up, so dismiss the progress dialog.
                    if (handler != null) {
                        // With nothing to look up the progress dialog is removed, posted so it
                        // runs after showDialog has finished.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    // If the HTML hasn't changed from the last bad result, don't try again.
                    if (!differsFromLastBadHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Live stream, so try to get shoutcast metadata.
                    pendingTrack = item;
                    final MetadataTask.InfoCallback coverLoadListener = new MetadataTask.InfoCallback() {
                        @Override
                        public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
                            // Cancelled lookups are dropped, since the cancel listener has already
                            // cleaned up; any other result, even a failed one, opens the info
                            // dialog.
                            if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                showTrackInfo(item, result);
                            }
                        }
                    };

                    // Live streams are queried by uri with StreamInfoTask2; the task is kept in
                    // infoTask so it can be cancelled.
                    StreamInfoTask2 task = new StreamInfoTask2(coverLoadListener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    // Not a live stream, so check its tag info
                    pendingTrack = item;
                    final MetadataTask.InfoCallback coverLoadListener = new MetadataTask.InfoCallback() {
                        @Override
                        public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
                            if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                showTrackInfo(item, result);
                            }
                        }
                    };

                    // Bundled assets are read through a file descriptor with AssetInfoTask; any
                    // other non-live item is queried by uri with StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(coverLoadListener);
                        infoTask = task;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // info dialog is shown with an empty result after the progress dialog
                            // is removed.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(coverLoadListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; repeat modes other than ALL_TRACKS and ONE_TRACK check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make a choice in the Shuffle mode menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Make a choice in the Repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound category from requestSetSound. When the first result is a
     * grant, the remembered row is set as that sound. In every case the pending request is then
     * cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TYPE_CATEGORY_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_CATEGORY_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_CATEGORY_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permRequestCode = -1;
        permItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For an expandable list, coming back to the screen refreshes the ad and syncs again with
        // the manager's recorded status: EXPANDED triggers a new expansion, SAVED triggers a load
        // with the one-day limit, and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio545209_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAgeMillisecs = 24 * 60 * 60 * 1000; // 1 day
                    requestPlaylistLoad(maxAgeMillisecs);
                }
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog, lookup and refresh state under the keys onCreate reads back.
        super.onSaveInstanceState(outState);

        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Each start reads the player type, binds to AudioService once with a START intent unless a
     * bind is already pending, registers the three local broadcast receivers if they are not
     * already registered, and refreshes the controls. onStop undoes the binding and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked because a bind that is still pending has bindRequested set but
        // serviceBound still false.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Stopping saves an expandable playlist unless the manager is already saving or expanding,
     * cancels any cache sync, unbinds from the service and unregisters the receivers. It clears
     * the cached title and seek views so the next start looks them up again, and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Audio545209_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (bindRequested || serviceBound) {
            // Unbinding is needed whenever bindService was called, even if the connection never
            // arrived, since the binding stays registered until it is released.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A swatch color other than -1 becomes the control bar background, and the foreground color is
     * passed to applyTheme, where -1 again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the audio service's local broadcasts and updates the controls. Every broadcast is
     * ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                // The state name must match a PlayerState constant, or valueOf throws
                // IllegalArgumentException.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Pausing starts the blink timer, and the Playing and Preparing states stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // After any state change the rows are redrawn so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            // Position updates move the bar and time label; they are skipped until the seek bar
            // has been found.
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                }
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // is blanked, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text when the service is stopped
                    if (audioService != null) {
                        if (audioService.getState() == PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title; a missing message leaves the title
            // unchanged.
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * Receives the playlist manager's results and merges a newly loaded or expanded playlist with
     * whatever list the audio service holds, keeping the service's current track selected where
     * possible.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist audioServiceSavedList = null;
                // Computed before the playlist field is replaced: true when the service holds no
                // list or holds the same playlist as the old local one, in which case the new list
                // is handed to the service again after the merge.
                boolean syncBeforeLoad = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override whatever the loaded list carried, so preferences stay
                // the source of truth for shuffle and repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updateList = Audio545209_PlaylistManager.getCurrentPlaylist();
                if (updateList == null) {
                    return;
                }
                playlist = updateList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                if (audioService != null && updateList != null) {
                    audioServiceSavedList = audioService.getPlaylist();
                }
                syncBeforeLoadIf:
                if (audioService != null && updateList != null) {
                    if (audioServiceSavedList != null) {
                        Playlist.checkState();
                        // Lists with differing contents that belong to the same playlist keep the
                        // service's track selected. If the service list's current index is -1 or
                        // points at a different item, the service's current item is looked up in
                        // the new list, first as an item and then by uri. For example, a track at
                        // index 4 that moved to index 2 is found there and selected.
                        if (!audioServiceSavedList.contentEquals(playlist)) {
                            if (!audioServiceSavedList.isSamePlaylist(updateList)) {
                                // A service playing a different playlist is left untouched; the
                                // labelled break skips the index carry-over and the setPlaylist
                                // below.
                                break syncBeforeLoadIf;
                            }
                            // Keep the service's current track selected in the new playlist.
                            int index = audioServiceSavedList.getCurrentIndex();
                            if (index == -1 ||
                                    (!AudioItem.areSame(audioServiceSavedList.getItem(index), audioService.getCurrentItem()))) {
                                AudioItem currentServiceAudioItem = audioService.getCurrentItem();
                                if (currentServiceAudioItem != null) {
                                    index = updateList.indexOf(currentServiceAudioItem);
                                    if (index == -1) {
                                        index = updateList.indexOfUri(currentServiceAudioItem.uri);
                                    }
                                } else {
                                    index = -1;
                                }
                            }
                            if (updateList.isValidIndex(index)) {
                                updateList.setCurrentIndex(index);
                            }
                        }
                        // The new list carries the service's player state, so rows show the right
                        // playing or paused mark.
                        updateList.playerState = audioService.getState();
                    }
                    audioService.setPlaylist(updateList);
                    audioService.startPosition = 0;
                }
                // The list, indicators and controls are refreshed with the merged playlist, and
                // the result is saved back through the manager.
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                savePlaylist();
                if (syncBeforeLoad) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
                refreshControls();

                // Blinking resumes only when the service is paused on this list.
                if (audioService == null || !isPlayingPlaylist()) {
                    return;
                }
                if (audioService.getState() == PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED. The expansion request already asked the manager
                // to save, so no savePlaylist follows, and the spinner is hidden even when no list
                // came back.
                Playlist audioServiceSavedList = null;
                boolean syncBeforeLoad = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updateList = Audio545209_PlaylistManager.getCurrentPlaylist();
                if (updateList != null) {
                    playlist = updateList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && updateList != null) {
                        audioServiceSavedList = audioService.getPlaylist();
                    }
                    syncBeforeExpandIf:
                    if (audioService != null && updateList != null) {
                        if (audioServiceSavedList != null) {
                            Playlist.checkState();
                            if (!audioServiceSavedList.contentEquals(playlist)) {
                                if (!audioServiceSavedList.isSamePlaylist(updateList)) {
                                    break syncBeforeExpandIf;
                                }
                                // Keep the service's current track selected in the new playlist.
                                int index = audioServiceSavedList.getCurrentIndex();
                                if (index == -1 ||
                                        (!AudioItem.areSame(audioServiceSavedList.getItem(index), audioService.getCurrentItem()))) {
                                    AudioItem currentServiceAudioItem = audioService.getCurrentItem();
                                    if (currentServiceAudioItem != null) {
                                        index = updateList.indexOf(currentServiceAudioItem);
                                        if (index == -1) {
                                            index = updateList.indexOfUri(currentServiceAudioItem.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (updateList.isValidIndex(index)) {
                                    updateList.setCurrentIndex(index);
                                }
                            }
                            updateList.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(updateList);
                        audioService.startPosition = 0;
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncBeforeLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error affects the screen, by stopping the spinner.
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the audio service's state, returning whether any record changed. activity must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545209 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The pass needs both a playlist and a connected cache service; without them it
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isDownloadAllowed = DeviceStatus.isStorageMounted();
                boolean isStreamPlayAllowed = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // list; otherwise the AudioItem.empty() sentinel stands in for it.
                    boolean shouldCheckServicePlaylistItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = (shouldCheckServicePlaylistItem) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Cancellation, as requested by onStop, is checked before each item, so a
                        // long list stops partway.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isServiceItem = audioItem.isSameTrack(serviceAudioItem);

                            // Bring cache entries in line with the local files and the service state
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // An entry marked downloaded stays so only while storage is
                                // mounted and its cache file exists. An entry whose state says
                                // DOWNLOADED but whose flag is false is flagged downloaded when
                                // the file exists, and reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    // A cached entry stays cached only if storage is currently
                                    // mounted and its local file exists. Otherwise it is marked
                                    // uncached.
                                    boolean isOfflineAllowed = isDownloadAllowed;
                                    boolean hasLocalCopy = isOfflineAllowed
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!hasLocalCopy) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isOfflineAllowed = isDownloadAllowed;
                                        boolean hasLocalCopy = isOfflineAllowed
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (hasLocalCopy) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With a network available, queued entries for cacheable, non-live
                                // items start downloading. Otherwise, PLAYING or STREAMING entries
                                // that are not the service's current item are marked STOPPED.
                                if (isStreamPlayAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Start queued downloads of remote items
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!shouldCheckServicePlaylistItem || !isServiceItem)) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set play/pause state ---------------------------------------------------------------

                            if (shouldCheckServicePlaylistItem) {
                                if (isServiceItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file checks run; queue and
                    // playback states are left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean isOfflineAllowed = isDownloadAllowed;
                                    boolean hasLocalCopy = isOfflineAllowed
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!hasLocalCopy) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isOfflineAllowed = isDownloadAllowed;
                                        boolean hasLocalCopy = isOfflineAllowed
                                                && (activity.cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (hasLocalCopy) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * The rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;
            // Refresh the list once the sync has changed something
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
