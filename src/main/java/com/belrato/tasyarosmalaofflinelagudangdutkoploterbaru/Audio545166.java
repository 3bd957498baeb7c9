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
 * Serves as the click listener for its own control buttons and as both the track click listener
 * and the track menu listener of the adapter, which is why refreshTrackList passes this three
 * times when it builds a TrackListAdapter.
 */
public class Audio545166 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * One helper is shared by every instance of the screen; within this class it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Resource id of the app name, with -1 meaning it has not been looked up yet; onCreate fills
     * it once and the share paths pass it to AppInfo.getAppName as the text to share when a track
     * gives no text.
     */
    int appLabel = -1;
    /**
     * Carries the context-menu group (1 ringtone, 2 notification, 3 alarm) across the
     * write-settings screen and the permission dialogs, with -1 meaning nothing is pending; every
     * refusal, cancel or completion resets it along with pendingTrack.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound while permissions are asked for; -1
     * when nothing is pending.
     */
    private int pendingTrack = -1;

    /**
     * Filled in by serviceConnection once the asynchronous bind completes and cleared in
     * onDestroy, so nearly every caller tests it for null and does nothing, or only updates the
     * local playlist, while it is missing.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection; when it is null the cache commands fall back to sending action
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the toast already
     * on screen instead of stacking a second one behind it.
     */
    private Toast toast = null;

    /**
     * Colour for active controls and enabled mode icons; applyTheme overwrites the initial value
     * once the toolbar theme or swatch is known.
     */
    private int tintColor = -536870913;
    /**
     * Colour for shuffle and repeat icons when their mode is off; applyTheme derives it from
     * tintColor.
     */
    private int mutedTintColor = -536870913;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart and playTrack
     * do not issue a second bindService while the first is still pending; onStop clears it after
     * unbinding.
     */
    private boolean serviceStarted = false;

    private String statusText;          // last text shown as track title

    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the options menu keeps the refresh action; it is true for expandable playlists and
     * is restored from the saved state after recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh progress should be shown once the menu exists, because
     * startRefreshAnim can run in onCreate before onCreateOptionsMenu has provided refreshItem.
     */
    private boolean showProgress;
    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed; startRefreshAnim and stopRefreshAnim expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * True when the track resources describe a playlist that the manager must expand; it decides
     * between loading a saved copy and building the playlist from resources, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView elapsedView;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * and error paths run on the UI thread where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    private TextView titleView;
    private TextView totalView;

    /**
     * Opens the private preferences file that holds only the shuffle and repeat modes; list
     * position and player state go to the separate getPreferences store instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the bound service, the local playlist, the icon
     * and the preferences file. The toast appears only for a non-empty message, so the
     * options-menu callers pass null to change the mode silently while the icon button passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes synchronously, so the new name is on disk before this method
                // returns; its boolean result is not checked.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Treats the preferences file as the source of truth, defaulting to OFF when no mode was ever
     * stored. Enum.valueOf throws for an unknown name rather than returning null, so the fallback
     * chain below is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Applies a shuffle mode to the local playlist and to the one the service holds, reshuffling
     * each on SHUFFLE, then updates the icon, stores the mode name and shows the optional message.
     * Turning shuffle off only changes the mode field and does not restore any earlier order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or
                // hasSameOrder says the two orders differ, so a service list already in the
                // freshly shuffled local order is left as it is.
                boolean differentPlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default stored value; the fallbacks to
     * the playlists and the service are used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Chooses the drawable and colour per mode: OFF shows the plain repeat icon muted, ONE_TRACK
     * shows the repeat-one icon tinted, and ALL_TRACKS shows the plain icon tinted. The icon is
     * looked up each time, so the call does nothing before the controls are inflated.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (newRepeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and mutes it; SHUFFLE only applies the active tint and keeps
     * whatever drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes back from preferences, so the icons follow the stored values rather than
     * whatever the service currently holds.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onTrackClick(int idx)
    {
        if (idx < 0) {
            return;
        }

        playTrack(idx);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the type name and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String eventName()
    {
        String typeName = "Audio";
        String eventName = typeName;
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int idx)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(idx)) {
                AudioItem item = playlist.getItem(idx);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add ringtone command if the device supports telephony
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, idx, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the playlist index added by onCreateTrackMenu; -1 is never a valid track
        // index, so such items go straight to the superclass.
        int pos = menuItem.getItemId();
        String msg = "";
        if (pos != -1)
        {
            // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download to the
            // cache with and without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses,
            // 17 stops, 18 rewinds to zero and 19 deletes the cached file.
            switch (menuItem.getGroupId())
            {
                case 1: {
                    if (ringtoneEnabled) {
                        // On API 23 and later a write-settings grant is needed before a system
                        // sound can be changed; with it the flow moves on to the storage check,
                        // and without it the user is first sent to the system settings screen and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, pos);
                        }
                        else {
                            requestWriteSettingsPermission(1, pos);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, pos);
                        }
                        else {
                            requestWriteSettingsPermission(2, pos);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, pos);
                        }
                        else {
                            requestWriteSettingsPermission(3, pos);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        String shareIntro = "";
                        Intent share = null;
                        // Builds a plain-text ACTION_SEND for the chosen track; a missing playlist
                        // or item shows an error toast instead, and the case then breaks out and
                        // still reports the event as handled.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                shareIntro = shareText(item);
                                // shareText wraps its result in the listening_to format string, so
                                // this app-name fallback applies only when that formatted text
                                // comes out empty.
                                if (shareIntro.length() == 0) {
                                    shareIntro = getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareIntro);
                            }
                            else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }
                        }
                        else {
                            msg = getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            item.type.isLiveStream();
                            // onPrepareDialog reads pendingItem for dialog 3, the progress dialog,
                            // to choose and start the metadata task; the task's callback then
                            // opens the info dialog.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    playTrack(pos);

                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // sends a DELETE action intent carrying the track URI to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(item.uri);
                                return true;
                            }
                            // Ask AudioCache to delete the cached file
                            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Downloads the track and plays it once cached; only cacheable tracks that are not
                // live streams qualify, and anything else falls through to the handled return.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            // Check that file extension is supported and stream is not live
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                // A fresh request code per download keeps each PendingIntent
                                // distinct, since getService with flags 0 returns an existing
                                // PendingIntent for an equal intent and request code and drops the
                                // new extras.
                                int pendingReqId = RequestCodes.next();

                                final int activityRequestCode = pendingReqId;
                                final int offset = pos;
                                final Playlist thePlaylist = playlist;

                                final String id = item.uri;
                                final String title = item.title;

                                // Setup an intent to play the file after it is cached
                                Intent activityIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
                                activityIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", offset);
                                activityIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
                                if (thePlaylist != null) {
                                    activityIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", thePlaylist.id);
                                }
                                activityIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545166_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    activityIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
                                }

                                // Add an intent to reload the playlist after being cached
                                Intent playlistIntent = Audio545166_PlaylistManager.buildLoadIntent(this, "Audio545166_playlist.json");
                                activityIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                                PendingIntent activityPendingIntent = PendingIntent.getService(this, activityRequestCode, activityIntent, 0);
                                if (activityPendingIntent != null) {
                                    // Check if caching service is running
                                    if (cacheService != null) {
                                        cacheService.download(id, false, true, activityPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", id);
                                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
                                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", activityPendingIntent);
                                        startService(intent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                else {
                                    msg = getString(R.string.error_unable_to_start_audio_service);
                                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                                    if (toast != null) {
                                        toast.show();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Same eligibility check as group 11, but the download starts without any play
                // request attached.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            // Check that file extension is supported and stream is not live
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri);
                                    return true;
                                } else {
                                    Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the case breaks out and
                // still reports the event as handled.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 16: {
                    // Check if we are currently on this track
                    if (audioService != null) {
                        // Acts only when the service holds this screen's playlist and the clicked
                        // row is that playlist's current index, so pausing a row never pauses a
                        // different track.
                        boolean curTrack = (playlist != null) ? (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) : false;
                        if (curTrack) {
                            // Zeroes the start position and turns off autoplay before sending the
                            // pause action, so the service does not resume on its own from an old
                            // offset.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    // Check if we are currently on this track
                    if (audioService != null) {
                        boolean curTrack = (playlist != null) ? (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) : false;
                        if (curTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Rewinds a track to zero: for the current track this seeks the service and clears
                // the cached position, and for any other track only the cached position is
                // cleared. The redraw lets rows show the reset; with no cache service and a
                // non-current track nothing changes.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean resetAudioService = false;
                        boolean curTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (curTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(pos), 0);
                            }
                            resetAudioService = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(pos), 0);
                            resetAudioService = true;
                        }
                        if (resetAudioService) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Cases that break out instead of returning still report the event as consumed, so
            // disabled commands are not passed on to the superclass.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545166_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id its own layout gives it
            // instead of renaming it.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play & pause buttons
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

        // Setup prev & next buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton!= null) {
            nextButton.setOnClickListener(this);
        }

        // Setup shuffle & repeat buttons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is expected in the content layout; unlike the buttons it is not
        // null-checked and is used unconditionally from here on.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Load app label
        if (appLabel == -1) {
            appLabel = AppInfo.getAppNameResId(this);
        }

        // Becomes true when recreation restores an open info dialog or a pending info fetch; it
        // and showingInfo decide the maximum age passed to loadPlaylist below.
        boolean hasMetadata = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasMetadata = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasMetadata = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if an auto play was requested
        boolean loadPlaylist = false;
        // AutoPlayTrack asks for a specific index to start; fromNotification marks a launch from
        // the player notification, which suppresses autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            loadPlaylist = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on a fresh start that did not come from a notification
        autoPlayOnStart = (savedInstanceState == null) && !loadPlaylist;

        // Check if the PlaylistManager is loading or expanding a playlist
        if (!Audio545166_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the project resources specify an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545166_track_types, R.array.Audio545166_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load a previously saved playlist, at most one day old unless track info is being shown
                long maxAge = (!showingInfo && !hasMetadata) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio545166/playlist_986426_855081_545166";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio545166_track_files, R.array.Audio545166_track_titles, R.array.Audio545166_track_descriptions, R.array.Audio545166_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Update the list view if we can
                refreshTrackList();
            }
        } else {
            // Mark list as expandable so that the loading progress is shown
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545166_track_types, R.array.Audio545166_track_files);
                needRefresh = playlistExpandable;
            }

            // Check if expanding
            boolean expandingPlaylist = Audio545166_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) {
                // Start animation
                startRefreshAnim();
            }
        }

        // Setup volume control mapping
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get the rotation we're starting in
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // -1 asks applyTheme to derive the colours from the toolbar theme; onToolbarSwatchReady
        // later calls it again with the swatch's foreground colour.
        applyTheme(-1);
    }

    /**
     * Attaches a TrackListAdapter the first time and afterwards only swaps its playlist, then
     * scrolls to the listIndex saved by savePlaybackState. When the service is bound it also
     * handles pending autoplay, starting only if the service is stopped, or paused on a different
     * playlist. For example, paused on this same playlist starts nothing, while paused on another
     * screen's playlist starts this one.
     */
    private void refreshTrackList()
    {
        if (trackList == null) {
            return;
        }

        // Attach new adapter
        boolean adapterChanged = trackList.getAdapter() == null;
        if (adapterChanged) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545166);
            trackList.setAdapter(adapter);
        }
        else {
            // Update the current adapter
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll list to previous first item
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Check if we were requested to autostart from some position
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        // Autoplay from the requested track number
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    // Check if we should auto play
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        // Autoplay from position 0
                        playTrack(0);
                    }
                }

                // Cleared once the service has been seen, even if nothing started, so later list
                // refreshes never trigger playback on their own.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAge; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // Request the service load our playlist
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.LOAD", null, this, Audio545166_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545166_playlist.json");
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setter before the service is started.
     */
    private void savePlaylist()
    {
        // Request the service save our playlist
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.SAVE", null, this, Audio545166_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545166_playlist.json");
        // Hand our playlist to the PlaylistManager for saving
        Audio545166_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, source, modes and
     * owner, then passes the four resource array ids so the manager fills it in.
     * SAVE_AFTER_EXPANDING makes the manager save the result itself. The progress animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        // Request the service to expand our playlist
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545166_PlaylistManager.class);

        // Create a new playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio545166/playlist_986426_855081_545166";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Temporarily store our playlist in the PlaylistManager
        Audio545166_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545166_track_files);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545166_track_titles);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545166_track_descriptions);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545166_track_types);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545166_playlist.json");

        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start animation
        startRefreshAnim();
    }

    /**
     * True only while the service is bound and holds a playlist that isSamePlaylist matches to
     * this screen's; it gates the seek bar, the prev and next routing and every
     * AudioServiceReceiver update.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true for any non-null text that differs from lastHtml, so a null argument always
     * yields false.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Convert ringtone type to name.
     *
     * @param type The ringtone type.
     * @return The name; throws IllegalArgumentException if the type is invalid.
     */
    private String ringtoneTypeName(int type)
    {
        int id = -1;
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
     * Cleared when the cache service disconnects.
     */
    private CacheHandle currentLoader;
    private boolean autoPlayOnStart;
    /**
     * Track index requested through the launch intent, or -1 when none is pending; consumed by
     * refreshTrackList or onServiceConnected, whichever sees the bound service first.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when isSamePlaylist matches, after which the activity and the service share one
     * object.
     */
    private Playlist playlist;
    /**
     * Builds "title (album, artist, year) uri" from whichever parts are present. For example,
     * title "A" with only a year "1999" and a share link gives "A (1999) uri". Without a title,
     * only the uri is used.
     */
    private String shareText(AudioItem item)
    {
        String body = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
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
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                // Remote items append their URI after a space, so "A (1999)" becomes "A (1999) "
                // followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                body = title;
            } else {
                String uri = item.uri;
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri) {
                    body = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, body);
    }

    /**
     * -1 means derive the tint from the toolbar theme's primary colour; when the theme attribute
     * is missing as well, tintColor keeps its previous value. The muted colour is derived from the
     * tint. Shuffle and repeat are painted muted here whatever their mode, and updateModeIcons
     * reapplies the active tint when the service connects.
     */
    private void applyTheme(int pendingToolbarColor)
    {
        if (pendingToolbarColor == -1) {
            // No color given, derive it from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                pendingToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = pendingToolbarColor;
            }
        }
        else {
            tintColor = pendingToolbarColor;
        }
        mutedTintColor = tintColor;
        int mutedToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (mutedToolbarTheme != 0) {
            mutedTintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, mutedToolbarTheme), tintColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Below API 23 the permission to change system settings is granted at install time, so only
     * newer releases need the runtime check.
     */
    private boolean canWriteSettings()
    {
        // Returns whether the app can modify system settings (like ringtones)

        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending command, then asks for confirmation. A positive answer opens the system
     * write-settings screen for this package with request code 50, which onActivityResult matches;
     * a negative answer or a cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingRequestType = type;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * The settings screen's resultCode is not consulted; the grant is re-checked directly, and the
     * storage step resumes only if a command is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // See if we're returning from Write Settings permission request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // See if we still have a pending request
                if (pendingRequestType != -1 && pendingTrack != -1) {
                    // See if we have storage permission
                    requestStoragePermission(pendingRequestType, pendingTrack);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
     * on a device with no phone radio, reports false, which hides the ringtone entry and blocks
     * ringtone setting.
     */
    private boolean hasTelephony()
    {
        // Check if device has a phone
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * The permission request code equals the command type, 1 to 3, so onRequestPermissionsResult
     * can map a grant back to the ringtone, notification or alarm type. When storage access is
     * already granted the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(int type, int track)
    {
        // Save values in case we need to restore after permissions
        pendingRequestType = type;
        pendingTrack = track;

        // Check if we have permission to access external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should provide the user with information on why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog to provide the user with information on the permission request
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the user to grant us permission to access external storage
                                ActivityCompat.requestPermissions(Audio545166.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // Request the user to grant us permission to access external storage
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Set track as requested ringtone type
            switch (type) {
                case 1: {
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Reset pending values
            pendingRequestType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Only defers to the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the player
     * state and current index. It runs on every pause and before a refresh, and refreshTrackList
     * reads listIndex back to scroll the list.
     */
    private void savePlaybackState()
    {
        // Save first visible track in the list
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Play hands the current playlist to the service and asks it to play the current index, or 0
     * without a playlist; nothing happens while the service is unbound. Prev and next go to the
     * service only when it is playing this playlist, otherwise they just move the local selection
     * and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Set playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Request to play
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Tell the service to start playing the specified track
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", track);
                        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                        // Start the service
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Check if we are playing
                    if (isPlayingPlaylist()) {
                        // Send a request to go to the previous track from current track
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Just go to the previous track in the list
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Check if we are playing
                    if (isPlayingPlaylist()) {
                        // Send a request to go to the next track from current track
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Just go to the next track in the list
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
                // its own toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            String msg = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;
                        }
                        case ONE_TRACK: {
                            String msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;
                        }
                        case ALL_TRACKS: {
                            String msg = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, msg);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set track as requested ringtone type
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set track as requested ringtone type
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set track as requested ringtone type
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset pending values
        pendingRequestType = -1;
        pendingTrack = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that ringtones are only set on devices with
     * telephony; each failure shows a toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int track, int type)
    {
        String msg = "";

        // First check if the external storage is writable
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Check if we have a playlist
            if (playlist != null) {
                // Get the track at the given index
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    // Check if this is a live stream
                    if (item.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    } else {
                        // Check if we're setting a ringtone but we don't have telephony
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                        else {
                            // Setup intent to start our service
                            Intent intent = new Intent(Audio545166.this, SetRingtoneService.class);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else {
                msg = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
        }
        else {
            msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * Callers pass one click listener that switches on the which argument for BUTTON_POSITIVE and
     * BUTTON_NEGATIVE, plus a cancel listener; both paths clear the pending state unless the
     * answer is positive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Create an alert dialog builder
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        if (alertBuilder != null) {
            // Show the alert
            alertBuilder.b(message)
                    .a(onClickListener)
                    .b(onClickListener)
                    .a(onCancelListener)
                    .b()
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide menu items
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Set it to always show
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // See if we need a refresh action
        if (needRefresh) {
            // See if we are loading/expanding
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnim();
            }
        } else {
            // Remove the menu item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the list position first so it can be restored after the new list arrives.
     * Share prefers the service's now-playing text, unless it is the no_track placeholder, plus
     * the URI of a remote item; then the selected playlist item; then the app name. The shuffle
     * options leave handled false, so the superclass is also consulted for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save playback state first
                savePlaybackState();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String body = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // Track is loaded, share info on it
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            body = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }

                        body += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Playlist loaded and a track is selected, share info on the selected track
                    body = shareText(playlist.getCurrentItem());
                }

                // Example: with no bound service and no selected track, body stays empty and the
                // app name is shared through the listening_to text.
                String shareIntro = body.length() > 0 ? body : getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareIntro);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so they
     * follow changes made with the icon buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update menu item state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Get current shuffle mode
                int resid = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Get current repeat mode
                int resid;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: resid = R.id.repeat_mode_off; break;
                    case ONE_TRACK: resid = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resid = R.id.repeat_mode_all; break;
                    default: resid = R.id.repeat_mode_off; break;
                }

                item = subMenu.findItem(resid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the service through the binder's serviceRef. If the service already holds a
     * non-empty playlist that isSamePlaylist matches, the activity adopts that instance so both
     * share selection and state. If the service has no playlist or an empty one, it gets ours. A
     * different, non-empty service playlist is left alone. Autoplay then follows the same
     * stopped-or-paused-elsewhere rule as refreshTrackList.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the player controls
            updateServiceUi();

            // Restarts the blinking elapsed time when the screen reconnects to a paused track of
            // its own playlist.
            if ((audioService != null) && isPlayingPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Get the current playlist from the service
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    // Service has a playlist assigned; use it if it is equivalent to ours
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update list adapter
                        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // Service does not have a playlist assigned, assign ours
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Check if we were requested to autostart from some position
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    // We were requested to play, clear any previous autoplay request
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Autoplay from position 0
                    if (canAutoPlay) playTrack(0);

                    // We handled autoplay
                    autoPlayOnStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at the shared cache index and at this screen's own
     * index file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio545166_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            currentLoader = null;
        }
    };

    /**
     * Selects the index, then reads the item through the adapter, so a track is played only when
     * an adapter is attached and returns an item there. Clearing titleView makes the next
     * updateServiceUi fetch the now-playing text afresh. When not yet bound, the play intent
     * itself is used to bind the service.
     */
    private void playTrack(int track)
    {
        // Select this position in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Check if adapter exists
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // Get item info
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                // Set playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Request to play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Tell the service to start playing the specified track
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", track);

                // Start the service
                startService(intent);

                // Reset title to force refresh the first time this happens
                titleView = null;

                // Bind the service if not already
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI if the service was running
                    updateServiceUi();
                }
            }
        }
    }

    /**
     * Binds with a START intent unless a bind is already pending or done. Each receiver is
     * registered only while its field is null and onStop nulls them, so each is registered at most
     * once between a start and a stop. The final updateServiceUi resets or refreshes the controls
     * for the current binding state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Initialize type of stream to play
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Check if the activity doesn't have a broadcast receiver yet
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add a receiver to receive service status messages
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Check if we don't have a ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Check if we don't have a playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateServiceUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable playlists, returning to the screen re-expands when the manager reports
     * EXPANDED and reloads a saved copy up to one day old when it reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio545166_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs savePlaybackState on every pause, so the list position is stored even when the activity
     * is later killed without reaching onStop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds, and unregisters all three receivers. titleView and seekBar are
     * dropped so the next updateServiceUi and setTrackTitle look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio545166_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache task if running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service if bound
        if (serviceStarted || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister broadcast receivers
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

        // Clear references to UI elements
        titleView = null;
        seekBar = null;

        // Stop refresh anim
        stopRefreshAnim();
    }

    /**
     * Writes the keys that onCreate reads back; the info dialog's scroll offset is captured live
     * only while the dialog is showing, otherwise the last stored infoScrollY is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shows progress in place of the refresh item when it exists, otherwise leaves showProgress
     * set for onCreateOptionsMenu.
     */
    private void startRefreshAnim()
    {
        // Check if we have a menu
        if (refreshItem != null) {
            // Show the progress in place of the refresh menu item
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
        else {
            // Save flag so when the menu is created we can start the animation
            showProgress = true;
        }
    }

    private void stopRefreshAnim()
    {
        // Check if we have a menu
        if (refreshItem != null) {
            // Return to showing the refresh action
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clear flag to show progress
        showProgress = false;
    }

    /**
     * Update the UI after the service has been created or a broadcast has been received.
     */
    private void updateServiceUi()
    {
        // Update seek bar if needed
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    String title;

                    // Make sure the seek bar duration is correct
                    seekBar.setMax(audioService.getDuration());

                    // Update the title if we don't have one or we were waiting from a previous call
                    // to this function before the service was ready
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Get and set the position
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, shown as 0:00.
                    if (position != -1) {
                        // Update seeker position
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        // Reset our seeker position
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        // Update total time
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        // Reset total time
                        setTotalTime("0:00");
                    }

                    // See if we should be updating our seek bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Set position to 0
                    seekBar.setProgress(0);
                }

                // Set a change listener so the progress bar can be moved
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar arg0, int position, boolean fromUser)
                    {
                        // Check if the service is bound
                        if (fromUser && (audioService != null)) {
                            // If we're playing attempt to jump to selected position
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }

                            // Update elapsed time
                            setElapsedTime(TimeFormatter.format(position));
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

                // Show play or pause button based on isPlaying
                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Show the play button since we aren't playing our playlist
                updatePlayButtons(false);

                // Reset seek position
                setElapsedTime("0:00");

                // Reset total time
                setTotalTime("0:00");

                // Make sure we have no track title
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Update the list view
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A true argument counts only while the service plays this playlist; for example, when another
     * screen's list is playing, this screen still shows its play button.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        isPlaying = isPlaying ? isPlayingPlaylist() : isPlaying;

        // Show play or pause button based on isPlaying
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so onSaveInstanceState and later
     * checks against no_track see the intended title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setElapsedTime(String time)
    {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalView == null) {
            totalView = (TextView) findViewById(R.id.time_total);
        }
        if (totalView != null) {
            totalView.setText(time);
        }
    }

    /**
     * Stopping leaves the label visible, so it never stays hidden in the middle of a blink;
     * nothing is done while elapsedView has not been looked up.
     */
    private void stopBlinking()
    {
        // Check if we're currently blinking
        if (blinkController != null) {
            if (elapsedView != null) {
                // Stop blinking the elapsed time view
                blinkController.stop();

                elapsedView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible, which marks a paused
     * track; start and stop are called from the state handling paths.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Toggle visibility of the elapsed time
            if (elapsedView != null) {
                elapsedView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself only while the service reports playing, so pausing or stopping
            // ends the once-a-second updates.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        // Update position
                        seekBar.setProgress(position);

                        // Update elapsed time if we have it
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else {
                        // Reset seek bar
                        seekBar.setProgress(position);

                        // Reset elapsed time if we have it
                        setElapsedTime("0:00");
                    }

                    // Check if we're still playing
                    if (audioService.isPlaying()) {
                        // Restart progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        // Check if the text is not empty
        if ((text != null) && (text.length() > 0)) {
            // Check if the toast has been defined yet
            if (toast == null) {
                // Create a new toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private int rotationIndex = -1;
    private boolean configChanging;

    /**
     * Called only when the activity is being recreated for a configuration change; the flag is
     * reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set flag to let us know that we are changing configuration
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545166_activity_title);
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

    /**
     * Delegates to the shared helper with the "material" key.
     */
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
     * -1 means no background colour was found, so only the foreground is applied, and applyTheme
     * derives it from the theme if it is -1 as well.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(foregroundColor);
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
     * Requires a bound cache service and a non-empty name, then checks whether the file exists at
     * the path the service returns for it.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache records of every playlist item with the files on storage and with the
     * player state on a background thread, and reports whether anything changed so onPostExecute
     * can redraw the list. Each loop checks isCancelled per item, so the cancel in onStop stops it
     * between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Audio545166 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean internalCacheAvailable = DeviceStatus.isStorageMounted();
                boolean backgroundLoadEnabled = DeviceStatus.isNetworkAvailable();

                // Check if we have a service
                if (activity.audioService != null) {
                    // See if the service is playing our playlist
                    boolean validPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, validPlaylist is false and every
                    // branch that acts on the current item also requires validPlaylist, so the
                    // placeholder item is never acted on.
                    AudioItem currentItem = validPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update the cache status of items on our playlist
                    int size = activity.playlist.size();
                    for (int idx = 0; (idx < size) && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String id = item.uri;
                            boolean current = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                // A downloaded item whose file is gone, or whose storage is
                                // unmounted, loses its downloaded flag; a record in DOWNLOADED
                                // state becomes downloaded if the file exists and is reset to NONE
                                // if it does not.
                                if (cacheItem.downloaded) {
                                    // Unpin the item if its local file is no longer available
                                    if (!(internalCacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(id, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (internalCacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Lock the item from deletion
                                        activity.cacheService.setDownloaded(id, true);
                                    } else {
                                        // Remove the now-defunct item
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Check if the item is in a download queue
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when the network is available and
                                // the track is cacheable and not live; a PLAYING or STREAMING
                                // record that is not the current track of this playlist is marked
                                // STOPPED.
                                if (backgroundLoadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Start the file downloading
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!validPlaylist || !current) {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update the state of the current item
                            if (validPlaylist && current) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(id, cacheState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Update the cache status of items on our pending playlist
                    int size = activity.playlist.size();
                    for (int idx = 0; (idx < size) && !isCancelled(); ++idx) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String id = item.uri;

                            if (activity.cacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    if (internalCacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (internalCacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(id, true);
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change, so rows
         * show the updated cache flags.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.trackList != null) {
                // Update list to show the cached flag
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Drops every broadcast unless the service is playing this playlist, so another screen's
     * playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // See if we are playing our playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            // Check what happened
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI based on new service state
                String stateName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
                intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold an exact PlayerState name; a missing or unknown
                // name throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button and the new title appear at once and the
                    // progress is cleared, before any audio is heard.
                    case Preparing: {
                        // Update title
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayButtons(true);

                        // Stop blinking elapsed time
                        stopBlinking();

                        // Clear track progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Get the seek bar if we don't have it
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Reset track progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedTime("0:00");

                        updatePlayButtons(false);

                        // Stop blinking elapsed time
                        stopBlinking();

                        // Clear our track title if we have one
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateServiceUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Pausing swaps to the play button and starts the blinking elapsed time until
                    // Playing, Stopped or Preparing stops it.
                    case Paused: {
                        updatePlayButtons(false);

                        // Start blinking elapsed time
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Update the list so the current item is refreshed
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);

                    // Update position
                    seekBar.setProgress(position);

                    // Update elapsed time
                    setElapsedTime(TimeFormatter.format(position));
                }
            } else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text becomes the no_track placeholder; new text arriving while the service
                // is stopped and a real title is showing clears the title instead.
                if ((text != null) && (text.length() > 0)) {
                    title = text;
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist while keeping the stored modes, hand it
     * to the service through TryPlaylistLoad and redraw; LOADED also saves it and refreshes the
     * controls, and only LOADED triggers a save because the expand request already asked the
     * manager to save. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check what happened
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if service was playing the current playlist
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Cache repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // See if the PlaylistManager has a playlist
                Playlist pl = Audio545166_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Assign the new playlist, but maintain our repeat and shuffle modes
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    TryPlaylistLoad(playlist);

                    // Refresh the ui
                    refreshTrackList();
                    updateModeIcons();

                    // Save the playlist into private storage
                    savePlaylist();

                    if (playing) {
                        // We were playing, assign the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceUi();

                    // See if we restored a playlist and we are paused
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if service was playing the current playlist
                boolean playing = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Cache repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // See if the PlaylistManager has a playlist
                Playlist pl = Audio545166_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Assign the new playlist, but maintain our repeat and shuffle modes
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    TryPlaylistLoad(playlist);

                    // Refresh display
                    refreshTrackList();
                    updateModeIcons();

                    if (playing) {
                        // We were playing, assign the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop animation
                stopRefreshAnim();
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved
            }
            else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545166.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get error status
                String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // Expanding failed, stop the progress animation
                            stopRefreshAnim();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new version of the playlist to the service while keeping the service's current track
     * selected. If the service holds a list that neither matches by content nor isSamePlaylist, it
     * returns without assigning anything. The old index is kept when the service's list still
     * points at the service's current item; otherwise the new list is searched by item, then by
     * URI. For example, an old index of -1 with the current item at position 5 of the new list
     * selects 5.
     */
    private void TryPlaylistLoad(Playlist playlist)
    {
        // Hand the playlist to the service, keeping the service's current track where possible
        if (audioService != null && playlist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.checkState();
                if (!pl.contentEquals((Object) this.playlist)) {
                    if (!pl.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int idx = pl.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(pl.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = playlist.indexOf(item);
                            if (idx == -1) {
                                // Fall back to looking the item up by its uri
                                idx = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // Specify the current offset
                    if (playlist.isValidIndex(idx)) {
                        playlist.setCurrentIndex(idx);
                    }
                }

                // Update player state
                playlist.playerState = audioService.getState();
            }

            // Assign playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while metadata
     * is fetched. Dismissing or cancelling dialog 2 clears showingInfo so it is not restored after
     * recreation. Cancelling dialog 3 cancels the running task and removes the dialog so it is
     * rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId) {
            case 2: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).a().a(infoView).a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingInfo = false;
                    }
                }).b();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Stop the running metadata task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * For dialog 2 it fills each section and hides the heading, rule and text of any empty field.
     * For dialog 3 it starts the metadata task that suits the pending item: a live stream task, an
     * asset task, or a plain stream task.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch station info only when hasNewHtml reports the URI as new;
                // otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback()
                        {
                            @Override
                            public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
                            {
                                // A failed fetch (null metadata) shows the track without stream
                                // info; a cancelled one shows nothing.
                                if (resultCode != MetadataTask.ResultCode.CANCELED) {
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback()
                {
                    @Override
                    public void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
                    {
                        // A failed fetch (null metadata) shows the track without stream
                        // info; a cancelled one shows nothing.
                        if (resultCode != MetadataTask.ResultCode.CANCELED) {
                            showTrackInfo(item, metadata);
                        }
                    }
                };
                // Assets are opened from the app's asset folder; an open failure clears the
                // pending state and posts the dialog with empty metadata, so the spinner is
                // replaced rather than left showing.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        // Assets live in the playlist folder if it has one
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch; the removal is posted so it runs
            // after this prepare step returns.
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the pending task and item first, then, on the UI thread, closes the progress dialog,
     * builds the info fields and opens dialog 2. With metadata the title gains the stream title
     * under two line breaks and the listener statistics fill the stream section; without it only
     * the track's own title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        // Show the form on the UI thread
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Close the progress dialog
                    removeDialog(3);

                    // The empty value is recognised by reference comparison with
                    // TrackMetadata.empty(), so a different metadata object with no content still
                    // takes the first branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Get information on the stream
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            infoTitle = item.title + newline + newline + metadata.getStreamTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // Status, current and unique listeners, peak, maximum and bitrate are
                        // joined with the platform line separator into one block.
                        infoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * These info fields hold the dialog's content and are written to and read from the saved
     * instance state, so an open info dialog survives recreation with the same text and scroll
     * offset.
     */
    boolean showingInfo;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoShoutcast;
    String infoYear;
    String infoDescription;
    int infoScrollY;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a rotation during the
     * fetch can resume it.
     */
    AudioItem pendingItem;
    volatile String lastHtml;

    private View infoView;

    /**
     * The running metadata task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    MetadataTask pendingTask;

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Load ads
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata fetch so its callback does not post dialogs to a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        // Stop our metadata task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Clear audio service reference
        audioService = null;

        super.onDestroy();
    }
}
