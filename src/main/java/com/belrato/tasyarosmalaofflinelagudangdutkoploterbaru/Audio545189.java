/*
 * Runs one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * mirrors and controls playback held by AudioService, with AudioCacheService handling downloads.
 * Control flows from buttons, row taps, context menus and options items into intents sent to the
 * services. State comes back through two ServiceConnections and through local broadcast receivers
 * that are registered in onStart and removed in onStop, and these redraw the seek bar, title,
 * buttons and list. Loading and expanding go through Audio545189_PlaylistManager: the Playlist
 * object passes through that class's static current playlist, and a completion broadcast follows.
 * Shuffle and repeat modes live in SharedPreferences and are copied onto both the local playlist
 * and the service's playlist.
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

public class Audio545189 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Builder name given to every playlist this screen builds, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio545189/playlist_986426_855081_545189";
    /**
     * These file names go to the cache service (a shared download cache and this playlist's cache)
     * and to the playlist manager, which loads, saves and expands the playlist file.
     */
    private static final String DOWNLOAD_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Audio545189_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio545189_playlist.json";

    private static boolean cacheEnabled = true;

    /**
     * Receives the cache service once it is bound and keeps it in audioCacheService. It then
     * points the service at the shared download cache and at this screen's playlist cache. While
     * audioCacheService is null, the cache-related context actions fall back to starting the
     * service with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setSharedCacheFile(DOWNLOAD_CACHE_FILENAME);
            audioCacheService.setCacheFile(PLAYLIST_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheConnection = null;
        }
    };

    /**
     * Runs when the audio service binds. It refreshes the controls, resumes the blink if this
     * playlist is paused, reconciles the local playlist with the one the service holds, and then
     * performs any auto-play requested at launch. refreshList cannot do that auto-play while
     * audioService is still null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the player now.
            updatePlayerUi();

            // A paused player of this playlist shows a blinking elapsed time, the same as after a
            // Paused broadcast.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        // Start the blinking.
                        startBlink();
                    }
                }
            }

            // The playlist can still be null here while the manager is loading it;
            // PlaylistManagerReceiver hands it to the service once it arrives.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null)
                     || (servicePlaylist.size() == 0)) {
                        // The service has no tracks, so give it this playlist.
                        audioService.setPlaylist(playlist);
                        // Resetting the start position and auto-play flag follows every
                        // setPlaylist call in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Take over the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Autoplay logic
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit track index from the launching intent wins over the generic
                    // pending flag. Both are cleared after one attempt even when canAutoPlay is
                    // false, so a later rebind never starts playback. Example: if the service is
                    // paused on this same playlist, canAutoPlay is false and the paused track
                    // stays paused.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (canAutoPlay) playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Runs last, so the mode buttons reflect the stored preferences even when no playlist
            // exists yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. Every broadcast is dropped
     * unless the service's playlist is this screen's playlist, so playback of another playlist
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Expects the STATE extra to hold the name of a PlayerState constant; valueOf throws
            // for any other value, including null.
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);

                switch (state) {
                case Preparing:
                    // Update the track title.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show the pause button and hide the play button.
                    updatePlayPauseButtons(true);

                    // If we had been blinking for an error, stop that now.
                    stopBlink();

                    // Reset the seekbar;
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    // And the current time display.
                    setCurrentTimeText("0:00");

                    break;

                case Playing:
                    updatePlayerUi();

                    // Show the pause button and hide the play button.
                    updatePlayPauseButtons(true);

                    // If we had been blinking for an error, stop that now.
                    stopBlink();
                    break;

                // Paused keeps the seek position but blinks the elapsed time until a Playing,
                // Preparing or Stopped broadcast stops the blink.
                case Paused:
                    // Show the play button and hide the pause button.
                    updatePlayPauseButtons(false);

                    startBlink();
                    break;

                // A stopped player clears its title unless the title already shows the no-track
                // text, so no stale track name is left on screen.
                case Stopped:
                    resetSeekBar();

                    updatePlayPauseButtons(false);
                    stopBlink();

                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }

                    break;
                default:
                    break;
                }

                // Every state change redraws the list, so rows that show playing or paused state
                // stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same unit as the bar's maximum, which updatePlayerUi sets
                // from getDuration, and TimeFormatter turns it into the label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now-playing info.
                String trackTitle = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no-track string. Non-empty text that arrives while
                // the player is stopped is blanked, unless the title already shows the no-track
                // string, which matches the Stopped case above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if (statusText != null)  {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Update title with error message.
                    setTrackTitle(errorMessage);
                }
            }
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
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one, a
     * failed load triggers an expand, and an expand error stops the refresh animation. The new
     * Playlist object is read from Audio545189_PlaylistManager's static current playlist, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing this playlist (or none at all).
                boolean isSynchronizing = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Save the repeat and shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleSetting();

                // isSynchronizing was computed against the old playlist before the swap below.
                // Computing it after the swap would compare the service against the reloaded copy
                // instead.
                Playlist reloadedPlaylist = Audio545189_PlaylistManager.getCurrentPlaylist();
                if (reloadedPlaylist != null) {
                    // Set the new playlist
                    playlist = reloadedPlaylist;
                    // The modes captured above are copied onto the new list, so a reload never
                    // overrides the user's shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Returns without touching the service when the service holds a different
                    // playlist with different content. The setPlaylist below then repeats the
                    // handover only when isSynchronizing.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Only this LOADED path saves here. The expand intent already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (isSynchronizing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                // Start the blinking.
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected saved file is rebuilt from the resource arrays, and the
                // manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service is playing this playlist (or none at all).
                boolean isSynchronizing = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Save the repeat and shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleSetting();

                Playlist reloadedPlaylist = Audio545189_PlaylistManager.getCurrentPlaylist();
                if (reloadedPlaylist != null) {
                    // Set the new playlist
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (isSynchronizing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the busy indicator never stays on.
                stopRefreshAnimation();
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusEnumName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");

                if (statusEnumName != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Of the
                    // statuses, only an expand error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusEnumName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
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

    // Hands the given playlist to the service, keeping its current track in step with the service.
    private void syncServicePlaylist(Playlist activePlaylist) {
        // Does nothing without a bound service or a playlist. When the service has no playlist
        // yet, the new one is handed over directly.
        if ((audioService != null) && (activePlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // contentEquals compares against the playlist field, which both callers have just
                // set to activePlaylist. If the service holds a different playlist whose content
                // also differs, the method returns here and the service keeps its own list.
                if (!servicePlaylist.contentEquals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activePlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int activePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only when the item at that index is the
                    // track the service is actually playing. Otherwise that track is searched for
                    // in the new list, first with indexOf and then by URI. Example: index 3 holds
                    // track A but the service plays B, so B is looked up in activePlaylist and
                    // found, say, at 5.
                    if ((activePlaylistIndex == -1)
                     || (!AudioItem.areSame(servicePlaylist.getItem(activePlaylistIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            activePlaylistIndex = activePlaylist.indexOf(currentItem);
                            if (activePlaylistIndex == -1) {
                                activePlaylistIndex = activePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            activePlaylistIndex = -1;
                        }
                    }

                    // An index of -1 or an out-of-range index leaves the new playlist's current
                    // index as it was.
                    if (activePlaylist.isValidIndex(activePlaylistIndex)) {
                        activePlaylist.setCurrentIndex(activePlaylistIndex);
                    }
                }
                // Copies the service's player state so that savePlaybackState stores it with the
                // list.
                activePlaylist.playerState = audioService.getState();
            }

            // Also reached when the contents are equal; in that case the index search is skipped
            // and the list is handed over as is.
            audioService.setPlaylist(activePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both mode buttons from the stored settings, which getShuffleSetting and
     * getRepeatSetting read before they look at the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleSetting());
        updateRepeatIndicator(getRepeatSetting());
    }

    // Main Activity Views 
    private MenuItem refreshMenuItem;                       // Used for updating the refresh action item
    protected RecyclerView recyclerView;                    // Views in the layout
    protected LinearLayoutManager layoutManager;            //

    // Playlist helpers
    private AudioService audioService;                  // AudioPlayer variables
    private AudioCacheService audioCacheService;                // AudioCacheService that handles playlist caching
    private Playlist playlist;                              // The current playlist
    /**
     * Feature switches for the context menu entries and the share action; onCreateTrackMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean notificationEnabled = true;             //
    private boolean alarmEnabled = true;                    //
    private boolean ringtoneEnabled = true;                 //
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheHandle pendingCacheConnection;             //
    private boolean autoPlayPending;                        // Whether or not to auto-play when we get a playlist at startup.
    private int autoPlayTrackIndex = -1;                    // Specific track index to auto-play, else -1

    // Used for scheduling the UI to update seek position, blink the elapsed time, etc.
    private final Handler uiHandler = new Handler();

    /**
     * Last text passed to setTrackTitle. It is compared with the no-track string to decide whether
     * a title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it true only for expandable
     * playlists, and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that the manager expands. It chooses between
     * load or expand and a direct build, and it decides whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;

    private int controlsBackgroundColor;

    /**
     * Saves through the manager. The Playlist object goes into the manager's static slot and the
     * SAVE intent carries only the file name, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent managerLoadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.SAVE",
                null, this, Audio545189_PlaylistManager.class);
        managerLoadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio545189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerLoadIntent);
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; BlinkTimer decides when
     * the ticks happen.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time and the next tick shows it again.
     */
    private boolean blinkVisible = false;

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the timer and forces the time back to visible, so a stop in mid-cycle never leaves it
     * hidden. Does nothing before the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTask == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Looks the view up lazily and caches it; unlike trackTitleView and seekBar, onStop does not
     * clear this cache.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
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

    /**
     * Records the text in statusText even when the view is missing, so state saving and the
     * no-track comparisons still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view as the busy indicator when the menu exists; otherwise
     * it defers through progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * serviceStarting marks a bindService call made before the connection callback arrives. onStop
     * unbinds when either flag is set, because a bind still in progress also needs unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Rebuilds the seek bar, times, title and play/pause buttons from the service. With no
     * service, or with another playlist playing, everything resets to zero and the no-track title.
     * Otherwise the values come from the service. If the layout has no seek bar, nothing at all
     * happens.
     */
    private void updatePlayerUi() {
        // Seekbar bottom area, showing playback position and track duration.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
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
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so positions from the service and from
                    // POSITION_CHANGED map directly onto the bar.
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        // The title is replaced only when no view is cached yet or the text is
                        // null or the no-track string. A message set by the ERROR broadcast
                        // therefore survives this refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String curText = "0:00";

                    // -1 means the service reports no position; the bar then stays at zero and the
                    // label at 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        curText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(curText);

                    String totalText = "0:00";
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        totalText = TimeFormatter.format(trackDuration);
                    }

                    setTotalTimeText(totalText);

                    // If we are playing, post a delayed runnable that updates the play position.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressRunnable reposts itself
                        // while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only drags by the user count. The
                // service is asked to seek only when it plays this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if ((msg == null) || (msg.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Updates the bar and the elapsed time from the service and reschedules itself after 1000 ms
     * while isPlaying is true, so the loop ends by itself when playback stops. A position of -1 is
     * passed to setProgress as is, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private SeekBar seekBar;                                // Seekbar

    /**
     * Shows exactly one of play and pause: pause only when playback is on, or about to be on, and
     * the service holds this playlist. Example: true while another playlist plays gives playing
     * false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isOrWillBePlaying) {
        boolean playing = isOrWillBePlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing. Otherwise the answer comes from
     * Playlist.isSamePlaylist, which most UI paths use to decide whether the service's state
     * belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService == null) || (playlist == null)) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    // Show the track info dialog.
    boolean showingTrackInfo;
    private TextView trackTitleView;                        // Title text view
    private ImageButton playButton;                         // Play button
    private ImageButton pauseButton;                        // Pause/Stop button

    /**
     * Shared by every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    // Called to save the state of the activity.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what onCreate restores: the item whose info was being fetched, the dialog flag
        // and texts, the refresh flags and the title. The keys must match those read in onCreate
        // exactly, including LastBad7Html.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY entry is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Called when the user clicks views in the UI.
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play first makes this screen's playlist the service's playlist, so pressing play here
        // takes over from any other playlist.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Set this as the service playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Plays from the playlist's current index, or from 0 without a playlist; the index
            // travels in the TRACK_INDEX extra.
            int trackIndex = 0;

            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }

            Intent serviceIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the service changes tracks. Otherwise only the
            // local cursor moves and the list is redrawn, and playback does not start.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent =  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    // Move back to the previous track.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    // Advance to the next track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and turns
            // shuffle off.
            if (getShuffleSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatSetting();

            switch (mode) {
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

    /**
     * Builds and shows an AlertDialog for the permission prompts. Callers give one click listener
     * that switches on the button id and a cancel listener, and both settle pendingRequestCode and
     * pendingPosition.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                        .b(msg)
                        .a(listener)
                        .b(listener)
                        .a(cancelListener)
                        .b()
                        .show();
    }

    /**
     * The stored REPEAT_MODE preference comes first, with OFF when nothing is stored. Only when no
     * mode is obtained does it fall back to the playlist, then the service, then OFF. A stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatSetting: the PLAYLIST_MODE preference (SEQUENTIAL when absent), then
     * the playlist, then the service, then SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * One private preferences file holds both modes. The list position instead goes through
     * getPreferences, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then redraws the
     * button, persists the mode with commit, and shows a toast when msg is non-empty. The local
     * list is reshuffled on every SHUFFLE call. The service list is reshuffled only when its order
     * differs from the local one after that.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Do not re-shuffle if it is already shuffled.
            boolean alreadyShuffled = ((playlist != null) && (servicePlaylist.hasSameOrder(playlist)));
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (!alreadyShuffled)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeTint and SHUFFLE shows it in primaryTint. The
     * SHUFFLE branch keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, this goes through the service's setter rather than the service's
     * playlist. The choice is stored under REPEAT_MODE with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain icon in activeTint. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both ending in primaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Final step of the track info flow, reached from metadata callbacks or error paths. It clears
     * the pending task and item, then on the UI handler closes the progress dialog, fills the
     * trackInfo fields and opens the info dialog. The dialog's onPrepareDialog pass copies those
     * fields into views.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without metadata only the item title is shown and the status text is empty,
                    // so onPrepareDialog hides that section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line:
                        // the item title, a line separator twice, then the stream title.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Status lines come in this order: online or offline (a non-zero status
                        // means online), current and unique listeners, peak, maximum, and finally
                        // bitrate with no trailing separator.
                        trackInfoShoutcast = String.format("%s%s", getString(
                                        (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline),
                                lineSeparator);
                        trackInfoShoutcast += String.format("%s%s",
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners),
                                        lineSeparator);
                        trackInfoShoutcast += String.format("%s%s",
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners),
                                        lineSeparator);
                        trackInfoShoutcast += String.format("%s%s",
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners),
                                        lineSeparator);
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // These are always blanked here, so their sections stay hidden in the info
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    // A freshly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True when filename is non-null and differs from lastBadHtml, so while lastBadHtml is null
     * any non-null name counts as new. onPrepareDialog uses this to decide whether to query a live
     * stream.
     */
    private boolean isNewHtml(String filename) {
        return (filename != null) && (!filename.equals(lastBadHtml));
    }

    /**
     * Content view of the info dialog. onCreateDialog inflates it once and onPrepareDialog fills
     * it on each showing.
     */
    private View trackInfoView;

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Makes position the current track. If the adapter has an item there and the service is bound,
     * it also hands the playlist to the service and sends a play intent for that index. Without an
     * item or a service, only the local index changes. When not yet bound, it binds with the same
     * intent, and playerConnection refreshes the UI later.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Makes setTrackTitle look the title view up again on its next use.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the result of the write settings request.
        if (requestCode == 50) {
            // Request 50 is the write-settings screen opened by requestWriteSettings. If writing
            // is now allowed and a sound request is pending, the chain continues with the storage
            // permission step; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingPosition != -1) {
                        requestSoundPermission(pendingRequestCode, pendingPosition);
                    }
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the method reports true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545189_activity_title);
    }

    /**
     * Lower-cases the type name and appends the suffix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored; any other position is played straight
        // away.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Asks SetRingtoneService to set the track at the given position as the given sound type.
    private void setAsSound(int position, int soundType) {
        // Requires external storage in the mounted state; otherwise a toast names the sound type
        // and nothing starts.
        boolean sdCardAvailable = "mounted".equals(Environment.getExternalStorageState());

        if (sdCardAvailable) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (selectedItem != null) {
                    // A live stream cannot be set as a sound, so it is refused with a toast.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    // A ringtone needs a phone radio, so devices reporting PHONE_TYPE_NONE are
                    // refused, while notification and alarm sounds proceed.
                    if ((!hasTelephony) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type. Its outcome comes back as a local broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so the ringtone option stays
     * available.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Maps RingtoneManager types to display names; any other type throws IllegalArgumentException,
     * so callers must pass one of the three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and track position that wait for a
     * settings or permission answer; -1 means none. They are kept in fields because those answers
     * arrive in separate callbacks.
     */
    private int pendingRequestCode = -1;

    private int pendingPosition = -1;

    /**
     * Codes 1 to 3 come from requestSoundPermission. A grant runs setAsSound with the saved
     * position, and a denial does nothing. Example: code 2 granted with pendingPosition 4 sets
     * track 4 as the notification sound. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Whatever the outcome, the pending request is finished.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Used when storage permission is already held. It maps codes to types the same way as
     * onRequestPermissionsResult and ignores unknown codes.
     */
    private void setSoundNow(int requestCode, int position) {
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Saves the request, then takes one of three paths. If storage write permission is held it
     * acts at once. If the system says a rationale is due it shows a dialog first. Otherwise it
     * requests the permission directly, with the sound code as the request code.
     */
    private void requestSoundPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the sound code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio545189.this,
                                                new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio545189.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        }
        else {
            setSoundNow(requestCode, position);
        }
    }

    /**
     * Explains the need, and on the positive button opens the system screen for this app's
     * write-settings access. onActivityResult with code 50 picks the chain up again. Negative,
     * other buttons and cancel all clear the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row position that
     * onContextItemSelected reads back. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int selectedPosition) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(selectedPosition)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(selectedPosition);

        if (trackItem != null) {
            // Track info is offered only when the row has an item; without one, the generic menu
            // title is used.
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (hasTelephony()) {
                menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
        }
    }

    // Used to get the Audio item that has the notes.
    AudioItem pendingTrackItem;

    /**
     * Running metadata lookup for the info dialog; the progress dialog's cancel and onDestroy both
     * cancel it.
     */
    MetadataTask pendingTask;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the position of the track in the playlist.
        int actionId = item.getItemId();
        // Items without a position id go straight to the superclass.
        if (actionId == -1) {
            return super.onContextItemSelected(item);
        }

        // Switches on the group id set when the item was added. Groups 11 to 19 cover playback and
        // cache actions for the position as well.
        switch (item.getGroupId()) {
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the metadata lookup.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(actionId);
                    if (trackItem != null) {
                        boolean isLiveStream = trackItem.type.isLiveStream();

                        pendingTrackItem = trackItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            case 1:
                // Sound groups first check write-settings access. If it is missing, the settings
                // screen is requested, and the storage permission step follows from
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, actionId);
                        return true;
                    }

                    requestWriteSettings(1, actionId);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, actionId);
                        return true;
                    }

                    requestWriteSettings(2, actionId);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, actionId);
                        return true;
                    }

                    requestWriteSettings(3, actionId);
                    return true;
                }
                break;

            case 4: {
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;
                // The share text comes from describeTrack. A toast explains when there is no
                // playlist or no item at the position.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(actionId);
                    if (trackItem != null) {
                        // Song title/artist/link, etc.
                        String itemType = describeTrack(trackItem);

                        if (itemType.length() == 0) {
                            itemType = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, itemType);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }

            // Groups 14 and 15 both play the selected position.
            case 14:
            case 15:
                playTrackAt(actionId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only when the selected row is the current track of the playlist
                // the service holds; otherwise the break below still reports the item as handled.
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if ((sameList) && (playlist.isCurrentIndex(actionId))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;

            case 17:
                // Stop this playlist if it is currently playing, and the
                // current item is selected.
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if ((sameList) && (playlist.isCurrentIndex(actionId))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;

            // Restart the selected track from the beginning.
            case 18:
                // If the row is the current track of the service's playlist, the service seeks to
                // 0. Independently, the cache service's stored position for the URI is reset to 0.
                // The list is redrawn when either happened.
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent = ((playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(actionId)));

                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }

                    boolean updated = isCurrent;

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(actionId), 0);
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
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(actionId);
                    // Download-then-play is offered only for cacheable items that are not live
                    // streams.
                    if ((selectedItem != null) && selectedItem.isCacheable() && (!selectedItem.type.isLiveStream())) {
                        // Create a pending intent that plays this track once it is cached.
                        int requestCode = RequestCodes.next();

                        Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", actionId);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio545189_PlaylistManager.getActionPrefix());
                        String trackTitle = selectedItem.title;
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", trackTitle);
                        }

                        // Beside the track index, playlist id, manager prefix and optional title,
                        // the play intent carries a PendingIntent that starts the manager's load
                        // of PLAYLIST_FILENAME.
                        Intent loadIntent = Audio545189_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The finished play intent is wrapped as a PendingIntent and given to the
                        // download as its autoplay action. If wrapping yields null, a toast
                        // reports that the audio service could not start.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Cache directly when the cache service is bound, otherwise ask it to download.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(actionId);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable() && (!selectedItem.type.isLiveStream())) {
                            // Plain download without autoplay, either directly through the bound
                            // cache service or through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }

                            return true;
                        }
                    }
                }
                break;

            case 13:
                // Cancel needs the bound cache service; without it the item falls through to the
                // end and still counts as handled.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(actionId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case 19:
                // Remove the item from the cache.
                if (playlist != null) {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent carrying the URI when the service is not bound.
                    AudioItem selectedItem = playlist.getItem(actionId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out end here, so any group matched above counts as handled even when no
        // action ran.
        return true;
    }

    /**
     * Builds share text in this order: the title, a parenthesised list of the non-empty album,
     * artist and year, then the URI for remote items, all passed through the listening_to string.
     * Example: title Song, no album, artist Band, year 1999 and remote uri u give "Song (Band,
     * 1999) u". Without a title, the URI alone is used.
     */
    private String describeTrack(AudioItem trackItem) {
        // Return the track title and artist, if available.
        String itemType = "";

        String title;
        String artist;
        String album;
        String year;
        boolean hasTitle;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (trackItem != null) {
            title = trackItem.title;

            hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle) {
                album = trackItem.album;
                artist = trackItem.artist;
                year = trackItem.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                itemType = title;

                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    itemType = title + " (";
                    if (hasAlbum) {
                        itemType += album;
                        if (hasArtist) {
                            itemType += ", " + artist;
                        }

                        if (hasYear) {
                            itemType += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemType += artist;
                        if (hasYear) {
                            itemType += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemType += year;
                    }

                    itemType += ")";
                }

                if (trackItem.isRemote()) {
                    if (itemType.length() > 0) {
                        itemType += " ";
                    }

                    itemType += trackItem.uri;
                }
            }
            else {
                // Without a title, fall back to the URI.
                String uri = trackItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    itemType = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemType);
    }

    /**
     * Starting tints until applyColorTheme runs from onCreate. activeTint colours the mode buttons
     * when they are off, and primaryTint colours the controls and the modes that are on.
     */
    private int activeTint = -536870913;

    private int primaryTint = -536870913;

    /**
     * A tint of -1 means the primary colour is derived from the toolbar theme attribute; if no
     * such theme is set, primaryTint keeps its previous value. activeTint then becomes the theme's
     * inactive variant of primaryTint, or primaryTint itself without a theme. Both are applied to
     * the controls, and the mode buttons get activeTint until their indicators recolour them.
     */
    private void applyColorTheme(int tint) {
        if (tint == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            primaryTint = tint;
        }

        activeTint = primaryTint;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), primaryTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryTint);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryTint);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryTint);
        }
    }

    /**
     * A background of -1 leaves the controls bar's colour unchanged. The tint always goes through
     * applyColorTheme, where -1 likewise means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(tintColor);
    }

    /**
     * Resolved once in onCreate; the share actions use it when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, records
     * launch auto-play requests, and starts the playlist. Expandable playlists are loaded or
     * expanded through the manager; otherwise the list is built directly from resources. Binding
     * to the services happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545189_activity_title);

        // Add the music controls to the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) makes the inflated root keep the id given in its
            // own layout.
            stub.setInflatedId(-1);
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

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore the state.
        boolean autoFetchTrackInfo = false;

        // Restores what onSaveInstanceState stored. A pending track item means info was being
        // fetched, and the code below uses that to choose the playlist's maximum load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            autoFetchTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack requests a specific track index, and -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from the notification.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // See if the playlist manager is currently loading a playlist
        if (Audio545189_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy, its work is left to finish. On a fresh start the
            // expandable flags are computed from resources; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545189_track_types,
                                R.array.Audio545189_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expand shows the refresh animation; a plain load does not.
            if (Audio545189_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545189_track_types,
                            R.array.Audio545189_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload anything older than 24 hours, unless track info is being shown or fetched.
                long maxLoadAge = ((!showingTrackInfo) && (!autoFetchTrackInfo)) ? 86400000L : 0L;

                // A 24-hour maximum age (24 × 60 × 60 × 1000 = 86,400,000 ms) is passed unless
                // track info is shown or fetched. The manager replies with PLAYLIST_LOADED,
                // PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver once onStart has
                // registered it.
                loadPlaylist(maxLoadAge);
            }
            else {
                // The playlist is not expandable, so build it directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio545189_track_files,
                                    R.array.Audio545189_track_titles, R.array.Audio545189_track_descriptions,
                                    R.array.Audio545189_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleSetting();
                trackBuilder.repeatMode = getRepeatSetting();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    private boolean configChanging = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; the next onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches or updates the adapter with the current playlist and scrolls to the row
     * savePlaybackState stored. It then runs any launch auto-play if the service is already bound;
     * otherwise playerConnection does the same on connect. Auto-play happens only when the service
     * is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set a new list adapter with our array adapter.
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's context, click listener and menu listener.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545189));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrackIndex);
                }
                else if ((audioService.isPaused()) && (!sameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                // Cleared after one attempt whether or not it played, so later refreshes never
                // auto-play again.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if ((audioService.isPaused() && (!sameList))) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * On return to a stopped screen with an expandable playlist, it picks up work the manager
     * finished in the meantime. An EXPANDED status triggers a new expand, and a SAVED status
     * triggers a load with the 24-hour (86,400,000 ms) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio545189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels cache syncing, unbinds the player, and unregisters all three
     * receivers. The cached seekBar and title views are dropped so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio545189_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending Async Cache Synch Task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceStarting || serviceBound) {
            // Unbinding also covers a bind still in progress, so serviceStarting counts as bound
            // here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Running sync task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Local broadcasts are used to communicate with the services.
    private LocalBroadcastManager localBroadcastManager = null;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    // This receives a message when the playlist manager is done loading
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Brings the cache states of the playlist items in line with the cache service and player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it on the worker thread.
         */
        Audio545189 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean listModified = false;

            // Without a playlist or a bound cache service, nothing changes and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Mounted storage decides whether cached files can count as downloaded, and
                // network availability decides whether queued items may start downloading.
                boolean cacheUsable = DeviceStatus.isStorageMounted();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                int length;

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item is used so that no
                    // row matches as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    length = activity.playlist.size();

                    // Stops early once cancel() has been called.
                    for (int index = 0; (index < length) && (!isCancelled()); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            String fileUri = listItem.uri;

                            // Will be true if this item is currently playing.
                            boolean isCurrent = listItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem existingItemData = activity.audioCacheService.getItem(fileUri);
                                // Reconciles the downloaded flag with the file. A downloaded entry
                                // whose file is gone, or whose storage is unmounted, is marked not
                                // downloaded. An unflagged entry in DOWNLOADED state becomes
                                // flagged if the file exists, and is otherwise reset to NONE.
                                if (existingItemData.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFileAvailable(existingItemData.fileName))) {
                                        activity.audioCacheService.setDownloaded(fileUri, false);
                                        listModified = true;
                                    }
                                }
                                else if (existingItemData.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(existingItemData.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    listModified = true;
                                }

                                CacheItem.CacheState state = existingItemData.state;

                                // Queued items start downloading when a network is available.
                                // Items left in PLAYING or STREAMING that are not the current
                                // track of this playlist become STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isCacheable() && (!listItem.type.isLiveStream())) {
                                        activity.audioCacheService.startDownload(listItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((!isPlayingThisPlaylist) || (!isCurrent))) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    listModified = true;
                                }
                            }

                            // Mark the item the player is on as streaming, playing or paused.
                            if ((isPlayingThisPlaylist) && (isCurrent)) {
                                CacheItem.CacheState cState = null;

                                // The current item becomes STREAMING or PLAYING while playback
                                // runs and PAUSED while paused; in any other player state it is
                                // left alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cState = CacheItem.CacheState.PAUSED;
                                }

                                if (cState != null) {
                                    activity.audioCacheService.setStatus(fileUri, cState);
                                    listModified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the download flags are reconciled, by the same
                    // rules as above. continue skips items that are already consistent.
                    length = activity.playlist.size();

                    for (int index = 0; (index < length) && (!isCancelled());  index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            String fileUri = listItem.uri;

                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem existingItemData = activity.audioCacheService.getItem(fileUri);
                                if (existingItemData.downloaded) {
                                    if (cacheUsable && activity.isCachedFileAvailable(existingItemData.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                }
                                else {
                                    if (existingItemData.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && activity.isCachedFileAvailable(existingItemData.fileName)) {
                                        activity.audioCacheService.setDownloaded(fileUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                listModified = true;
                            }
                        }
                    }
                }
            }

            // True when any status was written, which tells onPostExecute to redraw.
            return listModified;
        }

        @Override
        protected void onPostExecute(Boolean listModified) {
            // Runs on the UI thread and skips the redraw after cancellation.
            if (!isCancelled() && listModified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancels the metadata lookup, forgets the pending item and drops the service reference before
     * the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds to AudioService with its START action unless it is bound or a bind is already
     * starting. It then registers receivers for player, ringtone and playlist-manager broadcasts,
     * and draws the controls from the current state. Receivers are registered only while their
     * field is null, and onStop nulls the fields, so each start registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;

                Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Audio service local broadcast receiver.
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

        // Set ringtone local broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set playlist manager local broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update all the views based on the audio service state.
        updatePlayerUi();
    }

    String trackInfoTitle;                      // Track title
    String trackInfoAlbum;                      // Album name, or blank if not known
    String trackInfoArtist;                     // Artist name
    String trackInfoYear;                       // Year or year range
    String trackInfoDescription;                // Description
    String trackInfoShoutcast;                  // Shoutcast info for non-downloaded item
    /**
     * Scroll offset of the info dialog; onSaveInstanceState saves it and onPrepareDialog
     * re-applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row for refreshList, or 0 when no row is fully visible, plus
     * the playlist's player state name and current index. commit writes synchronously, so the
     * values are stored before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // If there is a current playlist, remember its state.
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
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * PLAYLIST_FILENAME afterwards. A playlist built with only this screen's name, source, modes
     * and owner class goes into the manager's static slot first. PLAYLIST_EXPANDED or ERROR then
     * reaches PlaylistManagerReceiver, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545189_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleSetting();
        builder.repeatMode = getRepeatSetting();
        builder.ownerClassName = getClass().getName();
        Audio545189_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545189_track_files);
        expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545189_track_titles);
        expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545189_track_descriptions);
        expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545189_track_types);
        expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Start the refresh animation.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with maxLoadAge in milliseconds; the reply is
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxLoadAge) {
        Intent managerLoadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.LOAD",
                null, this, Audio545189_PlaylistManager.class);
        managerLoadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        managerLoadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAge);
        startService(managerLoadIntent);
    }

    // Update the contents of the dialogs that are created lazily.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing of a managed dialog. For the info dialog it copies the
        // trackInfo fields into the inflated view and hides each section whose text is empty. For
        // the progress dialog it starts the metadata lookup, which ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Returns early when the dialog is not flagged as showing or its view has not been
            // inflated yet.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the no-title text instead.
                titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Show the artist, album, year, shoutcast and description sections only when they have data.
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            // Shoutcast section
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; ScrollView
                        // limits scrollTo to the current content size.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }

            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem trackItem = pendingTrackItem;

            // With no item, the progress dialog is removed on a later turn of the UI loop rather
            // than during this prepare call.
            if (trackItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            // A live stream is queried with StreamInfoTask2 only when its URI differs from
            // lastBadHtml; otherwise the dialog opens at once with empty metadata.
            if (trackItem.type.isLiveStream()) {
                if (isNewHtml(trackItem.uri)) {
                    pendingTrackItem = trackItem;

                    MetadataTask.InfoCallback streamInfoClient = new MetadataTask.InfoCallback() {
                        @Override
                        public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                            // INFO shows the metadata and ERROR shows the item alone; any other
                            // result code leaves the progress dialog up.
                            if (resultCode == MetadataTask.ResultCode.INFO) {
                                showTrackInfo(trackItem, metadata);
                            }
                            else if (resultCode == MetadataTask.ResultCode.ERROR) {
                                showTrackInfo(trackItem, null);
                            }
                        }
                    };

                    StreamInfoTask2 task = new StreamInfoTask2(streamInfoClient);
                    pendingTask = task;
                    task.execute(trackItem.uri);
                    return;
                }

                showTrackInfo(trackItem, TrackMetadata.empty());
                return;
            }

            pendingTrackItem = trackItem;

            final MetadataTask.InfoCallback trackInfoClient = new MetadataTask.InfoCallback() {
                @Override
                public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
                    if (resultCode == MetadataTask.ResultCode.INFO) {
                        showTrackInfo(trackItem, metadata);
                    }
                    else if (resultCode == MetadataTask.ResultCode.ERROR) {
                        showTrackInfo(trackItem, null);
                    }
                }
            };

            // Load metadata from the asset for bundled tracks, otherwise from the track's URI.
            if (trackItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(trackInfoClient);
                pendingTask = task;
                try {
                    // Asset paths are relative to the playlist folder when one is set. Example:
                    // folder music and uri a.mp3 open music/a.mp3.
                    String trackPath = trackItem.uri;
                    String subPath = playlist != null ? playlist.folder : null;
                    if ((subPath != null) && (!"".equals(subPath))) {
                        trackPath = subPath + "/" + trackPath;
                    }
                    task.execute(getAssets().openFd(trackPath));
                }
                catch (IOException ie) {
                    // An unreadable asset still opens the info dialog, without metadata.
                    ie.printStackTrace();
                    pendingTask = null;
                    pendingTrackItem = null;

                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(trackItem, null);
                            }
                        });
                    }
                }
                return;
            }

            // Items that are neither live streams nor assets are read from their URI by
            // StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(trackInfoClient);
            pendingTask = task;
            task.execute(trackItem.uri);
            break;
        }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean cacheServiceBound = false;

    volatile String lastBadHtml;

    private int displayRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog once: a cancellable progress dialog for the lookup, and the
        // info dialog around an inflated audio_track_info view. Both of the info dialog's
        // listeners clear showingTrackInfo, so a recreated screen does not reopen it.
        Dialog dialog = null;

        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup and removes the dialog so that it is created
            // fresh next time; with no task running, nothing more happens than the cancel itself.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog){
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;

        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                            .a()
                            .a(trackInfoView)
                            .a(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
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
            break;

        default:
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu and either pins share to the action bar or removes it. The
        // refresh item is kept only when needRefreshAction is set, and an animation requested
        // before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; the repeat entry defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleSetting();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem offItem = subMenu.findItem(itemId);
                if (offItem != null) {
                    offItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                int itemId = R.id.repeat_mode_off;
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

                MenuItem itemItem = subMenu.findItem(itemId);
                if (itemItem != null) {
                    itemItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false passes the item on to the superclass as well.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.share: {
            // Song title/artist/link, if any.
            String listeningTo = "";
            // Prefers what the service is playing: its now-playing text unless that is empty or
            // the no-track text, plus the URI for remote items. Otherwise the playlist's current
            // item is described, and the app name is the last fallback.
            if ((audioService != null) && (audioService.hasTrack())) {
                // Get track title if known, otherwise blank.
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0)
                 && (!trackTitle.equals(getString(R.string.no_track)))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && (item2.isRemote())) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += item2.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                listeningTo = describeTrack(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;
        }

        // The shuffle entries apply the mode without a toast and still report unhandled, so the
        // superclass also sees them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // The repeat entries need a playlist; without one, the item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;

        // Saves the list position before the expand replaces the list, then starts the expand and
        // its animation.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            handled = false;
            break;
        }

        // Items not handled above go to the superclass.
        return (handled) ? true : super.onOptionsItemSelected(item);
    }
}
