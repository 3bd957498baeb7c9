/*
 * Commands arrive as start intents in onStartCommand. A play request for a playlist other than the
 * one held is parked in pendingPlaylistId while that playlist's load intent runs, and the playlist
 * managers later hand the loaded list to the static running instance through deliver, which posts
 * it to the main thread and starts the parked track. play builds a new MediaPlayer for each track,
 * taking an asset, a cached file or the network, and prepares it asynchronously; the MediaPlayer
 * callbacks then start playback, advance the playlist or stop. Every state change goes through
 * setState, which mirrors it into the playlist, moves the service in or out of the foreground with
 * its notification, and broadcasts it locally.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The background player. It plays the tracks of the playlist the screens hand it (asset, cached
 * and remote files and live streams), advances at the end of a track by the playlist's repeat and
 * shuffle modes, shows a notification that brings back the playlist's screen, and tells the
 * screens about every change by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PKG = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru";
    static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    static final String ACTION_STOP = PKG + ".audio.action.STOP";
    static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PKG + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL = "audio_player";

    /** The running instance, for the playlist managers' hooks; null when none runs. */
    private static AudioService running;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setPlaylist or deliver supplies one; play only reports an error while it is null
     * or empty.
     */
    private Playlist playlist;
    /**
     * The track the current player was built for; play compares against it to resume a paused
     * track, and stop and onCompletion clear it.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Used only while no playlist is held; getRepeatMode reads the playlist's own mode whenever
     * there is one.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /**
     * True only when the current source is the track's uri itself, not an asset or a cached file.
     */
    private boolean streaming;
    /** A play request for a playlist that is still loading: its id and track index. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Whether deliver starts pendingIndex on arrival; each deferred play request sets it, and
     * setAutoPlay(false) cancels it.
     */
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this instance reachable from the static deliver, which has no other reference to
        // the service.
        running = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer instance that already set itself is
        // not lost.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // No playlistId, or one equal to the held playlist's id, plays straight from the held
            // list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play once the playlist has loaded: onPlaylistLoaded brings it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // This title fills the now-playing text while the list loads; getNowPlayingText
                // shows it because pendingPlaylistId is set.
                setNowPlayingText(title != null ? title : "");
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The request is dropped, and deliver then ignores any playlist, since no
                        // id equals null.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // If next leaves the index at -1, play(-1) maps it to max(-1, 0) = 0 and starts
                // the first track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not restarted with a null intent; a new command
        // has to start it.
        return START_NOT_STICKY;
    }

    /** The playlist managers call this on their worker thread with a loaded playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** The playlist managers call this with a playlist they expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist loaded) {
        // The managers may call from a worker thread, so the hand-over is posted to the main
        // thread, where the player and its callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only a non-empty list whose id equals the parked request is taken; any other
                // list, or one arriving after the service is gone, is dropped.
                if (service != null && loaded != null && loaded.size() > 0 && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a second delivery of the same id does not restart the
                    // track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    if (service.autoPlay) {
                        service.play(service.pendingIndex);
                    }
                }
            }
        });
    }

    /** Plays the playlist's track at index; -1 plays the current track, or the first. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, a current index of -1 gives max(-1, 0) = 0, the first track, and a current
        // index of 3 replays track 3.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // An index the playlist gives no track for stops playback.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // A paused player for the same uri resumes where it was instead of being rebuilt from the
        // start.
        if (state == PlayerState.Paused && player != null && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The earlier player is released before a new one is made, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset wins over the cache, and a cached download wins over the network.
            File cached = AudioCacheMap.cachedFile(item.uri);
            streaming = false;
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cached != null) {
                player.setDataSource(cached.getPath());
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setNowPlayingText(item.title);
            // Going through setState here puts the service in the foreground with its notification
            // before any data is read.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Used once and reset, so only the next prepared track starts part-way and later tracks
        // start at zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
        // Sent only after playback has begun, so listeners that query duration or position get a
        // started player.
        broadcast(new Intent(PKG + ".broadcast.TRACK_CHANGED"));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        // An index of -1 after an automatic advance means the playlist's modes end playback here.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            // play then builds a fresh player for the next track, also when repeat selects the
            // same one.
            currentItem = null;
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.error_playing_track));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance the playlist.
        return true;
    }

    private void pause() {
        // Only a playing player is paused; a request while preparing or stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopSelf ends the service once no client is bound, and onDestroy then releases anything
        // left.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Stopped) {
            // Stopped removes the notification along with the foreground state.
            stopForeground(true);
        } else if (newState == PlayerState.Paused) {
            // Paused leaves the foreground but keeps the notification, reposted with the paused
            // text and not ongoing, so it can be dismissed.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, buildNotification());
        } else {
            // Preparing and Playing keep the service in the foreground and refresh the
            // notification each time.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
        Intent intent = new Intent(PKG + ".broadcast.STATE_CHANGED");
        intent.putExtra(PKG + ".extra.STATE", newState.name());
        intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PKG + ".extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PKG + ".broadcast.ERROR");
        intent.putExtra(PKG + ".extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification opens the playlist's screen, telling it not to start a track itself. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlayerState.Paused ? R.string.paused : R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setOngoing(state != PlayerState.Paused);
        if (playlist != null && playlist.id != null) {
            // The playlist's id serves as the class name of the screen to open; SINGLE_TOP with
            // CLEAR_TOP brings an existing instance forward instead of stacking a new one.
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a list; playback goes on with the current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false cancels the start of a track that waits for its playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        // A state other than Stopped is not enough on its own: currentItem must also be set.
        return state != PlayerState.Stopped && currentItem != null;
    }

    public String getNowPlayingText() {
        // While a deferred play request waits for its playlist, the title from that request is
        // shown instead of the no-track text.
        return state == PlayerState.Stopped && pendingPlaylistId == null ? getString(R.string.no_track) : nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, -1 when no track is playing or paused. */
    public int getCurrentPosition() {
        // Only a started or paused player is asked, never one still preparing.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(millis);
            Intent intent = new Intent(PKG + ".broadcast.POSITION_CHANGED");
            // The broadcast carries the requested position, not one read back from the player.
            intent.putExtra(PKG + ".extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored on both, so the mode is still reported while no playlist is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The current track plays from the network rather than from an asset or the cache. */
    public boolean isStreaming() {
        // play resets the flag for each track, and a stopped player never counts as streaming.
        return streaming && state != PlayerState.Stopped;
    }
}
