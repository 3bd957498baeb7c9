/*
 * Drives one playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle, repeat, cache and set-as-sound commands to bound and started
 * services. The playlist comes either straight from resource arrays or through
 * Audio545183_PlaylistManager intents, whose broadcasts PlaylistManagerReceiver turns into the
 * activity's playlist before handing it to AudioService. AudioService is bound in onStart and
 * unbound in onStop. Its local broadcasts only update the seek bar, times, title and buttons while
 * the service holds this screen's playlist. Track-info and permission flows span several
 * callbacks, which read pending state that an earlier menu choice stored in fields.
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
 * Acts as the click listener for its own control buttons and as the track-click and track-menu
 * listener for its TrackListAdapter, so every user event on this screen arrives in one of the
 * handler methods below.
 */
public class Audio545183 extends AndromoActivity implements
		View.OnClickListener,

		TrackListAdapter.TrackClickListener,
		TrackListAdapter.TrackMenuListener {

	// Intent keys

	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	// Context menu groups
	private static final int MENU_RINGTONE         = 1;
	/**
	 * These group ids tag context-menu commands. The ringtone, notification and alarm values also
	 * serve as runtime-permission request codes, so onRequestPermissionsResult can switch on the
	 * code it gets back and know which sound type to set.
	 */
	private static final int MENU_NOTIFICATION     = 2;
	private static final int MENU_ALARM			 = 3;
	private static final int MENU_SHARE			 = 4;
	private static final int MENU_TRACK_INFO		 = 6;
	private static final int MENU_CACHE_AND_PLAY	 = 11;
	private static final int MENU_CACHE			 = 12;
	private static final int MENU_CACHING_CANCEL   = 13;
	private static final int MENU_PLAY_FROM		 = 14;
	private static final int MENU_RESUME_FROM		 = 15;
	private static final int MENU_PAUSE_TIME		 = 16;
	private static final int MENU_STOP_TIME		 = 17;
	private static final int MENU_BEGINNING_TIME	 = 18;
	private static final int MENU_DELETE_CACHED    = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult checks for this code to
	 * resume a command that was waiting on that screen.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Dialog ids
	private static final int SHOW_TRACK_INFO = 2;
	/**
	 * Managed dialog ids passed to showDialog. GETTING_TRACK_INFO is a spinner shown while
	 * metadata loads, and setTrackInfo replaces it with SHOW_TRACK_INFO once the result is in.
	 */
	private static final int GETTING_TRACK_INFO = 3;

    // Persistent data names
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO1
     * holds the item whose metadata was still loading when the activity went away.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO1 = "GettingTrackInfo";

	/**
	 * File name the playlist manager loads from and saves to. The same name goes into load, save,
	 * expand and the cached-play reload intent, so all of them use one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio545183_playlist.json";

	/**
	 * Passed to setSharedCacheFile when the cache service connects, next to a cache file named
	 * after this screen.
	 */
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";

    private static boolean defaultEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	// Member variables

    int accentColor = -1;
    /**
     * Primary color from the toolbar swatch, used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be overwritten, and it is saved across recreation.
     */
    private String statusText;

	/**
	 * All three receivers register here in onStart and unregister in onStop.
	 */
	private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Related to caching
    private AudioCacheService audioCacheService;
    /**
     * cacheBound and cacheHandle follow the cache service connection, and onServiceDisconnected
     * resets both.
     */
    private boolean cacheBound;
    private CacheHandle cacheHandle;
    /**
     * Reconciliation task for cache state. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    // Related to track information
    MetadataTask infoTask;

    /**
     * A live-stream uri equal to this value skips the network metadata task and shows empty track
     * info instead. It is restored from saved state in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open. Its button and cancel listeners clear it, and
     * onSaveInstanceState saves the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched. It is set by the track-info menu command, read by
     * onPrepareDialog, and cleared by setTrackInfo, by a cancel, or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's description, reapplied after each prepare so a rotation
     * keeps the reader's place.
     */
    int infoScrollY;
	private View infoView;

    // Related to playlist expansion

	private boolean playlistExpandable;
    // Related to auto-play

	private boolean autoPlayPending;

    // Related to restart-on-orientation-change

	private boolean configChanging; // set but not read
    // Related to the Refresh action

	private MenuItem refreshItem;
	/**
	 * startProgress remembers a refresh that began before the menu's refresh item existed.
	 * needRefresh decides whether the refresh item stays in the menu at all.
	 */
	private boolean startProgress;
	private boolean needRefresh;

	/**
	 * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them,
	 * and they survive recreation through the saved state.
	 */
	String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

	// Media player related

	private Playlist playlist;
	private AudioService audioService;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1; // use -1 for "never set"

	// Pending command and track index while permissions are requested
	private int pendingRequestCode = -1;
	/**
	 * A value of -1 in both pending fields means no command is waiting for a settings or
	 * permission answer.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Feature switches checked both when building the track menu and again when a menu command
	 * runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Next visibility the blink runnable will apply to the current-time view.
	 */
	private boolean blinkVisible = false;

    // Handler used to post-back some operations

	private final Handler handler = new Handler();

    // Parameters received to configure the app

	private int autoPlayTrack = -1;
    // Colors of the playback controls

	private int onColor = 0xDFFFFFFF;
	/**
	 * onColor tints active controls and offColor tints inactive ones. applyTheme recomputes both
	 * from the toolbar theme or the swatch color.
	 */
	private int offColor = 0xDFFFFFFF;
    // Related to Toasts

	private Toast toast = null;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected sets serviceBound. onStop clears both.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * Binding callback for AudioService. On connect it settles which playlist the service holds,
	 * runs any pending auto-play, and restores the shuffle and repeat icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The instance taken from the binder may be null, so every step below checks
			// audioService before using it.
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)(sb.serviceRef.get());
			serviceBound = true;

			// Runs before the playlists are reconciled. If the service still holds another
			// screen's playlist, the controls show the idle state.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// When the service already holds the same playlist, the activity switches to the
				// service's instance so both share one current index and player state. A different
				// non-empty playlist in the service is left in place, and this screen then stays
				// idle.
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by this one without
					// starting playback, since auto-play is turned off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The service counts as idle when it is stopped, or when it is paused on another
				// playlist. For example, paused on this same playlist is not idle, so returning to
				// the screen does not restart a paused track.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
				// A track index from the launching intent wins over the default of track 0. Either
				// request is consumed here, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleModeSetting());
			updateRepeatIcon(getRepeatModeSetting());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here. audioService keeps its last value until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binderService = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)(binderService.serviceRef.get());
			cacheBound = true;

			// Both cache index files are set as soon as the connection exists, before any other
			// cache call can reach the service.
			audioCacheService.setSharedCacheFile(CACHE_INDEX_FILENAME);
			audioCacheService.setCacheFile("Audio545183_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The handle belongs to this connection and is dropped together with it.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	// Busy indicators

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current-time label between visible and invisible, so a paused
			// track's time flashes. blinkVisible carries the state to the next tick.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Runnable used to update the elapsed playing time

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the service position and reschedules itself one second later only while the
			// service is playing, so pausing or stopping ends the loop with no explicit removal. A
			// position of -1 is shown as 0:00.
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the analytics event name by lower-casing the activity type, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545183_activity_title);
	}

	/**
	 * Builds share text for one track. With a title, the non-empty artist, album and year follow
	 * in parentheses, in that order and separated by commas. For example, title Song, artist Band
	 * and year 1999 give Song (Band, 1999). The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		StringBuilder key = new StringBuilder();
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean listArtist = artist != null && artist.length() > 0;
				boolean listAlbum = album != null && album.length() > 0;
				boolean listYear = year != null && year.length() > 0;
				key.append(title);
				if (listArtist || listAlbum || listYear) {
					key.append(" (");
					if (listArtist) {
						key.append(artist);
						if (listAlbum) {
							key.append(", ").append(album);
						}
						if (listYear) {
							key.append(", ").append(year);
						}
					} else if (listAlbum) {
						key.append(album);
						if (listYear) {
							key.append(", ").append(year);
						}
					} else if (listYear) {
						key.append(year);
					}
					key.append(")");
				}
				// Remote tracks also get a space and their uri after the title part. Untitled
				// tracks already use the uri alone in the branch below.
				if (audioItem.isRemote()) {
					if (key.length() > 0) {
						key.append(" ");
					}
					key.append(audioItem.uri);
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					key.append(audioItem.uri);
				}
			}
		}
		return getString(R.string.listening_to, key.toString());
	}

	/**
	 * Enables the storage permission by requesting it, if necessary, and
	 * invoking the pending command if it is already granted.
	 *
	 * @param pendingRequestCode the command to issue after permission is granted
	 * @param pendingTrackIndex a parameter - track index - to the command
	 */

	private void requestStoragePermission(int pendingRequestCode, int pendingTrackIndex) {
		// The command is stored before any dialog or permission prompt, because it is carried out
		// later in a callback that only has these fields to go on.
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; after the user sees it,
				// request the permission again.

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The MENU_ constant is passed as the request code, which
										// onRequestPermissionsResult switches on to pick the sound
										// type.
										ActivityCompat.requestPermissions(Audio545183.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio545183.this.pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing the explanation drops the
										// pending command completely.
										Audio545183.this.pendingRequestCode = -1;
										Audio545183.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								Audio545183.this.pendingRequestCode = -1;
								Audio545183.this.pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		} else {

			// Permission has already been granted! Invoke the deferred command.

			switch (pendingRequestCode) {
				// With permission already held, the command runs right away with the stored track
				// index. Codes other than the three sound commands do nothing here.
				case MENU_RINGTONE:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATION:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARM:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The fields are cleared after running, so a later permission result cannot repeat the
			// same command.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 *
	 * @param maxAgeMillis maximum age of the saved playlist file
	 */

	private void loadPlaylistFile(long maxAgeMillis) {

		// Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxAgeMillis along
		// unchanged. PlaylistManagerReceiver is registered in onStart for the manager's LOADED and
		// NOT_LOADED broadcasts.
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.action.LOAD",
				null, this, Audio545183_PlaylistManager.class);

		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	/**
	 * Fills the info fields that onPrepareDialog later shows. Artist, album and year are always
	 * cleared here, so only the title, the stream status block and the description can appear.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata result) {
		String shoutcast;
		// TrackMetadata.empty() is compared by reference, so only that shared instance counts as "no
		// stream data". When there is no data, the dialog shows just the title and the
		// description.
		if (result != null && result != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The title gets the stream title below it after a blank line, for example
			// "Song\n\nLive show". An empty stream title leaves the title alone.
			infoTitle = result.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
					: item.title;
			// The status block is five lines: online or offline from the status value, current and
			// unique listeners, peak listeners, maximum listeners, and bitrate, each from its own
			// format string.
			shoutcast = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			infoTitle = item.title;
			shoutcast = "";
		}
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Fills in the track information and shows the track information dialog.
	 */

	void setTrackInfo(final AudioItem item, final TrackMetadata result) {
		// The task and pending item are cleared at once, so onSaveInstanceState stops saving a
		// fetch that has finished. The dialog swap is posted to the handler, which runs it on the
		// thread that created the activity.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO);
					showTrackInfo(item, result);
					// A newly shown result starts at the top. A non-zero offset only comes from
					// restored state.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Both the activity's playlist and the service's playlist are updated. The service's list is
	 * reshuffled only when its order differs from this playlist, since that playlist was just
	 * shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity's playlist is reshuffled first, so the check below can tell whether the
		// service's list already has the same order.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Save the new mode as the user's preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name under PLAYLIST_MODE, which getShuffleModeSetting
				// parses back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a read of the setting right after this sees the
				// new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it with onColor. Every other mode
	 * resets the shuffle drawable and tints it with offColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:	/* shuffle is OFF */
					imageButton.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = offColor;
					break;
				case SHUFFLE:		/* shuffle is ON */
					color = onColor;
					break;
				default:
					imageButton.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = offColor;
					break;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain repeat
	 * drawable. The final setColorFilter after the switch decides the tint in every case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = offColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = onColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					color = onColor;
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = offColor;
					break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Unlike shuffle, the service's repeat mode is set through the service itself rather
			// than by editing its playlist.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under REPEAT_MODE in the same file as the shuffle mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the specified confirmation message
	 */

	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogOnClickListener,
                                   DialogInterface.OnCancelListener dialogOnCancelListener) {
		// Callers give one click listener for the dialog's buttons and tell them apart by
		// switching on the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.b(message)
				.a(dialogOnClickListener)
				.b(dialogOnClickListener)
				.a(dialogOnCancelListener)
				.b()
				.show();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause shows only while the service is playing this playlist. Play shows in every other
		// case, so playback started from another screen leaves this screen's play button visible.
		boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(thisPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(thisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

    private boolean differsFromLastBad(String key) {
		// A null key counts as matching, so a null uri never starts a network fetch and gets empty
		// metadata instead.
		return key != null && !key.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 *
	 * @param pendingRequestCode the command to issue after the permission is granted
	 * @param pendingTrackIndex a parameter - track index - to the command
	 */

	private void requestWriteSettings(int pendingRequestCode, int pendingTrackIndex) {
		// The command is stored first because the settings screen answers later, through
		// onActivityResult.
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings page for this package. The
								// result comes back tagged with WRITE_SETTINGS_REQUEST.
								intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio545183.this.pendingRequestCode = -1;
								Audio545183.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						Audio545183.this.pendingRequestCode = -1;
						Audio545183.this.pendingTrackIndex = -1;
					}
				});
	}

	private static boolean isAudioCached(AudioCacheService audioCacheService, String uri) {
		// True only when a cache service exists, the key is non-empty, and a file exists at the
		// cache path the service gives for it.
		return (audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getCachePath(uri)).exists());
	}

	/**
	 * Shows the specified message.
	 * <p>
	 * The toast is refreshed each time this method is called. If
	 * the message is null or has zero length, no new toast will be
	 * shown, but the current toast will not be dismissed.
	 *
	 * @param message the message to be shown
	 */

	private void showToast(String message) {
		// One Toast is kept and its text replaced, so a quick series of messages updates the same
		// toast instead of stacking new ones.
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

	private void applyTheme(int color) {
		// A value of -1 means no explicit color. onColor then comes from the toolbar theme's
		// primary color, or keeps its default when the activity has no toolbar theme.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				onColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			onColor = color;
		}
		// offColor starts equal to onColor and becomes the theme's inactive variant of it when a
		// toolbar theme exists.
		offColor = onColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			offColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), onColor);
		}
		ImageView imageView;
		// Transport buttons, title and time labels use onColor. Shuffle and repeat start with
		// offColor until their update methods retint them.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(onColor);
		}
	}

	private void setAsSound(int trackIndex, int type) {
		// does the device have storage available?
		String storageState = Environment.getExternalStorageState();
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio when setting a ringtone. The first one that fails shows its
		// toast and stops, and only when all pass does SetRingtoneService get the item, folder and
		// type.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			// are we in a playlist?
			if (playlist != null) {
				AudioItem sound = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (sound != null) {

					// is the selected sound a live stream?
					if (sound.type.isLiveStream()) {
						CharSequence message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
									sound);
							serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(serviceIntent);
						}
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			// NO it doesn't, so we can't do this
			CharSequence message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the "Total Time" indicator value for the currently playing track.
	 * @param message the time expressed in a format like "3:45"
	 * @see #currentTimeView
	 */

	private void setTotalTime(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is selected locally first, so the playlist handed to the service already
			// points at the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter, so nothing plays before refreshList has
		// attached one, or when the adapter returns no item for that index.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// The play intent carries the index. setPlaylist above has already given the service
			// the list it refers to.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			titleView = null; // force update on complete refresh
			// startService alone does not connect the activity, so an unbound activity also binds,
			// and the connection callback then refreshes the controls. A bound one refreshes right
			// away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Sets the "Current Time" indicator value for the currently playing track.
	 * @param message the time expressed in a format like "0:25"
	 * @see #totalTimeView
	 */

	private void setCurrentTime(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private String getTypeLabel(int type) {
		int resId;
		// Only the three RingtoneManager types have labels. Any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(String message) {
		// statusText is updated even when the title view cannot be found, so later no_track
		// comparisons and saved state still see the text.
		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

    private void expandPlaylist() {

    	// Registers an empty, named playlist carrying the current modes with the manager before
    	// starting it, and passes the four resource arrays to expand from. The same playlist name
    	// is used when onCreate builds the list directly from resources.
    	Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio545183_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio545183/playlist_986426_855081_545183";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerClassName = getClass().getName();
		Audio545183_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio545183_track_files);

		serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio545183_track_titles);

		serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio545183_track_descriptions);

		serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545183_track_types);

		serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(serviceIntent);

		// Starts the refresh progress now. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
		// status stops it.
		startRefreshing();
    }

    private void refreshList() {
		// Returns early before onCreate has found the list view.
		if (recyclerView == null)
			return;

		// The adapter is created once. Later calls only swap its playlist, which keeps its
		// listeners and row layout.
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio545183);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row stored by savePosition, or to row 0 when
			// nothing was stored.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Without a bound service the auto-play request stays pending, and onServiceConnected
		// handles it later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the method returns without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
    }

    private SharedPreferences getPrefs() {
		// Named preferences file for the shuffle and repeat modes. savePosition writes to the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key falls back to OFF. A stored name that matches no RepeatMode makes
			// valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		// The playlist, service and OFF fallbacks run only when getPrefs returns null, because
		// valueOf never returns null.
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

    private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as the repeat setting: SEQUENTIAL when the key is missing, and an
			// exception for an unknown stored name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePosition() {
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when none is, for example with an empty
			// list, together with the playlist's player state and current index.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist matching this one, in any play state, and
		// false when either side is null.
		boolean isThisPlaylist = false;
		if (audioService != null && playlist != null) {
			isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isThisPlaylist;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current
	 * track and player state of the service's playlist when it is the same.
	 */

	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The early return below leaves the service untouched when it holds a different
				// playlist whose contents also differ.
				Playlist.checkState();
				// Compares against the playlist field. Both receivers assign it to newPlaylist
				// just before calling, so the two refer to the same list.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service is
					// actually on. Otherwise that item is looked up in the new list, first by item
					// and then by uri. For example, after a reload moves the track from index 3 to
					// 5, the lookup yields 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// An index of -1, or one the new list cannot hold, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the contents match, so the new list reports
				// what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen state. A loaded or expanded playlist becomes
	 * the activity's playlist and is synced to the service, and a failed load falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field changes, so it compares the service's list
				// with the old playlist, or allows the swap when the service has none.
				boolean replaceServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the old modes and use them for the new playlist
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Both modes come from preferences, so the modes the user chose carry over to the
				// newly loaded playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				// Save the new playlist as the activity's playlist
				Playlist newPlaylist = Audio545183_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());
					// A freshly loaded playlist is written back at once through the manager.
					savePlaylistFile();
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					// A service paused on this playlist starts the blink timer, the same as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
					}
				}
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so expand it from the resources
				expandPlaylist();
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same sequence as for a loaded playlist, except nothing is saved here and the
				// refresh progress is stopped afterwards.
				boolean replaceServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the old modes and use them for the new playlist
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				// Save the new playlist as the activity's playlist
				Playlist newPlaylist = Audio545183_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleModeSetting());
					updateRepeatIcon(getRepeatModeSetting());
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status must name a PlaylistStatus constant, or valueOf throws. Only
					// expansion errors stop the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: break;
						case ERROR_SAVING: break;
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for both ringtone outcomes, but neither one changes anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// nothing to do
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR"
					.equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// nothing to do
		}
	}

	/**
	 * Every broadcast is dropped unless the service holds this playlist, so playback from another
	 * screen never moves these controls. That also means nothing updates before the service is
	 * bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			String stateString;
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
				intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant. valueOf throws otherwise,
				// including when the extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// A stop resets the seek bar and time and clears the title, unless the title
					// already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						// Stops any blinking and leaves the time visible, so the flashing only
						// runs while paused.
						startBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						startBlinking();
						break;
					// Pausing starts the blink timer, which keeps the time flashing until a later
					// state calls startBlinking.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
                            blinkTimer.start();
                        }
						break;
				}
				// Every state change redraws all rows of the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar stays null until refreshPlaybackUi or a Stopped broadcast looks it up,
				// and onStop sets it back to null. Position updates are skipped while it is null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text becomes empty while the
				// service is stopped and the title is not already no_track, which keeps a stopped
				// player's title blank.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
				// handled with the now-playing text change
			} else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that checks each cache entry against the files on disk and
	 * the service's current track. It returns true when any entry changed, so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		Audio545183 activity;

		@Override protected void onCancelled() {
		}

		@Override protected Boolean doInBackground(Void... args) {
			boolean keyResult = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// hasWifi holds the storage-mounted result from DeviceStatus, not a network check.
				boolean hasWifi = DeviceStatus.isStorageMounted();
				boolean hasNetwork = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, each item is compared with AudioItem.empty() when
					// deciding isCurrentItem.
					AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked before each item, so cancel(true) from onStop ends the pass
						// between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						boolean isItemCached = activity.audioCacheService.hasItem(key);
						if (isItemCached) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							// A retained entry stays retained only while storage is mounted and
							// while its local file exists. Otherwise retention is dropped.
							if (cacheItem.downloaded) {
								// An entry marked downloaded keeps that mark only while storage is
								// mounted and its file exists.
								if (!hasWifi || !isAudioCached(activity.audioCacheService, cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(key, false);
									keyResult = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!hasWifi || !isAudioCached(activity.audioCacheService, cacheItem.fileName)) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setDownloaded(key, true);
								}
								keyResult = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only with a network, and only for
							// cacheable items that are not live streams.
							if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else {
								// Entries still marked playing or streaming that are no longer the
								// current track are set to STOPPED.
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
									if (!thisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										keyResult = true;
									}
								}
							}
						}
						// The current track mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. A stopped service leaves its entry
						// unchanged.
						if (thisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState cacheState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setStatus(key, cacheState);
								keyResult = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								keyResult = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run. No downloads start and
					// no play status changes.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean isItemCached = activity.audioCacheService.hasItem(key);
						if (isItemCached) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.downloaded) {
								if (!hasWifi || !isAudioCached(activity.audioCacheService, cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(key, false);
									keyResult = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!hasWifi || !isAudioCached(activity.audioCacheService, cacheItem.fileName)) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setDownloaded(key, true);
								}
								keyResult = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(keyResult);
		}

		@Override protected void onPostExecute(Boolean result) {
			// Skips the redraw after cancellation or when nothing changed.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// A primary color of -1 means no swatch color, so the controls bar keeps its background.
		// applyTheme still runs with the text color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
	    		// The list position is saved before expanding, so refreshList can scroll back to
	    		// it once the new playlist arrives.
	    		savePosition();
	    		expandPlaylist();
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    	break;
			case R.id.share:
				// Prefers the service's current track text and appends the uri for remote items.
				// Without a service track, it describes the playlist's current item through
				// buildNowPlayingText.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item1);
				}
				if (nowPlayingText.length() == 0) {
					// When there is no track text, the share falls back to the app's name.
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;
			// itemHandled is set to false after the mode changes, so super.onOptionsItemSelected
			// still receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			// Repeat changes apply only when there is a playlist. Otherwise the item goes on to
			// super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Sends a stop action to the service without checking which playlist it holds.
					Intent serviceIntent1 = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent1);
				}
				break;
			default:
				itemHandled = false;
				break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track position, as added in onCreateTrackMenu. The group id
		// carries the command.
		int trackIndex = item.getItemId();
		// An id of -1 carries no track position, so the item goes to super.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings access is obtained first and storage permission second.
					// Either step can leave the command pending until its callback.
					if (canWriteSettings()) {
						requestStoragePermission(MENU_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(MENU_RINGTONE, trackIndex);
					}
				}
				break;
			case MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettings(MENU_NOTIFICATION, trackIndex);
					}
				}
				break;
			case MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(MENU_ALARM, trackIndex);
					} else {
						requestWriteSettings(MENU_ALARM, trackIndex);
					}
				}
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						item1.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog for GETTING_TRACK_INFO, which
						// reads pendingItem.
						pendingItem = item1;
						showDialog(GETTING_TRACK_INFO);
					}
				}
			    break;
			case MENU_PLAY_FROM:
			case MENU_RESUME_FROM:
				// Playing from a position and resuming from it both start the track through
				// playTrack.
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case MENU_PAUSE_TIME:
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track. Other rows are ignored.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent1 = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent1);
				}
				break;
			case MENU_STOP_TIME:
				// Stop uses the same guard as pause, so stopping a row other than the current one
				// does nothing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent1 = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent1);
				}
				break;
			case MENU_BEGINNING_TIME:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The service is only seeked when it is on this playlist and the track is
					// the current one. The cache position of 0 is set either way whenever the
					// cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {

						// Two separate request codes keep the play and load PendingIntents apart,
						// because the system reuses a PendingIntent whose request code and intent
						// match an existing one.
						int requestCode = RequestCodes.next();

						Playlist p = playlist;
						String title = item1.title;
						Intent serviceIntent1 = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
								null, this, AudioService.class);
						serviceIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
								trackIndex);
						serviceIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
						if (p != null) {
							serviceIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
									p.id);
						}
						serviceIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio545183_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
									title);
						}
						// A PendingIntent that reloads the saved playlist file travels inside the
						// play request.
						Intent intent1 = Audio545183_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
								intent1, 0);
						serviceIntent1.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadIntent);

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
								serviceIntent1, 0);

						if (pendingPlayIntent != null) {
							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent carries the same uri, the autoplay flag
							// and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, true,
										pendingPlayIntent);
							} else {
								Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
										item1.uri);
								serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
										true);
								serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_CACHE:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					// Download only, with autoplay false. The same cacheable and not-live check as
					// cache-and-play applies.
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item1.uri);
						} else {
							Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
									item1.uri);
							serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case MENU_CACHING_CANCEL:
				// Cancelling needs a bound cache service, since no intent route exists for it
				// here.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case MENU_DELETE_CACHED:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						if (audioCacheService != null) {
							// Deletion goes to the bound service directly, or through a DELETE
							// intent when none is bound.
							audioCacheService.deleteDownload(item1.uri);
						} else {
							Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
									item1.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings check, so the answer is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
        } else {
			return true;
		}
	}

    @Override
	protected Dialog onCreateDialog(int id){
		// Each managed dialog is built once. Its content is filled on every show in
		// onPrepareDialog.
		switch (id) {
			case SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// infoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				infoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.a()
						.a(infoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear the flag, so the scroll offset stops
								// being saved.
								showingTrackInfo = false;
							} })
						.a(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							} })
						.b();

			case GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running metadata task. removeDialog
						// discards the spinner, so the next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio545183.this.removeDialog(GETTING_TRACK_INFO);
						}
					} });
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

   // Lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545183_activity_title);

		// The stub is replaced by the music_controls layout. An inflated id of -1 lets the
		// inflated root keep its own id, and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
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

		ImageButton imageButton;
		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The list view must exist before refreshList, playTrack or the receivers use it, since
		// several of them call getAdapter on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use setHasFixedSize(true) if adapter changes don't affect layout
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
        // Related to track info

		boolean showingTrackInfo1 = false;
		boolean getTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo1 = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfo1;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO1);
			// getTrackInfo only affects the playlist load age below. The fetch itself resumes
			// through onPrepareDialog, which reads the restored pendingItem.
			if (pendingItem != null) {
				getTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the saved title back before any service connection can replace it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

		// parameters

		boolean comingBackFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			comingBackFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is pending only on a fresh start that was not opened from the playback
		// notification. A recreated activity leaves the service doing whatever it was doing.
		autoPlayPending = savedInstanceState == null && !comingBackFromNotification;
		// No new load or expansion is sent while the manager reports one already in progress.
		if (!Audio545183_PlaylistManager.isLoadingOrExpanding(this)) {

			// first check for an embedded playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio545183_track_types,
					R.array.Audio545183_track_files);

            if (playlistExpandable) {
                needRefresh = true;

            	long maxAgeMillis;
				// A zero age is passed while track info is shown or being fetched, and the 24-hour
				// limit otherwise.
				if (showingTrackInfo1 || getTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 0x05265C00; // 24 hours
				}

				// Ask the service to load the saved playlist
				loadPlaylistFile(maxAgeMillis);
            } else {
                // we've got an internal playlist, so use it
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// An embedded playlist is built synchronously from the four resource arrays, with
				// the stored modes. No playlist manager broadcast is involved.
				builder.name = "Audio545183/playlist_986426_855081_545183";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio545183_track_files,
						R.array.Audio545183_track_titles,
						R.array.Audio545183_track_descriptions,
						R.array.Audio545183_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeSetting();
				resourceBuilder.repeatMode = getRepeatModeSetting();
				resourceBuilder.ownerClassName = this.getClass().getName();

				playlist = resourceBuilder.build();
				// Runs before any service binding, so auto-play stays pending for
				// onServiceConnected.
				refreshList();
            }
        } else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag and the refresh-item flag are both set from
				// the resources. A recreation keeps their saved values.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio545183_track_types,
						R.array.Audio545183_track_files);
			}
			if (Audio545183_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Set the volume control slider to media

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load Ad (if necessary)

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Related to rotation changes

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is only recorded here when a default display is available.
			rotation = display.getRotation();
		}

		// Applies theme colors at once. onToolbarSwatchReady may apply a swatch color later.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the content ad again once a delayed load is signaled.
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only an unfinished fetch is saved, since setTrackInfo clears pendingItem when results
        // arrive.
        if (pendingItem != null) {
        	savedInstanceState.putParcelable(GETTING_TRACK_INFO1, pendingItem);
        }

		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
        	if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					infoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
				}
			}
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, infoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, infoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, infoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, infoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action with BIND_AUTO_CREATE creates the service if needed, and
			// onServiceConnected does the rest.
			Intent startIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop unregisters it and sets it
		// back to null, so every onStart after an onStop registers fresh receivers.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");

			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register to receive messages

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register to receive messages

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.broadcast.ERROR");

			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register to receive messages

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
			    localBroadcast.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// Runs with whatever audioService an earlier connection left. The new connection's
		// callback refreshes again once bound.
		refreshPlaybackUi();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so refreshList can restore it when the
		// activity comes back.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onRestart(){
        super.onRestart();

		// After onStop, the manager's saved status decides what happens. An expanded playlist is
		// expanded again, a saved one is reloaded with the same 24-hour limit as in onCreate, and
		// any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio545183_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(0x05265C00);
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case SHOW_TRACK_INFO:
				// Each section (artist, album, year, stream status, description) shows with its
				// heading and divider only when its text is non-empty. Otherwise all three parts
				// are hidden.
				if (showingTrackInfo && infoView != null) {
					TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// A missing or empty title shows the track_has_no_title string instead.
						titleTextView.setText(infoTitle != null && infoTitle.length() > 0
								? infoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(infoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(infoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(infoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(infoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(infoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll applies after the dialog lays out its
								// content. The offset is only restored when a description is
								// shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use StreamInfoTask2 unless their uri matches lastBadHtml, in
					// which case empty metadata is shown without a fetch. Assets are read through
					// an AssetFileDescriptor, and other items use StreamInfoTask.
					if (item.type.isLiveStream()) {
						boolean differsFromLastBad = differsFromLastBad(item.uri);
						if (differsFromLastBad) {
							pendingItem = item;

							MetadataTask.InfoCallback callback = new MetadataTask.InfoCallback() {
								@Override
								public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
									// A canceled fetch shows nothing. Any other result, even null,
									// ends in setTrackInfo, with empty metadata in place of null.
									if (resultCode != MetadataTask.ResultCode.CANCELED) {
										setTrackInfo(item, result != null ? result : TrackMetadata.empty());
									}
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							TrackMetadata result = TrackMetadata.empty();
							setTrackInfo(item, result);
						}
					} else {
						pendingItem = item;

						final MetadataTask.InfoCallback callback = new MetadataTask.InfoCallback() {
							@Override
							public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
								if (resultCode != MetadataTask.ResultCode.CANCELED) {
									setTrackInfo(item, result != null ? result : TrackMetadata.empty());
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String name = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are prefixed with the playlist folder when one is
								// set. For example, folder music and uri a.mp3 give music/a.mp3.
								if (folder != null && !"".equals(folder)) {
									name = folder + "/" + name;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
							} catch (IOException e) {
								// If the asset cannot be opened, the info dialog still appears,
								// showing empty metadata.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											setTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item the spinner has nothing to wait for, so it is
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist file is saved only for expandable playlists, and not while the manager is
		// already saving or expanding.
		if (playlistExpandable && !Audio545183_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			// Cancelling with interruption lets the per-item isCancelled check end the pass early.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// if we are bound, unbind
		if (serviceBinding || serviceBound) {
			// Unbinding also covers a bind that has started but not yet connected.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next refresh looks the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch before the activity goes away, and clears the pending
        // item and service reference with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag before the base class returns its retained object.
		configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

   // UI Event handlers and change listeners

   @Override
   public void onTrackClick(int position) {
   	// Negative positions come from rows without a track and are ignored.
   	if (position < 0) {
			return;
		} else {
			playTrack(position);

		    getEventName();
			getActivityTitleForAnalytics();
	   }
   }

	// onClick handlers for button controls

    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int viewId = view.getId();
    		if (viewId == R.id.play) {
    			// Play always hands this playlist to the service first, so pressing it moves the
    			// service off any other playlist. The index is the playlist's current one, or 0
    			// without a playlist.
    			if (audioService != null) {
    				// Tell the player's service to play the current selected item.

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
    				Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
    				serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
    						playlist != null ? playlist.getCurrentIndex() : 0);
    				serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
    				startService(serviceIntent);

    			    getEventName();
					getActivityTitleForAnalytics();
    			}
    		} else if (viewId == R.id.pause) {
    			if (audioService != null) {
    				Intent serviceIntent = new Intent(audioService.getPauseAction(),
    						null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    		} else if (viewId == R.id.stop) {
    			if (audioService != null) {
    				Intent serviceIntent = new Intent(audioService.getStopAction(),
    						null, this, audioService.getClass());
    				startService(serviceIntent);
    			}
    		} else if (viewId == R.id.prev) {
				// isPlayingThisPlaylist implies a non-null audioService here. Without it, previous
				// only moves the local selection and redraws the list, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (viewId == R.id.next) {
				// Same split as previous: the service advances when it holds this playlist, and
				// otherwise the local playlist moves with a MANUAL reason.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, based on the stored setting rather than
				// the playlist's field.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
				// for each step.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;

		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced to always show as an action with the share icon, or removed
		// when sharing is hidden.
		if (shareMenuShown) {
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

		// If a refresh started before the menu existed, startProgress is true and the progress
		// view starts now that the item is found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;

		// Ticks the submenu entry matching the stored shuffle and repeat modes each time the menu
		// is prepared.
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				mi = sm.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				switch (repeatMode) {
					case ONE_TRACK:		id = R.id.repeat_mode_single; break;
					case ALL_TRACKS:	id = R.id.repeat_mode_all; break;
					default:	        id = R.id.repeat_mode_off; break;
				}
				mi = sm.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 	// Returning from the write-settings screen. If access is now granted, the pending
		 	// command goes on to the storage-permission step, and otherwise it is dropped. The
		 	// grant is read from canWriteSettings rather than from resultCode.
		 	if (requestCode == WRITE_SETTINGS_REQUEST) {
		    	if (canWriteSettings()) {
		    		// continue with the storage permission for the pending command
		    		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
		    			requestStoragePermission(pendingRequestCode, pendingTrackIndex);
		    		}
		    	} else {
		    		pendingRequestCode = -1;
		    		pendingTrackIndex = -1;
		    	}
			}
			super.onActivityResult(requestCode, resultCode, data);
	    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes are the MENU_ constants sent by requestStoragePermission. Only a granted
		// first result runs setAsSound with the stored track index.
		switch (requestCode) {
			case MENU_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
			case MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
			case MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared after every result, granted or not, so each command runs at most once.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasPhone() {
		// Assumes a phone when no TelephonyManager is available. PHONE_TYPE_NONE marks devices
		// without a voice radio, which get no ringtone option.
		boolean result = true;
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private void startRefreshing() {
		// When the refresh item does not exist yet, startProgress remembers the request for
		// onCreateOptionsMenu.
		startProgress = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even without a menu item, so a refresh that finishes early does not show
		// progress when the menu is built.
		startProgress = false;
	}

	private void refreshPlaybackUi() {
		// Re-reads the seek bar on each call. It then either mirrors the service's track, position
		// and duration when the service holds this playlist, or resets every control to 0:00 and
		// the no_track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached yet or the title is
					// unset or no_track, so a newer broadcast title is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000); // start only if playing
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. Only user drags seek, and only while the
				// service still holds this playlist. The time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
				   				}
								setCurrentTime(TimeFormatter.format(progress));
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
				updatePlayButtons(audioService.isPlaying()); // also checks match to current playlist
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false); // also checks match to current playlist
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist rather than the intent, and the
	 * manager is then started with the file name to save to.
	 */
	private void savePlaylistFile() {

		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545183.PlaylistManager.action.SAVE",
				null, this, Audio545183_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Audio545183_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
        // Stops the blink timer and leaves the current time visible. It is called whenever
        // playback leaves the paused state or goes idle.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each menu item's id is the row position and its group is the command, which
		// onContextItemSelected decodes. Nothing is added for an invalid position, and the
		// ringtone entry appears only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
  		}
    }
}
