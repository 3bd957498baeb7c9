/*
 * Runs an Android screen that lists one playlist's tracks, shows player controls with a seek bar,
 * and hands playback, caching, ringtone setting and playlist loading to separate services.
 * onCreate either builds the playlist straight from resource arrays or, when the playlist is
 * expandable, asks the playlist manager service to load it; the manager's PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast later sets currentPlaylist and reconciles it with the audio
 * service's playlist. onStart binds AudioService and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them. Player broadcasts and a self-rescheduling one-second
 * updater keep the controls in step with the service. Context menu choices pass through settings
 * and storage permission checks before reaching SetRingtoneService, the cache service or a share
 * intent, and track info runs through progress dialog 3 and result dialog 2, whose state is saved
 * in the instance bundle across recreation.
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

public class Audio545198 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * -1 means unset; onCreate then fills it from AppInfo.getAppNameResId, and the value is later
     * passed to AppInfo.getAppName for the share fallback text. The accentColor parameter of
     * onToolbarSwatchReady shadows this field and never writes it.
     */
    int accentColor = -1;

    /**
     * Sound kind waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. It also serves as the permission request code, which is why onRequestPermissionsResult
     * switches on cases 1 to 3.
     */
    private int permissionRequest = -1;
    /**
     * Track index that goes with permissionRequest, -1 for none; every accept, decline, cancel and
     * result path resets both fields to -1 together.
     */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorScheme; activeColor tints play, pause, prev, next
     * and the time texts, inactiveColor tints the shuffle and repeat indicators when those modes
     * are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * audioBindPending is set as soon as bindService is called and audioBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * Initialised to true and never changed in this class; each gates both whether its context
     * menu entry is added and whether the matching action runs in onContextItemSelected.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * Current phase of the blinking time display while paused; each blink tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its looper is the main thread; showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once by whichever of onServiceConnected and refreshList first sees both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Item whose info is being fetched for dialog 3. A non-null value marks a request in flight;
     * onSaveInstanceState stores it as GettingTrackInfo so onCreate can tell a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; cancelling progress dialog 3 and onDestroy both cancel it and set it
     * back to null.
     */
    MetadataTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the network fetch in onPrepareDialog;
     * volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It chooses
     * between loading and building in onCreate, and enables the reload in onRestart and the save
     * in onStop; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True on a first launch not coming from a notification; asks for track 0 to start once
     * service and playlist both exist, and is cleared after that single attempt.
     */
    private boolean autoPlayOnStart;
    private boolean retainInstance;
    /**
     * Static and shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem exists only after onCreateOptionsMenu; refreshPending remembers a spinner
     * requested before then, and needRefreshAction decides whether the refresh item stays in the
     * menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist currentPlaylist;
    private CacheHandle cacheHandle;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing and saved across
     * recreation; code compares it with R.string.no_track to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of dialog 2's inflated layout; updateTrackInfoViews fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Binding callback for AudioService; the binder is a ServiceBinder whose serviceRef yields the
     * service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Runs first so the controls reflect the service's current state before the playlist
            // reconciliation below.
            refreshPlayerUi();

            // A service already paused on this playlist restarts the blinking time display, since
            // no STATE_CHANGED broadcast arrives for a pause that happened before binding.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState ps = audioService.getState();
                if (ps == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles playlists: an empty service takes this screen's list without playing,
            // while a service already holding the same playlist wins, so currentPlaylist and the
            // adapter switch to the service's instance and share its current index. A service
            // holding a different non-empty playlist is left alone.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist sp = audioService.getPlaylist();
                if ((sp == null) || (sp.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(sp)) {
                    currentPlaylist = sp;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }
                // Autoplay must not interrupt anything: it is allowed only when the service is
                // stopped, or paused on another playlist. Example: a service paused on this same
                // list gives false, so the pending autoplay is dropped without playing.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over autoPlayOnStart, and both are cleared
                // whether or not playback starts, so autoplay is attempted once at most.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The icons follow the saved preferences through getShuffleMode and getRepeatMode
            // rather than the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy sets it to
            // null.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Sets the shared cache file and this screen's own cache file as soon as the cache
            // service connects, before any other call on it.
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545198_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the cache handle together with the flag; the cacheService reference itself
            // stays set.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick makes the time text visible when blinkOn is true and invisible otherwise, then
     * flips blinkOn; stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
       @Override
       public void run() {
           if (currentTimeView != null) {
               if (blinkOn) {
                   currentTimeView.setVisibility(View.VISIBLE);
               } else {
                   currentTimeView.setVisibility(View.INVISIBLE);
               }

               blinkOn = !blinkOn;
           }
       }
    });

    /**
     * Reschedules itself on the seek bar one second later only while the service is playing, so a
     * pause or stop ends the loop without explicit removal. onStop nulls seekBar, which also ends
     * the loop at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 from the service shows 0:00 as the time text.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "Song" with album "A" and year "Y" gives "Song
     * (A, Y)". Title "Song" with only an artist "B" gives "Song (B)". A shareable uri is appended
     * after a space. Without a title, the uri alone is used, and with neither the argument is an
     * empty string. The result is always wrapped in R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String out = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                // genre holds item.year, so the last part inside the parentheses is the year.
                String genre = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasGenre = ((genre != null) && (genre.length() > 0));

                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                // Only remote items get their uri appended; for local items the text stays title
                // plus details.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                out = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    out = item.uri;
                }
            }
        }

        // Every path, including a null item, is wrapped in R.string.listening_to.
        return getString(R.string.listening_to, out);
    }

    /**
     * Stores the request first so the dialog callbacks and onRequestPermissionsResult know which
     * sound and track to set. With WRITE_EXTERNAL_STORAGE granted it sets the sound at once and
     * clears the request; otherwise it asks for the permission, showing the rationale confirmation
     * first when the system says one should be shown.
     */
    private void setSoundWithPermission(final int type, final int index) {
        permissionRequest = type;
        pendingPosition = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses permissionRequest as the request code, so the
                                        // answer comes back to case 1, 2 or 3 of
                                        // onRequestPermissionsResult, which then reads
                                        // pendingPosition.
                                        ActivityCompat.requestPermissions(Audio545198.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        pendingPosition = -1;
                                        break;

                                    default:
                                        permissionRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Passes type as the request code for the same reason; permissionRequest and
                // pendingPosition stay set until the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types; any
            // other value sets nothing but still clears the request.
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; onCreate passes 0 while track info is showing and 86400000 (24 hours)
     * otherwise. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.action.LOAD",
                null, this, Audio545198_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545198_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Content and state of dialog 2, held in fields so onSaveInstanceState can store them and
     * updateTrackInfoViews can redraw the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Clears the in-flight markers immediately, then on the handler's thread replaces progress
     * dialog 3 with info dialog 2. Stream metadata, when present and not the shared empty
     * instance, adds the stream title below the item title and builds a status block; artist,
     * album and year are always blanked here, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String scInfo = "";
                    // Compares by identity with TrackMetadata.empty(), the value onPrepareDialog
                    // passes when it skips the fetch for a known uri.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String sep = System.getProperty("line.separator");

                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: title "Radio" with stream title "Song" gives "Radio", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + sep + sep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text; any other value selects the
                        // online text.
                        scInfo += getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + sep;
                        scInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
                        scInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
                        scInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
                        scInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = scInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because
                    // updateTrackInfoViews, run from onPrepareDialog, does nothing while it is
                    // false.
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
    void stopTitleBlink() {
        metadataTask = null;
        trackInfoItem = null;
    }

    private void prepareTrackInfoDialog() {
        // A fresh dialog opens scrolled to the top rather than at a saved position.
        trackInfoScrollY = 0;
    }

    /**
     * Static entry points that forward to the private instance methods, so helper objects holding
     * an owner reference can reach them.
     */
    static void showTrackInfo(Audio545198 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    static void updateTrackInfoViews(Audio545198 owner) {
        owner.updateTrackInfoViews();
    }

    static void prepareTrackInfoDialog(Audio545198 owner) {
        owner.prepareTrackInfoDialog();
    }

    private boolean isNewHtml(String url) {
        // True for any non-null url different from lastBadHtml; while lastBadHtml is null every
        // non-null url counts as new.
        boolean newHtml = url != null && !url.equals(lastBadHtml);

        return newHtml;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL resets the shuffle
     * drawable and tints it inactiveColor. Nothing happens when the indicator is absent from the
     * layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color = -1;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the saved REPEAT_MODE name, defaulting to OFF when none is stored; the playlist and
     * the service are consulted only when no preferences object comes back. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode shuffleMode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            shuffleMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (shuffleMode == null) {
            shuffleMode = (currentPlaylist != null) ? currentPlaylist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, then persists it so
     * getRepeatMode returns it from now on; commit writes synchronously. A toast appears only for
     * a non-empty msg, so the options menu, which passes null, stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Turning shuffle on reorders currentPlaylist, then the service's playlist as well unless
     * hasSameOrder reports it already matches currentPlaylist; with no currentPlaylist the service
     * list is always shuffled. Turning shuffle off only sets the mode fields and reorders nothing
     * in this method. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((currentPlaylist != null) ? !sp.hasSameOrder(
                    currentPlaylist) : true)) {
                sp.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sp2 = getPrefs();
        if (sp2 != null) {
            SharedPreferences.Editor editor = sp2.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
     * ends tinted inactiveColor and the other two activeColor, through the filter applied after
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color = -1;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            shuffleMode = (currentPlaylist != null) ? currentPlaylist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * Builds and shows a support AlertDialog from the message, the click listener, which is passed
     * twice, and the cancel listener; the callers' click listeners switch on the button id to tell
     * positive from negative.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(msg).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * Shows play and hides pause unless the service is playing this screen's own playlist.
     * Example: playing true while the service plays another playlist still shows play. Both views
     * are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean disabled = (!playing) || (!isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (disabled) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (disabled) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTime(String time) {
        // Looked up once and cached; the field stays null while the view is absent, so each call
        // retries the lookup.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. After confirmation it
     * opens the system write settings screen for this package with request code 50, and
     * onActivityResult then retries setSoundWithPermission with the stored type and position;
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        permissionRequest = type;
        pendingPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                permissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and reused after that.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyColorScheme(int backgroundColor) {
        // -1 means no swatch color: activeColor then comes from the primary color of a context
        // themed with the toolbar_theme attribute, and keeps its previous value when that
        // attribute is absent.
        if (backgroundColor == -1) {
            int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, tt));
            }
        } else {
            this.activeColor = backgroundColor;
        }

        // inactiveColor starts equal to activeColor and is derived from it by
        // ThemeUtils.getInactiveColor only when a toolbar theme exists.
        this.inactiveColor = activeColor;

        int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, tt), activeColor);
        }

        // Playback buttons and time texts take activeColor; the shuffle and repeat indicators
        // start with inactiveColor until their update methods retint them.
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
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
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream, and for ringtones that the device has telephony; the first failed check shows
     * a long toast instead. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setSound(int index, int type) {
        boolean canSetSound = true;
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            canSetSound = false;
            // getSoundName throws for any type other than the three RingtoneManager ones, so this
            // message needs a valid type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }

        if (canSetSound) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;

                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setCurrentTime(String time) {
        // Looked up once and cached; the same cached view is what the blink timer and stopBlinking
        // act on.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service without autoplay, then
     * starts the service's play action with the index in TRACK_INDEX. Nothing is sent when the
     * adapter has no item at that index or the service is not connected, although the current
     * index has already moved.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes refreshPlayerUi treat the title as stale and
            // reload it from the service's now-playing text.
            trackTitleView = null;

            // When not bound yet, it binds with the same intent and lets onServiceConnected
            // refresh the UI; otherwise the UI is refreshed directly.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String soundName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundName;
    }

    private void setTrackTitle(String title) {
        // Records the text even when the view is missing, so onSaveInstanceState still saves it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built with this screen's name, saved modes and owner class, but without
     * fromResources, through the static setCurrentPlaylist, then asks the manager to expand the
     * four resource arrays and save the result to the JSON file. The spinner starts now and stops
     * on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio545198_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545198/playlist_986426_855081_545198";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio545198_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545198_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545198_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545198_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545198_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545198_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
     * the saved PREFERENCE_LIST_INDEX row, default 0. Autoplay follows the same rules as
     * onServiceConnected, so whichever of the two first has both service and playlist consumes the
     * request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio545198));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int first = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }

        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different playlist; a
                // pending request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean res = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            res = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return res;
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE; they are separate from
     * getPreferences, which stores this activity's list and track position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions WRITE_SETTINGS is granted
     * at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState;
     * PREFERENCE_LIST_INDEX is read back by refreshList.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_TRACK_INDEX = "currentTrack";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it; the player state name and current index are stored only when a playlist
     * exists. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, index);

                    if (currentPlaylist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(PREFERENCE_TRACK_INDEX, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether playing, paused or
     * stopped; AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is parked in
     * refreshPending, saved across recreation, and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the pending flag even without an item, so a finished expansion does not start the
        // spinner when the menu appears later.
        refreshPending = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop nulls it. With the service on this
     * playlist, the seek bar's range is the duration and its progress the current position;
     * otherwise the controls reset to 0:00, the no_track title and a steady time display.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                int duration = -1;
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // Replaces the title only when no title view is cached, no text was set, or
                    // the placeholder is showing, so a title already on screen is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    // Starts the one-second updater only while playing; the updater stops
                    // rescheduling itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar me, int value, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }

                            setCurrentTime(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar me) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar me) {
                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // recyclerView is used without a null check, so the layout must contain
                // R.id.recycler; every row is redrawn against the cleared state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist through the static holder before starting SAVE, which writes it to
     * the same JSON file that LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.action.SAVE",
                null, this, Audio545198_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
                "Audio545198_playlist.json");
        Audio545198_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void stopBlinking() {
        // Acts only once the time view is cached; it leaves the text visible, so a stop during the
        // off phase does not keep the time hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds nothing for an invalid index or a missing playlist. The track info entry appears only
     * when the item could be read, and the ringtone entry additionally needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem item;

        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(index)) {
            item = currentPlaylist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545198_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by requestWriteSettings. The result
        // code is not used; canWriteSettings is checked again, and a retry still passes through
        // the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Now retry the setting that the user selected
                if ((permissionRequest != -1) &&
                        (pendingPosition != -1)) {
                    setSoundWithPermission(permissionRequest, pendingPosition);
                }
            } else {
                permissionRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play re-sends the playlist and the current index, 0 without a playlist, with player type 0,
     * while pause and stop go straight to the service. Prev and next drive the service only when
     * it holds this playlist; otherwise they move the playlist's current index locally and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between its two modes, with a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
    }

    /**
     * The group id selects the action and the item id is the track index (see
     * onCreateTrackMenu). Items with id -1, and unknown groups, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        if (id != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // Groups 1 to 3 need WRITE_SETTINGS first on API 23 and later; without it the
                // system settings screen and onActivityResult come before the storage permission
                // step.
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                // Builds the share text for the chosen item with getNowPlayingText, falls back to
                // the app name when it is empty, and sends it as plain text through ACTION_SEND.
                case 4:
                    if (showShare) {
                        String nowPlaying;

                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);

                            if (audioItem != null) {
                                nowPlaying = getNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens progress dialog 3; onPrepareDialog picks it up from
                // trackInfoItem and starts the matching metadata task.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play, only for cacheable items that are not live streams. The PLAY
                // intent carries the track index, playlist id, manager prefix, title and a
                // PendingIntent that reloads the playlist JSON, and it is itself wrapped in a
                // PendingIntent handed to the cache service.
                case 11: {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(id);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes its own RequestCodes.next() value; distinct
                            // request codes keep the system from treating the two as the same
                            // PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
                                    id);
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio545198_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio545198_PlaylistManager.createLoadIntent(this,
                                    "Audio545198_playlist.json");
                            playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent cachedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (cachedIntent != null) {
                                // The bound cache service is called directly; without it a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, cachedIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
                                            cachedIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Download only, for cacheable items that are not live streams; the unbound path
                // sends AUTOPLAY false and no play intent.
                case 12: {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(id);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((currentPlaylist != null) && (cacheService != null)) {
                        final AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the chosen row is the current track of this playlist
                // inside the service; for any other row nothing happens.
                case 16:
                    if (audioService != null) {
                        boolean isPlaying = (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(id);

                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the current track of this playlist
                // inside the service.
                case 17:
                    if (audioService != null) {
                        boolean isPlaying = (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(id);

                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind: for the current track the player seeks to 0 and the cached resume
                // position is reset too; for another track only the cached position is reset,
                // which needs the cache service. Rows are redrawn only when something was reset.
                case 18:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean reset = false;
                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id);

                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(currentPlaylist.getUri(id), 0);
                            }

                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(currentPlaylist.getUri(id), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached download through the bound service, or with a DELETE intent
                // when unbound.
                case 19: {
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545198_activity_title);

        // The music controls are inflated from a ViewStub; an inflated id of View.NO_ID leaves the
        // inflated root's id as its layout defines it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control present in the layout gets this activity as click listener; missing views
        // are skipped.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The layout must contain R.id.recycler, since it is used here and elsewhere without a
        // null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local also turns true when a track info fetch was still running, while the field
        // reflects only the saved flag; both feed the maxAge choice below.
        boolean showingTrackInfo = false;

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Bundle keys such as LastBad7Html must stay in step with onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean postActivity = false;
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack picks a track to start once the service binds, and fromNotification
            // suppresses start-up autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: recreation after a rotation has a saved bundle, so postActivity is false and
        // nothing autoplays; a fresh launch from the launcher gives true.
        postActivity = (savedInstanceState == null) && !fromNotification;

        autoPlayOnStart = postActivity;

        // While the manager is already loading or expanding, no new request is sent; its pending
        // broadcast will deliver the playlist.
        boolean isLoadingOrExpanding = Audio545198_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545198_track_types,
                    R.array.Audio545198_track_files);

            // Expandable playlists are loaded from the saved JSON: maxAge 0 while the track info
            // dialog is showing or loading, otherwise 86400000 ms (24 hours).
            if (playlistExpandable) {
                long maxAge = 0L;

                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }

                needRefreshAction = true;
                requestPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the saved
                // modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545198/playlist_986426_855081_545198";
                builder = builder.fromResources(this, R.array.Audio545198_track_files, R.array.Audio545198_track_titles,
                        R.array.Audio545198_track_descriptions, R.array.Audio545198_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                currentPlaylist = builder.build();

                refreshList();
            }
        } else {
            // Only a first launch recomputes expandability; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545198_track_types, R.array.Audio545198_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio545198_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default colors from the theme until onToolbarSwatchReady supplies a swatch color.
        this.applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows the track info layout and clears showingTrackInfo when its button is pressed
     * or it is cancelled. Dialog 3 is an indeterminate progress dialog; cancelling it while a task
     * runs cancels the task, clears the request and removes the dialog, so the next showDialog(3)
     * creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so updateTrackInfoViews and onSaveInstanceState can reach its
                // children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                        .a(trackInfoView).a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shows the share action in the toolbar with its icon, or removes it from the menu.
        if (showShareMenu) {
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

        // The refresh item stays only when needRefreshAction is set, which onCreate does for
        // expandable playlists; a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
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

        // Reloads the content ad into the same layout after the base class handles the delayed
        // load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task and clears the request; the service reference is dropped here,
        // while unbinding already happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and track position first, so refreshList can return to the
                // same row once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only with a playlist; without one they fall
                // through to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, ignoring the no_track placeholder, and
            // appends the uri of a remote current item; without a service track the playlist's
            // current item is formatted instead. An empty result falls back to the app name.
            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                        nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
            // The shuffle choices leave handled false, so after changing the mode they are also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) {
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

        // Saves the list row and track position every time the screen leaves the foreground.
        savePlaybackState();

        retainInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields. Each optional section's heading, divider line and
     * text are hidden together when its value is null or empty, and shown together otherwise;
     * nothing happens unless showingTrackInfo is set and the layout has been inflated.
     */
    private void updateTrackInfoViews() {
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist == null) || trackInfoArtist.equals("")) {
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
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || trackInfoAlbum.equals("")) {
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
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || trackInfoYear.equals("")) {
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
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) || trackInfoShoutcast.equals("")) {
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
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) || trackInfoDescription.equals("")) {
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
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after the scroll view has laid out
                    // its new content; it is scheduled only when a description is shown.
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
            }
        }
    }

    /**
     * Runs before every show: dialog 2 is refreshed from the fields, and dialog 3 starts the fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams use StreamInfoTask2 with a TrackDownloadListener unless their uri
                // equals lastBadHtml, in which case the info dialog opens at once with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(item.uri);

                    if (newHtml) {
                        trackInfoItem = item;
                        metadataTask = new StreamInfoTask2(new TrackDownloadListener(this, item));
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // Other items report through TrackInfoLoadedCallback; assets are read through
                    // an AssetFileDescriptor and everything else by uri.
                    MetadataTask.InfoCallback infoListener = new TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(infoListener);
                        try {
                            String assetPath = item.uri;
                            String baseFolder = currentPlaylist != null ? currentPlaylist.folder : null;

                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            if ((baseFolder != null) && !"".equals(baseFolder)) {
                                assetPath = baseFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        metadataTask = new StreamInfoTask(infoListener);
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to load, so the progress dialog is removed on the
                // next loop pass, with a word to the user.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the saved shuffle and repeat modes each time the menu
     * is prepared; the repeat choice starts at the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleMenus = shuffleMenu.getSubMenu();

            if (shuffleMenus != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = shuffleMenus.findItem(shuffleMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatMenus = repeatMenu.getSubMenu();

            if (repeatMenus != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatMenus.findItem(repeatMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission; on a grant the stored pendingPosition is set
     * as the matching sound. The pending request is cleared in every case, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists only: the ad is refreshed, then status EXPANDED expands again and
     * SAVED reloads the JSON with a 24-hour maxAge; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio545198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Marks that the activity is being recreated with retained state; onPause clears the mark
        // again.
        retainInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate. trackInfoItem is stored only when non-null, so
     * its presence on restore signals a fetch that was still running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and player type 0 unless a bind is already pending
     * or live, then registers each receiver that is not registered yet. The receivers use
     * LocalBroadcastManager, so only in-process broadcasts reach them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
                    null, this, AudioService.class);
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
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The connection callback cannot run before this method returns, so the service may still
        // be null or stale here; onServiceConnected calls refreshPlayerUi again once bound.
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops cached
     * views. Clearing seekBar also stops the progress updater at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio545198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether or not the connection has arrived, then resets both flags so the next
        // onStart binds again.
        if (audioBindPending || audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The accentColor parameter, not the field, feeds applyColorScheme; a background of -1 leaves
     * the controls' background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyColorScheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, so playback of
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState ps = AudioService.PlayerState.valueOf(state);

                // Preparing resets the time and seek bar and shows pause; Playing rebuilds the UI,
                // which restarts the progress updater; Paused shows play and starts the blink;
                // Stopped resets to 0:00 and blanks a real title while keeping the no_track
                // placeholder.
                switch (ps) {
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
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // After any state change the rows are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time text to the reported position, 0
                // when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, an incoming title is
                // blanked when a real title is already showing.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message, when present, replaces
                // the title.
                String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the manager's results: a loaded or expanded playlist becomes currentPlaylist with
     * the saved modes and is pushed to the service unless the service holds a different playlist,
     * while NOT_LOADED falls back to expanding the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed before currentPlaylist changes: true when the service has
                // no playlist or holds the same one as the old list.
                boolean isCurrent = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio545198_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    if (audioService != null) {
                        if (playlist != null) {
                            final Playlist audioServicePlaylist = audioService.getPlaylist();
                            boolean updateService = true;

                            if (audioServicePlaylist != null) {
                                Playlist.checkState();
                                // When contents differ but it is the same playlist, the playing
                                // track is located in the new list: by the service playlist's
                                // index if that still points at the playing item, else by item
                                // equality, then by uri. Example: the playing track moved from
                                // index 2 to 5 after a reload; indexOf finds 5 and the new list's
                                // current index becomes 5.
                                if (!audioServicePlaylist.contentEquals(currentPlaylist)) {
                                    if (audioServicePlaylist.isSamePlaylist(playlist)) {
                                        int playerTrack = audioServicePlaylist.getCurrentIndex();

                                        if (playerTrack == -1 ||
                                                !AudioItem.areSame(audioServicePlaylist.getItem(playerTrack),
                                                audioService.getCurrentItem())) {
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                playerTrack = playlist.indexOf(audioItem);
                                                if (playerTrack == -1) {
                                                    playerTrack = playlist.indexOfUri(audioItem.uri);
                                                }
                                            } else {
                                                playerTrack = -1;
                                            }
                                        }

                                        if (playlist.isValidIndex(playerTrack)) {
                                            playlist.setCurrentIndex(playerTrack);
                                        }
                                    } else {
                                        // The audio service holds a different playlist, so it is left untouched
                                        updateService = false;
                                    }
                                }

                                // The new list takes over the player's current state.
                                if (updateService) {
                                    playlist.playerState = audioService.getState();
                                }
                            }

                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                    }

                    // refreshList rebuilds the adapter and may start a pending autoplay now that a
                    // playlist exists.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back to the JSON file at once.
                    savePlaylist();

                    // When isCurrent holds, the service is handed currentPlaylist here even if
                    // updateService was false above.
                    if (isCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A service already paused on this playlist restarts the blinking time
                    // display.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState ps = audioService.getState();
                        if (ps == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist the resources are expanded instead, and the result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for PLAYLIST_LOADED, but without saving, since
                // expandPlaylist requests SAVE_AFTER_EXPANDING, and without refreshing the player
                // controls.
                boolean isCurrent = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio545198_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    if (audioService != null) {
                        if (playlist != null) {
                            final Playlist audioServicePlaylist = audioService.getPlaylist();
                            boolean updateService = true;

                            if (audioServicePlaylist != null) {
                                Playlist.checkState();
                                if (!audioServicePlaylist.contentEquals(currentPlaylist)) {
                                    if (audioServicePlaylist.isSamePlaylist(playlist)) {
                                        int playerTrack = audioServicePlaylist.getCurrentIndex();

                                        if (playerTrack == -1 ||
                                                !AudioItem.areSame(audioServicePlaylist.getItem(playerTrack),
                                                        audioService.getCurrentItem())) {
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                playerTrack = playlist.indexOf(audioItem);
                                                if (playerTrack == -1) {
                                                    playerTrack = playlist.indexOfUri(audioItem.uri);
                                                }
                                            } else {
                                                playerTrack = -1;
                                            }
                                        }

                                        if (playlist.isValidIndex(playerTrack)) {
                                            playlist.setCurrentIndex(playerTrack);
                                        }
                                    } else {
                                        // The audio service holds a different playlist, so it is left untouched
                                        updateService = false;
                                    }
                                }

                                if (updateService) {
                                    playlist.playerState = audioService.getState();
                                }
                            }

                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                    }

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; of the error statuses only
                // ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
     * Background pass over currentPlaylist that reconciles each track's cache record with the
     * files on disk and with what the player is doing, returning whether anything changed. It
     * reads the activity's fields through owner, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545198 owner;

        @Override
        protected final Object doInBackground(Object[] objsArray) {
            boolean changed = false;

            if ((owner.currentPlaylist != null) && (owner.cacheService != null)) {
                boolean wifi = DeviceStatus.isStorageMounted();
                // connected gates the start of queued downloads below, while wifi feeds the file
                // existence checks.
                boolean connected = DeviceStatus.isNetworkAvailable();

                if (owner.audioService != null) {
                    boolean sameList = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Off this playlist, current is AudioItem.empty(); every status update for the
                    // current track below also requires sameList.
                    AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.currentPlaylist.size();

                    // Checks isCancelled on each track, so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem track = owner.currentPlaylist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrent = track.isSameTrack(current);

                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                // A cached file counts as present only with storage mounted and a
                                // non-empty file name that exists on disk; otherwise the cached flag
                                // is cleared.
                                boolean cacheExists = wifi && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!cacheExists) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = wifi && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (cacheExists) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading only with a network and only when
                            // cacheable and not live; a PLAYING or STREAMING mark on any track
                            // other than the player's current one becomes STOPPED.
                            if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    owner.cacheService.startDownload(track.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!sameList || !isCurrent)) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;

                            }
                        }

                        // The player's current track is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused; a stopped player leaves its mark unchanged.
                        if (sameList && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded records are reconciled with the files;
                    // playback marks are left as they are.
                    int trackCount = owner.currentPlaylist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem track = owner.currentPlaylist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean cacheExists = wifi && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (!cacheExists) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = wifi && (owner.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists();

                                if (cacheExists) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never touches the UI; otherwise rows are redrawn only when the pass
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object changedObj) {
            boolean changed = ((Boolean) changedObj).booleanValue();

            if (!isCancelled()) {
                if (changed && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
