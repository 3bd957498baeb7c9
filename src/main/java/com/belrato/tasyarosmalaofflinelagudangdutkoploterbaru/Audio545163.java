/*
 * Runs an audio playlist screen. It shows a Playlist in a RecyclerView, drives a bound
 * AudioService for playback and uses an AudioCacheService for downloads. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio545163_PlaylistManager, whose
 * results come back as local broadcasts. onStart binds the player and registers three receivers,
 * and onStop undoes both. When the player connects, its playlist is reconciled with the activity's
 * and any pending auto-play runs. Shuffle and repeat modes are kept in shared preferences and
 * copied onto both playlists, and per-track context menus drive track info, sound setting, sharing
 * and cache actions.
 */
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

public class Audio545163
		extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances of the activity. isParentReachable asks it whether the parent screen
	 * can be reached, passing the "material" key.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Background colour from the toolbar swatch. onToolbarSwatchReady applies it to the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It survives
	 * recreation, and it is compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Resource id of the app name, looked up in onCreate while it is still -1. The share actions
	 * use it for their fallback text.
	 */
	int appInfo = -1;
	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_BROWSER = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Every use checks it for
	 * null, because it stays null until the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheConnection. When it is null, the cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	/**
	 * Each value serves both as the runtime permission request code and as the value stored in
	 * permissionRequestCode. setSoundWithPermission and onRequestPermissionsResult both map it
	 * back to a RingtoneManager type.
	 */
	private static final int REQUEST_LOAD_RINGTONE = 1;
	private static final int REQUEST_LOAD_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_LOAD_ALARM_SOUND = 3;
	/**
	 * Holds a pending sound request across the asynchronous permission and write-settings round
	 * trips. -1 means none, and every path that completes or abandons the request puts both fields
	 * back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE. This is separate from
	 * getPreferences, which stores the list scroll position and player state.
	 */
	static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * A single Toast that is created lazily and reused by showToast, so a new message replaces the
	 * text of the last one.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for both colours until applyToolbarTheme replaces them from the toolbar theme
	 * or swatch. activeColor tints the controls; inactiveColor tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceStarting becomes true as soon as
	 * bindService is called. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Switches for the per-track sound and share actions. onCreateTrackMenu checks them to add
	 * entries, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so the runnables that task callbacks post here run on the same
	 * thread that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is consumed and set back to
	 * -1 the first time both the service and the playlist are available.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private CacheHandle deferredTask;
	private Audio545163.CacheRefreshTask cacheTask;
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the time
	 * blink while playback is paused. resetBlinkTimer stops the timer and leaves the label
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		public final void run() {

			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position about once a second and mirrors it on the seek bar and time
	 * label. It reposts itself only while the service reports playing, so the loop ends after the
	 * first tick that follows a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					// -1 means the service has no position. The label then shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Contents of the track-info dialog. They are kept in fields so onPrepareDialog can fill the
	 * inflated view and onSaveInstanceState can carry them across recreation.
	 */
	private String trackTitle;
	private String trackAlbum;
	private String trackArtist;
	private String trackYear;
	private String trackShoutcast;
	private String trackDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info scroll view. It is saved only while the dialog is
	 * showing and is restored by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is up, and
	 * the task callbacks ignore results once it has been cleared, which is how cancellation
	 * reaches them.
	 */
	AudioItem pendingInfoItem;
	MetadataTask infoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned ERROR. It is declared volatile,
	 * written in the StreamInfoTask2 callback and read in onPrepareDialog, and a matching URI
	 * makes the next request show empty metadata without fetching.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides between loading and building in onCreate, saving in onStop, and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. It makes track 0 play once the
	 * service and playlist are both present, unless autoPlayTrack names a track.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the toolbar refresh entry and exists only after onCreateOptionsMenu.
	 * refreshSpinning remembers a progress request made before the menu existed. refreshNeeded
	 * decides whether the menu keeps the entry.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is open. Both ways of dismissing it set this back to false,
	 * so recreation does not reopen a closed dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Reconciles the activity's playlist with the one the player already holds, then runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {

			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;
			// Refreshes the UI first so the seek bar, times and title reflect the service state
			// before the playlist is reconciled.
			refreshPlaybackUi();
			// On reconnecting to paused playback of this same playlist, the blinking time is
			// resumed.
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPl = audioService.getPlaylist();

					// The service has no tracks, so it is given this playlist without auto-play,
					// which loads it but does not start it.
					if (audioPl == null || audioPl.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					else {
						// The service already holds this playlist. Adopting its instance lets the
						// activity and the service share one current index and player state, and
						// the adapter is pointed at that same instance.
						if (playlist.isSamePlaylist(audioPl)) {
							playlist = audioPl;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPl);
							}
						}
					}
					// An explicit track wins over the generic auto-play. Either one plays only
					// when the service is stopped, or paused on a different playlist, so a track
					// from this playlist that is already playing or paused is not restarted. Both
					// flags are cleared either way, so auto-play fires at most once.
					if (autoPlayTrack >= 0) {

						boolean playlistIdMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playlistIdMatch)) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						
						boolean playlistIdMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playlistIdMatch)) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
			// The icons come from the persisted preference modes, not from the service.
			Audio545163.this.updateShuffleIcon(Audio545163.this.getShuffleMode());
			Audio545163.this.updateRepeatIcon(Audio545163.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {

			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, it names the shared and per-screen cache files on the service. On disconnect, it
	 * drops deferredTask together with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {

			cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Audio545163_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {

			cacheBound = false;
			deferredTask = null;
		}
	};

	/**
	 * Turns a RingtoneManager type into the localized label used in error toasts. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds share text as "title (artist, album, year)", listing only the fields that are
	 * present. A remote item then gets its URI appended after a space. For example, title Song,
	 * artist A, no album, year 2000 and remote URI U give "Song (A, 2000) U". With no title, the
	 * URI alone is used. With a null item, an empty string is formatted into listening_to.
	 */
	private String buildShareText(AudioItem item) {

		String shareText = "";

		if (item != null) {
			final String title = item.title;

			if (title == null || title.length() <= 0) {
				final String location = item.uri;
				if (location != null && location.length() > 0) {
					shareText = item.uri;
				}
			}
			else {
				final String part1 = item.artist;
				final String part2 = item.album;
				final String part3 = item.year;
				boolean part1exists = part1 != null && part1.length() > 0;
				boolean part2exists = part2 != null && part2.length() > 0;
				boolean part3exists = part3 != null && part3.length() > 0;

				// The fields are joined with ", " in the order artist, album, year, starting from
				// the first one present, so no leading comma appears.
				if (part1exists || part2exists || part3exists) {
					shareText = title + " (";

					if (part1exists) {
						shareText += part1;
						if (part2exists) {
							shareText += ", " + part2;
						}
						if (part3exists) {
							shareText += ", " + part3;
						}
					}
					else if (part2exists) {
						shareText += part2;
						if (part3exists) {
							shareText += ", " + part3;
						}
					}
					else if (part3exists) {
						shareText += part3;
					}

					shareText += ")";
				}
				else {
					shareText = title;
				}
				// Remote items carry their URI so the recipient gets a location to play. Local
				// items omit it.
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or applies the
	 * sound at once if the permission is already granted. If the system wants a rationale, a
	 * confirm dialog comes first. An asynchronous request completes in onRequestPermissionsResult
	 * under the same request code.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {

		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Reads the field rather than the parameter. The field was set
								// from that same parameter above and is cleared if the user
								// refuses.
								ActivityCompat.requestPermissions(Audio545163.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// A request code other than 1–3 applies nothing, but it still clears the pending
			// fields below.
			switch (requestCode) {
				case REQUEST_LOAD_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_LOAD_NOTIFICATION_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_LOAD_ALARM_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * True only when the service's playlist has the same identity as this activity's. Most
	 * playback controls and broadcasts are gated on this.
	 */
	private boolean isCurrentPlaylist() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist file and passes maxAge as
	 * MAX_AGE_MILLISECS. onCreate passes 0 when restoring track-info state and 86,400,000 ms (24
	 * hours) otherwise. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.action.LOAD",
				null, Audio545163.this, Audio545163_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545163_playlist.json");
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		// The browser dialog inflates a fresh trackInfoView each time it is created, and
		// onPrepareDialog fills that view. Cancelling the progress dialog cancels the running info
		// task and clears pendingInfoItem, so a late result is dropped. removeDialog makes the
		// next showDialog build a new dialog.
		switch (id) {
			case DIALOG_TRACK_BROWSER:
				trackInfoView = LayoutInflater.from(Audio545163.this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(Audio545163.this)
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Called from the info task callbacks, possibly off the UI thread. The task state is cleared
	 * at once, and the dialog work is posted to handler. Artist, album and year are always blanked
	 * here, so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {

		infoTask = null;
		pendingInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compares by identity with the shared empty instance. A null or empty result
					// shows only the item title and description.
					if (info != null && info != TrackMetadata.empty()) {
						final StringBuilder sb = new StringBuilder();
						final String sep = System.getProperty("line.separator");
						// For example, an item titled Radio with stream title Now gives a dialog
						// title of "Radio", a blank line, then "Now".
						if (info.getStreamTitle().length() > 0) {
							sb.append(item.title);
							sb.append(sep);
							sb.append(sep);
							sb.append(info.getStreamTitle());
							trackTitle = sb.toString();
						}
						else {
							trackTitle = item.title;
						}
						sb.setLength(0);
						// A nonzero status is shown as online and zero as offline. Listener counts
						// and bitrate follow, one per line.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(sep);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(sep);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(sep);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(sep);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackShoutcast = sb.toString();
					}
					else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist =  "";
					trackAlbum =  "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_BROWSER);
					// The URI goes through isDifferentBadHtml.
					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist. The activity's
	 * playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is reshuffled only
	 * when its order differs from the activity's, or when the activity has no playlist. The mode
	 * is then persisted and the icon updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notificationMsg) {

		Playlist p = null;
		if (playlist != null) {
			p = playlist;
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
		}

		Playlist audioPl = null;
		if (audioService != null) {
			audioPl = audioService.getPlaylist();
		}
		if (audioPl != null) {
			p = audioPl;
			if (p != null) {
				p.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						if (!p.hasSameOrder(playlist)) {
							p.shuffle();
						}
					}
					else {
						p.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value on its next
				// call.
				edit.commit();
			}
		}

		if (notificationMsg != null && notificationMsg.length() > 0) {
			showToast(notificationMsg);
		}
	}

	/**
	 * SHUFFLE tints the indicator with activeColor. SEQUENTIAL keeps the same drawable but tints
	 * it with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity playlist. It then persists it under
	 * REPEAT_MODE, so getRepeatMode returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationMsg) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (notificationMsg != null && notificationMsg.length() > 0) {
			showToast(notificationMsg);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor. ALL_TRACKS shows the plain icon and
	 * ONE_TRACK the repeat-one icon, both ending with an activeColor SRC_IN tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Saves the first fully visible row to the activity's private preferences, along with the
	 * playlist's player state and current index. refreshPlaylistView reads listIndex back. When no
	 * row is fully visible, the layout manager returns -1, which is stored as 0.
	 */
	private void saveListState() {

		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 (M), permission to write system settings is granted at install time, so this
	 * returns true there.
	 */
	private boolean canWriteSettings() {

		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
	 * phone, and that hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the request, then offers the system screen for writing system settings for this
	 * package under request code 50. onActivityResult checks the permission again and continues
	 * with setSoundWithPermission.
	 */
	private void promptWriteSettings(int requestCode, int trackIndex) {

		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * refreshSpinning, so onCreateOptionsMenu repeats this call once the item is available.
	 */
	private void updateRefreshItem() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the refresh action view if it exists and always clears the deferred request flag.
	 */
	private void stopRefreshSpinner() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private SharedPreferences getAppPrefs() {

		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The persisted value wins and defaults to OFF when nothing is stored. valueOf throws on a
	 * stored name that RepeatMode does not define. The playlist, service and OFF fallbacks are
	 * reached only when getAppPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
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
	 * Works the same way as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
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
	 * The same click listener is passed twice. Its callers switch on the button id and treat
	 * anything other than BUTTON_POSITIVE as a refusal, and the cancel listener covers dismissal
	 * by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.b().show();
	}

	/**
	 * Null or empty messages are ignored. Otherwise the single reused Toast gets the new text and
	 * is shown again.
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
	 * Shows pause only when the service is playing this activity's playlist. Otherwise it shows
	 * play. For example, while another playlist is playing, this screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean hidePlay = isPlaying && isCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (hidePlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (hidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 asks for colours from the toolbar theme attribute. If that theme is missing, activeColor
	 * keeps its previous value. inactiveColor is derived from the theme and the active colour, or
	 * equals the active colour when there is no theme. The tints are then applied to every control
	 * found.
	 */
	private void applyToolbarTheme(int activeColor) {

		if (activeColor == -1) {
			final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
				this.activeColor = activeColor;
			}
		}
		else {
			this.activeColor = activeColor;
		}
		inactiveColor = this.activeColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), this.activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeColor);
		}
		ImageView rewView = (ImageView)findViewById(R.id.prev);
		if (rewView != null) {
			rewView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ffwdView = (ImageView)findViewById(R.id.next);
		if (ffwdView != null) {
			ffwdView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists and the index is valid.
	 * Live streams are refused, and ringtones are refused on devices without telephony, while
	 * notification and alarm sounds are still allowed. The actual work goes to SetRingtoneService
	 * with the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int itemIndex, int soundType) {

		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Find the track to set
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio545163.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio545163.this, SetRingtoneService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(Audio545163.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(Audio545163.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio545163.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio545163.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each setter looks up its view on first use and caches it. onStop clears trackTitleView and
	 * seekBar, so those are looked up again later.
	 */
	private void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {

		// Recorded before the view check, so the text is still saved and compared when the layout
		// has no title view.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks up the seek bar again on every call, because onStop clears the field. When the service
	 * is playing this playlist, the seek bar is enabled, ranged to the duration and wired for
	 * seeking. Otherwise everything resets to 0:00 and the no_track title, blinking stops and the
	 * list is redrawn.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when the title is unset or still
					// the no_track placeholder, so a status or error message already shown is
					// kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String position;
					int trackPos = audioService.getCurrentPosition();
					if (trackPos != -1) {
						seekBar.setProgress(trackPos);
						position = TimeFormatter.format(trackPos);
					}
					else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);
					int total = audioService.getDuration();
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");

					if (audioService.isPlaying()) {
						// Restarts the one-second polling loop, which stops itself after a pause
						// or stop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Set up seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only seeks made by the user go to the service, and only while this
						// playlist is current. The time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlinkTimer();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the last failing stream. A null URI gives false,
	 * which leads to the empty-metadata path.
	 */
	private boolean isDifferentBadHtml(String newUrl) {

		return newUrl != null && !newUrl.equals(lastBadHtml);
	}

	/**
	 * Resolves the name through the cache service's path mapping and checks that the file is on
	 * disk. A missing service or an empty name counts as no file.
	 */
	private boolean cacheFileExists(String path) {

		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping what is playing. If the service
	 * holds the same playlist with different content, the track it is playing is found in the new
	 * list, first by item and then by URI, and becomes the current index. If the service holds a
	 * different playlist, it is left alone. If it holds none, the new list is installed directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				if (!audioPlaylist.contentEquals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Copy state from player playlist
					int currentTrack = audioPlaylist.getCurrentIndex();
					// The old index is missing or no longer points at the item the service is
					// actually playing, so the track is searched for again.
					if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentTrackInfo = audioService.getCurrentItem();
						if (currentTrackInfo != null) {
							currentTrack = newPlaylist.indexOf(currentTrackInfo);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentTrackInfo.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// The current index changes only when the track was found, so a track missing
					// from the new list leaves the index as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the live player state so the new list draws playing and paused rows
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Registers an empty playlist with the manager through its static slot, carrying the name,
	 * AUTOMATIC source, current modes and owner class. Then it starts the EXPAND action with the
	 * ids of the track resource arrays and asks for the result to be saved. Progress is shown
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void expandPlaylist() {

		// Expand playlist in background
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio545163_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio545163/playlist_986426_855081_545163";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio545163_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545163_track_files);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545163_track_titles);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545163_track_descriptions);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545163_track_types);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545163_playlist.json");
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * The intent carries only the filename. The playlist itself travels through the manager's
	 * static slot, set just before the service is started.
	 */
	private void savePlaylistToService() {

		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.action.SAVE",
				null, Audio545163.this, Audio545163_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545163_playlist.json");
		Audio545163_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It restores the saved
	 * scroll row, then runs the same auto-play checks as playerConnection. Auto-play therefore
	 * happens in whichever of the two paths first finds both the service and the playlist present.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// Attach adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(Audio545163.this, this, this, playlist, R.layout.audio_list_row_audio545163));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list state
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playing automatically
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistIdMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIdMatch)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						boolean playlistIdMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playlistIdMatch)) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
	}

	/**
	 * Sets the playlist index first so the adapter reports the new current row. Nothing more
	 * happens unless the adapter has an item at that position and the service is connected. The
	 * play intent carries the index. If the service is not yet bound, the same intent is used to
	 * bind it, and playerConnection later refreshes the UI.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem trackToPlay = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (trackToPlay != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio545163.this, audioService.getClass());
				intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
				startService(intent);

				// Forces setTrackTitle to look up the title view again.
				trackTitleView = null;

				if (!serviceBound) {
					// Start Audio service
					serviceStarting = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Acts only once currentTimeView has been looked up. Otherwise there is no label that could
	 * have been left hidden.
	 */
	private void resetBlinkTimer() {

		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {

		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the track position.
	 * onContextItemSelected reads both back. The info entry needs a real item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The item id is the track position, and the group id selects the action. Ids 6 and 1–4 come
	 * from onCreateTrackMenu, and 11–19 cover download, playback and cache actions. An unknown
	 * group or a position of -1 goes to the superclass. Handled actions return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent = null;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int menuId = item.getGroupId();
		switch (menuId) {
			case 6:
				// Track details
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingInfoItem = audioItem;
						// onPrepareDialog sees pendingInfoItem and starts the matching metadata
						// task.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					// Permission to write system settings is obtained first, then storage
					// permission. Either step may go asynchronous, and the pending request travels
					// in the permission fields.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_LOAD_RINGTONE, position);
					}
					else {
						promptWriteSettings(REQUEST_LOAD_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_LOAD_NOTIFICATION_SOUND, position);
					}
					else {
						promptWriteSettings(REQUEST_LOAD_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_LOAD_ALARM_SOUND, position);
					}
					else {
						promptWriteSettings(REQUEST_LOAD_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// Find the track to share
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							// Falls back to a generic listening message naming the app.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfo));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(Audio545163.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio545163.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a PendingIntent that plays this track. It carries the playlist id, the
			// manager prefix, the title, and a nested PendingIntent that reloads the playlist
			// file. The PendingIntent is handed to the cache download, so playback starts once the
			// file arrives. Each PendingIntent takes its own code from RequestCodes.next(), so the
			// two are not treated as the same PendingIntent.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						final int pendingPlayIntentRequestCode = RequestCodes.next();
						Playlist pl = this.playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio545163_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
						}

						// Playlist load intent
						Intent loadIntent = Audio545163_PlaylistManager.createLoadIntent(this, "Audio545163_playlist.json");
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playIntentSender = PendingIntent.getService(this, pendingPlayIntentRequestCode, playIntent, 0);
						if (playIntentSender != null) {
							// The bound service is used when available. Otherwise a DOWNLOAD
							// intent with AUTOPLAY set carries the same PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playIntentSender);
							}
							else {
								intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", playIntentSender);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// Reached only when PendingIntent.getService returns null. Non-cacheable
						// items and live streams simply fall through to break.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri);
						}
						else {
							intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service. There is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, Audio545163.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, Audio545163.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewind to the start of the track
				if (audioService != null && playlist != null) {
					boolean toggleFileCache = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						toggleFileCache = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
							toggleFileCache = true;
						}
					}
					if (toggleFileCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Removes the track's downloaded copy, through the bound cache service or a DELETE
				// intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(audioItem.uri);
						}
						else {
							intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Cancelling the task and clearing pendingInfoItem makes any late callback return without
	 * touching this activity. Only the service reference is dropped here, because unbinding
	 * happens in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters here. The control stub is inflated before the buttons are looked up,
		// and the RecyclerView and layout manager are set up before the non-expandable branch
		// calls refreshPlaylistView.
		super.onCreate(savedInstanceState);

		boolean programInfoUpdateTasksExecuted = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio545163_activity_title);

		// Inflate music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			// If inflation gives no view, the stub is hidden so it takes no space.
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton rewButton = (ImageButton)findViewById(R.id.prev);
		if (rewButton != null) {
			rewButton.setOnClickListener(this);
		}

		final ImageButton ffwdButton = (ImageButton)findViewById(R.id.next);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Find the list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Set list properties
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(Audio545163.this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfo == -1) {
			appInfo = AppInfo.getAppNameResId(this);
		}

		// Restores the track-info state. A pending fetch marks programInfoUpdateTasksExecuted,
		// which forces maxAge to 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			programInfoUpdateTasksExecuted = pendingInfoItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning =  savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh start that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Load playlist
		if (!Audio545163_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(Audio545163.this,
					R.array.Audio545163_track_types, R.array.Audio545163_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86,400,000 ms is 24 hours. While track-info state is being restored, 0 is passed
				// instead.
				long maxAge = 86400000;
				if (programInfoUpdateTasksExecuted || showingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio545163/playlist_986426_855081_545163";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio545163_track_files,
						R.array.Audio545163_track_titles, R.array.Audio545163_track_descriptions, R.array.Audio545163_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// With saved state, playlistExpandable and refreshNeeded have already been restored
			// above, so they are only computed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio545163.this,
						R.array.Audio545163_track_types, R.array.Audio545163_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio545163_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)Audio545163.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Save list state
		saveListState();

		retainingInstance = false;
	}

	/**
	 * The share entry is pinned to the toolbar when shareOnActionBar is set and removed otherwise.
	 * The refresh entry is kept only when refreshNeeded. If progress was requested before the menu
	 * existed, it is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnActionBar) {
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
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle entries leave handled false, so the superclass also receives them after the mode
	 * has changed. The repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		int itemId = item.getItemId();
		switch(itemId) {
			case R.id.refresh:
				// Save list state
				saveListState();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text, with the URI appended for remote items.
			// Without a track, it uses the playlist's current item. If the text is still empty, it
			// falls back to the app name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String stationName = audioService.getNowPlayingText();
					if (stationName != null && stationName.length() > 0
							&& !stationName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, stationName);
					}

					AudioItem info = audioService.getCurrentItem();
					if (info != null && info.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += info.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfo));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Applies the sound to the track saved before the request. The pending fields are cleared
		// afterwards in every case, including denial.
		switch (requestCode) {
			case REQUEST_LOAD_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_LOAD_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_LOAD_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * The keys must match those read in onCreate, including "LastBad7Html" exactly as spelled. The
	 * scroll offset is read from the live scroll view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoTextView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoTextView != null) {
				trackInfoScrollY = trackInfoTextView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Set on the way into a configuration change and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each info row (heading, divider and text) is shown only when its field is non-empty.
			// The title falls back to track_has_no_title.
			case DIALOG_TRACK_BROWSER:
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// text. An immediate scrollTo would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			// Picks a task by item kind. Live streams use StreamInfoTask2 unless the URI failed
			// last time, in which case empty metadata is shown. Assets use AssetInfoTask on an
			// asset file descriptor. Anything else uses StreamInfoTask. With no pending item, the
			// dialog is removed.
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingInfoItem != null) {
					final AudioItem audioItem = pendingInfoItem;
					if (audioItem.type.isLiveStream()) {
						if (isDifferentBadHtml(audioItem.uri)) {
							pendingInfoItem = audioItem;

							StreamInfoTask2.InfoCallback callback = new StreamInfoTask2.InfoCallback() {

								@Override
								public void onResult(TrackMetadata result, StreamInfoTask2.ResultCode resultCode) {
									// A cleared pendingInfoItem means the user cancelled or the
									// activity was destroyed, so the result is dropped.
									if (pendingInfoItem != null) {

										if (resultCode == StreamInfoTask2.ResultCode.INFO) {
											showTrackInfo(audioItem, result);
										}
										else if (resultCode == StreamInfoTask2.ResultCode.ERROR) {
											// Unable to get metadata; remember the failing stream
											lastBadHtml = audioItem.uri;
											if (handler != null) {
												handler.post(new Runnable() {

													@Override
													public void run() {
														removeDialog(DIALOG_GETTING_TRACK_INFO);
														Toast.makeText(Audio545163.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
													}
												});
											}
										}
										else {
											// Canceled
											if (handler != null) {
												handler.post(new Runnable() {

													@Override
													public void run() {
														removeDialog(DIALOG_GETTING_TRACK_INFO);
														infoTask = null;
														pendingInfoItem = null;
													}
												});

											}
										}
									}
								}
							};

							StreamInfoTask2 newInfoTask = new StreamInfoTask2(callback);
							infoTask = newInfoTask;
							newInfoTask.execute(audioItem.uri);
						}
						else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else {
						pendingInfoItem = audioItem;

						MetadataTask.InfoCallback callback = new MetadataTask.InfoCallback() {

							@Override
							public void onResult(TrackMetadata result, MetadataTask.ResultCode resultCode) {
								if (pendingInfoItem != null) {

									if (resultCode == MetadataTask.ResultCode.INFO) {
										showTrackInfo(audioItem, result);
									}
									else if (resultCode == MetadataTask.ResultCode.ERROR) {
										pendingInfoItem = null;
										if (handler != null) {
											handler.post(new Runnable() {

												@Override
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													Toast.makeText(Audio545163.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
												}
											});
										}
									}
									else {
										// Canceled
										if (handler != null) {
											handler.post(new Runnable() {

												@Override
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													infoTask = null;
													pendingInfoItem = null;
												}
											});

										}
									}
								}
							}
						};

						if (audioItem.isAsset()) {
							AssetInfoTask newInfoTask = new AssetInfoTask(callback);
							infoTask = newInfoTask;
							try {
								String assetPath = audioItem.uri;
								AssetFileDescriptor afd;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder music and URI a.mp3 open music/a.mp3.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								afd = getAssets().openFd(assetPath);
								newInfoTask.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											infoTask = null;
											pendingInfoItem = null;
											Toast.makeText(Audio545163.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
										}
									});

								}
							}
						}
						else {
							StreamInfoTask newInfoTask = new StreamInfoTask(callback);
							infoTask = newInfoTask;
							newInfoTask.execute(audioItem.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Only expandable playlists react. If the manager left the playlist EXPANDED, expansion runs
	 * again. If it was SAVED, the file is reloaded with a 24-hour max age. The early return keeps
	 * the two from both running.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio545163_PlaylistManager.readStatus(this);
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks the submenu entries that match the persisted modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and any repeat mode not listed checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		final MenuItem shuffleModeItem;
		SubMenu submenu;
		MenuItem menuItem;

		shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				menuItem = null;
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						menuItem = submenu.findItem(R.id.shuffle_mode_off);
						break;
					default:
						menuItem = submenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem;
		repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {

				menuItem = null;
				switch (getRepeatMode()) {
					case ALL_TRACKS:
						menuItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						menuItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					default:
						menuItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		boolean prepared = super.onPrepareOptionsMenu(menu);

		return prepared;
	}

	@Override
	protected void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Audio service if necessary
		if (!serviceBound && !serviceStarting) {
			// Start Audio service
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Create Audio service receiver if necessary
		if (audioServiceReceiver == null) {
		IntentFilter filter = new IntentFilter(
		"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		}

		// Create Ringtone receiver if necessary
		if (ringtoneReceiver == null) {
		IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null) {
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		}

		// Create Playlist receiver if necessary
		if (playlistReceiver == null) {
		IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null) {
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		}

		// Runs after the bind request. Until the connection arrives, the screen shows the stopped,
		// no_track state.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio545163_PlaylistManager.isSaving(this)) {
			savePlaylistToService();
		}

		// Cancel cache refresh task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Remove service bindings
		if (serviceStarting || serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister Audio service receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again after restart, because onStop may precede a new layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A background of -1 leaves the controls bar alone. The foreground colour goes to
	 * applyToolbarTheme, where -1 means colours derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	/**
	 * Reconciles cache records with the playlist and the disk. Pinned items whose file is missing
	 * are unpinned. Unpinned DOWNLOADED items are pinned if the file exists or reset to NONE.
	 * Queued items start downloading when a network is available, PLAYING or STREAMING marks on
	 * other tracks become STOPPED, and the current track takes its state from the player. The
	 * result tells onPostExecute whether to redraw.
	 */
	final class CacheRefreshTask extends AsyncTask <Object, Object, Object> {

		Audio545163 activity;


		@Override
		protected final Object doInBackground(Object[] params) {

			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {

				boolean mounted = DeviceStatus.isStorageMounted();
				boolean netw = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean currentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item is used so that no
					// row matches the current track.
					AudioItem audioItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentTrack = false;
					// Check each track in the playlist
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so cancelling the task in onStop
					// ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							isCurrentTrack = item.isSameTrack(audioItem);
							if (activity.cacheService.hasItem(trackId)) {
								CacheItem info = activity.cacheService.getItem(trackId);
								if (info.downloaded) {
									// Cache item pinned
									boolean fileExists = mounted && activity.cacheFileExists(info.fileName);
									if (!fileExists) {
										// Unpin missing file
										activity.cacheService.setDownloaded(trackId, false);
										cacheChanged = true;
									}
								}
								else {
									if (info.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = mounted && activity.cacheFileExists(info.fileName);
										if (fileExists) {
											activity.cacheService.setDownloaded(trackId, true);
										}
										else {
											activity.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}

								CacheItem.CacheState cacheState = info.state;

								if (netw && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!currentTrack || !isCurrentTrack) {
										activity.cacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// The live player state wins for the current track: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (currentTrack && isCurrentTrack) {
								AudioCacheService queue = null;
								CacheItem.CacheState newState = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										queue = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										queue = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									queue = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								if (queue != null) {
									queue.setStatus(trackId, newState);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the file-existence checks run.
					int count = activity.playlist.size();
					// Check each track in the playlist
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackId = item.uri;
							if (activity.cacheService.hasItem(trackId)) {

								CacheItem info = activity.cacheService.getItem(trackId);
								if (info.downloaded) {
									// Cache item pinned
									boolean fileExists = mounted && activity.cacheFileExists(info.fileName);
									if (!fileExists) {
										// Unpin missing file
										activity.cacheService.setDownloaded(trackId, false);
										cacheChanged = true;
									}
								}
								else {
									if (info.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = mounted && activity.cacheFileExists(info.fileName);
										if (fileExists) {
											activity.cacheService.setDownloaded(trackId, true);
										}
										else {
											activity.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService queue = activity.cacheService;
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {

			final Boolean cacheChanged = (Boolean)result;
			// A cancelled task, or one that found no change, leaves the list alone.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Drops every broadcast unless the service is playing this activity's playlist. STATE_CHANGED
	 * maps each player state to the seek bar, buttons, blink and title, then redraws the rows. The
	 * other actions update position, title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isCurrentPlaylist()) {
				return;
			}
			SeekBar seekBarRef;
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
				intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Stopped:
						seekBarRef = seekBar;
						if (seekBarRef == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
							seekBarRef = seekBar;
						}
						if (seekBarRef != null) {
							seekBarRef.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlinkTimer();
						// On stop, a real title is cleared, but the no_track placeholder is left
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Set status message
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Shows pause while preparing so the user can interrupt the start. The
						// progress from the old track is cleared.
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						// Clear status messages from old track
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// A full refresh restarts the position polling and reads the new duration.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlinkTimer();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are shown only when the seek bar is already cached. The bar is
				// not looked up here.
				seekBarRef = seekBar;
				if (seekBarRef != null) {
					int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
					seekBarRef.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stationName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
				// While stopped, incoming text blanks a real title. Missing or empty text shows
				// the no_track placeholder.
				if (stationName != null && stationName.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						stationName = "";
					}
				}
				else {
					stationName = getString(R.string.no_track);
				}
				setTrackTitle(stationName);
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio545163_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Play hands the service this playlist with its current index, or 0 without a playlist.
	 * Previous and next go to the service only when it holds this playlist. Otherwise they just
	 * move the local index and redraw, without playing.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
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
			else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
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
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode;
				Playlist.RepeatMode oldMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				switch (oldMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newMode, getString(R.string.repeat_is_off));
						break;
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
	 * 50 is the code used by promptWriteSettings. If the permission is now granted and a request
	 * is pending, the flow continues to the storage-permission step. Otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles playlist manager results. Loaded and expanded playlists replace the activity's own,
	 * take the persisted modes, are synced into the service and redraw the list. NOT_LOADED
	 * triggers expansion. Expansion results and expansion errors stop the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old playlist. It is true when the service has no playlist or holds the one being
				// replaced.
				boolean matchesAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio545163_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save playlist
					savePlaylistToService();

					if (matchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded case, but without saving, since the expand request
				// already asked the manager to save after expanding.
				boolean matchesAudioService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio545163_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (matchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Refresh action bar
				stopRefreshSpinner();
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545163.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Refresh action bar
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							// Ignore
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
