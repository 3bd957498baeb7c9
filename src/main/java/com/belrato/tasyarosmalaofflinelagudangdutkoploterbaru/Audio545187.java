/*
 * Runs a screen that lists audio tracks, binds to AudioService to play them, and mirrors the
 * player's state in a control bar with a seek bar, times, title, play/pause and shuffle/repeat
 * indicators. The playlist is built directly from resource arrays or, when Playlist.isExpandable
 * says so, is loaded, expanded and saved by Audio545187_PlaylistManager, which answers through
 * local broadcasts. Player state reaches the UI through the playerConnection callbacks and the
 * AudioServiceReceiver broadcasts. Shuffle and repeat choices are kept in shared preferences and
 * read back whenever a mode is needed. A per-track context menu sets system sounds after
 * permission checks, shares, opens a track-info dialog filled by background metadata tasks, and
 * drives cache downloads. onStart binds and registers the receivers, and onStop unbinds,
 * unregisters and saves an expandable playlist.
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

public class Audio545187 extends AndromoActivity
        implements View.OnClickListener,
                   TrackListAdapter.TrackClickListener,
                   TrackListAdapter.TrackMenuListener
{
	/**
	 * Each of these three codes is stored in permissionRequest and also used as the
	 * runtime-permission request code, and onRequestPermissionsResult maps each one back to a
	 * RingtoneManager sound type.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending system-sound request.
	 */
	private static final int REQUEST_WRITE_PERMISSIONS = 50;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it or starts
	 * its work before each showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * -1 means not yet set; onCreate fills it once, and it is later passed to AppInfo.getAppName
	 * for the fallback share text.
	 */
	int appColor = -1;

	/**
	 * Pending system-sound request that has to survive the permission dialog or the settings
	 * screen; -1 in both fields means nothing is pending, and every grant, denial or cancel resets
	 * both.
	 */
	private int permissionRequest = -1;
	private int permissionTrackIndex = -1;

	/**
	 * The configured PlayerType for this activity. Set in onStart().
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Starting tints; applyThemeColors replaces activeColor when it finds a toolbar theme or is
	 * given a body color, and it always derives inactiveColor from activeColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Service Binding and Player State
	/**
	 * Player service object.
	 */
	private AudioService audioService;

	/**
	 * Flag indicating whether we have called bind on the service.
	 */
	private boolean serviceBound = false;

	/**
	 * Flag indicating whether service start has been requested.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * These flags gate both the context-menu entries and their handlers; no code in this class
	 * changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Player UI
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text put in the title slot, kept even when the view is missing so it can be saved in
	 * the bundle; several paths compare it with the no_track string before overwriting it.
	 */
	private String statusText;

	/**
	 * Inflated by onCreateDialog and looked up again by refreshTrackInfoViews and
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, restored by a posted scrollTo and reset to 0
	 * each time showTrackInfo opens a fresh dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata request is pending; onSaveInstanceState parcels it so a recreated
	 * activity can start the request again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, if any; the progress dialog's cancel, onDestroy, showTrackInfo and
	 * hideTrackProgress clear it.
	 */
	MetadataTask infoTask;
	/**
	 * Value that hasNewHtml compares against; saved and restored with the instance state.
	 */
	volatile String lastHtml;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded during onCreate; -1 until then.
	 */
	private int displayRotationValue = -1;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// Playlist
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 if none; whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service
	 * consumes it.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set by onCreate for a fresh launch that did not come from a notification; it asks for the
	 * first track to be played once the service is connected.
	 */
	private boolean startAutoPlay;
	/**
	 * Whether the playlist goes through the playlist manager; it decides the refresh menu item and
	 * the save in onStop and is kept across recreation.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Caching
	private CacheHandle playbackHolder;
	/**
	 * Cancelled in onStop; onPostExecute skips the adapter refresh once it has been cancelled.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * Remembers a request to animate the refresh item made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is saved in the bundle.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshMenuItem;

	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Set when the system asks for a retained instance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, so the position blinks
	 * while playback is paused; titleBlinkOn holds the state to apply next.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * True while the track-info dialog is open; the dialog's button and cancel clear it, and it is
	 * saved so the dialog comes back after recreation.
	 */
	boolean showingTrackInfo;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder wraps a reference to the service; audioService is checked for null below,
			// so a missing reference skips the playlist sync and auto play.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			// Brings the two playlists together: an empty service receives this activity's list
			// without starting playback, and a service already holding the same playlist has its
			// instance adopted here so both sides share one index and state.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// The adapter is repointed because it still holds the playlist object that
						// has just been replaced.
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto play never interrupts this playlist: a stopped service gives true, a
				// service paused on another playlist gives true, and a playing service or one
				// paused on this playlist gives false.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track index wins over startAutoPlay; both requests are cleared even
				// when canAutoPlay is false, so a later reconnection does not replay them.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startAutoPlay = false;
				}
				else if (startAutoPlay)
				{
					if (canAutoPlay) playTrack(0);
					startAutoPlay = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The shared and per-screen cache file names are handed over as soon as the service
			// connects.
			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Audio545187_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The playback cache handle is dropped along with the connection.
			playbackHolder = null;
		}
	};

	// Player UI
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms only while the service reports playing, so it stops
			// by itself on pause or stop and updatePlayerUi restarts it.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Return the Activity's Title or some other identifier for identifying what Activity this analytics event is from.
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio545187_activity_title);
	}

	// Return the Activity's Type in order to use the correct, respective analytics event identifying the Activity class.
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether a parent screen can be reached, passing the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545187_activity_title);

		// The control bar comes from a stub; setInflatedId(NO_ID) lets the inflated root keep the
		// id from its own layout, and the stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields because updatePlayPauseVisibility toggles them; the others
		// are only looked up here to attach this activity as click listener.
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

		// The recycler view is used without a null check here and in several handlers, so the
		// audio_main layout has to provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)
		{
			appColor = AppInfo.getAppNameResId(this);
		}

		// Activity initialization
		boolean fromNotification = false;
		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true when the dialog was open or a metadata request was
		// pending; it then forces a zero maxAge for the playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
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
			// A saved title is put back at once so the bar does not flash the empty state before
			// the service connects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from the launcher gives true, a launch from the notification
		// gives false, and any recreation with a bundle gives false, so rotating never restarts
		// playback.
		startAutoPlay = (savedInstanceState == null && !fromNotification) ? true : false;

		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (Audio545187_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Only a fresh start computes expandability; a recreated activity keeps the flags
			// restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio545187_track_types, R.array.Audio545187_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio545187_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio545187_track_types, R.array.Audio545187_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is one day; it becomes 0 when the track-info dialog is open or being
				// restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the shuffle and repeat modes taken from preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio545187/playlist_986426_855081_545187";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio545187_track_files,
						R.array.Audio545187_track_titles, R.array.Audio545187_track_descriptions,
						R.array.Audio545187_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}

		// Allow media keys for volume control to work.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotationValue = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the active color from the toolbar theme;
		// onToolbarSwatchReady calls it again with a body color later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// removeDialog forces this case to run again, so a fresh view is inflated and
				// trackInfoView always points at the current dialog's content.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView)
						.a(new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on both button press and cancel keeps
								// onSaveInstanceState from reopening a dismissed dialog.
								showingTrackInfo = false;
							}
						})
						.a(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.b();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task, drops the pending item and removes the
						// dialog, so the next showDialog builds a new one and onPrepareDialog
						// starts a new request.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progress;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is promoted to an always-visible action with its
		// icon; otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item's reference is kept so startRefreshAnimation and stopRefreshAnimation
		// can expand and collapse it; a request made before the menu existed is replayed here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A pending metadata task is cancelled and the item and service references are dropped
		// before the base class tears down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean result = false;

		switch (itemId)
		{
			case R.id.share:
			{
				// The share text is built from the service's now-playing text when the service has
				// a track, with the item's uri appended for a remote item; otherwise from the
				// playlist's current item; and as a last resort from the app name.
				String shareMsg = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// Now-playing text equal to the no_track string is treated as empty.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareMsg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareMsg.length() > 0)
						{
							shareMsg += " ";
						}
						shareMsg += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareMsg = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareMsg.length() == 0)
				{
					shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// Refresh action item
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// The shuffle cases leave result false, so the item is also passed to the base class.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes apply only when a playlist exists; without one the item falls through
			// to the base class.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stopping goes through an intent carrying the service's own stop action
					// rather than a direct call on the bound object.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			}
		}
		if (result == false)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and the current track each time the activity leaves the
		// foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	void refreshTrackInfoViews()
	{
		// Does nothing unless the dialog is open and its view exists; each section's heading, line
		// and text are shown together only when its string is non-empty and hidden with GONE
		// otherwise.
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				// An empty or null title falls back to the track_has_no_title string.
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null)
				{
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeadingView != null)
				{
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null)
				{
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descheadingView = (View) trackInfoView.findViewById(R.id.description_heading);
			View descLineView = (View) trackInfoView.findViewById(R.id.description_line);
			TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descheadingView != null)
				{
					descheadingView.setVisibility(View.VISIBLE);
				}
				if (descLineView != null)
				{
					descLineView.setVisibility(View.VISIBLE);
				}
				if (descTextView != null)
				{
					descTextView.setText(trackInfoDescription);
					descTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the description has been laid out;
					// before layout there is no height to scroll within.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						scroll.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descheadingView != null)
				{
					descheadingView.setVisibility(View.GONE);
				}
				if (descLineView != null)
				{
					descLineView.setVisibility(View.GONE);
				}
				if (descTextView != null)
				{
					descTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The info dialog is refilled before every showing; the progress dialog starts the
		// metadata request for trackInfoItem.
		if (id == DIALOG_TRACK_INFO)
		{
			refreshTrackInfoViews();
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams use StreamInfoTask2 only when hasNewHtml accepts the uri; otherwise
				// the dialog opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new TrackLoadListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
					return;
				}
				trackInfoItem = item;
				MetadataTask.InfoCallback listener = new TrackInfoListener(this, item);
				// Assets are read through an asset file descriptor, and any other item goes to
				// StreamInfoTask with its uri.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String uriSuffix = item.uri;
						String dirName = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = dirName != null && !"".equals(dirName) ? dirName + "/" + uriSuffix : uriSuffix;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// If the asset cannot be opened the request is abandoned and
						// TrackInfoFallback is posted with the item.
						infoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new TrackInfoFallback(this, item));
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to look up, so TrackInfoFailure is posted.
			if (handler != null)
			{
				handler.post(new TrackInfoFailure(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check marks are recomputed from the saved modes every time the menu is prepared, so they
		// follow changes made with the indicator buttons.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu mode = modeItem.getSubMenu();
			if (mode != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int itemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = mode.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeat = repeatItem.getSubMenu();
			if (repeat != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, so any mode other than ALL_TRACKS or ONE_TRACK checks the
				// off item.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem item = repeat.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed: an EXPANDED status triggers a new expansion,
		// SAVED reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio545187_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved only when one exists; the other values are written every time,
		// even when null.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			// The scroll offset is read only while the dialog is open, and the key is written only
			// then; onCreate falls back to 0.
			if (trackInfoView != null)
			{
				View scroll = (View) trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is becoming visible to the user. If the service is not connected, this binds to the
	 * service. onStart() is called before onResume().
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStartRequested blocks a second bind while the first is still waiting for
		// onServiceConnected; BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start through the local broadcast manager and
		// unregistered and nulled in onStop, so a null field means not registered.
		if (audioReceiver == null)
		{
			// Initialize AudioService Broadcast Receiver
			IntentFilter playerFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
			playerFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, playerFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// Initialize SetRingtoneService Broadcast Receiver
			IntentFilter ringtoneFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			// Initialize PlaylistManager Broadcast Receiver
			IntentFilter playlistFilter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Shows whatever state the service reference holds now; onServiceConnected refreshes again
		// when the binding completes.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio545187_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceStartRequested is set whenever bindService is called, so a bind that never
		// connected or was later disconnected is unbound here as well.
		if (serviceStartRequested || serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar are dropped so the next update looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int body)
	{
		// -1 means no toolbar swatch; the control bar keeps its background and only the body color
		// is applied.
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlBar != null)
			{
				musicControlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(body);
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
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
	 * neither action changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone was set successfully; nothing else to do.
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action))
			{
				// Errors are not reported here.
			}
		}
	}

	/**
	 * No instance of this receiver is created or registered in this class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Expands to: service present and either holding no playlist or holding the same
				// playlist; a service busy with another screen's playlist gives false, so the
				// loaded list is not pushed onto it.
				boolean forceReload = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read from preferences before the switch and applied to the loaded
				// playlist, so the user's saved choices override whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio545187_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded list is written back through the manager after modes and service
					// state have been merged into it.
					savePlaylist();
					if (forceReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlayerState.Paused)
							{
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist does not exist and needs to be created and fully expanded.
				expandPlaylist();
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The expanded list is not saved here because expandPlaylist already asked the
				// manager to save after expanding.
				boolean forceReload = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio545187_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (forceReload)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing...
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING
					// acts, by stopping the refresh spinner.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the player's state, returning a Boolean that says whether any record changed; activity
	 * must be set before execute because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio545187 activity;

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both flags are read once, so every item in the run is judged against the same
				// storage and network state.
				boolean isWifi = DeviceStatus.isStorageMounted();
				boolean isMobile = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared with an empty
					// item instead of the service's current track.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// Each loop checks isCancelled per item, so cancelling in onStop ends the scan
					// early.
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A file marked cached stays cached only while storage is
									// mounted and the file exists on disk. Otherwise the cached
									// flag is cleared.
									if (!(isWifi && activity.isExistingCacheFile(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isWifi && activity.isExistingCacheFile(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// The state here was read before the updates above, so a QUEUED
								// item is re-queued while a network is available when it can be
								// downloaded and is not a live stream.
								if (isMobile && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current track takes its live state: STREAMING or
							// PLAYING while playing and PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// cache state. continue skips the setStatus and the updated
									// flag.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, playState);
								updated = true;
							}
						}
					}
				}
				else
				{
					// The audio service is not connected yet, so only the cached file state is checked.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (isWifi && activity.isExistingCacheFile(cacheItem.fileName))
									{
										// A downloaded record whose file still exists needs no
										// change, so it skips the updated flag.
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								}
								else
								{
									// Records that are neither flagged downloaded nor in state
									// DOWNLOADED are left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isWifi && activity.isExistingCacheFile(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the task is a raw AsyncTask whose result type is Object.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and at least one cache
			// record changed.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0)
		{
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int pos)
	{
		// The menu is built only for a valid index; the group id of each entry names the action
		// and the item id carries the track position, and onContextItemSelected decodes both.
		if (playlist != null)
		{
			if (playlist.isValidIndex(pos))
			{
				AudioItem item = playlist.getItem(pos);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices reporting a phone type.
				if (ringtoneEnabled && hasCellularPhone())
				{
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position; -1 means the item was not created with a position and
		// goes to the base class.
		int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}
		int parent = item.getGroupId();
		switch (parent)
		{
			// Each system-sound choice first needs permission to write system settings: when it is
			// already granted the storage permission is checked next, otherwise the settings
			// dialog comes first and onActivityResult resumes the request.
			case 1: // Ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(PERMISSION_REQUEST_CODE_RINGTONE, pos);
					}
					else
					{
						requestWriteSettingsThenSet(PERMISSION_REQUEST_CODE_RINGTONE, pos);
					}
				}
				return true;
			}
			case 2: // Notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, pos);
					}
					else
					{
						requestWriteSettingsThenSet(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, pos);
					}
				}
				return true;
			}
			case 3: // Alarm Sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(PERMISSION_REQUEST_CODE_ALARM_SOUND, pos);
					}
					else
					{
						requestWriteSettingsThenSet(PERMISSION_REQUEST_CODE_ALARM_SOUND, pos);
					}
				}
				return true;
			}
			case 4: // Share
			{
				if (shareEnabled)
				{
					// The share intent is sent only when the track exists; a missing track or
					// playlist gives a toast instead.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(pos);
						if (track != null)
						{
							String nowPlaying = buildNowPlayingText(track);
							String shareMsg = nowPlaying.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appColor))
									: nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;
			}
			case 6: // Track Info
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(pos);
					if (track != null)
					{
						// Setting the pending item before showDialog matters because
						// onPrepareDialog reads trackInfoItem to start the lookup.
						trackInfoItem = track;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;
			}
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(pos);
					// Only cacheable, non-live tracks can be downloaded.
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						// Two codes come from RequestCodes.next, so the load and play
						// PendingIntents, both aimed at services, do not match and replace each
						// other.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
						if (pl != null)
						{
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
								Audio545187_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that can load this screen's
						// saved playlist, so the service can start the track with the right list.
						Intent loadIntent = Audio545187_PlaylistManager.createLoadIntent(this, "Audio545187_playlist.json");
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlay == null)
						{
							Toast.makeText(Audio545187.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the uri, the autoplay flag and the play PendingIntent.
						if (cacheService != null)
						{
							cacheService.download(track.uri, false, true, autoPlay);
						}
						else
						{
							Intent cacheIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", autoPlay);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12: // Download selected
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(pos);
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(track.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
			case 13: // Cancel download
			{
				// Cancelling a download requires the cache service to be bound; no intent fallback
				// exists for it.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(pos);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: // Play item
			{
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: // Pause playing item
			{
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case 17: // Stop playing item
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			case 18: // Reset item position
			{
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					// The current track is rewound in the player and in the cache; any other track
					// only has its saved cache position cleared, and only when the cache service
					// is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(pos), 0);
						}
						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(pos), 0);
						updated = true;
					}
					// The list is redrawn only when a position was actually reset.
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: // Delete cached file
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(pos);
					if (track != null)
					{
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent carries the uri.
						if (cacheService != null)
						{
							cacheService.deleteDownload(track.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service and starts its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, previous and next are sent to the service;
				// otherwise only the local index moves and the list is redrawn to mark it.
				if (isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeat)
				{
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Checks whether the service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds the same playlist, whatever its play state; paused and
		// stopped count as well.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks whether the app may modify system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 the permission is granted at install time, so true is returned without
		// asking.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasNewHtml(String htmlText)
	{
		// A null text is never new; with lastHtml null any non-null text is new.
		return htmlText != null && !htmlText.equals(lastHtml);
	}

	private boolean isExistingCacheFile(String fileName)
	{
		// The path can only be resolved through the bound cache service, so without it, or with an
		// empty name, the file counts as missing.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastInfo;
		// Metadata is compared by reference with TrackMetadata.empty(); in that case, or for null,
		// only the item's title and description are shown.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			// With a stream title the dialog title is the item title, two line separators and the
			// stream title; otherwise it is the item title alone.
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + separator + separator + metadata.getStreamTitle()
					: item.title;
			// The shoutcast section lists, one per line, the online state (non-zero status means
			// online), current and unique listeners, peak, maximum and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are emptied, so refreshTrackInfoViews hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The pending state is cleared at once, so a cancel arriving later finds no task; the
		// dialog work is posted to the handler so it runs on that thread.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is filled, the scroll
					// reset and the dialog shown, so only one of them is visible.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the request, as showTrackInfo does, for a listener that fills the dialog itself.
	 */
	void hideTrackProgress()
	{
		infoTask = null;
		trackInfoItem = null;
	}

	void resetTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Brings the playlist loaded from storage in line with the one the service is playing.
	 */
	private void mergeServicePlaylist(Playlist loadedPlaylist)
	{
		// Without a service or a loaded playlist nothing changes.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// The service's list is compared with the activity's current playlist field; when
				// the contents differ and the loaded list belongs to another playlist, the method
				// returns without touching the service.
				if (!servicePlaylist.contentEquals((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it points at the service's current item;
					// otherwise the current item is looked up in the loaded list, first as an item
					// and then by uri, and -1 leaves the loaded index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes the player's state, so the adapter can show it.
				loadedPlaylist.playerState = audioService.getState();
			}
			// The service always ends up with loadedPlaylist, even when it had no playlist or the
			// early return above was skipped. startPosition is cleared so no pending start applies
			// to it.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void requestPermissionThenSet(int requestCode, int pos)
	{
		// The pending request is stored first so the permission result, rationale dialog or
		// settings screen can finish it later.
		permissionRequest = requestCode;
		permissionTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, the dialog explains it and asks on
			// BUTTON_POSITIVE; any other button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Canceled
								permissionRequest = -1;
								permissionTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio545187.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest);
								break;
							}
							default:
							{
								// Abort
								permissionRequest = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequest = -1;
						permissionTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			}
			else
			{
				// The request code is one of the three sound codes, so onRequestPermissionsResult
				// knows which sound to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// With storage permission already granted the sound is set immediately and the pending
			// request is cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_CODE_RINGTONE:
				{
					setSystemSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				{
					setSystemSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				{
					setSystemSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequest = -1;
			permissionTrackIndex = -1;
		}
	}

	private void requestWriteSettingsThenSet(int requestCode, int pos)
	{
		permissionRequest = requestCode;
		permissionTrackIndex = pos;
		// BUTTON_POSITIVE opens the system write-settings screen for this app, with its result
		// routed to onActivityResult; any other answer drops the pending request.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Canceled
						permissionRequest = -1;
						permissionTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent write_settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						write_settings.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
						startActivityForResult(write_settings, REQUEST_WRITE_PERMISSIONS);
						break;
					}
					default:
					{
						// Abort
						permissionRequest = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequest = -1;
				permissionTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSIONS:
			{
				// The permission is checked again because the user may have returned without
				// granting it; when granted, the stored request moves on to the storage-permission
				// step.
				if (canWriteSettings())
				{
					if (permissionRequest != -1 && permissionTrackIndex != -1)
					{
						requestPermissionThenSet(permissionRequest, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequest = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the user either grants or denies a permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CODE_RINGTONE:
			{
				// An empty result array means the request was interrupted, and it is treated as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, including codes passed to the base
		// class.
		permissionRequest = -1;
		permissionTrackIndex = -1;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The local playlist is reshuffled each time SHUFFLE is chosen, even if it was already
			// shuffling.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled when there is no local playlist or when
				// hasSameOrder says its order differs from the local one.
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Saved with commit, so the next getShuffleMode call reads the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int defaultColor = inactiveColor;
			switch (mode)
			{
				// SHUFFLE keeps the current drawable and applies the active tint; every other mode
				// restores the shuffle drawable with the inactive tint.
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, the local playlist, the icon and preferences are all updated, so the next
		// getRepeatMode matches what the player uses.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int defaultColor = inactiveColor;
			// ONE_TRACK switches to the repeat-one drawable; OFF and any other mode use the plain
			// drawable with the inactive tint.
			switch (mode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIcons()
	{
		// Both icons are redrawn from the saved preferences rather than from the playlist objects.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(final String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// A single toast is reused so rapid changes replace the previous message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int body)
	{
		// With -1 the active color is the primary color of the toolbar theme, if one is set;
		// otherwise the given body color is used.
		if (body == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				body = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
				activeColor = body;
			}
		}
		else
		{
			activeColor = body;
		}
		// The inactive color starts equal to the active one and is replaced by
		// ThemeUtils.getInactiveColor when a toolbar theme exists.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
		// apply the active tint again for enabled modes.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView duration = (TextView) findViewById(R.id.time_total);
		if (duration != null)
		{
			duration.setTextColor(activeColor);
		}
	}

	private String buildNowPlayingText(AudioItem track)
	{
		String nowPlayingText = "";
		if (track != null)
		{
			String title = track.title;
			// Example: title "Song", artist "Art" and album "Best" give "Song (Art, Best)"; a
			// remote track then gets a space and its uri appended.
			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							title += year;
						}
					}
					title += ")";
				}
				if (track.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += track.uri;
				}
				nowPlayingText = title;
			}
			else
			{
				// Without a title the uri alone is used; with neither, the listening_to format
				// receives an empty string.
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener is given to the builder twice; both callers' listeners switch on
		// which, going ahead on BUTTON_POSITIVE and dropping the request on anything else.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.b(message)
				.a(clickListener)
				.b(clickListener)
				.a(cancelListener).b().show();
	}

	private boolean hasCellularPhone()
	{
		boolean telephony = true;
		TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only an explicit PHONE_TYPE_NONE counts as no phone; if the telephony service is
		// unavailable the device is treated as a phone.
		if (phoneService != null && phoneService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			telephony = false;
		}
		return telephony;
	}

	/**
	 * Sets system sounds i.e. Ringtone, Notification Sound, or Alarm Sound.
	 */
	private void setSystemSound(int pos, int type)
	{
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and a phone for ringtones; each failure shows a toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem track = null;
			if (playlist.isValidIndex(pos))
			{
				track = playlist.getItem(pos);
			}
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The track, its playlist folder and the sound type go to SetRingtoneService,
				// which reports back through the broadcasts SetRingtoneReceiver listens for.
				Intent i = new Intent(this, SetRingtoneService.class);
				i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", track);
				i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
				startService(i);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				// Callers pass only the three RingtoneManager types, so any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Sets the time in the total time TextView.
	 */
	private void setTotalTimeText(String text)
	{
		// The view is looked up lazily and cached in the field.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int pos)
	{
		if (playlist != null)
		{
			// The local index is set before the service call, so the adapter marks the row even if
			// no play request follows.
			playlist.setCurrentIndex(pos);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// The track is read through the adapter; without an adapter item or a service nothing is
		// sent.
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Start position and auto play are cleared so the service starts the chosen index from
			// the beginning.
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", pos);
			startService(i);

			// The cached title view is dropped so the next title update looks it up again.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * Sets the time in the current time TextView.
	 */
	private void setCurrentTimeText(String text)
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

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so it can be saved and compared later.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Start loading the playlist and expanding it.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio545187_PlaylistManager.class);

		// A playlist holding only name, source, modes and owner class is registered with
		// setLastPlaylist before the service starts.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio545187/playlist_986426_855081_545187";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio545187_PlaylistManager.setLastPlaylist(builder.build());
		// The resource array ids are sent rather than their contents, together with the JSON file
		// name and a request to save after expanding; the outcome arrives as PLAYLIST_EXPANDED or
		// ERROR in PlaylistManagerReceiver.
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio545187_track_files);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio545187_track_titles);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio545187_track_descriptions);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545187_track_types);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
				"Audio545187_playlist.json");
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(i);
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio545187));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the scroll position written by savePlaylistPosition, defaulting to the top.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}

		// Same auto-play rule as onServiceConnected; without a service both requests stay pending
		// for it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (startAutoPlay)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With neither request pending, nothing more is done.
				return;
			}
			startAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file that holds the shuffle and repeat modes; the list position uses
		// the activity's own getPreferences file instead.
		return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// OFF is the default when nothing is saved; Enum.valueOf throws for a saved name that
			// is not a RepeatMode.
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		// The fallbacks to the playlist, the service and OFF apply only when no preferences object
		// is returned.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// SEQUENTIAL is the default when nothing is saved; the fallbacks below follow the same
			// rule as getRepeatMode.
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the scroller position, playlist state, and current track.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is completely visible, NO_POSITION is stored as 0, the top of the list.
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						// The player state and current index are stored only when a playlist
						// exists; commit writes them synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent i = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.action.SAVE",
				null, this, Audio545187_PlaylistManager.class);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
				"Audio545187_playlist.json");
		// setLastPlaylist runs before startService, so the playlist is in place when the SAVE
		// request is sent.
		Audio545187_PlaylistManager.setLastPlaylist(playlist);
		startService(i);
	}

	/**
	 * Starts the text-blinking timer task.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			// The blinker is started on each paused state; stopBlinking ends it.
			blinker.start();
		}
	}

	/**
	 * Stops the text-blinking timer task.
	 */
	private void stopBlinking()
	{
		// The view is made visible again after stopping, so a pause that ended mid-blink does not
		// leave the time hidden; nothing happens while the view is unknown.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545187.PlaylistManager.action.LOAD",
				null, this, Audio545187_PlaylistManager.class);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
				"Audio545187_playlist.json");
		// The age limit is passed in milliseconds.
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(i);
	}

	private void startRefreshAnimation()
	{
		refreshAnimating = true;
		// Without a menu item the flag stays true so onCreateOptionsMenu can start the animation
		// later; once expanded the flag is cleared.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// The flag is cleared even when there is no item, so a pending start is not replayed.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// Pause is shown only while the service plays this screen's playlist; in every other case
		// play is shown.
		boolean makeInvisible = (isPlaying && isPlayingCurrentPlaylist()) ? true : false;
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (makeInvisible)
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
			if (makeInvisible)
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
	 * Updates the seek bar, times, track title and play/pause buttons.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call because onStop drops the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With the service on this playlist, the bar tracks the service; otherwise every
			// control is reset to the empty state.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the view is not
					// cached or the title is empty or the no_track string, so an error message
					// shown earlier stays.
					if (trackTitleView == null ||
							statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					String total = "0:00";
					if (duration != -1)
					{
						total = TimeFormatter.format(duration);
					}
					setTotalTimeText(total);
					// The progress updater is scheduled only while playing; it keeps rescheduling
					// itself from then on.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// Only user drags act; the seek is sent only if the service still holds
						// this playlist, but the time label follows the drag either way.
						if (fromTouch && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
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
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// The list is redrawn so no row stays marked as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		// Looks the seek bar up if it is not cached, then rewinds it and the time label.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
				// Enum.valueOf throws if the STATE extra is not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
				switch (playerState)
				{
					// Paused shows play and starts the blinking time; Preparing takes the new
					// title and rewinds; Stopped rewinds and empties the title unless it already
					// shows no_track; Playing refreshes the whole bar.
					case Paused:
					{
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					}
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				// After any state change the list is redrawn so row markers follow the player.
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
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty text arriving while the
				// player is stopped becomes empty unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					boolean isStopped = audioService.getState() == AudioService.PlayerState.Stopped;
					if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changes are reflected through the state broadcasts.
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action))
			{
				// The error text goes into the title slot and stays until a later update replaces
				// it.
				String errorMessage = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
