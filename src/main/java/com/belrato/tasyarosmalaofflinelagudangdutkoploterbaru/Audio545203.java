/*
 * Drives a music-player screen: it lists the tracks of a Playlist, mirrors a bound AudioService in
 * a seek bar, time labels, title and play/pause buttons, and turns clicks and context-menu picks
 * into intents for the audio, cache, ringtone and playlist-manager services. The playlist comes
 * either straight from resource arrays or, when it is expandable, from a playlist manager service
 * that loads, expands and saves it and replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both. Autoplay fires once, from whichever of the service connection and the playlist
 * refresh finds both ready. Shuffle and repeat modes are kept in shared preferences and override
 * the modes stored in a loaded playlist, while a track-info dialog runs a background metadata task
 * and keeps its text across recreation through the saved instance state.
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
 * Listens to its own control buttons and to the track list's click and long-press callbacks. The
 * lifecycle methods, the two service connections and the receivers all share the fields below, and
 * CacheSyncTask also reads several of them from a background thread.
 */
public class Audio545203 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created together with the activity, so its posts run on the main thread; showTrackInfo and
     * onPrepareDialog use it to leave task callbacks and to defer dialog removal.
     */
    private final Handler handler = new Handler();
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of stacking another Toast.
     */
    private Toast toast = null;

    /**
     * These view references are looked up on first use. onStop clears the seek bar and the title
     * view, so the helpers find them again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Switches for the per-track long-press menu: onCreateTrackMenu adds an entry, and
     * onContextItemSelected acts on it, only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action stays in the options menu, pinned to the toolbar, or is
     * removed from it.
     */
    private boolean showShareItem = true;
    /**
     * Resource id of the app name, looked up in onCreate while it is still -1 and used for the
     * fallback share text.
     */
    int appId = -1;
    /**
     * Inflated by onCreateDialog for the track-info dialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when neither flag is set, and onStop unbinds when
     * either one is.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The activity's own playlist. It can be replaced by the service's instance on connect, or by
     * the manager's instance after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist the manager has to expand; it is saved
     * across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * State of the track-info dialog, kept in fields so that onSaveInstanceState can write it and
     * onCreate can restore it after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set while the wait dialog is up and cleared when a
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Read by isNewHtml and saved and restored under the key LastBad7Html; it is volatile so that
     * reads from other threads see the latest value.
     */
    volatile String lastBadHtml;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied again after
     * the dialog is prepared; each new result resets it to 0.
     */
    int infoScrollY;
    /**
     * The running metadata task, kept so that the wait dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataTask infoTask;

    /**
     * autoPlay asks for the first track, and an autoPlayTrack of 0 or more asks for that track, to
     * start once both the service and the playlist are ready. Both are cleared after the first
     * check, whether or not playback started.
     */
    private boolean autoPlay;
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. It is compared with the no-track string to decide whether
     * the title may be replaced, and it is saved with the instance state.
     */
    private String statusText;
    /**
     * refreshPending remembers a spinner start that was requested before the refresh menu item
     * existed; refreshNeeded keeps the refresh item in the options menu.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    /**
     * ARGB color ints, partly transparent white by default. applyTheme replaces them with toolbar
     * theme colors: textColor for active controls and tintColor for inactive mode indicators.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set from the toolbar swatch and used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Registered with the local broadcast manager in onStart, then unregistered and nulled in
     * onStop; a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set true when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by cacheConnection. When it is null, the menu actions start the cache service with an
     * intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Decides the time label's visibility on the next blink tick.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private CacheHandle cacheHandle;
    /**
     * The refresh menu item, set only when the playlist can be refreshed; the spinner is shown by
     * expanding its action view and hidden by collapsing it.
     */
    private MenuItem refreshItem;
    /**
     * Marks that no ringtone request is pending. The same value, -1, is assigned to autoPlayTrack
     * when that field is cleared.
     */
    private static final int REQUEST_STARTING = -1;
    /**
     * Each of these numbers is used three ways: as the context-menu group id, as the permission
     * request code and as the value kept in pendingRequestCode. One number therefore follows a
     * request through every step.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs; they share values with the request codes above, but the two
     * sets are used by different calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Request code for the system write-settings screen, whose answer arrives in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The ringtone request and the track that wait on a permission grant; both return to
     * REQUEST_STARTING and -1 whenever the request ends or is declined.
     */
    private int pendingRequestCode = REQUEST_STARTING;
    private int pendingTrackIndex = -1;
    /**
     * Binding callbacks for the audio service: the binder carries a reference to the service
     * object, which is cast and kept in audioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            Playlist audioServicePlaylist;

            // The controls are redrawn first, so the seek bar and title reflect the service before
            // any playlist swap happens.
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }
            if (playlist != null && audioService != null)
            {
                audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches ours, its
                // instance is adopted, so both sides share one current index and one order. A null
                // or empty service playlist gets ours instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        // The start position is reset and service-side autoplay is turned off, so
                        // binding alone starts nothing.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay may start only when the service is stopped, or when it is paused on a
                // different playlist. For example, a service paused on this same playlist keeps
                // its paused track and nothing is started.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                // A specific track takes precedence over the generic autoplay. Either flag is
                // cleared after one check, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
            // The mode icons follow the stored preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; the audioService reference stays set until it is
            // reassigned or onDestroy drops it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as audioConnection; the cache files are named right after the
            // service arrives.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set before the per-activity cache file.
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio545203_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache handle belongs to the connection, so it is dropped with it.
            cacheHandle = null;
        }
    };
    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the label. With blinkVisible false the label is hidden and the flag
            // turns true, so the next tick shows it again.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; a position of -1 means none is known and is
     * shown as 0:00. The runnable posts itself again only while isPlaying holds, so pausing or
     * stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the long-press menu for one row. Each item's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back. Nothing is added when
     * the playlist is null or the position is out of range.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null)
        {
            return;
        }
        if (playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            // The info entry, group 6, needs an item; without one, only a generic header is shown.
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that hasTelephony accepts.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Turns fetched metadata into the dialog fields. Only a result other than the
     * TrackMetadata.empty() instance, which is compared by reference, adds the stream title and
     * the listener and bitrate lines. Artist, album and year are always cleared, and the
     * description is taken from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result)
    {
        String mdDetail;
        if (result != null && result != TrackMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            // A stream title goes below the track title after a blank line: for example, 'Song'
            // and 'Live Now' become 'Song', two line separators, then 'Live Now'.
            if (result.getStreamTitle().length() > 0)
            {
                infoTitle = item.title + newLine + newLine + result.getStreamTitle();
            }
            else
            {
                infoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online text, and zero selects the offline text.
            int resId = result.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline;
            sb.append(getString(resId));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            mdDetail = sb.toString();
        }
        else
        {
            infoTitle = item.title;
            mdDetail = "";
        }
        infoShoutcast = mdDetail;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity's playlist, the icon
     * and the REPEAT_MODE preference that getRepeatMode reads back. A toast appears only for a
     * non-empty message, so the menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference file before returning.
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, reshuffling on a
     * switch to SHUFFLE, then stores it under PLAYLIST_MODE and updates the icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        Playlist audioServicePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from ours, which
            // keeps a playlist object shared with the service from being shuffled twice. With no
            // activity playlist it is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller passes true and the
     * service is playing this activity's playlist, so while another playlist plays, this screen
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean updatePauseButton;

        if (playing && isPlayingThisPlaylist())
        {
            updatePauseButton = true;
        }
        else
        {
            updatePauseButton = false;
        }

        // The button is looked up here if it has not been cached yet.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (updatePauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (updatePauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23, writing system settings such as the default ringtone needs a user grant, which
     * Settings.System.canWrite reports. Below that level the method returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the analytics event name: 'Audio' lowercased is 'audio', so the result is
     * 'audio_event'.
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A row tap starts that track; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Colors the playback controls. A value of -1 means the toolbar theme's primary color is used;
     * any other value is used as given. tintColor is then the theme's inactive shade of textColor,
     * or textColor itself when no toolbar theme is set. It goes to the shuffle and repeat
     * indicators, and every other control gets textColor.
     */
    private void applyTheme(int titleBarTextColor)
    {
        // When -1 comes in and no toolbar theme is set, textColor keeps its previous value.
        if (titleBarTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            textColor = titleBarTextColor;
        }

        tintColor = textColor;
        int toolbarThemeCustom = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeCustom != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeCustom), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(textColor);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. An
     * empty playlist carrying the name, the current modes and the owner class is handed over
     * through the manager's static setter before the service starts. The manager saves the result
     * to the JSON file and replies with PLAYLIST_EXPANDED, which PlaylistManagerReceiver turns
     * into the new playlist and the end of the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545203_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This is the same name the resource-built playlist gets in onCreate.
        builder.name = "Audio545203/playlist_986426_855081_545203";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio545203_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545203_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545203_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545203_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545203_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545203_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    // True unless the uri is the one whose 7.html last failed
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for that name.
     */
    private boolean isCachedFileOnDisk(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing what is playing. If
     * the service's playlist differs in content from the activity's, the new list must be the same
     * playlist, or nothing changes at all. The current index is kept when it still points at the
     * service's current item; otherwise that item is looked up in the new list, first by equality
     * and then by uri. For example, a track playing at index 3 that now sits at index 5 makes
     * index 5 current.
     */
    private void mergeExpandedPlaylist(Playlist expandedPlaylist)
    {
        if (audioService != null && expandedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();

                // Equal content means the service is playing the activity's own list, so the index
                // needs no mapping.
                if (!currentPlaylist.contentEquals((Object) playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(expandedPlaylist))
                    {
                        // A different playlist in the service is left alone; the method returns
                        // without handing the new list over.
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            currentIndex = expandedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                            {
                                currentIndex = expandedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // When the track is not found the index is -1, and the new list keeps its own
                    // current index.
                    if (expandedPlaylist.isValidIndex(currentIndex))
                    {
                        expandedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                expandedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(expandedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shared preferences under a fixed name, holding the repeat and shuffle modes. The list scroll
     * and the track state go to getPreferences instead, which belongs to this activity alone.
     */
    private SharedPreferences prefs()
    {
        return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the share text for one track. Album, artist and year are added in brackets, separated
     * by commas, when they are present, and a remote item adds a space and its uri. For example,
     * title 'Song', album 'A', no artist and year '1999' give 'Song (A, 1999)'. An untitled track
     * falls back to its uri and a null item to an empty string, and the result is always wrapped
     * in the listening_to format.
     */
    private String listeningTo(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The local named shoutcast holds the item's year.
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasShoutcast)
                        {
                            title = title + ", " + shoutcast;
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasShoutcast)
                        {
                            title = title + ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast)
                    {
                        title = title + shoutcast;
                    }
                    title = title + ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                desc = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Starts a track through the service. It sets the index on the activity's playlist, checks
     * that the adapter has that row, gives the playlist to the service and sends the play action
     * with TRACK_INDEX. Nothing happens without a bound audioService or an adapter item, and
     * recyclerView must already exist.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Clearing the cached title view makes refreshControls look the view up again and
                // take the service's now-playing text.
                trackTitleView = null;
                // If the service is not bound yet, the same intent binds it and onServiceConnected
                // redraws the controls; otherwise they are redrawn at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, or OFF when none is stored. valueOf never returns null, so the
     * fallbacks (the playlist, then the service, then OFF) run only when prefs() gives null. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the row saved by savePlaylistState. It then runs the same once-only autoplay check as
     * onServiceConnected, because the playlist may arrive after the service has connected.
     * Whichever of the two finds both ready starts playback and clears the flags.
     */
    private void refreshAdapter()
    {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545203)
            );
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // These are activity-private preferences; the row is 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            int autoPlayTrack = this.autoPlayTrack;
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // REQUEST_STARTING is -1, the same 'no track' value the field starts with.
                this.autoPlayTrack = REQUEST_STARTING;
                this.autoPlay = false;
            }
            else if (autoPlay)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Brings every control in line with the service. While the service plays this playlist, the
     * seek bar spans the track's duration, the current and total times are shown (0:00 when the
     * service reports -1), polling starts if it is playing, and a seek listener is installed.
     * Otherwise everything is reset to the no-track state and blinking stops.
     */
    private void refreshControls()
    {
        // Looked up on every call, because onStop nulls this field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no view is cached, no text has
                // been shown yet, or the screen reads 'no track', so other status text already
                // shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int length = audioService.getDuration();
                if (length != -1)
                {
                    setTotalTime(TimeFormatter.format(length));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // One delayed post is enough, because progressRunnable posts itself again
                    // while playback lasts.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only a drag by the user seeks, and only while this playlist plays; otherwise
                    // only the time label follows the thumb.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The list rows are redrawn as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.LOAD",
                null, this, Audio545203_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545203_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Sets one track as ringtone, notification or alarm sound once external storage may be
     * written. The type and track are stored first, because a permission answer arrives later in
     * onRequestPermissionsResult under the same number. When a rationale is due, a dialog asks
     * first, and a decline or cancel clears the stored request. When permission is already held,
     * setRingtone runs at once and the request is cleared.
     */
    private void requestRingtone(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pending code, which equals type, as the
                                    // request code.
                                    ActivityCompat.requestPermissions(Audio545203.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = REQUEST_STARTING;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = REQUEST_STARTING;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Did not ask, or user asked not to ask again
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other value sets nothing, but the pending request is still cleared.
            switch (type)
            {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = REQUEST_STARTING;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed and, on the positive button, opens the system
     * screen for this package. The answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which retries requestRingtone with the stored request and track.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            i.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                            startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = REQUEST_STARTING;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = REQUEST_STARTING;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException, so setRingtone passes only the three types used here.
     */
    private String ringtoneLabel(int type)
    {
        int labelResId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            labelResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            labelResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Stores the first fully visible row (0 when there is none) and, when a playlist exists, its
     * player state name and current index in activity-private preferences. Nothing is saved before
     * the layout manager exists. refreshAdapter reads listIndex back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts the service,
     * so the manager finds it when the intent is handled; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.action.SAVE",
                null, this, Audio545203_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545203_playlist.json");

        Audio545203_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Compares with isSamePlaylist rather than by reference, so a separately loaded copy of the same
     * playlist still counts as playing here.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the time label, looking the view up on first use; when the view is missing, the write
     * is skipped.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00; the Stopped broadcast uses it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Checks the conditions in order, and each failure ends with a long toast: external storage
     * mounted, a playlist present, a valid item, not a live stream, and telephony when the type is
     * the ringtone. When every check passes, SetRingtoneService receives the item, the playlist's
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                    else
                    {
                        // Notification and alarm sounds need no telephony, but a ringtone on a
                        // device without it gets this message instead.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String str)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(str);
        }
    }

    /**
     * statusText is recorded even when no view exists, so the text reaches onSaveInstanceState and
     * the title checks elsewhere.
     */
    private void setTrackTitle(String str)
    {
        statusText = str;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(str);
        }
    }

    /**
     * Shows a confirmation dialog for the message. Callers pass one click listener that branches
     * on the button id and a cancel listener, and both clear the pending request when the user
     * declines.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String str)
    {
        if (str != null && str.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Ends a metadata fetch. The task and pending item are cleared at once, so a state save made
     * in between no longer asks for the fetch again. The dialog work is posted to the main-thread
     * handler so it runs on the UI thread whatever thread calls this: the wait dialog is removed,
     * the fields are filled, the scroll is reset and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Starts the blink ticks; it is used while the service is paused on this playlist.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. Before
     * onCreateOptionsMenu has set refreshItem, the request is kept in refreshPending, and that
     * method replays it.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Stops the blink timer and forces the time label visible, so the label does not stay hidden
     * mid-blink.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            TextView timeView = currentTimeView;
            if (timeView != null)
            {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collapses the spinner and drops any pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Both icons follow the stored modes rather than the playlist's fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * OFF shows the plain repeat icon in the dim tintColor. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in textColor, so an active mode looks brighter
     * than OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = textColor;
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = textColor;
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in tintColor, while SHUFFLE keeps the current drawable and
     * tints it with textColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;

            case SHUFFLE:
                color = textColor;
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen: with access granted and a request pending,
     * requestRingtone moves on to the storage-permission step; without access, the pending request
     * is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != REQUEST_STARTING && pendingTrackIndex != -1)
                {
                    requestRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = REQUEST_STARTING;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Next and previous go to the service while it plays this playlist;
     * otherwise only the activity's playlist moves and the list is redrawn, without starting
     * playback. Shuffle toggles, repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
     * play, pause and stop send the matching service action.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    AudioService audioService = this.audioService;
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    AudioService audioService = this.audioService;
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
            else if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service and plays its current index,
                // or index 0 when there is no playlist, with PLAYER_TYPE 0 as in onStart.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    AudioService audioService = this.audioService;
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    AudioService audioService = this.audioService;
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
        }
    }

    /**
     * Acts on a track-menu pick: the item id is the row position and the group id is the action.
     * Groups 1 to 3 set sounds through the permission chain, 4 shares, 6 opens track info, and 11
     * to 19 drive the cache and the player. Known groups return true even when nothing was done,
     * for example without a playlist; unknown ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem trackItem;
        boolean handled = false;
        // The item id carries the track position, set in onCreateTrackMenu; -1 means the
        // item did not come from a track menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info opens the wait dialog, and onPrepareDialog then starts the fetch for
        // pendingInfoItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                trackItem = playlist.getItem(trackIndex);
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    pendingInfoItem = trackItem;
                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId)
        {
        case 1:
            if (!ringtoneEnabled)
            {
                return true;
            }
            // From API 23 the write-settings grant is requested first; requestSettingsPermission
            // and onActivityResult then carry the same group and track into requestRingtone.
            if (canWriteSettings())
            {
                requestRingtone(1, trackIndex);
                return true;
            }
            else
            {
                // Need permission to modify settings
                requestSettingsPermission(1, trackIndex);
                return true;
            }

        case 2:
            if (!notificationEnabled)
            {
                return true;
            }
            if (canWriteSettings())
            {
                requestRingtone(2, trackIndex);
                return true;
            }
            else
            {
                // Need permission to modify settings
                requestSettingsPermission(2, trackIndex);
                return true;
            }

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtone(3, trackIndex);
                    return true;
                }
                else
                {
                    // Need permission to modify settings
                    requestSettingsPermission(3, trackIndex);
                    return true;
                }
            }
            return true;

        // Builds a plain-text share from listeningTo; a missing playlist or item shows the
        // matching error toast instead.
        case 4:
            int messageResId = 0;
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem trackItem2 = playlist.getItem(trackIndex);
                    if (trackItem2 != null)
                    {
                        String msg = listeningTo(trackItem2);
                        if (msg.length() == 0)
                        {
                            msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                    else
                    {
                        messageResId = R.string.error_could_not_get_selected_item;
                    }
                }
                else
                {
                    messageResId = R.string.error_no_playlist;
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        default:
            switch (groupId)
            {
            // Download and then play: a play intent for the audio service, carrying the track
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, is wrapped in a PendingIntent for the cache service to fire once the
            // download is done. Live streams and items that cannot be cached are skipped.
            case 11:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // With flags 0, a matching PendingIntent that already exists is returned
                        // with its old extras, so distinct codes keep each request separate.
                        int requestCode = RequestCodes.next();
                        Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                                trackIndex);
                        serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
                                0);
                        Playlist currentPlaylist = playlist;
                        if (currentPlaylist != null)
                        {
                            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545203_PlaylistManager.getActionPrefix());
                        String trackTitle = trackItem.title;
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
                                    trackTitle);
                        }
                        Intent playlistLoadIntent = Audio545203_PlaylistManager.newLoadIntent(this,
                                "Audio545203_playlist.json");
                        serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            handled = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Download only: the intent path sends AUTOPLAY false, and the menu returns without
            // analytics.
            case 12:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling works only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the picked track.
            case 14:
            case 15:
                playTrack(trackIndex);
                handled = true;
                break;

            // Stop here, and pause below, act only when the picked row is the current track of the
            // playlist the service is playing.
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))) // We're playing this track
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                    return true;
                }
                break;

            case 16:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex))) // We're playing this track
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                    return true;
                }

                break;

            // Restart from zero. The current track is also rewound in the player; any other track
            // only has its stored cache position reset, which needs the cache service. The list is
            // redrawn to show the new positions.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                            trackIndex)) // We're playing this track, in the audio service's copy of the playlist
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete goes to the cache service directly, or through a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(trackItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Only a started play or download is reported to analytics.
            if (handled)
            {
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;
        }
    }

    /**
     * Builds the screen and starts getting a playlist. After the controls are inflated and wired,
     * the saved dialog and title state is restored, autoplay is armed only for a fresh launch that
     * did not come from a notification, and the playlist is either requested from the manager or
     * built from resources at once. Binding to the audio service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio545203_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of overriding
            // it.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflatedView = controlsStub.inflate();
            if (controlsInflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;

        // Restores the values written by onSaveInstanceState; a saved pendingInfoItem means a
        // fetch was running, and it is run again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean launchedFromNotification = false;

        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher autoplays, while a rotation (which brings
        // saved state) or a tap on the notification does not.
        autoPlay = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is requested here.
        if (!Audio545203_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545203_track_types,
                    R.array.Audio545203_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A pending or open info dialog asks for a load with age limit 0; otherwise a
                // saved playlist up to one day old (86,400,000 ms) is accepted.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // A fixed playlist is built at once from the four resource arrays with the stored
                // modes, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545203/playlist_986426_855081_545203";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio545203_track_files,
                        R.array.Audio545203_track_titles, R.array.Audio545203_track_descriptions,
                        R.array.Audio545203_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start, whether the refresh item is needed depends on whether the playlist
            // is expandable; after recreation, the saved flags stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545203_track_types,
                        R.array.Audio545203_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio545203_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme use the toolbar theme's color until onToolbarSwatchReady supplies
        // one.
        applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in infoView for
     * onPrepareDialog to fill, and closing it either way clears showingTrackInfo. The wait dialog
     * is an indeterminate progress dialog whose cancel stops the running task and removes the
     * dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(infoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .a(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .b();

        case DIALOG_TRACK_INFO_WAIT:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when refreshNeeded is set; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running metadata task so its result does not reach a destroyed screen, and drops
     * the service reference; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When handled is false, the item goes to the superclass. The shuffle items set it false after
     * changing the mode, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            break;

        // The share text comes from the service's now-playing text when it has a track, with the
        // uri added for a remote item; otherwise it comes from the playlist's current item, and
        // with neither it names the app. For example, now-playing 'Song' on a remote item gives
        // the listening_to text for 'Song', a space and the uri.
        case R.id.share:
            String msg = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (msg.length() > 0)
                    {
                        msg = msg + " ";
                    }
                    msg = msg + currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                int i = playlist.getCurrentIndex();
                if (i != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = listeningTo(currentItem);
                }
            }
            if (msg.length() == 0)
            {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        // The scroll state is saved before the expand request, which ends in a PLAYLIST_EXPANDED
        // broadcast.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            analyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the wait dialog it starts the metadata fetch
     * for pendingInfoItem; for the info dialog it fills the views from the info fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO)
        {
            if (id != DIALOG_TRACK_INFO_WAIT)
            {
                return;
            }
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                // Live streams use StreamInfoTask2, except for the uri held in lastBadHtml, which
                // goes straight to empty info without a request.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback()
                        {
                            @Override
                            public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode)
                            {
                                // A cancelled fetch shows nothing, and a null result becomes empty
                                // metadata, so the dialog still opens with the item's title and
                                // description.
                                if (resultCode == MetadataTask.ResultCode.CANCELED)
                                {
                                    return;
                                }
                                if (result == null)
                                {
                                    result = TrackMetadata.empty();
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingInfoItem = item;
                MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback()
                {
                    @Override
                    public final void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode)
                    {
                        if (resultCode == MetadataTask.ResultCode.CANCELED)
                        {
                            return;
                        }
                        if (result == null)
                        {
                            result = TrackMetadata.empty();
                        }
                        showTrackInfo(item, result);
                    }
                };
                // Assets are opened from the app's assets, under the playlist folder when one is
                // set: folder 'music' and uri 'a.mp3' give 'music/a.mp3'.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException ioe)
                    {
                        // An asset that cannot be opened ends the fetch with empty info, posted so
                        // it runs after the wait dialog has been shown.
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is read as a stream.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after recreation with nothing saved, there is
            // nothing to wait for; the removal is posted so it runs after showDialog returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
            }
            return;
        }

        // Each section's heading, divider line and text are hidden together when its value is
        // empty, and shown together otherwise.
        if (showingTrackInfo && infoView != null)
        {
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            String title = titleText != null ? infoTitle : null;
            if (titleText != null)
            {
                if (title != null && title.length() > 0)
                {
                    titleText.setText(title);
                }
                else
                {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View sub = infoView.findViewById(R.id.artist_heading);
            View subLine = infoView.findViewById(R.id.artist_line);
            TextView subText = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist == null || infoArtist.length() <= 0)
            {
                if (sub != null)
                {
                    sub.setVisibility(View.GONE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.GONE);
                }
                if (subText != null)
                {
                    subText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (sub != null)
                {
                    sub.setVisibility(View.VISIBLE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.VISIBLE);
                }
                if (subText != null)
                {
                    subText.setText(infoArtist);
                    subText.setVisibility(View.VISIBLE);
                }
            }
            sub = infoView.findViewById(R.id.album_heading);
            subLine = infoView.findViewById(R.id.album_line);
            subText = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum == null || infoAlbum.length() <= 0)
            {
                if (sub != null)
                {
                    sub.setVisibility(View.GONE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.GONE);
                }
                if (subText != null)
                {
                    subText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (sub != null)
                {
                    sub.setVisibility(View.VISIBLE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.VISIBLE);
                }
                if (subText != null)
                {
                    subText.setText(infoAlbum);
                    subText.setVisibility(View.VISIBLE);
                }
            }
            sub = infoView.findViewById(R.id.year_heading);
            subLine = infoView.findViewById(R.id.year_line);
            subText = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear == null || infoYear.length() <= 0)
            {
                if (sub != null)
                {
                    sub.setVisibility(View.GONE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.GONE);
                }
                if (subText != null)
                {
                    subText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (sub != null)
                {
                    sub.setVisibility(View.VISIBLE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.VISIBLE);
                }
                if (subText != null)
                {
                    subText.setText(infoYear);
                    subText.setVisibility(View.VISIBLE);
                }
            }
            sub = infoView.findViewById(R.id.shoutcast_heading);
            subLine = infoView.findViewById(R.id.shoutcast_line);
            subText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast == null || infoShoutcast.length() <= 0)
            {
                if (sub != null)
                {
                    sub.setVisibility(View.GONE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.GONE);
                }
                if (subText != null)
                {
                    subText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (sub != null)
                {
                    sub.setVisibility(View.VISIBLE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.VISIBLE);
                }
                if (subText != null)
                {
                    subText.setText(infoShoutcast);
                    subText.setVisibility(View.VISIBLE);
                }
            }
            sub = infoView.findViewById(R.id.description_heading);
            subLine = infoView.findViewById(R.id.description_line);
            subText = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription == null || infoDescription.length() <= 0)
            {
                if (sub != null)
                {
                    sub.setVisibility(View.GONE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.GONE);
                }
                if (subText != null)
                {
                    subText.setVisibility(View.GONE);
                }
            }
            else
            {
                if (sub != null)
                {
                    sub.setVisibility(View.VISIBLE);
                }
                if (subLine != null)
                {
                    subLine.setVisibility(View.VISIBLE);
                }
                if (subText != null)
                {
                    subText.setText(infoDescription);
                    subText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The saved scroll is applied after layout, once the text's height is
                        // known.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                MenuItem item = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(menuItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type kept in pendingRequestCode. A grant runs setRingtone
     * for pendingTrackIndex, a denial does nothing, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = REQUEST_STARTING;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, rereads the manager's status on return: EXPANDED asks for a new
     * expansion, and SAVED reloads the file, accepting up to a day of age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio545203_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll is captured only while
     * that dialog shows; otherwise infoScrollY keeps its last value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once with a START intent, registers the three local receivers and
     * redraws the controls. Each receiver is created only while its field is null, and onStop
     * nulls the fields again, so a start and stop cycle never registers a receiver twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        refreshControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache sync, unbinds, unregisters the receivers and drops the cached
     * views so they are looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio545203_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToDisk();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindRequested || serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A titleBarColor of -1 means there is no swatch color, and the controls keep their
     * background; the text color always goes to applyTheme, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int titleBarTextColor)
    {
        if (titleBarColor != -1)
        {
            toolbarColor = titleBarColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleBarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service, as registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's replies into playlist changes. A loaded or expanded playlist replaces
     * the activity's, keeps the stored repeat and shuffle modes over those in the file, is merged
     * into the service and shown; a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean refreshed2;
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares against the
                // old list: the service should take the new list when it has none or holds the old
                // one.
                refreshed2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio545203_PlaylistManager.getPlaylist();
                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeExpandedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A loaded playlist is written back, so the file reflects the merged state and
                    // the modes.
                    savePlaylistToDisk();
                    if (refreshed2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable file, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                refreshed2 = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist2 = Audio545203_PlaylistManager.getPlaylist();
                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeExpandedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (refreshed2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The manager already saved the expansion, so only the spinner is stopped here.
                stopRefreshAnimation();
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist has been saved
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545203.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws for a status name it does not know; only an
                    // expansion error needs the spinner stopped.
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                    intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                    // Preparing clears progress and shows pause; Stopped resets and blanks the
                    // title unless it reads 'no track'; Playing refreshes everything; Paused shows
                    // play and blinks the time.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                    }
                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no-track string. While the service is stopped,
                    // non-empty text is blanked unless the title already reads 'no track'; for
                    // example, a stopped service sending 'Song' over the title 'Song' leaves an
                    // empty title.
                    String text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
                        && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a TRACK_CHANGED broadcast changes
                    // nothing.
                    String errMsg = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                    if (errMsg != null)
                    {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Audio545203 owner;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when some state changed, the task was not cancelled and the
         * owner still has its list.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every track of the owner's playlist, stopping early on cancel, and returns whether
         * any cache state changed. Downloaded flags are checked against the files on disk, queued
         * downloads start again when the network is up, and with an audio service the play states
         * are set from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            int trackCount;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // haveNetwork is taken from DeviceStatus.isStorageMounted and maxRetry from
                // DeviceStatus.isNetworkAvailable, and the checks below use them in that sense.
                boolean haveNetwork = DeviceStatus.isStorageMounted();
                boolean maxRetry = DeviceStatus.isNetworkAvailable();

                if (owner.audioService != null)
                {
                    boolean playingOurPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track, so that no row matches it.
                    AudioItem currentTrack = playingOurPlaylist ? owner.audioService.getCurrentItem()
                                                                : AudioItem.empty();

                    trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem aplItem = owner.playlist.getItem(i);
                        if (aplItem != null)
                        {
                            String uri = aplItem.uri;
                            boolean isCurrentTrack = aplItem.isSameTrack(currentTrack);

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    // A downloaded flag is dropped when storage is unmounted or
                                    // the file is gone.
                                    if (!(haveNetwork && owner.isCachedFileOnDisk(item.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is settled either way:
                                    // the flag is set when the file exists, and otherwise the
                                    // state goes to NONE.
                                    if (haveNetwork && owner.isCachedFileOnDisk(item.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A queued download starts again only with network, and only for
                                // cacheable items that are not live streams.
                                if (maxRetry && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (aplItem.isCacheable() && !aplItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.startDownload(aplItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingOurPlaylist || !isCurrentTrack))
                                {
                                    // A row marked playing or streaming that is no longer the
                                    // current track of our playlist is set to STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the player: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (playingOurPlaylist && isCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the file checks run.
                    trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem aplItem = owner.playlist.getItem(i);
                        if (aplItem != null)
                        {
                            String uri = aplItem.uri;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    if (!(haveNetwork && owner.isCachedFileOnDisk(item.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (haveNetwork && owner.isCachedFileOnDisk(item.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }
    }
}
