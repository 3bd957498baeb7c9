/*
 * Shows a list of audio tracks with play, pause, seek, previous/next, shuffle and repeat controls,
 * and drives playback through a bound AudioService. The playlist is either built straight from
 * string-array resources or, when Playlist.isExpandable says so, obtained from
 * Audio545218_PlaylistManager. That manager is asked to load, expand and save through service
 * intents and answers with local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver keeps the seek bar, title and play buttons in step with the service, but
 * only while the service holds this screen's playlist. The track context menu leads, through
 * write-settings and storage permission steps, to SetRingtoneService, to sharing, or to a track
 * info dialog filled by background metadata tasks. currentPlaylist, audioService and the flags
 * written in onSaveInstanceState are the state that the lifecycle methods, receivers and dialogs
 * share.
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
 * Serves as its own click, track-click and track-menu listener, so TrackListAdapter and the
 * control buttons all call back into this instance.
 */
public class Audio545218 extends AndromoActivity implements
		View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * One helper shared by every instance of this screen; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Named preference file holding the shuffle and repeat modes under PREF_PLAYLIST_MODE and
	 * PREF_REPEAT_MODE. The list scroll position and playback state go to the separate activity
	 * file from getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", MODE_PRIVATE);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio545218_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Keys into getPrefs(); the stored values are enum constant names written by setShuffleMode
	 * and setRepeatMode and read back with valueOf.
	 */
	public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Overwritten in onStart from PodcastPreferences before the service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	int defaultColor = -1;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Defaults used until applyToolbarColor replaces accentColor with the toolbar theme colour or
	 * the swatch text colour; inactiveColor is then derived from it.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private Playlist currentPlaylist;
	/**
	 * bindRequested is set as soon as bindService is called, serviceBound only once
	 * onServiceConnected runs. onStart checks both so no second bind is issued while one is
	 * pending, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * True when the playlist comes from Audio545218_PlaylistManager rather than directly from
	 * resources; it gates the reload in onRestart and the save in onStop, and is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Switches for which context-menu entries appear and whether the toolbar share action is
	 * shown.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;
	/**
	 * Last text given to setTrackTitle. refreshPlayerUi and the receivers compare it with the
	 * no_track string to decide whether to overwrite it, and onCreate puts it back into the title
	 * after recreation.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is up; saved so that onSaveInstanceState can record the
	 * dialog's scroll offset and the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Refresh action from the options menu, null until onCreateOptionsMenu keeps it or when no
	 * refresh action is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner start requested before refreshItem existed, so onCreateOptionsMenu can
	 * perform it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set in onCreate on a fresh launch; the first code that sees both a playlist and a bound
	 * service may start track 0 and then clears it.
	 */
	private boolean autoStart;
	/**
	 * Set by onRetainCustomNonConfigurationInstance, which runs after onPause, and cleared again
	 * in the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created on the thread that runs the activity, so runnables posted to it by the metadata
	 * callbacks touch views on that thread.
	 */
	private final Handler handler = new Handler();

	private boolean blinkOn = false;

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Alternate ticks hide and show the label: with blinkOn false the label goes
				// invisible, then blinkOn flips so the next tick shows it again.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the controls, restores saved flags and track info, then either asks the playlist
	 * manager for the playlist or builds it from resources. The service is bound later in onStart,
	 * so the playback decisions wait for setupAdapter or onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio545218_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is ViewStub.NO_ID, which leaves the inflated root view with the id its own layout
			// gives it instead of replacing it.
			stub.setInflatedId(-1);

			// If inflating yields no view the stub is hidden so it takes no space.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayButtons toggles their visibility
		// often; the other buttons only need their listener set here.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row content changes do not change the list's own size, so layout can skip remeasuring
		// the RecyclerView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet set. The value comes from AppInfo.getAppNameResId and is later passed to
		// AppInfo.getAppName for share text.
		if (defaultColor == -1)
			defaultColor = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo;

		// Restores the info dialog state. A saved pendingItem means a metadata lookup was under
		// way, so it counts as getting track info when the playlist load delay is chosen below.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) gettingTrackInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
			// was showing.
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts back the last title shown before recreation instead of waiting for the service.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null)
		{
			// -1 when the extra is absent, which means no track to start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		// Autostart only on a fresh launch: not on recreation, where saved state exists, and not
		// when the activity was opened from the notification.
		autoStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is made; the activity
		// waits for its broadcast and only restarts the refresh spinner if an expansion is
		// running.
		if (!Audio545218_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio545218_track_types, R.array.Audio545218_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours (60 × 60 × 24 × 1000), the same age onRestart passes;
				// the age drops to 0 when the info dialog is showing or a lookup was pending.
				requestLoadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four parallel string
				// arrays, with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio545218/playlist_986426_855081_545218";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio545218_track_files,
						R.array.Audio545218_track_titles,
						R.array.Audio545218_track_descriptions,
						R.array.Audio545218_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			// On recreation the saved flags are kept; only a fresh launch recomputes them here.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio545218_track_types, R.array.Audio545218_track_files);

			if (Audio545218_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Kept in the rotation field; stays -1 when no display is returned.
		if (display != null) rotation = display.getRotation();

		// -1 asks applyToolbarColor to take the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Tints the play, pause, previous and next buttons and the title and time labels with
	 * accentColor, and the shuffle and repeat indicators with inactiveColor. A color of -1 means
	 * take it from the toolbar theme; if that theme attribute is unset, accentColor keeps its
	 * previous value.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int contextThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (contextThemeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, contextThemeId));
				accentColor = color;
			}
		}
		else
			accentColor = color;

		// Falls back to accentColor when no toolbar theme attribute is set, so active and inactive
		// indicators then look the same.
		inactiveColor = accentColor;

		int contextThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (contextThemeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, contextThemeId), accentColor);

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(accentColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null)
			currentTime.setTextColor(accentColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch: the controls keep their background, but the text colour is still
		// applied, and a textColor of -1 falls back to the theme colour.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the current state

		savePlaybackState();

		// Cleared after every pause so the flag only reflects a retain that happened since the
		// last onPause.
		retainingInstance = false;
	}

	/**
	 * Binds AudioService, registers the three local receivers and repaints the player. onStop
	 * undoes each step and nulls the receivers, so the next onStart registers fresh ones.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Let's start with fetching player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Start service
		if (!serviceBound && !bindRequested)
		{
			// Set before binding so that onStop unbinds even if the connection never completed.
			bindRequested = true;
			Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Only broadcasts sent through LocalBroadcastManager reach these receivers.
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the connection completes this shows the idle state; onServiceConnected repaints
		// once audioService is set.
		refreshPlayerUi();
	}

	/**
	 * Display rotation recorded in onCreate, -1 when no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none; reset to -1 once an autoplay has been
	 * tried.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound request waiting on a dialog, the write-settings screen or a permission result: 1
	 * ringtone, 2 notification, 3 alarm; -1 when none is pending.
	 */
	private int pendingType = -1;
	/**
	 * Track index of the pending sound request, -1 when none; set and cleared together with
	 * pendingType.
	 */
	private int pendingIndex = -1;

	/**
	 * Writes every key onCreate reads back, so the key strings must match between the two methods.
	 * The scroll offset is written only while the info dialog is up and its scroll view is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null)
		{
			View view = infoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				scrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Not using this for anything at the moment
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the TrackListAdapter once and afterwards only swaps in currentPlaylist, restores the
	 * saved scroll position, then performs a pending autoplay if the service is already bound. A
	 * null currentPlaylist still gets an adapter but skips the autoplay.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio545218));
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(currentPlaylist);
		}

		// Gotta restore the scroll position

		SharedPreferences nsmsPrefs = getPreferences(MODE_PRIVATE);

		if (nsmsPrefs != null)
		{
			// listIndex is written by savePlaybackState into the same getPreferences file; 0 is
			// the top of the list.
			int listIndex = nsmsPrefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (currentPlaylist != null && audioService != null)
		{
			// Only start a track if the service is stopped, or paused on another playlist
			if (autoPlayTrack >= 0)
			{
				// Starting is allowed only when the service is stopped, or paused on a different
				// playlist; in any other state the service is left alone.
				boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
					playTrack(autoPlayTrack);

				// Cleared even when nothing was started, so a requested track is tried only once.
				autoPlayTrack = -1;
			}
			else if (autoStart)
			{
				boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
					playTrack(0);
			}

			// Cleared only here, where both playlist and service exist; if the service is not yet
			// bound, onServiceConnected gets the chance instead.
			autoStart = false;
		}
	}

	/**
	 * Runs when a bind from onStart or playTrack completes. It reconciles currentPlaylist with the
	 * service's playlist, performs any pending autoplay and repaints the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference that may be empty, which is why audioService is checked
			// for null below.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			// Resumes blinking the time label if the service is paused on this screen's playlist.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				startBlink();

			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases: the service already holds a non-empty copy of this playlist, so the
				// activity adopts the service's instance with its current index; the service has
				// no or an empty playlist, so this one is handed over without autoplay; or it
				// holds a different non-empty playlist, which is left in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as in setupAdapter: stopped, or paused on another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent);

				if (autoPlayTrack >= 0)
				{
					if (canStart) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
				}
				else if (autoStart) // Start at the beginning
				{
					if (canStart) playTrack(0);

					autoStart = false;
				}
			}

			refreshModeIndicators();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * SHUFFLE only tints the current icon with accentColor; any other mode also resets the icon
	 * drawable and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, updates the indicator,
	 * persists the mode name and shows the message as a toast if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		Playlist serviceCurrentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (serviceCurrentPlaylist != null)
		{
			serviceCurrentPlaylist.shuffleMode = shuffleMode;

			// When both references point to the same playlist, the shuffle above already reordered
			// it and hasSameOrder holds, so it is not shuffled twice; a separate service copy with
			// a different order is shuffled on its own.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (currentPlaylist == null || !serviceCurrentPlaylist.hasSameOrder(currentPlaylist))
					serviceCurrentPlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences nsmsPrefs = getPrefs();

		if (nsmsPrefs != null)
		{
			SharedPreferences.Editor editor = nsmsPrefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value immediately
				// afterwards.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Reads the stored mode, defaulting to OFF when nothing is stored. Enum.valueOf throws
	 * IllegalArgumentException for a name that is not a constant and does not return null, so the
	 * playlist and service fallbacks below are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences nsmsPrefs = getPrefs();

		if (nsmsPrefs != null) repeatMode = Playlist.RepeatMode.valueOf(nsmsPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
			if (currentPlaylist != null) repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL; the playlist and service fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences nsmsPrefs = getPrefs();

		if (nsmsPrefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(nsmsPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
			if (currentPlaylist != null) shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		return shuffleMode;
	}

	/**
	 * ALL_TRACKS and OFF share the plain repeat icon and differ in tint; ONE_TRACK switches to the
	 * repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode and to the activity's playlist
	 * object, then is persisted by name like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences nsmsPrefs = getPrefs();

		if (nsmsPrefs != null)
		{
			SharedPreferences.Editor editor = nsmsPrefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Runs before the menu is shown, so the checked sub-items follow the stored modes even after
	 * the indicator buttons changed them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle menu

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu submenu = shuffleMenuItem.getSubMenu();

			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem checkSubmenuItem = submenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (checkSubmenuItem != null) checkSubmenuItem.setChecked(true);
			}
		}

		// Repeat menu

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu submenu = repeatMenuItem.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatItemResID = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatItemResID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemResID = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}

				MenuItem checkSubmenuItem = submenu.findItem(repeatItemResID);

				if (checkSubmenuItem != null) checkSubmenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the refresh action only when needRefreshAction is set and stores it in refreshItem so
	 * the spinner can be driven later; a spinner start requested before the menu existed is
	 * carried out here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// needRefreshAction is set in onCreate for expandable playlists, so non-expandable ones
		// lose the refresh action.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * On returning from the background, an expandable playlist is expanded again if the manager
	 * reports EXPANDED, or reloaded with the same 24-hour age as onCreate if it reports SAVED;
	 * other statuses trigger nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio545218_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				requestLoadPlaylist(60L * 60L * 24L * 1000L);
		}
	}

	/**
	 * Both modes come from preferences, so the indicators show what was last stored rather than
	 * the service's own settings.
	 */
	private void refreshModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void resetProgress()
	{
		// Looked up again here because onStop drops the cached seek bar.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * Repaints the seek bar, times, title and play/pause buttons from the service when it holds
	 * this screen's playlist; otherwise resets them to 0:00 and the no_track title and stops the
	 * blink. The seek bar is looked up on each call because onStop nulls it.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when nothing or the
					// no_track placeholder is shown, so a message set earlier, such as one from
					// the ERROR broadcast, is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();

					// A position or duration of -1 is shown as 0:00.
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

					int totalMs = audioService.getDuration();

					if (totalMs != -1)
						setTotalTimeText(TimeFormatter.format(totalMs));
					else
						setTotalTimeText("0:00");

					// The updater is scheduled only while playing; seekUpdater then reschedules
					// itself every 1000 ms until playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while the service still plays this playlist; the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// The rows are redrawn as well when the service does not hold this playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
	}

	/**
	 * Writes into the activity's own getPreferences file, from which setupAdapter reads listIndex
	 * back; playerState and currentTrack are stored only when a playlist exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is completely visible, as with an empty list, and is stored as 0.
			if (listIndex == -1) listIndex = 0;

			SharedPreferences nsmsPrefs = getPreferences(MODE_PRIVATE);

			if (nsmsPrefs != null)
			{
				SharedPreferences.Editor editor = nsmsPrefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh action view as a progress indicator. Before the menu exists refreshItem
	 * is null, so the request is remembered in startProgressWhenReady and carried out by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Hands the manager an empty, named playlist with the current modes through the static
	 * setLoadedPlaylist slot, then starts the EXPAND action with the four resource array ids and
	 * the JSON file name. The result comes back as a PLAYLIST_EXPANDED broadcast and is read with
	 * getLoadedPlaylist.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545218_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio545218/playlist_986426_855081_545218";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio545218_PlaylistManager.setLoadedPlaylist(playlist);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545218_track_files);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545218_track_titles);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545218_track_descriptions);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545218_track_types);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545218_playlist.json");
		// Asks the manager to save the expanded result under the same file name that the LOAD and
		// SAVE requests use.
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load Audio545218_playlist.json, passing maxAgeMilliseconds as
	 * MAX_AGE_MILLISECS; a PLAYLIST_LOADED broadcast delivers the playlist and PLAYLIST_NOT_LOADED
	 * makes the receiver start an expansion.
	 */
	private void requestLoadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.action.LOAD", null, this, Audio545218_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545218_playlist.json");
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void requestSavePlaylist()
	{
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.action.SAVE", null, this, Audio545218_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545218_playlist.json");
		// The playlist travels through the static setLoadedPlaylist slot rather than the intent,
		// so it has to be set before the service is started.
		Audio545218_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * statusText is updated even when the view is not found, so saved state and the no_track
	 * checks still see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Marks the track current, hands the whole playlist to the service and sends its play action
	 * with the index. Nothing happens without an adapter item or a service reference. If the
	 * service is not bound, the play intent itself is used to bind, and onServiceConnected
	 * repaints once bound.
	 */
	private void playTrack(int position)
	{
		if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropped so the next setTrackTitle looks the title view up again.
			titleView = null;

			if (serviceBound)
				refreshPlayerUi();
			else
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null) blinkTimer.start();
	}

	/**
	 * The label is forced visible so the blink cannot leave it hidden; without a current time view
	 * the timer is not stopped.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The guard used throughout: true only when the service reference exists and holds the same
	 * playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the listening_to text: the title with any artist, album and year in brackets, the URI
	 * appended for remote items, or the bare URI when the item has no title. Example: title
	 * "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", and for a remote item that
	 * text, a space and its uri. A null item, or one with neither title nor URI, yields
	 * listening_to with an empty string.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String enclosure = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum) details += ", " + album;
						if (hasDate) details += ", " + date;
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasDate) details += ", " + date;
					}
					else if (hasDate) details += date;

					title = details + ")";
				}

				// title is non-empty on this branch, so a remote item gets a space between title
				// and URI.
				enclosure = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else
			{
				String trackName = audioItem.uri;

				if (trackName != null && trackName.length() > 0) enclosure = audioItem.uri;
			}
		}

		String nowListening = getString(R.string.listening_to, enclosure);

		return nowListening;
	}

	@Override
	public void onTrackClick(int track)
	{
		// The adapter may report a negative index, which is ignored.
		if (track < 0) return;

		playTrack(track);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the track index as its item id and the action as its group id (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
	 * index adds nothing, and the ringtone entry needs a phone radio.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int track)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(track))
		{
			AudioItem audioItem = currentPlaylist.getItem(track);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The info entry is offered only when the playlist returns an item for the index.
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneItem && hasPhoneRadio())
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationItem)
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmItem)
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareItem)
				menu.add(4, track, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Play resumes from the playlist's current index, or 0 without a playlist. Previous and next
	 * go through the service only while it plays this playlist; otherwise they just move the local
	 * current index and redraw the list without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX",
						currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (currentPlaylist != null)
			{
				currentPlaylist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
			switch (getRepeatMode())
			{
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
	 * One Toast is reused, so a new message replaces the text of the one already created instead
	 * of building another.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener confirmListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio545218.this)
				.b(message)
				.a(confirmListener)
				.b(confirmListener)
				.a(cancelListener)
				.b()
				.show();
	}

	private boolean canWriteSettings()
	{
		// Writing system sound settings needs no runtime grant below API 23; from 23 on
		// Settings.System.canWrite decides.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only a reported PHONE_TYPE_NONE, as
		// on a device without telephony, hides and blocks the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * First step for groups 1 to 3 when settings cannot be written: stores the request, asks for
	 * confirmation, and on yes opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles. Declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Second step: needs WRITE_EXTERNAL_STORAGE. If it is already granted the sound is set at
	 * once; otherwise the permission is requested with the sound type (1 to 3) as request code,
	 * after a rationale dialog when the platform asks for one, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestSoundPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType equals type at this point, so the request
										// code matches the one used on the direct path below.
										ActivityCompat.requestPermissions(
												Audio545218.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{permission},
						type);
			}
		}
		else
		{
			// Request types 1, 2 and 3 map to ringtone, notification and alarm sound types 1, 2 and 4
			switch (type)
			{
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Uses pendingIndex, which must still hold the track stored by requestSoundPermission. An
	 * empty grantResults counts as denied. The pending request is cleared for every request code,
	 * including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 returns from the write-settings screen; the result code is not used,
		// canWriteSettings is checked directly and a granted access moves on to the storage
		// permission step.
		if (requestCode == 50)
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					requestSoundPermission(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * ringtoneType must be 1, 2 or 4, the values getSoundTypeLabel accepts. Each failed
	 * precondition shows a toast and stops: storage not mounted, no playlist, invalid index, a
	 * live stream, or a ringtone on a device without phone radio. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();

						return;
					}

					if (!hasPhoneRadio() && ringtoneType == 1)
					{
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
			}
			else
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
		}
		else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Maps sound types 1, 2 and 4 to their labels for the toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		int resID = 0;

		switch (soundType)
		{
			case 1:
				resID = R.string.ringtone;
				break;
			case 2:
				resID = R.string.notification_sound;
				break;
			case 4:
				resID = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resID);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both replace currentPlaylist with
	 * getLoadedPlaylist and reapply the stored modes; LOADED also saves and repaints the player,
	 * EXPANDED stops the refresh spinner. NOT_LOADED starts an expansion, SAVED needs nothing, and
	 * ERROR stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before currentPlaylist is replaced: the new playlist goes to the
				// service only when the service is bound and either has no playlist or the same
				// one as the old currentPlaylist, so a different playlist held by the service
				// stays in place.
				boolean handOverToService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio545218_PlaylistManager.getLoadedPlaylist();

				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					setupAdapter();
					refreshModeIndicators();
					requestSavePlaylist();

					if (handOverToService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					// Resumes blinking if the service is paused on the newly adopted playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						startBlink();
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean handOverToService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio545218_PlaylistManager.getLoadedPlaylist();

				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					setupAdapter();
					refreshModeIndicators();

					if (handOverToService)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545218.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus constant name; ERROR_SAVING and
				// ERROR_LOADING are deliberately left without a reaction here.
				String status = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	/**
	 * Mirrors the service's broadcasts into the controls. The first check drops every broadcast
	 * while the service holds another playlist, so this screen never shows that playlist's
	 * progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// We do not want to touch anything in the UI if the current playlist is not the one that
			// is playing
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
				intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);

				switch (playerState)
				{
					// Shows the pause button and a zero position as soon as a track starts
					// preparing.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// A full refresh also restarts the one-second seek updater.
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					// While paused the time label blinks instead of advancing.
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					// On stop the title is blanked unless it is the no_track placeholder, and the
					// progress returns to 0:00.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					default:
						break;
				}

				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder; while the service is stopped, a
				// real title is blanked, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action))
			{
				// The error text stays visible afterwards, since refreshPlayerUi only replaces a
				// title that is empty or the placeholder.
				String message = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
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
	 * On connection the cache service is pointed at a shared cache file and at this screen's own
	 * file; disconnecting drops the cache handle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Audio545218_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * cacheService stays null until cacheConnection connects; the context actions then fall back
	 * to sending intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheHandle cacheHandle;
	private CacheSyncTask cacheSyncTask;

	// Checks that the cached copy of the given entry still exists on disk
	private boolean isCached(String cachedUri)
	{
		return cacheService != null && cachedUri != null && cachedUri.length() > 0
				&& new File(cacheService.getCachePath(cachedUri)).exists();
	}

	/**
	 * Vertical offset of the info dialog's scroll view, restored after the description is laid
	 * out; showTrackInfo resets it to 0 for each newly shown item.
	 */
	int scrollY;
	/**
	 * URI compared by differsFromLastBad; a live stream whose URI equals it skips the network
	 * lookup and gets empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched; set before showDialog(3), cleared when the lookup ends or
	 * is cancelled, and saved across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup, kept so cancelling the progress dialog or destroying the activity can cancel
	 * it.
	 */
	MetadataTask metadataTask;

	private boolean differsFromLastBad(String url)
	{
		// False for a null url as well as for a match.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Ends a lookup with its result. The dialog work is posted to the handler, where the progress
	 * dialog is removed, the fields filled and dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		metadataTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// The fields are filled before showDialog(2) so refreshTrackInfoViews in
					// onPrepareDialog finds them.
					applyTrackMetadata(audioItem, metadata);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(audioItem.uri);
				}
			});
	}

	/**
	 * Ends the lookup, as showTrackInfo does, for a listener that fills the dialog itself.
	 */
	void hideTrackProgress()
	{
		metadataTask = null;
		pendingItem = null;
	}

	void resetTrackInfo()
	{
		scrollY = 0;
	}

	/**
	 * Fills the fields that refreshTrackInfoViews shows. Metadata other than the object returned
	 * by TrackMetadata.empty() adds the stream title after a blank line, so "Radio" and "Live"
	 * give "Radio", two line separators, "Live", and builds a five-line stream block: status,
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are emptied,
	 * so those sections stay hidden.
	 */
	private void applyTrackMetadata(AudioItem audioItem, TrackMetadata metadata)
	{
		trackTitle = audioItem.title;

		// Compares references, so only the object empty() returns counts as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lsep = System.getProperty("line.separator");

			if (metadata.getStreamTitle().length() > 0)
			{
				trackTitle = audioItem.title + lsep + lsep + metadata.getStreamTitle();
			}

			trackShoutcast = getString(metadata.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);
			trackShoutcast += lsep;
			trackShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			trackShoutcast += lsep;
			trackShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			trackShoutcast += lsep;
			trackShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			trackShoutcast += lsep;
			trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else trackShoutcast = "";

		trackArtist = "";
		trackAlbum = "";
		trackYear = "";

		trackDescription = audioItem.description;
	}

	/**
	 * Cases that leave result false, including both shuffle items and the repeat items without a
	 * playlist, are also passed to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The list position is saved before a fresh expansion is requested.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;

				break;
			case R.id.share:
			{
				// Share text priority: the service's now-playing text plus the URI of a remote
				// item; else the playlist's current item through getListeningText; else
				// listening_to with the app name.
				String shareText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String metaString = audioService.getNowPlayingText();

					if (metaString != null && metaString.length() > 0 && !metaString.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, metaString);

					AudioItem serviceItem = audioService.getCurrentItem();

					if (serviceItem != null && serviceItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += serviceItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem playlistItem = currentPlaylist.getCurrentItem();
					shareText = getListeningText(playlistItem);
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio545218.this, defaultColor));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);

				result = true;

				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;
		}

		if (!result)
			if (super.onOptionsItemSelected(item)) result = true;

		return result;
	}

	/**
	 * The item id is the track index and the group id the action, as set in onCreateTrackMenu.
	 * Handled groups that end with break still return true at the bottom; unknown groups and an
	 * item id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackID = item.getItemId();

		if (trackID != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 first need write-settings access from API 23 on, then storage
				// permission; both paths end in setAsSound.
				case 1:
					if (showRingtoneItem)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(1, trackID);
							return true;
						}
						else
						{
							requestWriteSettings(1, trackID);
							return true;
						}
					}
					break;
				case 2:
					if (showNotificationItem)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, trackID);
							return true;
						}
						else
						{
							requestWriteSettings(2, trackID);
							return true;
						}
					}
					break;
				case 3:
					if (showAlarmItem)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, trackID);
							return true;
						}
						else
						{
							requestWriteSettings(3, trackID);
							return true;
						}
					}
					break;
				// Shares the selected track's listening text, falling back to the app name, with a
				// toast when no item or playlist is available.
				case 4:
					if (showShareItem)
					{
						Intent share = null;

						if (currentPlaylist != null)
						{
							AudioItem contextMenuItem = currentPlaylist.getItem(trackID);

							if (contextMenuItem != null)
							{
								String shareText = "";
								shareText = getListeningText(contextMenuItem);

								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio545218.this, defaultColor));

								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
						}
						else
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();

						if (share != null)
						{
							startActivity(share);
							return true;
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case 6:
					if (currentPlaylist != null)
					{
						AudioItem item2 = currentPlaylist.getItem(trackID);

						if (item2 != null)
						{
							item2.type.isLiveStream();

							pendingItem = item2;
							showDialog(3);
						}
					}
					break;
				// Downloads a cacheable, non-live track and plays it afterwards. A PendingIntent
				// wraps the PLAY intent with the track index, playlist id, manager prefix,
				// optional title and a second PendingIntent that reloads the saved playlist. It is
				// handed to the cache service or sent with a DOWNLOAD intent; two separate
				// RequestCodes.next() values keep the two PendingIntents distinct.
				case 11:
					if (currentPlaylist != null)
					{
						AudioItem item2 = currentPlaylist.getItem(trackID);

						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							Playlist playlist = currentPlaylist;
							String title = item2.title;

							Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackID);
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);

							if (playlist != null)
								playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", playlist.id);

							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545218_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);

							Intent loadIntent = Audio545218_PlaylistManager.createLoadIntent(this, "Audio545218_playlist.json");
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playPendingIntent != null)
							{
								if (cacheService != null)
									cacheService.download(item2.uri, false, true, playPendingIntent);
								else
								{
									Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
					break;
				// Same download without autoplay, through the bound cache service or a DOWNLOAD
				// intent.
				case 12:
					if (currentPlaylist != null)
					{
						AudioItem item2 = currentPlaylist.getItem(trackID);

						if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(item2.uri);
								return true;
							}

							Intent downloadIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if (currentPlaylist != null && cacheService != null)
					{
						AudioItem item2 = currentPlaylist.getItem(trackID);

						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
							return true;
						}
					}
					break;
				// Both groups simply play the track.
				case 14:
				case 15:
					playTrack(trackID);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only on the track the service is currently on in this
				// playlist.
				case 16:
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackID))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				case 17:
					if (audioService != null && currentPlaylist != null
							&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackID))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				// Resets the saved position to 0: for the track the service currently has by
				// seeking, otherwise only in the cache service. The list is redrawn only if
				// something changed.
				case 18:
					if (audioService != null && currentPlaylist != null)
					{
						boolean changed = false;

						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackID))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setPosition(currentPlaylist.getUri(trackID), 0);

							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(currentPlaylist.getUri(trackID), 0);
							changed = true;
						}

						if (changed)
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
				// Deletes the downloaded copy through the bound cache service, or a DELETE intent
				// when it is not bound.
				case 19:
					if (currentPlaylist != null)
					{
						AudioItem item2 = currentPlaylist.getItem(trackID);

						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteDownload(item2.uri);
								return true;
							}

							Intent deleteIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops the cached views; onStart reverses
	 * each step.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio545218_PlaylistManager.isSavingOrExpanding(this))
			requestSavePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bindRequested || serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Prepares an incoming playlist for the service. If the service holds a playlist with other
	 * contents, the incoming one is used only when it is the same playlist, carrying over the
	 * service's current track; otherwise the method returns and the service keeps its own. The
	 * service's player state is copied and the playlist handed over with start position 0; with no
	 * service playlist it is handed over directly.
	 */
	private void adoptPlaylist(final Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				if (!servicePlaylist.contentEquals((Object) currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist)) return;

					// Carry the service's current track over to the incoming playlist

					int currentTrack = servicePlaylist.getCurrentIndex();

					// The service playlist's index is trusted only if it still points at the item
					// the service is playing; otherwise that item is searched in the incoming
					// playlist, first as an item, then by URI. Example: a playing item at index 3
					// of the old list and index 5 of the new one gives currentTrack 5.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							currentTrack = playlist.indexOf(audioItem);

							if (currentTrack == -1)
								currentTrack = playlist.indexOfUri(audioItem.uri);
						}
						else currentTrack = -1;
					}

					// An index that was not found (-1) leaves the incoming playlist's current
					// index as it was.
					if (playlist.isValidIndex(currentTrack)) playlist.setCurrentIndex(currentTrack);
				}

				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Strings shown in the info dialog, filled by applyTrackMetadata and saved across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Content view of dialog 2, created in onCreateDialog; onSaveInstanceState reads its scroll
	 * offset from it.
	 */
	private View infoView;

	/**
	 * Dialog 2 shows the track info, dialog 3 an indeterminate progress while it is fetched. The
	 * click and cancel listeners of dialog 2 both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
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

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog so a later request builds a
				// fresh one; with no task running nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills dialog 2's five sections; each section's heading, separator and text are shown only
	 * when its string is non-empty. Nothing happens unless the dialog is flagged as showing and
	 * its view exists.
	 */
	void refreshTrackInfoViews()
	{
		if (!showingTrackInfo) return;

		if (infoView == null) return;

		TextView musicTitleView = (TextView) infoView.findViewById(R.id.title_text);

		if (musicTitleView != null) musicTitleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

		View heading = infoView.findViewById(R.id.artist_heading);
		View group = infoView.findViewById(R.id.artist_line);
		TextView text = (TextView) infoView.findViewById(R.id.artist_text);

		if (trackArtist != null && trackArtist.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (group != null) group.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackArtist);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (group != null) group.setVisibility(View.GONE);
			if (text != null) text.setVisibility(View.GONE);
		}

		heading = infoView.findViewById(R.id.album_heading);
		group = infoView.findViewById(R.id.album_line);
		text = (TextView) infoView.findViewById(R.id.album_text);

		if (trackAlbum != null && trackAlbum.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (group != null) group.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackAlbum);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (group != null) group.setVisibility(View.GONE);
			if (text != null) text.setVisibility(View.GONE);
		}

		heading = infoView.findViewById(R.id.year_heading);
		group = infoView.findViewById(R.id.year_line);
		text = (TextView) infoView.findViewById(R.id.year_text);

		if (trackYear != null && trackYear.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (group != null) group.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackYear);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (group != null) group.setVisibility(View.GONE);
			if (text != null) text.setVisibility(View.GONE);
		}

		heading = infoView.findViewById(R.id.shoutcast_heading);
		group = infoView.findViewById(R.id.shoutcast_line);
		text = (TextView) infoView.findViewById(R.id.shoutcast_text);

		if (trackShoutcast != null && trackShoutcast.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (group != null) group.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (group != null) group.setVisibility(View.GONE);
			if (text != null) text.setVisibility(View.GONE);
		}

		heading = infoView.findViewById(R.id.description_heading);
		group = infoView.findViewById(R.id.description_line);
		text = (TextView) infoView.findViewById(R.id.description_text);

		if (trackDescription != null && trackDescription.length() > 0)
		{
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (group != null) group.setVisibility(View.VISIBLE);
			if (text != null)
			{
				text.setText(trackDescription);
				text.setVisibility(View.VISIBLE);

				// The scroll offset is restored in a posted runnable so it applies after the new
				// text is laid out; it is reached only when a description exists.
				final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);

				if (scroll != null)
					scroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							scroll.scrollTo(0, scrollY);
						}
					});
			}
		}
		else
		{
			if (heading != null) heading.setVisibility(View.GONE);
			if (group != null) group.setVisibility(View.GONE);
			if (text != null) text.setVisibility(View.GONE);
		}
	}

	/**
	 * Dialog 2 is refreshed each time it is shown. For dialog 3 this is where the lookup starts:
	 * live streams use StreamInfoTask2 unless their URI matches lastBadHtml, assets are opened
	 * from the app's assets under the playlist folder and read with AssetInfoTask, and any other
	 * item goes to StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				refreshTrackInfoViews();
				break;
			case 3:
				final AudioItem audioItem = pendingItem;

				// Without a pending item there is nothing to fetch, so only a runnable is posted
				// and the method returns.
				if (audioItem == null)
				{
					if (handler != null)
						handler.post(new Audio545218$19(this));

					return;
				}

				if (audioItem.type.isLiveStream())
				{
					if (!differsFromLastBad(audioItem.uri))
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
						return;
					}

					pendingItem = audioItem;
					StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio545218$16(this, audioItem));
					metadataTask = streamTask;
					streamTask.execute(new String[]{audioItem.uri});
					return;
				}

				pendingItem = audioItem;
				MetadataTask.InfoCallback resultCallback = new Audio545218$17(this, audioItem);

				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
					metadataTask = assetTask;

					try
					{
						String uri = audioItem.uri;

						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder uses the uri unchanged.
						if (currentPlaylist != null && currentPlaylist.folder != null && !"".equals(currentPlaylist.folder))
							uri = currentPlaylist.folder + "/" + uri;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
					}
					catch (IOException e)
					{
						// If the asset cannot be opened the lookup is abandoned and the outcome
						// handled through a runnable posted to the handler.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;

						if (handler != null)
							handler.post(new Audio545218$18(this, audioItem));
					}
				}
				else
				{
					StreamInfoTask fileTask = new StreamInfoTask(resultCallback);
					metadataTask = fileTask;
					fileTask.execute(new String[]{audioItem.uri});
				}

				break;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again once the delayed ad load fires, as onCreate did.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running lookup and drops the service reference before the activity goes away.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Polls the service once a second while it plays; it stops rescheduling itself as soon as
	 * isPlaying turns false and does nothing once onStop has nulled seekBar.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();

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
					seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean playbackAndPlaylistMatch = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
            if (playbackAndPlaylistMatch) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
            if (playbackAndPlaylistMatch) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
	}

	// Brings the cache states of the playlist entries in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute: doInBackground dereferences it without a check and reads the
		 * activity's fields from the worker thread.
		 */
		Audio545218 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean result = false;

			if (activity.currentPlaylist != null && activity.cacheService != null)
			{
				boolean isWifi = DeviceStatus.isStorageMounted();
				boolean isNetwork = DeviceStatus.isNetworkAvailable();
				boolean playlistIsCurrent;
				AudioItem currentItem = null;

				if (activity.audioService != null)
				{
					playlistIsCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = activity.currentPlaylist.size();
					boolean changed = false;

					// The loop stops early once the task is cancelled.
					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.currentPlaylist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									boolean isCached = false;

									// The files are checked on disk only while storage is mounted.
									// Without it an entry flagged as downloaded counts as not
									// cached and is marked so.
									if (isWifi) isCached = activity.isCached(cacheItem.fileName);

									if (!isCached)
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = false;

									// A downloaded entry is confirmed as cached only with storage
									// mounted when its file exists. In every other case it is reset
									// to NONE.
									if (isWifi) {
										isCached = activity.isCached(cacheItem.fileName);

										if (isCached) activity.cacheService.setDownloaded(uri, true);
										else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

									changed = true;
								}

								// Queued items are restarted when a network is available; PLAYING
								// or STREAMING marks on anything but the service's current track
								// of this playlist become STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;

								if (isNetwork && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Requeue queued downloadable items

									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.startDownload(audioItem.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									if (!playlistIsCurrent || !isCurrent)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
							}

							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the live player state.
							if (playlistIsCurrent && isCurrent)
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
						}
					}

					result = changed;
				}
				else
				{
					// Without a service only the downloaded flags are reconciled; a downloaded
					// entry whose file exists is skipped with continue, leaving changed untouched.
					int length = activity.currentPlaylist.size();
					boolean changed = false;

					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.currentPlaylist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									boolean isCached = false;

									if (isWifi) isCached = activity.isCached(cacheItem.fileName);

									if (!isCached) activity.cacheService.setDownloaded(uri, false);
									else continue;

									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = false;

									if (isWifi) {
										isCached = activity.isCached(cacheItem.fileName);

										if (isCached) activity.cacheService.setDownloaded(uri, true);
										else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}

					result = changed;
				}
			}
			else if (activity.currentPlaylist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// The Boolean tells onPostExecute whether any cache state was changed.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * Runs on the main thread; the list is redrawn only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed)
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
		}
	}
}
