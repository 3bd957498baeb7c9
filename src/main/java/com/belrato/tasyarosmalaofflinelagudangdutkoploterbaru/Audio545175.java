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
 * Serves as the click listener for the transport and mode buttons and as both TrackListAdapter
 * callbacks, so a row tap arrives at onTrackClick and a row long-press builds its menu in
 * onCreateTrackMenu; the chosen menu item then comes back through onContextItemSelected.
 */
public class Audio545175 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Reported by getActivityTypeForAnalytics as the type of this screen.
     */
    private static final String EVENT_TYPE = "Audio";

    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material".
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Name of the file the playlist manager saves to and loads from; it is sent with every SAVE,
     * LOAD and EXPAND request and is also used to build the reload intent attached to
     * download-and-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio545175_playlist.json";
    /**
     * Name given to the playlist built from resources in onCreate and to the seed playlist built
     * in openExpandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio545175/playlist_986426_855081_545175";

    /**
     * Named preferences file holding the shuffle and repeat modes (see getPrefs); the list
     * position and track index go instead to the activity's own file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";
    /**
     * Keys in the activity's own preferences, written together by savePlaybackState; the list
     * index is read back by refreshTrackList to restore the scroll position.
     */
    private static final String LAST_LIST_INDEX = "listIndex";
    private static final String LAST_PLAYER_STATE = "playerState";
    private static final String LAST_TRACK_INDEX = "currentTrack";
    /**
     * Keys in the PREFS_NAME file whose values are enum constant names, parsed back with valueOf
     * in loadShuffleMode and loadRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so a recreated activity can
     * resume a pending info lookup, reshow the info dialog at its scroll offset, and restore the
     * title text and the refresh-action flags.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog; the progress dialog is shown first and the info dialog replaces it once a
     * result arrives.
     */
    private static final int DIALOG_TRACK_INFO =  2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
	/**
	 * Background colour applied to the controls bar when a toolbar swatch is delivered.
	 */
	private int toolbarColor;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and it is
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Copy of the text last passed to setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether a new title may replace the current one.
     */
    private String statusText;
    /**
     * A single toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the info dialog. They are filled either by fillTrackInfo or by the metadata
     * callback in onPrepareDialog, and they survive recreation through the bundle so the dialog
     * can be rebuilt with the same text; an empty or null value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being looked up. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown, read by onPrepareDialog to start the lookup, and cleared when a result or a
     * cancellation arrives; a non-null value in the saved bundle makes onCreate treat the state as
     * restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup currently running, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata query ended with ERROR; a later request for the
     * same URI shows empty metadata without querying. Declared volatile so a write made on one
     * thread is visible to reads on another.
     */
    volatile String lastFailedUri;

    /**
     * True when the track resources need expanding by the playlist manager; it selects a LOAD
     * request over a direct build in onCreate, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that was not started from the notification. Whichever of
     * onServiceConnected or refreshTrackList next finds both a playlist and a service plays track
     * 0 if the service is stopped or paused on another list, and then clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

	/**
	 * Refresh action item, present only after onCreateOptionsMenu kept it; while it is null, spin
	 * requests have to be deferred.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spin requested while refreshMenuItem was null; onCreateOptionsMenu starts the spin
	 * once the item exists, and the flag is saved across recreation.
	 */
	private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it becomes true once the playlist is known
     * to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; both of its dismiss paths clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Track rows; the adapter is created on the first refreshTrackList and after that is only
     * given a new playlist.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The activity's copy of the list. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, and the playlist receiver replaces it with each
     * loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * String resource id of the app name, used as the fallback source in share messages; it stays
     * -1 until onCreate looks it up.
     */
    int defaultSourceId = -1;

    private CacheHandle cacheBinding;

    /**
     * Player views are found lazily and cached; onStop nulls trackTitleView and progressBar so the
     * next use looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound action awaiting permission: 1 for ringtone, 2 for notification, 3 for alarm, together
     * with the track index it applies to; -1 in both means none. They persist across the
     * write-settings screen and the runtime permission request, and each refusal or completion
     * resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tints for the control icons; applyThemeColor replaces both, using the active one for enabled
	 * states and the inactive one for modes that are off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

    /**
     * serviceBindRequested is set before bindService so onStart does not bind twice while the
     * connection is pending, and onStop unbinds when either flag is set, even if
     * onServiceConnected has not run yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	private AudioService audioService;
    private AudioCacheService cacheService;
	private boolean cacheServiceBound;
    /**
     * Switches for the context-menu actions; each one both adds its item in onCreateTrackMenu and
     * gates its handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Next visibility for the current-time label; it is flipped on every blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the metadata
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, like autoPlayPending, but plays that index instead of 0.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, redraws the player, and then reconciles the
        // playlists. If the service already holds a non-empty playlist that is the same as the
        // activity's, the activity adopts the service's instance and gives it to the adapter. If
        // the service holds none or an empty one, the activity's list is handed to it. A different
        // non-empty playlist leaves both unchanged. Any pending auto-play then runs.
        @Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() is not assumed to be non-null: the steps below test audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
			// Redrawing before reconciling lets the controls show the service's current state at
			// once; the list changes below redraw the rows separately.
			refreshPlaybackUi();
            checkProgress();

            // A paused service on this playlist resumes the blinking time label the user saw
            // before leaving.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Every hand-over of a playlist resets startPosition to 0, both here and
                        // in each other place where the service's playlist is set.
                        audioService.startPosition = 0;
                        // setAutoPlay receives updateCacheState's result, and in this class
                        // that method returns a constant false.
                        audioService.setAutoPlay(updateCacheState());
                        updateCacheState();

                        // The adapter must point at the adopted instance so that row state follows
                        // the object the service advances.
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(updateCacheState());
                }

                updateCacheState();

                // Auto-play only starts when it would not interrupt anything: the service is
                // stopped, or it is paused on another playlist. For example, with AutoPlayTrack 3
                // while the service plays another list, isStopped and isPaused are both false, so
                // nothing plays and the request is still dropped below.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrackAt(autoPlayTrack);
                    // Both are cleared whether or not a track started, so auto-play fires at most
                    // once per launch.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the stored modes rather than the service, so they match what the
            // menus show.
            updateModeIndicators();
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545175_cache.dat");
            updateCacheState();
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
            updateCacheState();
		}
    };

    /**
     * Flashes the current-time label while playback is paused: each tick applies blinkVisible and
     * then flips it, so the label alternates between shown and hidden. stopBlinking leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once a second while the service plays. It reschedules
     * itself only while isPlaying is true, so a pause or stop ends the chain, and
     * refreshPlaybackUi starts a new one. A position of -1 shows 0:00, and SeekBar.setProgress
     * clamps the -1 to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            // After onStop nulls progressBar, the chain ends here without rescheduling.
            if (progressBar == null) {
                checkProgress();
                return;
            }

            int trackPosition = audioService.getCurrentPosition();
            if (trackPosition != -1) {
                progressBar.setProgress(trackPosition);
                setCurrentTimeText(formatTime(trackPosition));
            } else {
                progressBar.setProgress(trackPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Returns true unconditionally; its callers ignore the result.
     */
    private static boolean prepareRefresh() {
        return true;
    }

    /**
     * Returns false and does nothing else, so each call to it leaves progress unchanged.
     */
    private static boolean checkProgress() {
        return false;
    }

    /**
     * Returns true unconditionally; the broadcast handler calls it and ignores the result.
     */
    private static boolean acceptNowPlayingText() {
        return true;
    }

    /**
     * Returns false and changes nothing.
     */
    private static boolean updateCacheState() {
        return false;
    }

    /**
     * Static and given the activity explicitly, so CacheSyncTask can call it through its owner. It
     * is true only when the cache service is present, the name is non-empty, and a file exists at
     * the path the service maps that name to.
     */
    private static boolean cachedFileExists(Audio545175 audio, String fileName) {
        return audio.cacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * startService; the outcome comes back as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.action.SAVE",
                null, this, Audio545175_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio545175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, accepting it only within the given age; onCreate
     * passes one day or 0, and onRestart passes one day. PLAYLIST_LOADED delivers the list to the
     * receiver, while PLAYLIST_NOT_LOADED makes the receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.action.LOAD",
                null, this, Audio545175_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
     * and current index when a playlist exists. commit writes synchronously, since this runs from
     * onPause and just before a refresh.
     */
    private void savePlaybackState() {
        if (trackLayoutManager == null)
            return;

        int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LAST_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(LAST_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(LAST_TRACK_INDEX, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share text for a track. When there is a title, the album, artist and year follow
     * it in parentheses in that order, skipping empty ones: title "Song", artist "X", year "2001"
     * and no album give "Song (X, 2001)". A remote track also gets its URI after a space. With no
     * title, the URI alone is used, and the text is then formatted into the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (track.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }

                text = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    text = track.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * A device that returns no TelephonyManager is still treated as having telephony; otherwise
     * any phone type except PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item is present, the spinner is its expanded action view; without the item,
     * the request is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapsing also cancels any deferred spin, so a menu created later will not start one.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    /**
     * False when either side is missing; otherwise the activity's list is compared with whatever
     * the service holds, which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;
        Playlist playing = audioService.getPlaylist();
        return playlist.isSamePlaylist(playing);
    }

    /**
     * A null URI counts as not differing, so the caller shows empty metadata without querying.
     */
    private boolean differsFromLastFailed(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Redraws the player from the service. When the service is on this playlist, the bar is
     * enabled and, if the service has a track, the bar is sized to the duration, positioned and
     * labelled, and a new progress chain starts while playing. Otherwise everything resets to 0:00
     * and no_track, blinking stops, and the rows redraw.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the cached bar; without the bar, nothing
        // else is updated.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null)
            return;

        boolean currentTrackPlaying = isPlayingThisPlaylist();
        if (audioService != null && currentTrackPlaying) {
            progressBar.setEnabled(true);
            String text;
            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The service's text only replaces the title when nothing meaningful is shown, so
                // an error message or broadcast text already on screen is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int trackPosition = audioService.getCurrentPosition();
                if (trackPosition != -1) {
                    progressBar.setProgress(trackPosition);
                    text = formatTime(trackPosition);
                } else {
                    progressBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                int totalTime = audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                text = (totalTime != -1)? formatTime(totalTime) : "0:00";
                setTotalTimeText(text);

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            // The listener is replaced on each redraw. A user drag seeks only while the service is
            // still on this playlist, but the time label follows the drag either way.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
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

            // Passes the raw playing flag; updatePlayPauseButtons checks the playlist again
            // itself.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // The rows redraw so that none stays marked as playing.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so no check is made.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
		return true;
	}

	/**
	 * First stage of setting a sound without write-settings access. The type and track are kept,
	 * and a confirmation either opens the system screen for this app with request code 50 or, on
	 * any other outcome, clears the pending action.
	 */
	private void requestWriteSettings(int type, int track) {
        pendingPermissionCode = type;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Request 50 returns from the write-settings screen. The permission is checked again instead
     * of trusting resultCode: if it is granted, the kept action continues to the
     * storage-permission stage, and otherwise the action is dropped.
     */
    @Override
    protected void	onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
                    applySoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage: the storage permission. The type doubles as the request code, so
     * onRequestPermissionsResult knows which sound to set. Example: type 2 and track 5 with the
     * permission missing and no rationale needed make requestPermissions run with code 2; a grant
     * then reaches case 2 there and starts SetRingtoneService for track 5 as the notification
     * sound.
     */
    private void applySoundWithPermission(int type, int track) {
        pendingPermissionCode = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the rationale is shown, a positive answer requests the permission with the
                // kept type as the request code; any other answer drops the action.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio545175.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held: types 1 to 3 map to the RingtoneManager constants
            // and the service starts at once, while any other type starts nothing. The pending
            // action is cleared either way.
            switch (type) {
                case 1: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types set by applySoundWithPermission, and the track
     * comes from the kept pending index. An empty result array counts as a refusal. The pending
     * action is cleared after any result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Applies the mode to the activity's list and to the service's queue, redraws the indicator,
     * stores the mode and shows the message if there is one. The queue is shuffled only when its
     * order differs from the activity's just-shuffled list, so a queue already in that order keeps
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist queuePlaylist = null;
        if (audioService != null)
            queuePlaylist = audioService.getPlaylist();
        if (queuePlaylist != null) {
            queuePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !queuePlaylist.hasSameOrder(playlist)))
                queuePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Named file shared by every instance, unlike getPreferences, which is keyed to the activity
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    
    /**
     * Reads the stored name, defaulting to SEQUENTIAL when none is stored. An unrecognised stored
     * name makes valueOf throw, so the fallback chain below runs only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, defaultValue));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as loadShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, defaultValue));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Sets the mode on both the service and the activity's list, so the next advance in either one
     * honours it, then redraws, stores and announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in
     * the active tint, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Display the repeat indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * statusText is set even if the view is missing, so the saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }

    private void setTotalTimeText(String time) {
    	if (totalTimeView == null)
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(time);
    }

    /**
     * Play shows unless the service is playing and is on this playlist; pause shows in exactly the
     * opposite case, so when both views exist one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps whatever icon is set
     * and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Display the shuffle indicator
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads both modes from preferences, so the indicators show what was last stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Finds the bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

	/**
	 * Creates the adapter on first use and afterwards just swaps its playlist, then restores the
	 * saved scroll position. Once both the playlist and the service exist, it runs any pending
	 * auto-play under the same rule as onServiceConnected. With nothing pending, it returns before
	 * touching the flags.
	 */
	private void refreshTrackList() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545175));
        } else {
            TrackListAdapter trackAdapter = (TrackListAdapter) trackList.getAdapter();
            if (trackAdapter != null)
                trackAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LAST_LIST_INDEX, 0);

            // The index comes from savePlaybackState, so the list reopens at the row last seen.
            if (trackLayoutManager != null)
                trackLayoutManager.scrollToPosition(index);
        }

        if (playlist == null)
            return;
        if (audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            Playlist playing = audioService.getPlaylist();
            boolean currentPlaylist = playlist.isSamePlaylist(playing);
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist playing = audioService.getPlaylist();
            boolean currentPlaylist = playlist.isSamePlaylist(playing);
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }

        // Reached after either auto-play branch, so a requested track also clears the generic
        // request.
        autoPlayPending = false;
    }

    /**
     * Callers pass one click listener that switches on the button constant, plus a cancel
     * listener; both reset the caller's pending state on refusal.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .b(message)
            .a(listener)
            .b(listener)
            .setOnCancelListener(cancelListener)
            .b()
            .show();
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its background; the title
     * colour goes to applyThemeColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
    	if (swatchRgb != -1) {
    		toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
    	}

        applyThemeColor(swatchTitleColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio545175_activity_title);
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
    }

	@Override
    protected boolean isDetailActivity() {
		return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

	@Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the player controls and then decides where the playlist comes from. Saved state is
     * restored first, the launch intent supplies any auto-play request, and then the list is
     * either built at once, requested from the manager, or awaited if the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545175_activity_title);

        // The controls layout takes the stub's place; NO_ID keeps the inflated root's own id, and
        // the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must provide this RecyclerView, because later code dereferences trackList
        // directly.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (defaultSourceId == -1)
            defaultSourceId = AppInfo.getAppNameResId(this);

        boolean restored;
        // restored is true only when a track-info lookup was pending at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastFailedUri = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            restored = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restored = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that was not opened from the notification auto-plays track 0; a
        // recreation (non-null bundle) or a notification tap does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Only one manager operation is started at a time; if the manager is busy, its result
        // reaches the receiver registered in onStart.
        if (!Audio545175_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545175_track_types, R.array.Audio545175_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It drops to 0 when
                // reopening the info dialog or resuming a pending lookup.
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || restored)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays using
                // the stored modes, and is then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                builder = builder.fromResources(this, R.array.Audio545175_track_files, R.array.Audio545175_track_titles, R.array.Audio545175_track_descriptions, R.array.Audio545175_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // On a fresh start the flags are derived from the resources; on recreation they came
            // from the bundle. An expansion in progress shows the spinner until PLAYLIST_EXPANDED,
            // an expansion error, or onStop.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio545175_track_types, R.array.Audio545175_track_files);
            if (Audio545175_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applies theme-based tints until onToolbarSwatchReady supplies a swatch colour.
        applyThemeColor(-1);
    }

    /**
     * activeTint is the swatch title colour or, with -1, the primary colour of the toolbar theme
     * when one is set. inactiveTint is derived from it through that theme. Play, pause, skip and
     * the time labels get the active tint, and the mode indicators get the inactive one until
     * their own updates run.
     */
    private void applyThemeColor(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
        } else {
            activeTint = swatchTitleColor;
        }

        // inactiveTint starts equal to activeTint and changes only when the toolbar theme
        // attribute resolves.
        inactiveTint = activeTint;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), activeTint);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    /**
     * Each managed dialog is built once until it is removed; onPrepareDialog runs before every
     * show to fill the dialog or start its work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both dismissal paths clear the flag, so onPrepareDialog and the
                                // saved state stop treating the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            }
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, whose callback then
                        // returns on CANCELED without showing anything; removeDialog drops the
                        // managed instance so it is not restored after recreation.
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
        }

        return super.onCreateDialog(id);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
    	if (message == null || message.length() <= 0)
    		return;
    	
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog from the track-info fields. Each of artist, album, year,
            // stream status and description shows its heading, divider and text only when its
            // value is non-empty, and hides all three otherwise; an empty title shows
            // track_has_no_title.
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // before recreation.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO : {
                // Kick off metadata task after popping up dialog, since it's cancelable.
                final AudioItem item = pendingTrackInfoItem;
                // Live streams are queried for stream metadata unless their URI failed last time;
                // assets are read through a file descriptor; other tracks are read by URI. The
                // progress dialog stays up until a callback replaces it with the info dialog.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastFailed(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new MetadataTask.InfoCallback() {
                                @Override
                                public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                                    // A cancelled query shows nothing.
                                    if (resultCode == MetadataTask.ResultCode.CANCELED)
                                        return;
                                    // A failed query records the URI as failed, so the next request
                                    // for it skips the query.
                                    if (resultCode == MetadataTask.ResultCode.ERROR)
                                        lastFailedUri = item.uri;
                                    showTrackInfo(item, metadata);
                                }
                            });
                            trackInfoTask = streamTask;
                            // Returning leaves the progress dialog showing; showTrackInfo
                            // dismisses it when the result arrives.
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }

                        // A URI that failed before, or a null one, shows the entry's own fields
                        // with empty metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback() {
                        @Override
                        public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                            // A cancelled lookup shows nothing.
                            if (resultCode == MetadataTask.ResultCode.CANCELED)
                                return;
                            // Cleared before posting, so a later cancellation or onDestroy has no
                            // finished task to cancel.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The tasks read no tags, so the playlist entry's own
                                        // fields are shown.
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };
                    // Assets are opened from the APK instead of by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // A non-empty folder is put in front of the asset name, for
                            // example "songs" and "a.mp3" give "songs/a.mp3".
                            String filePathBase = playlist != null ? playlist.folder : null;
                            String assetPath = filePathBase != null && !"".equals(filePathBase)
                                    ? filePathBase + "/" + filePath : filePath;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch below still shows the dialog with the entry's
                            // own fields.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // With empty metadata, fillTrackInfo shows the entry's
                                        // title and description and hides the other sections.
                                        fillTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            return;
                        }
                    }

                    StreamInfoTask fileTask = new StreamInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to look up, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes: any shuffle mode other than SEQUENTIAL
     * checks "on", and any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar with its icon, or else removed. The refresh item is
     * kept only while needRefreshAction is set, and a spin deferred before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (shareMenuVisible) {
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

    	if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				startRefreshSpin();
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options that need a playlist report unhandled when there is none, which passes the item to
     * super; the shuffle items apply their mode but also report unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, because the expanded list replaces the adapter's
            // playlist and refreshTrackList then scrolls back to the saved row.
            case R.id.refresh: {
                savePlaybackState();
                openExpandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_off: {
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.repeat_mode_single: {
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            // Prefers the service's now-playing text plus a remote URI; without a service track,
            // it describes the playlist's current item; if that still yields nothing, it names the
            // app.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }


    /**
     * Play hands the activity's list to the service and starts its current index. Prev and next go
     * through the service when it is on this playlist, and otherwise only move the list's cursor
     * and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

    	int id = v.getId();
    	if (id == R.id.play) {
    		if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Defaults to 0 without a playlist; with one, the list's current index is passed
                // as it is.
                int startTrack = 0;
                if (playlist != null)
                    startTrack = playlist.getCurrentIndex();
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
        		startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
    		}
    	} else if (id == R.id.pause) {
    		if (audioService != null)
    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    	} else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    	} else if (id == R.id.prev) {
            // When the service is on another list, the local cursor moves so the next play starts
            // from the new row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
    	} else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
    	} else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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
            }
        }
    }

    /**
     * Seeds the manager with a playlist built only from the id, the stored modes and the owner
     * class, then asks it to expand the four resource arrays and save the result to
     * PLAYLIST_FILE_NAME. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void openExpandPlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545175_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio545175_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545175_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545175_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545175_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545175_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while the dialog is showing;
     * otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastFailedUri);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When returning to an expandable list, an EXPANDED status runs the expansion again, and a
     * SAVED status reloads the file, accepting it if it is at most one day old (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio545175_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                openExpandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Binds the service once, registers the three local receivers, and redraws; until the
     * connection arrives, the player shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // are carried in the binding intent.
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
		super.onResume();
    }

    /**
     * Saving here keeps the scroll position and track index even if the process ends after this
     * point.
     */
    @Override
    protected void onPause() {
		super.onPause();

		savePlaybackState();

        retainingInstance = false;
	}

	@Override
    protected void onStop() {
		super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio545175_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToService();
		
		if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
		}
		
		// Either flag triggers unbinding, which also covers a bind still pending; both are reset
		// so onStart binds again.
		if (serviceBindRequested || serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        progressBar = null;

        // Stops the spinner and cancels any deferred spin.
        stopRefreshSpin();
    }

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Cancels any running lookup and drops the pending item, so nothing resumes it.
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
     * The item id is the track position given to menu.add, and the group id selects the action.
     * Groups 1 to 3 set a sound after the permission checks, 4 shares, 6 opens track info, 11
     * downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds and 19 deletes a download. A case that breaks reaches the final return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access, the action first goes through the system
                    // settings screen.
                    if (canWriteSettings())
                        applySoundWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String message = describeTrack(item);
                            if (message.length() == 0) {
                                String streamName = AppInfo.getAppName(this, defaultSourceId);
                                message = getString(R.string.listening_to, streamName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 6:
                // The pending item is set before showDialog so that onPrepareDialog finds it and
                // starts the lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only cacheable, non-live tracks can be downloaded. A PendingIntent that
                    // plays this index on this playlist is attached to the download, and it
                    // carries a further PendingIntent that reloads the playlist file; distinct
                    // request codes from RequestCodes.next keep the two from matching each other
                    // or earlier ones.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String audioTitle = item.title;
                        Intent resultIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
                        resultIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);
                        resultIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            resultIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", queue.id);
                        }
                        resultIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545175_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            resultIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio545175_PlaylistManager.loadIntent(this, PLAYLIST_FILE_NAME);
                        resultIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
                        // Without the PendingIntent, the download does not start.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the same URI and the
                        // play-after-download intent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item.uri);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }
            case 12:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item.uri);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            }
            case 13:
            {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                return true;
            }
            case 14:
            case 15:
            {
                playTrackAt(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause, and stop in case 17, act only on the track the service is currently playing
            // from this list; otherwise the case breaks and still reports handled.
            case 16:
            {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
            }
            // Rewind: for the playing track, the service seeks to 0 and the cached position
            // resets; for any other track, only the cached position resets, which needs the cache
            // service. The rows redraw so any shown progress updates.
            case 18:
            {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setPosition(playlist.getUri(index), 0);

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            // Deletes the cached file for the track, either directly or through a DELETE intent
            // when the cache service is not bound.
            case 19:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Negative positions are ignored; any other position goes to playTrackAt, which checks it
     * against the adapter.
     */
    @Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Menu items use the track position as the item id and the action as the group id, matching
     * onContextItemSelected. The ringtone item needs telephony as well as its switch, and the info
     * item needs a non-null track.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the track is not a live stream and, for a ringtone, that the device has telephony;
     * each failure shows a toast. The item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int type) {
		String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

        if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
		if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
	}

    /**
     * Accepts only the three RingtoneManager types passed by startSetRingtoneService; any other
     * value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
    	int id;
    	switch (type) {
        	case RingtoneManager.TYPE_RINGTONE:
        		id = R.string.ringtone;
        		break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
        	case RingtoneManager.TYPE_ALARM:
        		id = R.string.alarm_sound;
        		break;
        	default:
        		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return getString(id);
    }

    /**
     * Metadata counts only if it is not the TrackMetadata.empty() instance, compared by reference.
     * With metadata, a non-empty stream title is appended after two line separators ("Radio" and
     * "Hits" give "Radio", a blank line, then "Hits"), and the summary lists status, listeners,
     * peak, maximum and bitrate. Artist, album and year are set to empty so their sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String summary;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + newline + newline + metadata.getStreamTitle() : item.title;

            // A non-zero status counts as online.
            String fetchStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            summary = fetchStatus + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            summary = "";
        }

        trackInfoShoutcast = summary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running task, then posts the dialog swap through the handler so it happens on the
     * handler's thread, whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastFailed(item.uri);
                }
            });
    }

    /**
     * Hands a newly loaded or expanded list to the service. When the service already holds a list
     * that differs in content, the new list is handed over only if it is the same playlist, and it
     * inherits the playing position; the player state is copied whenever the service holds a list.
     */
    private void syncServicePlaylist(Playlist newQueue) {
        if (audioService == null || newQueue == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.contentEquals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newQueue))
                    return;

                // The service's index is kept if it still points at the item being played;
                // otherwise the playing item is searched for in the new list, first as an item and
                // then by URI. Example: an index of -1 with the playing track found by URI at 4
                // makes the new list's current index 4.
                int playingTrack = servicePlaylist.getCurrentIndex();
                if (playingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        playingTrack = newQueue.indexOf(playingItem);
                        if (playingTrack == -1)
                            playingTrack = newQueue.indexOfUri(playingItem.uri);
                    } else {
                        playingTrack = -1;
                    }
                }

                // An index of -1 or one out of range leaves the new list's own current index
                // unchanged.
                if (newQueue.isValidIndex(playingTrack))
                    newQueue.setCurrentIndex(playingTrack);
            }
            newQueue.playerState = audioService.getState();
        }

        audioService.setPlaylist(newQueue);
        audioService.startPosition = 0;
    }

    /**
     * Moves the list's cursor, then plays only if the adapter has an item at that index and the
     * service exists. The play intent doubles as the bind intent when no connection exists yet;
     * otherwise the player is redrawn at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        TrackListAdapter trackAdapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = trackAdapter != null ? (AudioItem) trackAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Needs both the timer and the label; the label is left visible whichever phase the blink
     * stopped in.
     */
    private void stopBlinking() {
        if (blinkTimer == null || currentTimeView == null)
            return;

        blinkTimer.stop();

        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns "audio_event"; the callers discard the value.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's list, re-apply the
     * stored modes, sync it into the service and redraw; LOADED also saves it back and restores
     * blinking, while EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service with the
                // previous list; a service with no list counts as being on it.
                boolean currentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newQueue = Audio545175_PlaylistManager.getCurrentPlaylist();
                if (newQueue != null) {
                    playlist = newQueue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    savePlaylistToService();

                    // Hands the adopted list to the service again when the service was on the
                    // previous list or had none.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    prepareRefresh();
                    refreshPlaybackUi();
                    checkProgress();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();

                    updateCacheState();
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                openExpandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newQueue = Audio545175_PlaylistManager.getCurrentPlaylist();
                if (newQueue != null) {
                    playlist = newQueue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Expanded lists are not saved here, because openExpandPlaylist already asked
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateCacheState();
                }

                stopRefreshSpin();
            } else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws on an unrecognised
                // one.
                String statusName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheState();
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. STATE_CHANGED updates the
     * buttons, blinking, progress and title for each state and then redraws the rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean currentTrack = isPlayingThisPlaylist();
            if (!currentTrack)
                return;

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // The pause button shows during preparation, before the service reports
                    // Playing.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is blanked unless it already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // A full redraw also starts a new progress chain.
                    case Playing: {
                        prepareRefresh();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    checkProgress();
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                acceptNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, text that would replace
                // a real status is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache records for every track with the files on disk and, when the player is
     * bound, with what is playing. owner must be set to the activity before execute, because
     * doInBackground reads its playlist and services; onPostExecute redraws the rows if any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545175 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist queue = owner.playlist;
            boolean changed = false;
            if (queue != null && owner.cacheService != null) {
                // Both conditions are sampled once per pass.
                boolean cacheReadable = DeviceStatus.isStorageMounted();
                boolean canDownload = DeviceStatus.isNetworkAvailable();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another list, playingItem is AudioItem.empty() and
                    // currentPlaylist is false, so the current-track branch below is skipped.
                    AudioItem playingItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(playingItem);

                        // A record marked downloaded whose file cannot be read is unmarked; a
                        // record in state DOWNLOADED but not marked is marked if its file exists
                        // and reset to NONE otherwise.
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(cacheReadable && cachedFileExists(owner, cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheReadable && cachedFileExists(owner, cacheItem.fileName))
                                    owner.cacheService.setDownloaded(uri, true);
                                else
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // Queued tracks start downloading when the network is available; a
                            // record still shown as playing or streaming on a row that is not the
                            // current track is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    owner.cacheService.startDownload(item.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !isCurrentTrack)) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, and PAUSED while paused.
                        if (currentPlaylist && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the disk checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheReadable && cachedFileExists(owner, cacheItem.fileName))
                                    continue;
                                owner.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheReadable && cachedFileExists(owner, cacheItem.fileName))
                                    owner.cacheService.setDownloaded(uri, true);
                                else
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Nothing is redrawn after a cancel or when no record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
