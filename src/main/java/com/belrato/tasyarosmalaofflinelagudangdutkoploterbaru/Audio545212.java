/*
 * Shows a list of audio tracks and a control bar (seek bar, times, title, play/pause,
 * previous/next, shuffle, repeat) that mirrors an AudioService bound in onStart and released in
 * onStop. The playlist is built directly from resource arrays, or, when it is expandable, is
 * loaded or expanded by Audio545212_PlaylistManager, which reports back through local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist. User actions become intents sent to the
 * audio or cache service; player state comes back through AudioServiceReceiver broadcasts and the
 * once-a-second progressUpdater. Most UI updates are gated by isPlayingPlaylist, so the bar only
 * reflects the service when it is playing this activity's playlist. Shuffle and repeat modes
 * persist in shared preferences, and set-as-ringtone actions pass through a storage and
 * write-settings permission flow.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio545212 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * Last text handed to setTrackTitle. It is saved in the instance state, and several branches
	 * compare it with the no_track string to decide whether a new now-playing text may replace it.
	 */
	private String statusText;

	/**
	 * Swatch color from onToolbarSwatchReady, painted behind the music control bar.
	 */
	private int toolbarColor;
	/**
	 * Cancelled with interruption and cleared in onStop, so a sync never outlives the visible
	 * activity.
	 */
	private Audio545212.CacheSyncTask cacheTask;
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback; serviceStarting is set just before
	 * bindService. onStart checks both so it binds only once, and onStop unbinds when either is
	 * true, covering a bind whose connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHandle cacheRef;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the playlist comes through the playlist manager instead of straight from
	 * resources. It is saved in the instance state and decides whether onStop saves the playlist
	 * and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It is consumed once, by
	 * whichever of onServiceConnected and refreshList first has both a playlist and a bound
	 * service.
	 */
	private boolean autoPlayFirst;
	/**
	 * Display rotation read at creation; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * precedence over autoPlayFirst and is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True while the track info dialog is meant to be open. Saved across recreation; the dialog's
	 * button and cancel listeners clear it.
	 */
	boolean showingInfo;
	private View infoView;

	/**
	 * Scroll offset and text of the track info dialog. showTrackInfo fills them, onPrepareDialog
	 * shows them, and they round-trip through the saved instance state.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * Track whose metadata lookup is running and the task doing it. A non-null pendingItem in
	 * saved state tells onCreate that a lookup was under way.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * Compared with a live stream's uri by isNewHtml; a live-stream lookup runs only when they
	 * differ. volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastHtml;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Filled from AppInfo.getAppNameResId and later passed to AppInfo.getAppName to build the
	 * fallback share text; -1 means not fetched yet.
	 */
	int defaultColor = -1;
	/**
	 * During a permission round trip pendingRequestCode holds the set-as type (1 ringtone, 2
	 * notification, 3 alarm) and pendingRingtoneType holds the track's list index; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colors only; applyThemeColor replaces both in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Feature switches for the track context menu and its handlers; the ringtone entry
	 * additionally needs telephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped by each blinker tick so the current-time text alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the service through the binder's reference; the null checks below cover a
			// reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// Reconnecting while this playlist is paused restarts the blinking time display.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) if (blinker != null) blinker.start();
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				// When the service has no tracks it takes this playlist, parked at position 0 with
				// auto-play off, so nothing starts until asked.
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so the list shows the service's current index and state.
					if (playlist.isSamePlaylist(otherPlaylist)) {
						playlist = otherPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(otherPlaylist);
					}
				}
				// Auto-play is allowed only if the player is stopped, or paused on a different
				// playlist. For example, if the service is playing this playlist's track 3,
				// canAutoPlay is false and the request is dropped, though the flags below are
				// still cleared.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the intent beats playing the first track; clearing both
				// flags makes the auto-play happen at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is set before this activity's own one.
			audioCacheService.setSharedCacheFile("audio_cache.dat");
			audioCacheService.setCacheFile("Audio545212_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRef = null;
		}
	};
	/**
	 * Each tick applies the current blinkVisible and then flips it; since it starts false, the
	 * first tick hides the time and the next shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * While the service plays, this re-posts itself every 1000 ms to move the seek bar and time;
	 * once playback stops it stops re-posting. A position of -1 means unknown and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// updateControls starts this loop; it continues only while isPlaying stays
						// true.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Turns the audio service's local broadcasts into control-bar updates. Registered in onStart
	 * and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about some other playlist are ignored so they cannot overwrite this
			// screen.
			if (!isPlayingPlaylist()) return;
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
				intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name; valueOf throws for null or an
				// unknown name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// A new track is loading: show its title, show the pause button, stop any
					// blinking and reset progress to zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused: the play button returns and the time text starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their per-track state matches the
				// player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position extra in the same units as the seek bar, defaulting to 0.
					int seekPos = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text while the player is stopped is
				// blanked if the title does not already read no_track, so a stopped player does
				// not keep showing a track name.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
				// Errors replace the title with the message; a missing message leaves the title as
				// is.
				if (errMsg != null) setTrackTitle(errMsg);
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
			String action = intent.getAction();
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to the load, expand and save requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: false when there is no
				// service or the service holds a different playlist, true when the service holds
				// this playlist or none.
				boolean playingTheSame = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) playingTheSame = false;
				// The stored modes are captured first and reapplied, so a loaded playlist cannot
				// override the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result through its static current-playlist slot; a null
				// there means nothing is applied.
				Playlist loadedPlaylist = Audio545212_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list is rebuilt, so refreshList and its
					// auto-play see the service's current track.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again here; the expanded branch below does not,
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playingTheSame) {
						// audioService cannot be null here, because playingTheSame is false
						// whenever it is.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) if (blinker != null) blinker.start();
				}
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingTheSame = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) playingTheSame = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio545212_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingTheSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner even when the expanded playlist came back null.
				stopRefreshAnimation();
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus; valueOf throws otherwise. Only
					// an expansion failure stops the refresh spinner.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_LOADING:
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

		// Hands the new playlist to the service, keeping the track it is currently on.
		private void syncPlaylist(Playlist otherPlaylist) {
			// Nothing to do without a service or a playlist to hand over.
			if (audioService == null || otherPlaylist == null) return;
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				// Both callers assign the field before calling, so playlist and otherPlaylist are
				// the same object here. When the service's old playlist has equal content, the
				// index search is skipped.
				if (!oldPlaylist.contentEquals((Object) playlist)) {
					// The service is playing some other playlist; it keeps it and is not handed
					// this one.
					if (!oldPlaylist.isSamePlaylist(otherPlaylist)) return;
					// The old index is reused only if it still points at the service's current
					// item; otherwise the item is searched for in the new list, first as an item
					// and then by uri. For example, a track at index 4 in the old list and 6 in
					// the new one yields 6.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = otherPlaylist.indexOf(currentItem);
							if (trackIndex == -1) trackIndex = otherPlaylist.indexOfUri(currentItem.uri);
						} else {
							trackIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's current
					// index untouched.
					if (otherPlaylist.isValidIndex(trackIndex)) otherPlaylist.setCurrentIndex(trackIndex);
				}
				// Carries the player's state into the new playlist so rows draw as playing or
				// paused.
				otherPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(otherPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads its playlist, services and file check
		 * on the worker thread.
		 */
		Audio545212 activity;

		protected final void onCancelled() {
		}

		/**
		 * Runs on a background thread and returns whether any cache record changed, which decides
		 * if the list is redrawn.
		 */
		protected final Object doInBackground(Object[] params) {
			AudioItem currentItem;
			boolean playingTheSame;
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage and network are sampled once per run rather than once per track.
				boolean cacheAvailable = DeviceStatus.isStorageMounted();
				boolean downloadAllowed = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
					playingTheSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder from AudioItem.empty()
					// stands in for the current item, so only this playlist's own playing track is
					// treated as current.
					currentItem = playingTheSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every track so the cancel in onStop ends the loop early.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record flagged as downloaded whose file is gone, or whose
								// storage is unmounted, loses the flag.
								if (cacheItem.downloaded) {
									if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// This reads the state from the cacheItem fetched above. If the
								// setStatus calls above also update that same object, this is the
								// new state; otherwise it is the old one.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are handed to the downloader again only when
								// a network is available, and never for live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) activity.audioCacheService.startDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingTheSame || !currentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record is overwritten from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingTheSame) {
								if (currentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									} else {
										// Neither playing nor paused: the record is left alone and
										// not counted as a change.
										continue;
									}
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service only the file checks run; no play states are written.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// The file is still there, so the record is correct and the
									// loop moves on without marking a change.
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Always returns a non-null Boolean, so the unboxing in onPostExecute cannot fail.
			return changed ? new Boolean(true) : new Boolean(false);
		}

		/**
		 * Runs on the UI thread after the background work; a cancelled task and an unchanged
		 * result both leave the list as it is.
		 */
		protected final void onPostExecute(Object ignore) {
			Boolean didChange = (Boolean) ignore;
			if (isCancelled()) return;
			if (didChange) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio545212_activity_title);

		// The control bar comes from a ViewStub; NO_ID as the inflated id lets the inflated root
		// keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// One local is reused for the previous, next, shuffle and repeat buttons; all four route
		// to onClick.
		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.next);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its adapter's contents.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Fetched only once per instance.
		if (defaultColor == -1) defaultColor = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
		// must stay identical in both methods.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) gettingTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is pushed into the view at once, before the service connects.
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Recreation after rotation has saved state and a notification launch sets the flag, so
		// neither auto-plays.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio545212_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio545212_track_types, R.array.Audio545212_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Passes a maximum age of 0 ms when a track info dialog or lookup is being
				// restored, otherwise 86400000 ms, which is 24 hours.
				loadPlaylist(showingInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built at once from the file, title, description and
				// type arrays, with the stored modes and this class as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio545212/playlist_986426_855081_545212";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio545212_track_files, R.array.Audio545212_track_titles, R.array.Audio545212_track_descriptions, R.array.Audio545212_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability; on recreation the saved value stands.
			if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio545212_track_types, R.array.Audio545212_track_files);
			// Restores the spinner for an expansion still running from before.
			if (Audio545212_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
		// -1 makes applyThemeColor read the primary color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingInfo);
		// The scroll offset is written only when the dialog is open and its view exists; otherwise
		// the key is absent and onCreate reads 0.
		if (showingInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	protected void onUserLeaveHint() {
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Candidate parent activities come from the activity_000_classes string array.
		return res.getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545212_activity_title);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spin requested before the menu
		// existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens.
		MenuItem more = menu.findItem(R.id.shuffle_mode);
		if (more != null) {
			SubMenu submenu = more.getSubMenu();
			if (submenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		more = menu.findItem(R.id.repeat_mode);
		if (more != null) {
			SubMenu submenu = more.getSubMenu();
			if (submenu != null) {
				int id;
				switch (getRepeatMode()) {
					// Any mode without its own case is shown as off.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share text prefers the service's now-playing text, followed by the uri for
				// remote items. Without a service track it falls back to this playlist's current
				// item; if still empty, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, streamTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (nowPlaying.length() > 0) nowPlaying += " ";
							nowPlaying += item2.uri;
						}
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem playingItem = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText(playingItem);
					}
				}
				if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so super is still consulted after the
			// change.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item is not handled here.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop intent targets the bound service's own class.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		// Handled items return true; everything else returns whatever super decides.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onTrackClick(int listIndex) {
		// Negative indexes, such as a missing row position, are ignored.
		if (listIndex < 0) return;
		playTrack(listIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int listIndex) {
		// The item id of each entry is the list index, so onContextItemSelected can find the track
		// again; the group id picks the action.
		if (playlist == null || !playlist.isValidIndex(listIndex)) return;
		AudioItem currentItem = playlist.getItem(listIndex);
		if (currentItem != null) {
			menu.setHeaderTitle(currentItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Setting a ringtone needs telephony; the other sound types do not.
		if (ringtoneEnabled && hasTelephony()) menu.add(MENU_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(MENU_GROUP_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(MENU_GROUP_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
	}

	public boolean onContextItemSelected(MenuItem item) {
		int requestCode = item.getItemId();
		// An item id of -1 carries no track index and goes to super.
		if (requestCode == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info stores the item and opens the progress dialog; onPrepareDialog then starts
		// the metadata lookup.
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(requestCode);
				if (currentItem != null) {
					currentItem.type.isLiveStream();
					pendingItem = currentItem;
					showDialog(DIALOG_GETTING_METADATA);
				}
			}
			return true;
		}
		Intent intent = null;
		boolean finished = false;
		String text = null;
		switch (groupId) {
			// Types 1, 2 and 3 go straight to the storage-permission step when settings can be
			// written, otherwise to the write-settings request first.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, requestCode);
					} else {
						requestWriteSettingsPermission(1, requestCode);
					}
				}
				return true;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, requestCode);
					} else {
						requestWriteSettingsPermission(2, requestCode);
					}
				}
				return true;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, requestCode);
					} else {
						requestWriteSettingsPermission(3, requestCode);
					}
				}
				return true;
			case MENU_GROUP_SHARE:
				// Toasts explain a missing playlist or item instead of sharing nothing.
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(requestCode);
						if (currentItem != null) {
							text = getNowPlayingText(currentItem);
							if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				return true;
			// Download-and-play only applies to cacheable tracks that are not live streams. A PLAY
			// intent for this track is wrapped in a PendingIntent that the cache service fires
			// once the download is ready.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(requestCode);
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play and load intents are not matched to one another or to older
						// ones.
						int intentRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = currentItem.title;
						Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", requestCode);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545212_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
						}
						// A load intent for the saved playlist is carried along, so the service
						// can reload it when the play intent fires.
						Intent loadIntent = Audio545212_PlaylistManager.createLoadIntent(this, PLAYLIST_STATE_FILENAME);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent doneIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
						if (doneIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.uri, false, true, doneIntent);
							} else {
								intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", doneIntent);
								startService(intent);
							}
							// Only actions marked finished reach the analytics calls at the end.
							finished = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case MENU_GROUP_QUEUE:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(requestCode);
					// Queues the download without auto-play, under the same cacheable,
					// not-live-stream rule.
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(currentItem.uri);
						} else {
							intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem currentItem = playlist.getItem(requestCode);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_NOW_PLAYING:
				playTrack(requestCode);
				finished = true;
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_CLEAR_PLAYED:
				// Clears the saved position of a track. If it is the current track of this
				// playlist the player also seeks to 0; otherwise only the cache record changes,
				// and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setPosition(playlist.getUri(requestCode), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(requestCode), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(requestCode);
					if (currentItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(currentItem.uri);
						} else {
							intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Unfinished actions return without reaching the analytics calls.
		if (!finished) return true;
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
			case R.id.play:
				// Play hands this playlist to the service and plays its current index, or 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case R.id.prev:
				// When the service is on this playlist, previous and next go to it as intents;
				// otherwise only the local playlist's index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(backIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(skipIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Tapping the shuffle button toggles between sequential and shuffle with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Tapping the repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	protected void onStart() {
		super.onStart();
		// Each start rereads the player type preference.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;
				// The START intent is only used to bind; BIND_AUTO_CREATE creates the service if
				// it is not running.
				Intent bindIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so start and stop stay paired.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.broadcast.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, ringtoneFilter);
		}
		// Brings the bar to a neutral state before the service connects; the connection callback
		// updates it again.
		updateControls();
	}

	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on the way out unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio545212_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are cleared after unbinding so the next onStart binds again.
		if (serviceStarting || serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// These views are looked up again on next use.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	protected void onDestroy() {
		// Cancels an unfinished metadata lookup so its callback cannot show a dialog for a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	protected void onRestart() {
		super.onRestart();
		// When returning to an expandable playlist, an EXPANDED status triggers a fresh expansion
		// and a SAVED one a load with a 24-hour maximum age; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio545212_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onPause() {
		super.onPause();
		// Stores the list position and playback state each time the screen is left.
		savePlaybackState();
		retaining = false;
	}

	/**
	 * Set while a configuration-change instance is being retained, and reset on the next onPause.
	 */
	private boolean retaining;

	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad again into the same layout as onCreate.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	protected void onToolbarSwatchReady(int swatchColor, int popupThemeColor) {
		// A swatch of -1 leaves the bar background unchanged; a popup theme color of -1 makes
		// applyThemeColor read the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(popupThemeColor);
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the set-as type that setAsSoundWithPermission used. Type 3 maps to
		// the alarm value 4 expected by setAsSound and getRingtoneTypeName.
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 1);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 2);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending type and index are cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the system write-settings screen: retry the set-as flow if permission was
		// granted, otherwise drop the pending request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated info view is kept in infoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				final LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(infoView).a(new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {
						showingInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						showingInfo = false;
					}
				}).b();
				break;
			case DIALOG_GETTING_METADATA:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and discards the dialog
						// so it is rebuilt next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills the dialog each time it is shown; without a title the track_has_no_title text
			// is shown.
			if (showingInfo) {
				if (infoView != null) {
					TextView text = (TextView) infoView.findViewById(R.id.title_text);
					if (text != null) text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					View textView = infoView.findViewById(R.id.artist_heading);
					View lineView = infoView.findViewById(R.id.artist_line);
					text = (TextView) infoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description each have a heading, a
					// rule line and a text; all three are hidden when the value is empty.
					if (infoArtist != null && infoArtist.length() > 0) {
						if (textView != null) textView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(infoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textView != null) textView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					textView = infoView.findViewById(R.id.album_heading);
					lineView = infoView.findViewById(R.id.album_line);
					text = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (textView != null) textView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(infoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textView != null) textView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					textView = infoView.findViewById(R.id.year_heading);
					lineView = infoView.findViewById(R.id.year_line);
					text = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (textView != null) textView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(infoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textView != null) textView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					textView = infoView.findViewById(R.id.shoutcast_heading);
					lineView = infoView.findViewById(R.id.shoutcast_line);
					text = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (textView != null) textView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(infoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textView != null) textView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
					textView = infoView.findViewById(R.id.description_heading);
					lineView = infoView.findViewById(R.id.description_line);
					text = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (textView != null) textView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(infoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll restore is posted so it runs after the description
								// has been laid out.
								scrollView.post(new Runnable() {

									public final void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (textView != null) textView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_METADATA) {
			AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				// Live streams are queried only when isNewHtml reports the uri as new; otherwise
				// the dialog opens at once with empty metadata.
				if (currentItem.type.isLiveStream()) {
					if (isNewHtml(currentItem.uri)) {
						pendingItem = currentItem;
						final AudioItem item = currentItem;
						MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback() {

							public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
								// A cancelled lookup shows nothing; any other result opens the
								// info dialog.
								if (resultCode != MetadataTask.ResultCode.CANCELED) showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						pendingTask = task;
						task.execute(new String[]{currentItem.uri});
					} else {
						showTrackInfo(currentItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = currentItem;
					final AudioItem item = currentItem;
					MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback() {

						public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
							if (resultCode != MetadataTask.ResultCode.CANCELED) showTrackInfo(item, metadata);
						}
					};
					// Asset tracks are read through a file descriptor from the assets. A playlist
					// folder is prefixed, so folder "music" and uri "a.mp3" open "music/a.mp3".
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetPath = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Runnable() {

								public final void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
					} else {
						// Any other track is queried by its uri.
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{currentItem.uri});
					}
				}
			} else if (handler != null) handler.post(new Runnable() {

				public final void run() {
					removeDialog(DIALOG_GETTING_METADATA);
				}
			});
		}
	}

	/**
	 * Builds the share text. A title gets a parenthesised list of artist, album and year, with
	 * only the non-empty ones. For example, title "T", artist "A", no album and year "Y" give "T
	 * (A, Y)"; remote items also get a space and the uri. Without a title the uri is used alone.
	 * The result always goes through the listening_to string, even when empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String color = item.artist;
				String bgcolor = item.album;
				String bar = item.year;
				boolean hasColor = color != null && color.length() > 0;
				boolean hasBgcolor = bgcolor != null && bgcolor.length() > 0;
				boolean hasBar = bar != null && bar.length() > 0;
				if (hasColor || hasBgcolor || hasBar) {
					title += " (";
					if (hasColor) {
						title += color;
						if (hasBgcolor) title += ", " + bgcolor;
						if (hasBar) title += ", " + bar;
					} else if (hasBgcolor) {
						title += bgcolor;
						if (hasBar) title += ", " + bar;
					} else if (hasBar) {
						title += bar;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		// One private preferences file holds the repeat and shuffle modes; list position and
		// player state go to getPreferences instead.
		return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Preferences decide the mode, defaulting to OFF; a stored name that matches no constant
		// makes valueOf throw. The playlist and service fallbacks are only reached when getPrefs
		// returns null.
		Playlist.RepeatMode repeat = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// The shuffle mode is stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL; the same
		// valueOf rule applies.
		Playlist.ShuffleMode shuffle = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			// Switching to shuffle reorders the local playlist at once.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist srvPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (srvPlaylist != null) {
			srvPlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the local
				// one. When the service shares this playlist object the orders match, so it is not
				// shuffled a second time.
				boolean same = playlist != null ? srvPlaylist.hasSameOrder(playlist) : false;
				if (!same) srvPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffle);
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		// Menu changes pass null and show no toast; button taps pass a message.
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			// Shuffle on keeps the current drawable in the primary color; every other mode shows
			// the shuffle drawable in the tint color.
			switch (shuffle) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		// The service and the local playlist both get the mode, then it is persisted so
		// getRepeatMode returns it.
		if (audioService != null) audioService.setRepeatMode(repeat);
		if (playlist != null) playlist.repeatMode = repeat;
		updateRepeatIcon(repeat);
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the primary
			// color, OFF the tint color.
			switch (repeat) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setCurrentTime(String time) {
		// The view is looked up on first use and cached; the setter is a no-op when the layout has
		// no such view.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	private void setTrackTitle(String trackTitle) {
		// The text is recorded even when the view is missing, so it still reaches the saved state.
		statusText = trackTitle;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(trackTitle);
	}

	private void setAsSoundWithPermission(int setAsType, int itemIndex) {
		// Records the type and index first; the permission callbacks and dialogs read or clear
		// them.
		pendingRequestCode = setAsType;
		pendingRingtoneType = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, a confirm dialog asks first, and its positive button requests
			// the permission using the type as request code. Declining or cancelling clears the
			// pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio545212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setAsType);
			}
		} else {
			// With permission already granted, types 1, 2 and 3 run at once as 1, 2 and 4, and the
			// pending values are cleared.
			switch (setAsType) {
				case 1:
					setAsSound(itemIndex, 1);
					break;
				case 2:
					setAsSound(itemIndex, 2);
					break;
				case 3:
					setAsSound(itemIndex, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void setAsSound(int selectedItemIndex, int setAsType) {
		// Checks run in order: external storage mounted, valid index, not a live stream, and
		// telephony for ringtones. Each failure shows its own toast.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setAsType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem currentItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(selectedItemIndex)) currentItem = playlist.getItem(selectedItemIndex);
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setAsType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && setAsType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService gets the item, the playlist folder and the type; its result
				// is broadcast to SetRingtoneReceiver.
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", currentItem);
				setRingtoneIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", setAsType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
	}

	private String getRingtoneTypeName(int type) {
		// Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, including
		// inside the toast calls of setAsSound.
		String typeText = "";
		switch (type) {
			case 1:
				typeText = getString(R.string.ringtone);
				break;
			case 2:
				typeText = getString(R.string.notification_sound);
				break;
			case 4:
				typeText = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeText;
	}

	private void requestWriteSettingsPermission(int setAsType, int itemIndex) {
		// Records the request, then asks the user before opening the system write-settings screen
		// for this package. onActivityResult resumes with REQUEST_WRITE_SETTINGS.
		pendingRequestCode = setAsType;
		pendingRingtoneType = itemIndex;
		DialogInterface.OnClickListener onPermissionDialogClick = new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onPermissionDialogClick, new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private void updateControls() {
		// seekBar is looked up again on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only when the service is playing this playlist; otherwise everything resets
			// to zero and no_track.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when there is no
					// cached title view or the status is empty or no_track.
					if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the progress loop when playback is already running.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Only user drags seek, and only while the service is still on this playlist;
					// the time text follows the thumb either way.
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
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
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playerIsPlaying) {
		// Exactly one of play and pause is visible; pause shows only while the service is playing
		// this playlist.
		boolean isPlaying = playerIsPlaying && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// The main gate for reflecting the service: it must be bound, this activity must have a
		// playlist, and the service's playlist must be the same one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNewHtml(String html) {
		// Any non-null uri counts as new while lastHtml is null.
		return html != null && !html.equals(lastHtml);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// Needs a bound cache service and a non-empty name; the path comes from the cache service
		// and must exist on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void refreshList() {
		if (recycler == null) return;
		// The first call creates the adapter with this activity as click and menu listener; later
		// calls only swap the playlist.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545212));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaybackState, or the top when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// The same once-only auto-play rule as onServiceConnected: play only when stopped, or
			// paused on another playlist. autoPlayTrack is always reset; without it and without
			// autoPlayFirst nothing happens.
			if (autoPlayTrack >= 0) {
				boolean playingTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingTheSame) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) return;
				boolean playingTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingTheSame) playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545212_PlaylistManager.class);
		// The manager's shared slot is seeded with a playlist carrying only name, source, modes
		// and owner. The EXPAND intent supplies the resource ids, the state file and the
		// save-after flag; the answer arrives as PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio545212/playlist_986426_855081_545212";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio545212_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545212_track_files);
		expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545212_track_titles);
		expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545212_track_descriptions);
		expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545212_track_types);
		expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
		expandIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Before the menu exists the request is remembered in progressWhenReady;
		// onCreateOptionsMenu starts it later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			progressWhenReady = true;
			return;
		}
		progressWhenReady = false;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in
		// milliseconds.
		Intent loadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.action.LOAD", null, this, Audio545212_PlaylistManager.class);
		loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
		loadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545212.PlaylistManager.action.SAVE", null, this, Audio545212_PlaylistManager.class);
		saveIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_STATE_FILENAME);
		// The playlist travels through the manager's static slot, since the intent carries only
		// the file name; it must be set before the service starts.
		Audio545212_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void playTrack(int listIndex) {
		// The index is set before the service is told, so the service and the adapter agree on the
		// current track.
		if (playlist != null) playlist.setCurrentIndex(listIndex);
		TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
		// Nothing is sent when the adapter has no item at that index or no service is bound.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", listIndex);
			startService(playIntent);
			// Clearing titleView lets updateControls replace the title with the new track's text.
			titleView = null;
			// Unbound, it binds with the play intent and the connection callback refreshes the
			// controls; bound, it refreshes them now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid mode changes replace the message instead of stacking
			// toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// Only acts once the time view exists, and forces it visible because the blinker may
			// have left it hidden.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(TextView.VISIBLE);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty list has no fully visible row, so 0 is stored instead of NO_POSITION.
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor state = prefs.edit();
				if (state != null) {
					state.putInt("listIndex", pos);
					if (playlist != null) {
						state.putString("playerState", playlist.playerState.name());
						state.putInt("currentTrack", playlist.getCurrentIndex());
					}
					state.commit();
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the lookup state, then posts the dialog work to the UI thread through the
		// handler.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				public final void run() {
					removeDialog(DIALOG_GETTING_METADATA);
					String feed = "";
					// Identity comparison with TrackMetadata.empty() tells a real result from the
					// placeholder. The stream title is appended after a blank line; a nonzero
					// status reads as online, followed by the listener counts and bitrate.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						infoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
						feed = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = feed;
					// Stream metadata has no artist, album or year, so those sections are hidden.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 (M) no separate write-settings grant exists, so it always returns true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applyThemeColor(int popupThemeColor) {
		// -1 reads the primary color from the toolbar theme attribute, if the theme has one; any
		// other value is used directly.
		if (popupThemeColor == -1) {
			int toolbarThemeId = 0;
			toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			primaryColor = popupThemeColor;
		}
		// The tint starts equal to the primary color and becomes an inactive variant of it when a
		// toolbar theme exists.
		tintColor = primaryColor;
		int toolbarThemeId = 0;
		toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context wrapped = ThemeUtils.createThemedContext(this, toolbarThemeId);
			tintColor = ThemeUtils.getInactiveColor(wrapped, primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat take the tint color; updateShuffleIcon and updateRepeatIcon recolor
		// them per mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Dialog ids for showDialog; the write-settings request code stays apart from the permission
	 * codes 1 to 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_METADATA = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Permission request codes equal the set-as types, so one request code also tells
	 * onRequestPermissionsResult which sound to set.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Groups 1 to 4 and 6 are added by onCreateTrackMenu; groups 11 to 19 are handled in
	 * onContextItemSelected.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_QUEUE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_NOW_PLAYING = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_PLAYED = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;
	/**
	 * State file shared by the load, save and expand requests and the download-and-play load
	 * intent.
	 */
	private final static String PLAYLIST_STATE_FILENAME = "Audio545212_playlist.json";
}
