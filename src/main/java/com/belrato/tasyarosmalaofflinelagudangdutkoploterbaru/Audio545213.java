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

public class Audio545213 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {
    /**
     * Reported by getActivityTypeForAnalytics and also the base of the analytics event name below.
     */
    final static String ACTIVITY_TYPE = "Audio";
    /**
     * Lower-cased and suffixed, "Audio" becomes "audio_event".
     */
    final static String ANALYTICS_EVENT_ACTION_KEY = ACTIVITY_TYPE.toLowerCase() + "_event";
    /**
     * File name the playlist manager uses for this screen's playlist, sent with the LOAD, EXPAND
     * and SAVE requests and with the load intent embedded for auto-play.
     */
    final static String PLAYLIST_FILENAME = "Audio545213_playlist.json";
    /**
     * Name of a shared preferences file that holds only the shuffle and repeat modes. The list
     * position lives in getPreferences instead.
     */
    private final static String ACTIVITY_PREFS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";
    /**
     * Both mode keys store an enum's name(), which getSavedShuffleMode and getSavedRepeatMode read
     * back with valueOf.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    /** The array that contains the track files */
    private final static int PLAYLIST_RES_ID = R.array.Audio545213_track_files;
    /** The array that contains the track titles */
    private final static int PLAYLIST_TITLES_RES_ID = R.array.Audio545213_track_titles;
    /** The array that contains the track descriptions */
    private final static int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio545213_track_descriptions;
    /**The array that contains the track player types (STREAM, M3U, etc) */
    private final static int PLAYLIST_TYPE_RES_ID = R.array.Audio545213_track_types;
    /**
     * Ids for the legacy showDialog mechanism. DIALOG_GETTING_TRACK_INFO is a progress dialog
     * shown while a metadata task runs, and DIALOG_TRACK_INFO then shows the result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean defaultEnabled = true;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Created on the thread that builds the activity. Track info callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet looked up. onCreate resolves it once, and the share actions use it for the
     * fallback text.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** The service for playback */
    private AudioService audioService;
    /**
     * Set true only in onServiceConnected and false on disconnect or in onStop. playTrack checks
     * it to choose between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds. It lets onStart skip a
     * second bind while the first connection is still pending.
     */
    private boolean serviceBindStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    /** Local broadcasts from the services */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheWatcher;
    private View trackInfoView;
    /**
     * True on a fresh launch that did not come from a notification. The first moment both the
     * playlist and the service are ready, it triggers playing track 0 and is then cleared.
     */
    private boolean autoPlayPending;
    /** True while the activity is retained for a configuration change */
    private boolean retainedOnConfigChange;
    /** The Playlist for this app */
    private Playlist playlist;
    /** True if the playlist needs to be expanded */
    private boolean playlistExpandable;
    /**
     * The options menu's refresh item, or null until onCreateOptionsMenu has kept it. The refresh
     * animation is drawn by expanding this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * it once the item is found, and it is also kept across recreation.
     */
    private boolean refreshPending;
    /**
     * Set when the playlist is expandable. Only then does onCreateOptionsMenu keep the refresh
     * item.
     */
    private boolean needsRefresh;
    /**
     * The dialog fields below are the text shown by DIALOG_TRACK_INFO. onPrepareDialog hides any
     * section whose text is empty, and onSaveInstanceState stores them all so an open dialog is
     * rebuilt with the same content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item. It is saved as a parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /** The track Info sync task */
    MetadataTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Compared by isNewInfoUrl so that a live stream whose URL equals it skips the network lookup.
     * It is restored from and written to the saved state.
     */
    volatile String lastInfoUrl;
    /**If we should autoplay the track (or none) on current playlist */
    private int autoPlayTrack = -1;
    /**
     * Read from the podcast preferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**Seek bar for the current track */
    private SeekBar seekBar;
    /**Text above time bar, shows track title */
    private TextView titleView;
    /**Elapsed time (time played) */
    private TextView currentTimeView;
    /**The audio duration */
    private TextView totalTimeView;
    /**Shown when music might be paused */
    private ImageButton playButton;
    /**Shown when music might be playing */
    private ImageButton pauseButton;
    /**Indicates screen rotation */
    private int displayRotation = -1;
    /**The color of the player controls */
    private int iconColorLight = 0xDFFFFFFF;
    /**The color of the inactive shuffle and repeat indicators */
    private int iconColorDark = 0xDFFFFFFF;
    /**The current track title text */
    private String statusText;
    /**Initialize blink to off */
    private boolean titleBlinkVisible = false;
    /**
     * Background color of the player controls, taken from the muted toolbar swatch.
     */
    private int toolbarColor;
    /**
     * These flags gate both the creation of the context menu entries and the handling of their
     * selection. shareActionVisible decides whether the share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /** Receives playlist manager broadcasts */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Task to sync caches
     */
    private CacheSyncTask cacheSyncTask;
    /** Receives set ringtone broadcasts */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**Restore state when permission granted */
    private int pendingSoundType = -1;
    /**
     * pendingSoundType holds 1 for ringtone, 2 for notification, 3 for alarm, or -1 for none, and
     * pendingTrackIndex holds the list position. The same 1 to 3 value doubles as the storage
     * permission request code, so a permission or settings result can resume the interrupted
     * request.
     */
    private int pendingTrackIndex = -1;
    /**Connection to the playback service */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Only the bound flag is cleared here. audioService keeps its last reference until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio545213.this.serviceBound = false;
        }

        // Once bound, the UI is refreshed first so the controls reflect the service. The service
        // is then aligned with this screen's playlist, any pending auto-play runs, and the mode
        // icons are redrawn from the saved preferences.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to ServiceBinder and takes the service from its serviceRef.
            Audio545213.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio545213.this.serviceBound = true;
            updatePlayerUi();

            // A paused service on this playlist resumes the blinking elapsed time that signals a
            // pause.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
            }

            // Three cases follow. A service with no playlist, or an empty one, receives this
            // playlist with auto-play off. A service holding the same playlist is adopted, so both
            // share one instance and its current index. A service on a different playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // Without this hand-over, the play button would send a TRACK_INDEX to a service
                // that has no playlist to index into.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // this playlist is not loaded in playback service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    // this playlist is loaded in playback service
                    playlist = loadedPlaylist;
                    // Adopting the service's instance means the list adapter and later calls such
                    // as playlist.getCurrentIndex() see the track the service is on.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }

                // if we are supposed to autoplay service
                // Auto-play never interrupts running playback, matching refreshTrackList.
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may start only when playback is idle here. For example, a stopped
                // service gives true, a service paused on another playlist gives true, and a
                // service paused on this same playlist or currently playing gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService);
                // An explicit track index from the launching intent wins over the generic
                // first-track auto-play. Both flags are cleared whether or not playback started,
                // so the request is tried once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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

            // Icons follow the saved preferences rather than the service, because the preferences
            // are what the toggles write.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
    };
    /**The service for caching audio */
    private AudioCacheService audioCacheService;
    /**
     * Set on cache service connect and cleared on disconnect. audioCacheService itself stays
     * non-null after a disconnect.
     */
    private boolean cacheBound;
    /**Connection to the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On disconnect the cache watcher is dropped along with the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio545213.this.cacheBound = false;
            cacheWatcher = null;
        }

        // On connect the shared cache file and this screen's own cache file are named before any
        // other cache call can run.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio545213.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio545213.this.cacheBound = true;
            Audio545213.this.audioCacheService.setSharedCacheFile("audio_cache.dat");
            Audio545213.this.audioCacheService.setCacheFile("Audio545213_cache.dat");
        }
    };
    /**Blinks the elapsed time while paused */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick swaps the elapsed-time view between visible and invisible. titleBlinkVisible
        // records which state the next tick sets.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**Updates the seek bar and elapsed time every second while playing */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself one second later only while the service is playing. Once playback stops
        // the chain ends, and updatePlayerUi restarts it on the next Playing state.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // get real-time position stored in service
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Tied to the seek bar view, so the repost is dropped along with that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listener for seek bar changes
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Only user drags act. System-driven progress updates from progressUpdater and the
         * receivers arrive with fromUser false and are ignored.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    // The service seeks only when this playlist is the one loaded there. Dragging
                    // while another playlist plays just moves the label.
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    // Show the new position
                    setCurrentTimeText(formatTime(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Builds the share text wrapped in the listening_to string. The title gains a parenthesised
     * list of the non-empty artist, album and year, separated by commas, and remote items get
     * their URI appended. For example, title "Song" with artist "Band" and album "Hits" gives
     * "Song (Band, Hits)".
     */
    private String buildListeningText(AudioItem item) {
        String toShareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The nested branches keep the separators right for any subset. Album and year
                // with no artist give "Song (Hits, Y)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is known to be non-empty here, so a remote item always gets "title
                // uri" with one space between.
                toShareText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI alone is shared. Without either, the formatted string
                // gets an empty argument.
                if (item.uri != null && item.uri.length() > 0) {
                    toShareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, toShareText);
    }

    /**
     * Stores the request before any permission prompt, so onRequestPermissionsResult or the
     * rationale dialog can complete it or clear it later. The sound type itself is the request
     * code.
     */
    private void setSoundWithPermission(int soundFileType, int trackIndex) {
        pendingSoundType = soundFileType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the rationale should be shown, the explanation dialog comes first and only its
            // positive button leads to the system request. Negative or cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingSoundType as the request code, matched by
                                // the 1, 2 and 3 cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio545213.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType); break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundFileType);
            }
        } else {
            // Permission already held: maps the menu's 1, 2 and 3 to the RingtoneManager types.
            // Any other value does nothing, and the pending request is cleared in every case.
            switch (soundFileType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the manager a LOAD for this screen's playlist file, accepting a stored copy no older
     * than maxFileAgeMillis. The receiver below adopts a PLAYLIST_LOADED result and answers
     * PLAYLIST_NOT_LOADED by expanding the playlist.
     */
    private void startPlaylistLoad(long maxFileAgeMillis) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.LOAD", null, this, Audio545213_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch state at once, so a save during the post no longer records a fetch
     * in progress. The dialog work is posted to the handler because callers include task callbacks
     * and the catch path of onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Removes the progress dialog before showing the info dialog, so the two never
            // overlap.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";

                    // Metadata that is null, or that equals the empty() value the callers pass on
                    // failure, leaves only the item's title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // When the stream reports its own title, it is shown below the item title
                        // after a blank line.
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newline + newline + metadata.getStreamTitle() : item.title;

                        // Five lines: online or offline by status, current and unique listeners,
                        // peak, maximum and bitrate, each from a format string.
                        description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // streams, and only the metadata block and description remain.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog to display the information
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sync button shuffle mode with current mode
     * @param mode */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes reset the drawable with the dim color. SHUFFLE only
        // switches to the bright color, keeping whatever drawable the button already has.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconColorDark, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconColorDark, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, redraws the icon,
     * persists the mode and optionally shows a toast. Both playlists are updated because after a
     * playlist load they can be separate instances.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders immediately. Turning it off only changes the flag here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only if its order differs from this
            // screen's, or if this screen has none. When both are one instance, hasSameOrder holds
            // after the first shuffle, so it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // save shuffle state preferences
        SharedPreferences preferences = getModePreferences();
        // commit writes synchronously, so a getSavedShuffleMode call right after this, as in
        // onPrepareOptionsMenu, sees the new mode.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null to stay silent. The on-screen toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK are bright, and
            // OFF and unknown modes are dim.
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColorDark, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
                    break;
                // The dim and bright colors come from applyThemeColors.
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColorDark, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is pushed to the service and the local playlist separately, since either may be
     * missing. It is then drawn, persisted under REPEAT_MODE_KEY and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save repeat state preferences
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Feeds the description, the click listener twice and the cancel listener into the support
     * AlertDialog builder chain, then shows the result. Callers treat BUTTON_POSITIVE as consent
     * and any other button or a cancel as refusal.
     */
    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(description)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * screen's playlist; if the service is playing another playlist, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visibleIsPlay = !isPlaying || !isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleIsPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleIsPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private static boolean fileExists(Audio545213 activity, String path) {
        // Static and given the activity explicitly because CacheSyncTask calls it from its
        // background thread. It is false when the cache service was never bound or the path is
        // empty, and otherwise checks the file at the cache path the service maps the name to.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL that differs from lastInfoUrl, including when lastInfoUrl is null.
     */
    private boolean isNewInfoUrl(String url) {
        return (url != null && !url.equals(lastInfoUrl));
    }

    /**
     * Positions and durations from the service go through TimeFormatter, the same units the seek
     * bar uses.
     */
    private static String formatTime(int mSec) {
        return TimeFormatter.format(mSec);
    }

    /**
     * On API 23 and above, changing system sounds needs the separate write-settings grant.
     * Positive opens that system screen for this package with request code 50, and
     * onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int soundFileType, int trackIndex) {
        pendingSoundType = soundFileType;
        pendingTrackIndex = trackIndex;

        // Show alert dialog to the user saying a separate permission is needed
        // Launch the settings activity if the user prefers
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is kept and its text replaced, so rapid toggles update one toast instead of
     * queuing many.
     */
    private Toast toast = null;

    /**
     * Created lazily with an empty text and LENGTH_SHORT. Empty or null messages are ignored.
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

    /**
     * A swatch color of -1 means none was extracted, so the bright color comes from the toolbar
     * theme's primary color. The dim color is the theme's inactive variant of the bright one, or
     * equals the bright one when no toolbar theme is set.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                iconColorLight = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            iconColorLight = swatchColor;
        }

        // With no toolbar theme attribute, both colors stay equal, so inactive indicators look the
        // same as active ones.
        iconColorDark = iconColorLight;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColorDark = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), iconColorLight);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColorLight);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColorLight);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColorLight, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColorDark, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColorDark, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColorLight);
        }
    }

    /**
     * Below API 23, no runtime write-settings grant exists, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and, for ringtones, telephony present. Only when all pass does
     * SetRingtoneService receive the item, the playlist's asset folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int soundFileType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // If media isn't mounted then warn the user and return
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundFileType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range index becomes null and ends in the could-not-get-item toast rather
            // than an exception.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams have no fixed file that could be saved as a sound.
                if (item.type.isLiveStream()) {
                    // If set Ringtone/SMS can't be made with this item, then bail
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundFileType)), Toast.LENGTH_LONG).show();
                } else if (!isCellularAvailable() && soundFileType == RingtoneManager.TYPE_RINGTONE) {
                    // If phone doesn't support ringtones
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Launch the set ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", soundFileType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned, or when the phone type is anything but
        // PHONE_TYPE_NONE. A device without telephony reports false, which hides and blocks the
        // ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Looks the view up lazily and keeps it. Calls before the controls are inflated are ignored.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor to index, hands the whole playlist to the service, then asks it to
     * play that index. The start intent keeps the service running independently of the binding,
     * and binding happens only if no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a track the list cannot supply, or a missing
        // service, means nothing is sent.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // first, set the playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action string and target class are taken from the running service instance, and
            // TRACK_INDEX selects the track within the playlist just handed over.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio545213.this, audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);

            // begin playing track for the first time - this call will start the service if it is not already started
            startService(intent);

            // force regeneration of titleView
            titleView = null;

            // When a bind is already in progress, onServiceConnected refreshes the UI itself, so
            // only the bound case refreshes here.
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Looks up the elapsed-time view lazily, like setTotalTimeText.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the fixed event key built from ACTIVITY_TYPE.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_ACTION_KEY;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, so callers must pass RingtoneManager constants, not the 1 to 3 menu codes.
     */
    private String getSoundTypeName(int soundFileType) {
        String soundFileTypeName;
        switch (soundFileType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundFileTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundFileTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundFileTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundFileType);
        }
        return soundFileTypeName;
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState stores it
     * and the receivers compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Publishes an empty shell playlist with this screen's name, saved modes and owner class, then
     * asks the manager service to fill it from the four resource arrays and save the result to
     * PLAYLIST_FILENAME. The refresh animation runs until the PLAYLIST_EXPANDED broadcast, or an
     * ERROR_EXPANDING error, stops it.
     */
    private void expandPlaylist() {
        Intent playlistWorker = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545213_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545213/playlist_986426_855081_545213";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        Audio545213_PlaylistManager.setLoadedPlaylist(playlist);

        playlistWorker.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_RES_ID);
        playlistWorker.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
        playlistWorker.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
        playlistWorker.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPE_RES_ID);
        playlistWorker.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistWorker.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistWorker);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and runs any
     * pending auto-play. It is called once the playlist exists, either right away in onCreate or
     * after a manager broadcast.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and menu listener, and
        // later calls swap the playlist into it, keeping the adapter's identity.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545213));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState, and 0 is used when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play a requested track once the playlist is ready
        if (playlist != null && audioService != null) {
            // If the service is not bound yet, this block is skipped and the flags survive for
            // onServiceConnected to act on.
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only while the service is stopped, or while it is paused on a
                // different playlist. It never interrupts playback that is running.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                    // The index comes from the launching intent's AutoPlayTrack extra.
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so a busy service does not get the
                // request replayed later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // The generic auto-play starts from track 0 under the same idle-only condition.
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending, which is already false here, is left
                // as is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * MODE_PRIVATE file named by ACTIVITY_PREFS, distinct from the getPreferences store used for
     * the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // A missing key yields OFF. A stored name is converted back with valueOf.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. -1, meaning none is fully visible, is stored
            // as 0.
            int ix = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (ix == -1) {
                ix = 0;
            }

            // save list index preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", ix);
                    // Player state and current track are saved with the position only when a
                    // playlist exists.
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
     * True whenever the service holds this same playlist, whether playing, paused or stopped. Most
     * controls use it to decide if a command is meant for the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in refreshPending and replayed by
        // onCreateOptionsMenu.
        refreshPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears refreshPending even if the item was absent, so a recreated menu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is absent or on another playlist, the controls reset to an idle
            // state: disabled bar, play shown, 0:00 times, the no-track title and no blinking. The
            // list is redrawn so row states drop their playing markers.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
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
            } else {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is enabled but kept at zero.
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, in the same units as
                    // getCurrentPosition and formatTime.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or still shows the no-track
                    // text, so a newer text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet, shown as 0:00 with the bar at
                    // zero.
                    int position = audioService.getCurrentPosition();
                    String currentTime = position != -1 ? formatTime(position) : "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    // The same -1 rule applies to the duration.
                    int totalTime = audioService.getDuration();
                    String totalTimeStr = totalTime != -1 ? formatTime(totalTime) : "0:00";
                    setTotalTimeText(totalTimeStr);

                    // Starts the once-a-second progress chain only while playing. progressUpdater
                    // stops reposting by itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each refresh. It seeks only for user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.action.SAVE", null, this, Audio545213_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is placed in the manager's static slot before the SAVE request, the same
        // slot expandPlaylist fills and the receiver reads through getLoadedPlaylist.
        Audio545213_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stops only once the elapsed-time view is known, and forces it visible so a pause blink
        // never leaves the time hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Menu item ids carry the track position and group ids carry the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes them.
        if (playlist == null || (!playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is offered only when the item exists. Otherwise the header falls back
            // to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check setAsSound repeats.
        if (ringtoneMenuEnabled && isCellularAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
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
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses when opening the system
        // settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once the grant is present, the stored request resumes through
                // setSoundWithPermission, which may still ask for storage permission. Without the
                // grant, the request is dropped.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands the playlist to the service and plays the local cursor's track, or track 0
        // without a playlist. Unlike playTrack, it neither binds nor refreshes the UI, so it needs
        // an already bound service.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // ensure playlist is init'd from preferences
                audioService.setPlaylist(playlist);
                // Resets the service's start offset to 0 before the play intent.
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE 0 matches the value the bind intent in onStart sends.
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                // begin playing track for the first time - this call will start the service if it is not already started
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next are sent to the service only when it holds this playlist.
            // Otherwise only the local cursor moves and the list is redrawn, and nothing starts
            // playing.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL is passed as the reason for this cursor move.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle flips between the two modes starting from the saved one. For example,
            // SEQUENTIAL becomes SHUFFLE and shows the shuffle-on toast.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            shuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, shuffleMode == Playlist.ShuffleMode.SHUFFLE ?
                    getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position set in onCreateTrackMenu.
        int position = item.getItemId();
        // -1 means the menu item carries no position and goes straight to the superclass.
        if (position != -1) {
            Intent intent;
            // Groups 1 to 4 and 6 come from onCreateTrackMenu. The other group numbers are handled
            // here as well. Every listed group that breaks out of the switch still reaches the
            // return true below, and only unknown groups reach the superclass.
            switch (item.getGroupId()) {
                case 1:
                    // Each sound entry checks the write-settings grant first and asks for it if
                    // missing. Otherwise it continues with the storage permission path.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String listeningToString = buildListeningText(item1);

                                // The share text falls back to the app name when the built text is
                                // empty.
                                String listeningTo = listeningToString.length() == 0 ?
                                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : listeningToString;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                // 16 pauses and 17 stops, and each acts only when the position is the service's
                // current track on this same playlist.
                case 16:
                    if (audioService != null) {
                        // if position is current playlist
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // The start offset is zeroed and auto-play switched off before the
                            // pause intent is sent.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {

                        // if position is current playlist
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // 18 rewinds a track to its start. The current track is also sought to 0 in the
                // service, and in every case with a cache service the cached resume position for
                // that URI is reset to 0 so later playback starts from the beginning.
                case 18:
                    boolean forceRebind = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            // also reset cached item position
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            forceRebind = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                forceRebind = true;
                            }
                        }

                        // The list is redrawn so the row shows the cleared position.
                        if (forceRebind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // 6 opens track info. Setting pendingTrackInfoItem before showDialog matters,
                // because onPrepareDialog for the progress dialog reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistTrackItem = playlist.getItem(position);
                        if (playlistTrackItem != null) {
                            playlistTrackItem.type.isLiveStream();

                            pendingTrackInfoItem = playlistTrackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // 11 downloads a cacheable, non-live track and plays it when the download
                // completes, by giving the cache service a PendingIntent for a PLAY request.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isCacheable()) {
                                if (!item1.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code, because
                                    // PendingIntents that differ only in extras would otherwise be
                                    // treated as the same one and replace each other.
                                    int requestCode = RequestCodes.next();
                                    PendingIntent pendingIntent = null;
                                    Intent loadIntent = null;

                                    Playlist playlist1 = this.playlist;

                                    int fromTrackIndex = position;
                                    int playerType = 0;
                                    String playlistTitle = item1.title;
                                    // The PLAY intent names the track index, player type 0, the
                                    // playlist id, the manager's action prefix and, if present,
                                    // the track title.
                                    Intent autoPlayIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
                                    autoPlayIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", fromTrackIndex);
                                    autoPlayIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", playerType);

                                    if (playlist1 != null) {
                                        autoPlayIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", playlist1.id);
                                    }

                                    String prefix = Audio545213_PlaylistManager.getActionPrefix();
                                    autoPlayIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                                    if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                        autoPlayIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", playlistTitle);
                                    }

                                    // lets the service reload the playlist when it is auto-played later
                                    String filename = PLAYLIST_FILENAME;
                                    // A LOAD intent for this playlist file is wrapped as a second
                                    // PendingIntent and embedded, so the service can reload the
                                    // playlist when it plays the download later.
                                    loadIntent = Audio545213_PlaylistManager.createLoadIntent(this, filename);
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0);
                                    autoPlayIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                    // Flags 0 create or reuse the PendingIntent matching this
                                    // request code.
                                    pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service is called directly. Otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true carries the same
                                        // PendingIntent to the service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item1.uri, false, true, pendingIntent);
                                        } else {
                                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item1.uri);
                                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Same download without auto-play. It uses the bound service when available and
                // otherwise starts the service with AUTOPLAY false.
                case 12:        // save for offline use
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isCacheable()) {
                                if (!item1.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item1.uri);
                                    } else {
                                        intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. There is no intent fallback.
                case 13:        // cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // 14 and 15 both play the track at the position.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when not bound.
                case 19:        // remove from offline
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item1.uri);
                            } else {
                                intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item1.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Reached only for the -1 position.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the broadcast manager must exist before onStart registers
        // receivers, and the controls are inflated before buttons are wired and before
        // applyThemeColors tints them.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545213_activity_title);

        // Inflate into the ViewStub
        ViewStub miniController = (ViewStub) findViewById(R.id.music_controls);
        if (miniController != null) {
            miniController.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id from its own layout.
            miniController.setInflatedId(-1);
            View inflated = miniController.inflate();

            // If inflation yields no view, the stub is hidden.
            if (inflated == null) {
                miniController.setVisibility(View.GONE);
            }
        }

        // Set up the playback buttons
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is required: the code below uses it without a null check.
        recyclerView.setHasFixedSize(true); // Use when changes in content do not change layout size of RecyclerView

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept across later calls.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track info dialog was showing or a fetch was in progress. It later forces the
        // playlist load to ignore any cached copy.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores lastInfoUrl stored under the same key in onSaveInstanceState.
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent externalIntent = getIntent();
        boolean fromNotification = false;
        if (externalIntent != null) {
            // AutoPlayTrack and fromNotification come from whoever launched the screen. -1 means
            // no specific track.
            autoPlayTrack = externalIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = externalIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from the launcher gives true. A recreation after rotation,
        // or a launch from the playback notification, gives false, so running playback is not
        // restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent. The screen waits
        // for that job's broadcast instead.
        boolean isLoadingOrExpanding = Audio545213_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            // isExpandable reports whether the resource playlist must be expanded by the manager
            // service. If not, it is built straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPE_RES_ID, PLAYLIST_RES_ID);
            if (playlistExpandable) {
                needsRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms. The max age drops to 0 when a track info
                // dialog is being shown or restored.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0;      // Max age is 24 hours
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes, so the list can be filled right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545213/playlist_986426_855081_545213";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, PLAYLIST_RES_ID, PLAYLIST_TITLES_RES_ID, PLAYLIST_DESCRIPTIONS_RES_ID, PLAYLIST_TYPE_RES_ID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // Only a launch without saved state recomputes expandability here. A recreated
            // activity keeps the restored values.
            boolean isNewProcess = savedInstanceState == null;
            if (isNewProcess) {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPE_RES_ID, PLAYLIST_RES_ID);
                needsRefresh = playlistExpandable;
            }

            // A running expansion keeps the refresh animation going across recreation.
            if (Audio545213_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the toolbar theme colors are used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it on
                // every showing, and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Dismissal by button or by cancel clears showingTrackInfo, so a
                                // recreated activity does not reopen the dialog.
                                Audio545213.this.showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio545213.this.showingTrackInfo = false;
                            }
                        })
                        .b();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Show a progress dialog to notify the user as this may take a few seconds
                final ProgressDialog dialog = new ProgressDialog(this);
                // Indeterminate because the fetch gives no progress.
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling only acts while a task exists. It cancels the task and drops
                        // the dialog, so the next showing is created fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed entirely.
        if (shareActionVisible) {
            MenuItem tvSharing = menu.findItem(R.id.share);
            if (tvSharing != null) {
                tvSharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                tvSharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                tvSharing.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed starts here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again in the same layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // stop asynchronous tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item is cleared even without a task.
        pendingTrackInfoItem = null;

        // remove reference to service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand request.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                String title;
                // With a loaded track, the service's now-playing text is shared, plus the URI for
                // remote items. Otherwise the local cursor's item is used, and as a last resort
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    // A remote item's URI follows the text after a single space, or stands alone
                    // when there is no title.
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // Also covers the no-track title, since that case leaves text empty.
                if (text.length() == 0) {
                    title = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, title);
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);
                handled = true;
                break;
            // The shuffle items do not set handled, so they are also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio545213.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again for a
        // configuration change.
        retainedOnConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int visibility;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info dialog from the trackInfo fields. For each of artist, album,
                // year, the metadata block and description, the heading, divider and text are
                // shown together when the text is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the no-title string instead of a blank line.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabelView != null) {
                            visibility = View.VISIBLE;
                            artistLabelView.setVisibility(visibility);
                        }
                        if (artistLineView != null) {
                            visibility = View.VISIBLE;
                            artistLineView.setVisibility(visibility);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            visibility = View.VISIBLE;
                            artistView.setVisibility(visibility);
                        }
                    } else {
                        if (artistLabelView != null) {
                            visibility = View.GONE;
                            artistLabelView.setVisibility(visibility);
                        }
                        if (artistLineView != null) {
                            visibility = View.GONE;
                            artistLineView.setVisibility(visibility);
                        }
                        if (artistView != null) {
                            visibility = View.GONE;
                            artistView.setVisibility(visibility);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            visibility = View.VISIBLE;
                            albumHeadingView.setVisibility(visibility);
                        }
                        if (albumLineView != null) {
                            visibility = View.VISIBLE;
                            albumLineView.setVisibility(visibility);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            visibility = View.VISIBLE;
                            albumTextView.setVisibility(visibility);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            visibility = View.GONE;
                            albumHeadingView.setVisibility(visibility);
                        }
                        if (albumLineView != null) {
                            visibility = View.GONE;
                            albumLineView.setVisibility(visibility);
                        }
                        if (albumTextView != null) {
                            visibility = View.GONE;
                            albumTextView.setVisibility(visibility);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            visibility = View.VISIBLE;
                            yearHeadingView.setVisibility(visibility);
                        }
                        if (yearLineView != null) {
                            visibility = View.VISIBLE;
                            yearLineView.setVisibility(visibility);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            visibility = View.VISIBLE;
                            yearTextView.setVisibility(visibility);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            visibility = View.GONE;
                            yearHeadingView.setVisibility(visibility);
                        }
                        if (yearLineView != null) {
                            visibility = View.GONE;
                            yearLineView.setVisibility(visibility);
                        }
                        if (yearTextView != null) {
                            visibility = View.GONE;
                            yearTextView.setVisibility(visibility);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            visibility = View.VISIBLE;
                            shoutcastHeadingView.setVisibility(visibility);
                        }
                        if (shoutcastLineView != null) {
                            visibility = View.VISIBLE;
                            shoutcastLineView.setVisibility(visibility);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            visibility = View.VISIBLE;
                            shoutcastTextView.setVisibility(visibility);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            visibility = View.GONE;
                            shoutcastHeadingView.setVisibility(visibility);
                        }
                        if (shoutcastLineView != null) {
                            visibility = View.GONE;
                            shoutcastLineView.setVisibility(visibility);
                        }
                        if (shoutcastTextView != null) {
                            visibility = View.GONE;
                            shoutcastTextView.setVisibility(visibility);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            visibility = View.VISIBLE;
                            descriptionHeadingView.setVisibility(visibility);
                        }
                        if (descriptionLineView != null) {
                            visibility = View.VISIBLE;
                            descriptionLineView.setVisibility(visibility);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            visibility = View.VISIBLE;
                            descriptionTextView.setVisibility(visibility);
                            // The saved scroll offset is applied in a post, after the new text has
                            // been laid out, so the offset is not clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            visibility = View.GONE;
                            descriptionHeadingView.setVisibility(visibility);
                        }
                        if (descriptionLineView != null) {
                            visibility = View.GONE;
                            descriptionLineView.setVisibility(visibility);
                        }
                        if (descriptionTextView != null) {
                            visibility = View.GONE;
                            descriptionTextView.setVisibility(visibility);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingTrackInfoItem. Live streams query stream metadata,
            // assets are read from the APK, and other items are probed remotely. Every path ends
            // in showTrackInfo or in the info dialog through the callback.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams use StreamInfoTask2 unless the URL equals lastInfoUrl, in which
                    // case the info dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        // Get the metadata from the Internet
                        if (isNewInfoUrl(item.uri)) {
                            // Re-stored so a save during the fetch records it.
                            pendingTrackInfoItem = item;
                            MetadataTask.InfoCallback streamInfoListener = new MetadataTask.InfoCallback() {
                                @Override
                                public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
                                    // A cancelled fetch shows nothing. The progress dialog's
                                    // cancel listener has already cleaned up.
                                    if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                        showTrackInfo(item, result);
                                    }
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Non-live items: the callback ignores the task's result and fills the
                        // dialog from the item's own fields, showing nothing when cancelled.
                        pendingTrackInfoItem = item;
                        MetadataTask.InfoCallback trackInfoListener = new MetadataTask.InfoCallback() {
                            @Override
                            public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
                                if (resultCode == MetadataTask.ResultCode.CANCELED) {
                                    return;
                                }
                                // the task result carries no tags, so the item's own title,
                                // artist, album and year are shown
                                AudioItem info = item;
                                // Clearing the task and pending item before removeDialog keeps a
                                // later save from restarting a finished fetch.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened as file descriptors from the APK. Other URIs go to
                        // StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist's asset folder is prefixed when set. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // info dialog still opens, with empty metadata, in a post once
                                // this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing is pending, so the progress dialog removes itself in a post after it
                    // has been prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the shuffle radio item that matches the saved mode. SEQUENTIAL maps to
                // off, anything else to on.
                menuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat defaults to the off item. Only ONE_TRACK and ALL_TRACKS pick another.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types setSoundWithPermission used. A grant applies
        // the stored track with the matching RingtoneManager type, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced when the user comes back. An EXPANDED status,
        // meaning not yet saved, triggers a new expansion, and a SAVED one reloads with the
        // 24-hour limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio545213_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);      // Max age is 24 hours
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
        // Marks the teardown as a configuration change. onPause clears the flag again.
        this.retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as the item itself so onCreate can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last stored value is written again.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // start/bind to service
        if (!serviceBound && !serviceBindStarted) {
            // The START intent with player type 0 binds with BIND_AUTO_CREATE, without
            // startService, and the flag prevents a second bind while this one is pending.
            serviceBindStarted = true;
            Intent bindIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // set up intent-filter for AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when onStop has cleared it, which keeps
            // registrations from doubling across start/stop cycles.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // set up intent-filter for SetRingtoneService
        if (setRingtoneReceiver == null) {
            // Ringtone results are received but not acted on.
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        // set up intent-filter for PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            // The manager's load, save, expand and error broadcasts for this screen's action
            // prefix.
            IntentFilter playlistServiceFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistServiceFilter);
            }
        }

        // Runs after binding starts, so before the connection exists it shows the idle state.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable && !Audio545213_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves only when the manager is not already saving or expanding, so two writes of the
            // same file are not started.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // Cancels the cache sync task and drops it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBindStarted || serviceBound) {
            // Unbinds when a bind was requested even if it has not completed yet, and resets both
            // flags so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindStarted = false;
        }

        // Unregister from the playback service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from the set ringtone service receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister from the playlist service receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // force regeneration of titleView and seekBar
        titleView = null;
        // The cached title and seek bar references are dropped, forcing fresh lookups after
        // restart.
        seekBar = null;

        // Any running refresh animation is stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int lightMutedSwatchColor, int lightVibrantSwatchColor) {
        // -1 means the swatch could not be extracted, so the controls keep their background.
        if (lightMutedSwatchColor != -1) {
            toolbarColor = lightMutedSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The vibrant color, or -1 for the theme fallback, becomes the bright control color.
        applyThemeColors(lightVibrantSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // playlist's playback does not move these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                // The state extra carries a PlayerState name, converted back with valueOf.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the position, so the
                    // controls react before playback actually begins.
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
                        // Playing runs the full refresh, which sets the duration and restarts
                        // progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Stopped resets the bar and time. The title is blanked unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Seek results move the bar and label directly. The value is in the same units as
                // formatTime.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // display the now playing text, or "no track" if there is none
                String nowPlayingText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. For example, a real title arriving while
                // the service is stopped and a title is already shown results in a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to update
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(intentAction)) {
                // Errors replace the track title. An error without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            String intentAction = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // ringtone was set - nothing to do
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(intentAction)) {
                // errors are not shown
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service, keeps the service in step with them and
     * drives the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the playlist shown so far. A service holding no playlist also counts as a match.
                boolean playlistMatchesService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));

                // get repeat and shuffle state
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded playlist takes the saved modes, because the user's choices outrank
                // what was stored in the file.
                Playlist loadedPlaylist = Audio545213_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio545213.this.playlist = loadedPlaylist;
                    Audio545213.this.playlist.repeatMode = repeatMode;
                    Audio545213.this.playlist.shuffleMode = shuffleMode;
                    // Synced before the list is refreshed, so the adapter shows the service's
                    // current track.
                    syncPlaylist(Audio545213.this.playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // save re-loaded playlist
                    savePlaylist();
                    // Only a service that was following this screen's playlist receives the
                    // replacement instance.
                    if (playlistMatchesService) {
                        Audio545213.this.audioService.setPlaylist(Audio545213.this.playlist);
                        Audio545213.this.audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this playlist resumes the pause blink.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No stored copy was usable, so the playlist is expanded from its sources.
                expandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same adoption as for a loaded playlist, except that nothing is saved here, since
                // the expand request already asked the manager to save after expanding.
                boolean playlistMatchesService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));

                // get repeat and shuffle state
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio545213_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio545213.this.playlist = loadedPlaylist;
                    Audio545213.this.playlist.repeatMode = repeatMode;
                    Audio545213.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio545213.this.playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistMatchesService) {
                        Audio545213.this.audioService.setPlaylist(Audio545213.this.playlist);
                        Audio545213.this.audioService.startPosition = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545213.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra names a PlaylistStatus. Only an expansion error changes the UI,
                // by stopping the refresh animation.
                String statusId = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        private void syncPlaylist(Playlist newPlaylist) {
            // handle Service playlist sync
            if (audioService != null && newPlaylist != null) {
                // If the service holds a different playlist, the method returns without touching
                // the service. Otherwise the service's current track is located in the new
                // playlist, the player state is copied, and the new instance is handed to the
                // service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    // The callers set the playlist field to newPlaylist first, so this compares
                    // the service's copy with the new one, and identical content skips the index
                    // search.
                    if (!servicePlaylist.contentEquals((Object) playlist)) {
                        // A service on an unrelated playlist keeps it.
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // keep the service's current track selected in the new playlist
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if the item at that index is the
                        // service's current item. Otherwise the current item is searched for in
                        // the new playlist.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem activeItem = audioService.getCurrentItem();
                            if (activeItem != null) {
                                // Searches first by item, then by URI.
                                currentIndex = newPlaylist.indexOf(activeItem);
                                if (currentIndex == -1) {
                                    // try by uri if by id not found
                                    currentIndex = newPlaylist.indexOfUri(activeItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        // An index of -1 or one out of range leaves the new playlist's own cursor
                        // unchanged.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // always synchronize state
                    newPlaylist.playerState = audioService.getState();
                }

                // Runs when the service had no playlist as well, so in that case it receives this
                // one.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Synchronizes the cache states with the playlist items in the background
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads every field through it.
         */
        Audio545213 activity;

        /**
         * Cancellation needs no extra cleanup here.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the playlist on a background thread, making each item's cache flags agree with the
         * files on disk and each current item's status agree with the service. It reports whether
         * any row changed.
         */
        @Override
        protected Object doInBackground(final Object[] parameters) {
            boolean dataSetChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // onWiFi holds whether storage is mounted and onMobile whether a network is
                // available, as the two calls return.
                boolean onWiFi = DeviceStatus.isStorageMounted();
                boolean onMobile = DeviceStatus.isNetworkAvailable();

                if (activity.audioService != null) {
                    // With a service bound, playback status is reconciled too. The current item is
                    // looked for only when the service holds this playlist, and otherwise an empty
                    // item matches nothing.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceCurrentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    dataSetChanged = false;
                    // Checks isCancelled on each item so onStop's cancel ends the walk early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        // COMPARE CACHE STATE TO CACHE FILE
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            boolean isCurrentItem = playlistItem.isSameTrack(serviceCurrentItem);

                            // get cache state from cached file
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item flagged downloaded whose file is missing loses the flag.
                                // An item in DOWNLOADED state without the flag gets the flag if
                                // its file exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    // Cached files are confirmed only while storage is mounted.
                                    // Otherwise the check fails, so a kept item loses its flag.
                                    boolean cacheFileExists = onWiFi && Audio545213.fileExists(activity, cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // sync cache item to disk
                                    boolean cacheFileExists = onWiFi && Audio545213.fileExists(activity, cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                // WATCH FOR CACHE STATE CHANGES
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With a network available, queued items that are cacheable and not
                                // live are pushed to download.
                                if (onMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items are started. Others stay
                                    // queued.
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // if playlist is not playing, or item is not current item, then mark it stopped
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Play statuses are left alone
                    // because there is no current item to compare against.
                    int itemCount = activity.playlist.size();
                    dataSetChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        // COMPARE CACHE STATE TO CACHE FILE
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.uri;

                        // get cache state from cached file
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A confirmed file needs no change, so the loop continues without
                                // marking a change.
                                if (onWiFi && Audio545213.fileExists(activity, cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                // Items neither flagged nor in DOWNLOADED state need no file
                                // check.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // sync cache item to disk
                                if (onWiFi && Audio545213.fileExists(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only after one of the flag or status writes above.
                            dataSetChanged = true;
                        }
                    }
                }
            }

            // Boxed because the task uses raw AsyncTask types. onPostExecute unboxes it.
            return Boolean.valueOf(dataSetChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean dataSetChanged = ((Boolean) result).booleanValue();

            // A cancelled task does not touch the list, even if it had found changes.
            if (!isCancelled()) {
                if (dataSetChanged) {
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
}
