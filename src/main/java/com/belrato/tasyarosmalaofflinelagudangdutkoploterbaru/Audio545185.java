/*
 * Runs one audio player screen: a list of tracks with transport controls, shuffle and repeat
 * buttons, and a context menu per track. The screen builds or loads its playlist and hands it to a
 * bound AudioService for playback. It binds to AudioCacheService for downloads, and it talks to
 * the playlist manager service through start intents and local broadcasts, so the load, expand and
 * save results arrive later in PlaylistManagerReceiver. currentPlaylist and audioService are
 * shared by nearly every method, and most actions check both for null before using them. Binding
 * and receiver registration happen in onStart and are undone in onStop. Shuffle and repeat modes
 * persist in shared preferences. Setting a ringtone, notification or alarm sound first passes the
 * write-settings and storage permission checks.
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

/**
 * Acts as its own click listener and as the track adapter's row click and context menu listener;
 * refreshList passes this activity in both listener slots when it creates the adapter.
 */
public class Audio545185 extends
		   AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
	{
	/**
	 * Dialog ids for showDialog. Showing DIALOG_GET_TRACK_INFO starts the metadata task in
	 * onPrepareDialog, and the task's result then opens DIALOG_SHOW_TRACK_INFO through
	 * showTrackInfo.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Context menu groups; the first three also serve as permission request codes
	private static final int MENU_GROUP_FOR_RINGTONE = 1;
	private static final int MENU_GROUP_FOR_NOTIFICATION = 2;
	private static final int MENU_GROUP_FOR_ALARM = 3;
	/**
	 * Groups from here on have no permission role; they only select the action in
	 * onContextItemSelected.
	 */
	private static final int MENU_GROUP_FOR_SHARE = 4;
	private static final int MENU_GROUP_FOR_TRACK_INFO = 6;
	/**
	 * onCreateTrackMenu adds only the info, ringtone, notification, alarm and share entries; the
	 * groups below are handled in onContextItemSelected when an item with one of them is selected.
	 */
	private static final int MENU_GROUP_FOR_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_FOR_DOWNLOAD_TO_CACHE = 12;
	private static final int MENU_GROUP_FOR_CANCEL_CACHING = 13;
	private static final int MENU_GROUP_FOR_PLAY_NOW = 14;
	private static final int MENU_GROUP_FOR_PLAY = 15;
	private static final int MENU_GROUP_FOR_PLAYER_PAUSE = 16;
	private static final int MENU_GROUP_FOR_PLAYER_STOP = 17;
	private static final int MENU_GROUP_FOR_ENQUEUE = 18;
	private static final int MENU_GROUP_FOR_DELETE_FROM_CACHE = 19;

	/**
	 * Extra carrying the row index that goes with the play action to the audio service, both from
	 * playTrack and from the play button.
	 */
	public static final String EXTRA_TRACK_INDEX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX";

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether any parent class from the
	 * resource array resolves, and the theme argument plays no part in that answer.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set only when onToolbarSwatchReady receives a real colour, i.e. anything but -1.
	 */
	private int toolbarColor;
	/**
	 * The text last passed to setTrackTitle, kept even when the view is missing. Other code
	 * compares it with the no_track string to decide whether a title may be replaced, and it
	 * survives recreation through the saved state.
	 */
	private String statusText;
	/**
	 * Taken from the binder when the service connects and cleared only in onDestroy; a disconnect
	 * clears just serviceBound, so callers still guard against null rather than relying on the
	 * flag.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Download and delete actions then fall back to start
	 * intents sent to AudioCacheService, while cancel and position reset need the bound service.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
	 */
	private PlaylistCacheTask cacheTask;
	// View for showing track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; read from the live scroll view in
	 * onSaveInstanceState and applied again in refreshTrackInfoViews after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status built by showTrackInfo; it stays empty when no stream metadata came
	 * back, and the dialog then hides that section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track item for which we're getting info
	AudioItem pendingItem;
	// Async task for getting track info
	MetadataTask metadataTask;
	/**
	 * Compared with a live stream's uri in differsFromLast and carried across recreation in the
	 * saved state.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides between
	 * loading through the manager and building the playlist directly from resources, and it gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed by
	 * whichever of refreshList and onServiceConnected first sees both a playlist and a service.
	 */
	private boolean autoStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view serves as the busy indicator; null before the menu
	 * is built or when the refresh entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that an animation was asked for before refreshItem existed; onCreateOptionsMenu
	 * starts it once the item is there, and it is saved with the instance state.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; only expandable playlists set it.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. After adoption it can be the very object the service plays, so
	 * changes made through either reference show in both.
	 */
	private Playlist currentPlaylist;
	private CacheHandle cacheHandle;
	/**
	 * The view fields below are looked up lazily on first use; onStop nulls trackTitleView and
	 * seekBar so they are fetched again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource id of the app label, -1 until onCreate fills it. A value of 0 means the
	 * label is no resource, and AppInfo.getAppName then loads the label text instead.
	 */
	int appId = -1;
	/**
	 * Menu group and row of a sound request waiting on a permission or settings screen, -1 when
	 * none. pendingType doubles as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast is reused so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Defaults are white with an alpha of 0xdf; applyToolbarTheme overwrites both from the toolbar
	 * theme when one is set.
	 */
	private int activeColor = 0xdfffffff;
	private int idleColor = 0xdfffffff;
	/**
	 * Together these keep onStart from binding twice while a connection is in progress; onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches, all true here; each one gates both adding and handling its context menu
	 * entry.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blink tick so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread constructing the activity, so runnables posted from
	 * metadata callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track requested through the AutoPlayTrack extra, read only on a fresh start; it is played at
	 * most once and reset to -1 when handled, even if the service was busy.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			// The binder is expected to be a ServiceBinder holding the service; audioService may
			// still come out null, which the steps below check.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Controls are brought up to date first, before the playlist sync below can change
			// which list the service holds.
			updateUi();

			// A paused service on this screen's playlist shows the blinking time right away.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				{
				startBlink();
				}

			if (currentPlaylist != null && audioService != null)
				{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
					{
					// When the service already holds this same playlist, the screen switches to
					// the service's instance so selection and player state are shared, and the
					// adapter is pointed at it.
					if (currentPlaylist.isSamePlaylist(serviceList))
						{
						currentPlaylist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
						if (trackAdapter != null) trackAdapter.setPlaylist(serviceList);
						}
					}
				else
					{
					// A service with no playlist, or an empty one, simply takes the screen's list.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					}
				// Auto play may take over only when the service is idle, or paused on some other
				// playlist. For example, a service paused on this very playlist keeps its position
				// and is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track outranks autoStart. Both flags are cleared even when
				// canAutoPlay is false, so a later reconnect does not trigger playback again.
				if (autoPlayTrack >= 0)
					{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
					}
				else if (autoStart)
					{
					if (canAutoPlay) playTrack(0);
					autoStart = false;
					}
				}

			// Indicators are drawn from the saved preferences, not from the service.
			updateIndicators();
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
			{
			// The cache indexes are loaded right after binding so that hasItem and getItem answer
			// from the saved state.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setSharedCacheFile("audio_cache.dat");
			cacheService.setCacheFile("Audio545185_cache.dat");
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			cacheBound = false;
			// The handle belonged to the lost connection, so it is dropped with it.
			cacheHandle = null;
			}
		};

	/**
	 * Each tick toggles the visibility of the current time; startBlink runs it while this screen's
	 * playlist is paused, and stopBlink leaves the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
		@Override
		public void run()
			{
			// The time view is looked up lazily, so ticks before the first lookup do nothing.
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Pushes the service's position into the seek bar and time label once a second.
	 */
	private Runnable progressRunnable = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService != null && seekBar != null)
				{
				int currentPosition = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when no position is known; the bar is then set to -1
				// and the label shows zero.
				if (currentPosition != -1)
					{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
					}
				else
					{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
					}

				// The chain reschedules itself only while playing. A STATE_CHANGED broadcast to
				// Playing calls updateUi, which posts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		};

	/**
	 * Builds the share text for one item. For example, title "Song", no album, artist "A" and year
	 * "2001" give "Song (A, 2001)", and a remote item then gets " " and its uri appended. An item
	 * without a title is described by its uri alone. The result is wrapped in the listening_to
	 * string.
	 */
	private String describe(AudioItem item)
		{
		String desc = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				desc = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean validAlbum = album != null && album.length() > 0;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist or year is
				// present, and it lists them in that order separated by commas.
				if (validAlbum || validArtist || validYear)
					{
					desc += " (";
					if (validAlbum)
						{
						desc += album;
						if (validArtist)
							{
							desc += ", " + artist;
							if (validYear) desc += ", " + year;
							}
						else if (validYear)
							{
							desc += ", " + year;
							}
						}
					else if (validArtist)
						{
						desc += artist;
						if (validYear) desc += ", " + year;
						}
					else if (validYear)
						{
						desc += year;
						}
					desc += ")";
					}
				// Remote items get their address appended so whoever receives the share can open
				// the track.
				if (item.isRemote())
					{
					if (desc.length() > 0) desc += " ";
					desc += item.uri;
					}
				}
			else
				{
				// Without a title, album, artist and year are ignored even when set.
				if (item.uri != null && item.uri.length() > 0)
					{
					desc = item.uri;
					}
				}
			}

		return getString(R.string.listening_to, desc);
		}

	/**
	 * Carries out a ringtone, notification or alarm request once external storage may be written.
	 * Without the permission the request is parked in pendingType and pendingPosition and finished
	 * by onRequestPermissionsResult.
	 */
	private void requestSetAudio(final int type,
								 final int position)
		{
		this.pendingType = type;
		this.pendingPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
															   Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// When the platform says a rationale is due, the user confirms first; only the
			// positive button goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
								  new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog,
										int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending menu group, 1 to 3, which
								// onRequestPermissionsResult maps back to the sound type.
								ActivityCompat.requestPermissions(Audio545185.this,
																  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																  pendingType);
								break;

							// Negative falls through to default, so declining or any other button
							// drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:

							default:
								pendingType = -1;
								pendingPosition = -1;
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
						pendingPosition = -1;
						}
					});
				return;
				}
			// No rationale needed: ask straight away, again with the menu group as request code.
			ActivityCompat.requestPermissions(this,
											  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											  type);
			return;
			}

		// Permission is already held; the group picks the RingtoneManager type. Other groups do
		// nothing.
		switch (type)
			{
			case MENU_GROUP_FOR_RINGTONE:
				applyAudio(position,
						   RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_FOR_NOTIFICATION:
				applyAudio(position,
						   RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_FOR_ALARM:
				applyAudio(position,
						   RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

		// Cleared after a direct apply. On the permission paths above, the values stay set until
		// the result arrives.
		pendingType = -1;
		pendingPosition = -1;
		}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than
	 * maxAgeMillisecs, e.g. 86400000 for one day. The outcome arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
		{
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio545185_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
						"Audio545185_playlist.json");
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillisecs);
		startService(intent);
		}

	/**
	 * Ends a track info request and shows its result. The request fields are cleared at once,
	 * while removing the progress dialog and filling the info fields runs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item,
							   final TrackMetadata metadata)
		{
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				public void run()
					{
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast = "";

					// TrackMetadata.empty() is compared by identity; asset tracks and repeated
					// live stream requests pass it, so their dialog shows only the title and
					// description.
					if (metadata != null && metadata != TrackMetadata.empty())
						{
						String crlf = System.getProperty("line.separator");
						// A stream title goes under the item title after a blank line, e.g.
						// "Radio", blank line, "Some song".
						if (metadata.getStreamTitle().length() > 0)
							{
							trackInfoTitle = item.title + crlf + crlf + metadata.getStreamTitle();
							}
						else
							{
							trackInfoTitle = item.title;
							}

						// A non-zero status reads as online; the following lines list current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
										crlf +
										getString(R.string.metadata_current_listeners,
												  metadata.currentListeners,
												  metadata.uniqueListeners) +
										crlf +
										getString(R.string.metadata_peak_listeners,
												  metadata.peakListeners) +
										crlf +
										getString(R.string.metadata_max_listeners,
												  metadata.maxListeners) +
										crlf +
										getString(R.string.metadata_bitrate,
												  metadata.bitrate);
						}
					else
						{
						trackInfoTitle = item.title;
						}

					trackInfoShoutcast = shoutcast;
					// These fields are blanked so refreshTrackInfoViews hides the artist, album
					// and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The views themselves are filled by onPrepareDialog through
					// refreshTrackInfoViews.
					showDialog(DIALOG_SHOW_TRACK_INFO);

					differsFromLast(item.uri);
					}
				});
			}
		}

	/**
	 * Ends the request, as showTrackInfo does, for a listener that fills the dialog itself.
	 */
	void hideTrackProgress()
		{
		metadataTask = null;
		pendingItem = null;
		}

	/**
	 * Only the scroll offset is reset; the text fields keep their values until the next result.
	 */
	void resetTrackInfo()
		{
		trackInfoScrollY = 0;
		}

	/**
	 * Tints the shuffle button: SHUFFLE gets the active colour and SEQUENTIAL the idle one. Any
	 * other value resets the icon and tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleModeIn)
		{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			{
			int color = idleColor;

			switch (shuffleModeIn)
				{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(idleColor,PorterDuff.Mode.SRC_IN);
					return;
				}

			button.setColorFilter(color,PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Applies a shuffle mode to both this screen's playlist and the service's one, then saves it
	 * as PLAYLIST_MODE by enum name, which getShuffleMode reads back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleModeIn,
							    String message)
		{
		if (currentPlaylist != null)
			{
			currentPlaylist.shuffleMode = shuffleModeIn;
			if (shuffleModeIn == Playlist.ShuffleMode.SHUFFLE)
				{
				currentPlaylist.shuffle();
				}
			}
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleModeIn;
			if (shuffleModeIn == Playlist.ShuffleMode.SHUFFLE)
				{
				// The service list is shuffled only when its order differs from the freshly
				// shuffled screen list. When both references are the same object, hasSameOrder
				// holds and the list is not shuffled twice.
				if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist))
					{
					playlist.shuffle();
					}
				}
			}
		updateShuffleIndicator(shuffleModeIn);

		SharedPreferences sp = getPrefs();
		if (sp != null)
			{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE",
								 shuffleModeIn.name());
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new value.
				editor.commit();
				}
			}

		// Menu callers pass null and stay silent; the indicator button passes a message to toast.
		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * Picks icon and tint for the repeat indicator: ONE_TRACK uses the repeat-one icon, while
	 * ALL_TRACKS and ONE_TRACK get the active colour and OFF the idle one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatModeIn)
		{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			{
			int color = idleColor;

			switch (repeatModeIn)
				{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this,
																R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(idleColor,PorterDuff.Mode.SRC_IN);
					return;
				}

			view.setColorFilter(color,PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Applies a repeat mode to the service and to this screen's playlist, redraws the indicator
	 * and saves it as REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatModeIn,
							   String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(repeatModeIn);
			}
		if (currentPlaylist != null)
			{
			currentPlaylist.repeatMode = repeatModeIn;
			}

		updateRepeatIndicator(repeatModeIn);
		SharedPreferences sp = getPrefs();
		if (sp != null)
			{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE",
								 repeatModeIn.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * Shows a confirmation with one click listener and one cancel listener. Callers switch on the
	 * button pressed and clear the pending request on anything but the positive button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
		{
		new android.support.v7.app.AlertDialog.Builder(this)
		.b(message)
		.a(listener)
		.b(listener)
		.a(cancelListener)
		.b()
		.show();
		}

	/**
	 * The pause button shows only when the service plays this screen's playlist; e.g. while the
	 * service plays another list, this screen shows play even though audio is running.
	 */
	private void updatePlayPause(boolean isPlaying)
		{
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			{
			if (playing)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (playing)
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
	 * False without a bound cache service or a file name; otherwise the cache service resolves the
	 * name to a path that is checked on disk.
	 */
	private boolean cachedFileExists(String fileName)
		{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
		}

	/**
	 * False for a null uri and for one equal to lastHtml; onPrepareDialog then skips the network
	 * fetch for a live stream.
	 */
	private boolean differsFromLast(String html)
		{
		return html != null && !html.equals(lastHtml);
		}

	/**
	 * Sends the user to the system screen that grants this app permission to modify system
	 * settings. The result lands in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which
	 * resumes the parked request.
	 */
	private void requestWriteSettings(final int type,
									  final int position)
		{
		this.pendingType = type;
		this.pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
						  new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog,
								int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
						startActivityForResult(intent,
											   WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:

					default:
						pendingType = -1;
						pendingPosition = -1;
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
				pendingPosition = -1;
				}
			});
		}

	// Takes over a freshly loaded playlist, keeping the service's current track selected
	private void adoptPlaylist(Playlist playlist)
		{
		// Nothing happens without a service or a playlist.
		if (audioService != null && playlist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.checkState();
				// The selection is worked out only when the service's list differs in content from
				// the screen's current one.
				if (!servicePlaylist.contentEquals((Object)currentPlaylist))
					{
					// The service is on some other playlist: leave it alone and do not hand it the
					// new list.
					if (!servicePlaylist.isSamePlaylist(playlist))
						{
						return;
						}
					int index = servicePlaylist.getCurrentIndex();
					// Keeps the index when it still points at the item the service is playing;
					// otherwise searches the new list by item, then by uri. For example, a track
					// at index 2 of the old list that sits at index 3 after reloading is found by
					// indexOf and selected as 3.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
							{
							index = playlist.indexOf(current);
							if (index == -1)
								{
								index = playlist.indexOfUri(current.uri);
								}
							}
						else
							{
							index = -1;
							}
						}
					if (playlist.isValidIndex(index))
						{
						playlist.setCurrentIndex(index);
						}
					}
				// Copying the service's state lets the list show the playing or paused row
				// correctly.
				playlist.playerState = audioService.getState();
				}
			// Reached whenever the service is not on a different playlist, including when it has
			// none yet.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			}
		}

	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			// Created once with empty text; later calls only swap the text, so a fast series of
			// messages shows the newest.
			if (toast == null) toast = Toast.makeText(this,
													  "",
													  Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/**
	 * Colours the player controls. A backColor of -1 means the primary colour of the toolbar_theme
	 * attribute is used; both calls in this screen pass -1, because the base class reports the
	 * text colour as -1.
	 */
	private void applyToolbarTheme(int backColor)
		{
		if (backColor == -1)
			{
			int themeId = ThemeUtils.getAttrResourceId(this,
														 R.attr.toolbar_theme);
			// With no toolbar theme and no colour passed in, activeColor keeps its previous value.
			if (themeId != 0)
				{
				backColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this,
																				themeId));
				activeColor = backColor;
				}
			}
		else
			{
			activeColor = backColor;
			}

		// idleColor starts equal to activeColor and is replaced by the theme's inactive variant
		// when a toolbar theme exists.
		idleColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this,
													 R.attr.toolbar_theme);
		if (themeId != 0)
			{
			idleColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this,
																			  themeId),
													activeColor);
			}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			{
			view.setColorFilter(activeColor,
								PorterDuff.Mode.SRC_IN);
			}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			{
			view.setColorFilter(activeColor,
								PorterDuff.Mode.SRC_IN);
			}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			{
			textView.setTextColor(activeColor);
			}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			{
			textView.setTextColor(activeColor);
			}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			{
			view.setColorFilter(activeColor,
								PorterDuff.Mode.SRC_IN);
			}

		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			{
			view.setColorFilter(activeColor,
								PorterDuff.Mode.SRC_IN);
			}

		// Shuffle and repeat start idle here; updateIndicators later switches them to the active
		// colour to match the saved modes.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			{
			view.setColorFilter(idleColor,
								PorterDuff.Mode.SRC_IN);
			}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			{
			view.setColorFilter(idleColor,
								PorterDuff.Mode.SRC_IN);
			}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			{
			textView.setTextColor(activeColor);
			}
		}

	/**
	 * Hands one track to SetRingtoneService as the given sound type after checking, in order:
	 * storage mounted, a playlist, a valid row, not a live stream, and telephony for ringtones.
	 * Each failed check shows its own toast; the service's outcome comes back as a broadcast.
	 */
	private void applyAudio(int position, int type)
		{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			if (currentPlaylist != null)
				{
				AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
				if (item != null)
					{
					if (!item.type.isLiveStream())
						{
						// Notification and alarm sounds are allowed on devices without telephony;
						// only a ringtone needs a phone.
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE)
							{
							Intent intent = new Intent(this,
													   SetRingtoneService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM",
											item);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER",
											currentPlaylist.folder);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE",
											type);
							startService(intent);
							}
						else
							{
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG)
							.show();
							}
						}
					else
						{
						// typeName throws for unknown types, but the callers here pass only the
						// three RingtoneManager types it knows.
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 typeName(type)),
									   Toast.LENGTH_LONG)
						.show();
						}
					}
				else
					{
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG)
					.show();
					}
				}
			else
				{
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG)
				.show();
				}
			}
		else
			{
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 typeName(type)),
						   Toast.LENGTH_LONG)
			.show();
			}
		}

	private void setTotalTime(String time)
		{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			{
			totalTimeView.setText(time);
			}
		}

	/**
	 * Selects the row in this screen's playlist, gives the service that playlist and starts it
	 * with the play action and the index. With no adapter item or no service, only the selection
	 * changes.
	 */
	private void playTrack(int trackIndex)
		{
		if (currentPlaylist != null)
			{
			currentPlaylist.setCurrentIndex(trackIndex);
			}

		TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem track = trackAdapter != null ? (AudioItem)trackAdapter.getItem(trackIndex) : null;
		if (track != null && audioService != null)
			{
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
											  null,
											  this,
											  audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX,
								   trackIndex);
			startService(serviceIntent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then runs updateUi instead of this call.
			if (!serviceBound)
				{
				serviceBinding = true;
				bindService(serviceIntent,
							serviceConnection,
							BIND_AUTO_CREATE);
				return;
				}
			updateUi();
			}
		}

	private void setCurrentTime(String time)
		{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			{
			currentTimeView.setText(time);
			}
		}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
		{
		return "Audio".toLowerCase() + "_event";
		}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type)
		{
		int strId;
		switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		return getString(strId);
		}

	private void setTrackTitle(String title)
		{
		// Stored before the view lookup so the text is saved and restored even while the view is
		// missing.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			{
			trackTitleView.setText(title);
			}
		}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; PLAYLIST_EXPANDED or ERROR later stops the refresh animation started here.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio545185_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio545185/playlist_986426_855081_545185";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The descriptor with name, modes and owner goes through the manager's static slot, not
		// the intent; only the resource ids and options travel as extras.
		Audio545185_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio545185_track_files);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio545185_track_titles);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio545185_track_descriptions);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio545185_track_types);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
						"Audio545185_playlist.json");
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		startRefreshAnimation();
		}

	/**
	 * Shows currentPlaylist in the list, restores the saved scroll row and may start auto play
	 * under the same rules as onServiceConnected.
	 */
	private void refreshList()
		{
		if (recyclerView == null)
			{
			return;
			}
		if (recyclerView.getAdapter() == null)
			{
			// The first call creates the adapter; later calls only swap its playlist so the view
			// keeps its scroll state.
			recyclerView.setAdapter(new TrackListAdapter(this,
														 this,
														 this,
														 currentPlaylist,
														 R.layout.audio_list_row_audio545185));
			}
		else
			{
			TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (trackAdapter != null) trackAdapter.setPlaylist(currentPlaylist);
			}

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
			{
			// listIndex is written by saveScrollState; 0 is the top row.
			int index = sp.getInt("listIndex",
								  0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
			}

		if (currentPlaylist != null && audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
					playTrack(autoPlayTrack);
					}
				autoPlayTrack = -1;
				}
			else
				{
				// Without autoStart this returns before clearing anything, so a pending auto play
				// stays untouched.
				if (!autoStart)
					{
					return;
					}
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
					playTrack(0);
					}
				}
			// autoStart is consumed only when both a playlist and a service are present; otherwise
			// onServiceConnected gets its chance later.
			autoStart = false;
			}
		}

	private SharedPreferences getPrefs()
		{
		// Shuffle and repeat live in this named file, apart from getPreferences(MODE_PRIVATE),
		// which holds scroll position, player state and current track.
		return getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity",
									MODE_PRIVATE);
		}

	/**
	 * Reads the saved repeat mode, OFF when none was stored. valueOf throws on a name that is no
	 * constant, and the fallbacks to playlist, service and OFF are reached only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sp = getPrefs();
		if (sp != null)
			{
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
																  Playlist.RepeatMode.OFF.name()));
			}

		if (repeatMode == null)
			{
			if (currentPlaylist != null)
				{
				return currentPlaylist.repeatMode;
				}
			if (audioService != null)
				{
				return audioService.getRepeatMode();
				}
			repeatMode = Playlist.RepeatMode.OFF;
			}

		return repeatMode;
		}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sp = getPrefs();
		if (sp != null)
			{
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
																	Playlist.ShuffleMode.SEQUENTIAL.name()));
			}

		if (shuffleMode == null)
			{
			if (currentPlaylist != null)
				{
				return currentPlaylist.shuffleMode;
				}
			if (audioService != null)
				{
				return audioService.getShuffleMode();
				}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return shuffleMode;
		}

	/**
	 * Saves the first fully visible row (0 when none is fully visible, where the layout manager
	 * reports -1), plus the playlist's player state and current index.
	 */
	private void saveScrollState()
		{
		if (layoutManager != null)
			{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
				{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
					{
					editor.putInt("listIndex",
								  position);
					if (currentPlaylist != null)
						{
						editor.putString("playerState",
										 currentPlaylist.playerState.name());
						editor.putInt("currentTrack",
									  currentPlaylist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}

	/**
	 * @return true if the audio service is playing this activity's playlist
	 */
	private boolean isPlayingPlaylist()
		{
		// Relies on isSamePlaylist to decide that the service's list is this screen's list, even
		// when it is a different object.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
		}

	/**
	 * Before Android 6.0, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			return Settings.System.canWrite(this);
			}
		return true;
		}

	/**
	 * A missing telephony service counts as capable; only an explicit PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean isPhoneCapable()
		{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	private void startRefreshAnimation()
		{
		boolean pending;
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
			}
		else
			{
			// The refresh action is not ready yet; start once the menu is created
			pending = true;
			}
		progressPending = pending;
		}

	/**
	 * Shows the start of a track: progress 0 and "0:00".
	 */
	private void resetProgress()
		{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			seekBar.setProgress(0);
			}
		setCurrentTime("0:00");
		}

	private void stopRefreshAnimation()
		{
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
		progressPending = false;
		}

	/**
	 * Rebuilds all player controls from the service. The seek bar is looked up on every call, and
	 * nothing happens when the layout has none.
	 */
	private void updateUi()
		{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			// Service absent or busy with another playlist: controls are reset, the title shows
			// no_track and the blink stops.
			if (audioService == null || !isPlayingPlaylist())
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// The list is redrawn so rows drop any playing or paused marks.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				}
			else
				{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
					{
					// The bar's maximum and the progress share the units returned by getDuration
					// and getCurrentPosition.
					int maxSeconds = audioService.getDuration();
					seekBar.setMax(maxSeconds);

					// The title is replaced only when none is shown yet or it still reads
					// no_track, so a newer stream title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track)))
						{
						setTrackTitle(audioService.getNowPlayingText());
						}

					int seconds = audioService.getCurrentPosition();
					if (seconds != -1)
						{
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
						}
					else
						{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						}

					// Duration is read again for the label; -1 means unknown and shows "0:00".
					maxSeconds = audioService.getDuration();
					if (maxSeconds != -1)
						{
						setTotalTime(TimeFormatter.format(maxSeconds));
						}
					else
						{
						setTotalTime("0:00");
						}
					// Starts the once-a-second progress updates only while audio is playing.
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				else
					{
					seekBar.setProgress(0);
					}
				// A user drag seeks only when the service plays this playlist, but the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
						if (fromUser)
							{
							if (audioService != null)
								{
								if (isPlayingPlaylist())
									{
									audioService.seekTo(progress);
									}
								setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				updatePlayPause(audioService.isPlaying());
				}
			}
		}

	/**
	 * Saves currentPlaylist to the playlist file through the manager; the list travels through the
	 * manager's static slot like in expandPlaylist.
	 */
	private void savePlaylist()
		{
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio545185_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME",
						"Audio545185_playlist.json");
		Audio545185_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
		}

	private void startBlink()
		{
		if (blinkTimer != null)
			{
			blinkTimer.start();
			}
		}

	/**
	 * Needs the time view so the label can be left visible rather than stuck in the hidden half of
	 * a blink.
	 */
	private void stopBlink()
		{
		if (blinkTimer != null && currentTimeView != null)
			{
			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	private void updateIndicators()
		{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		}

	/**
	 * A negative index, such as a position the adapter no longer holds, is ignored.
	 */
	@Override
	public final void onTrackClick(int index)
		{
		if (index < 0) return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		}

	/**
	 * Builds the per-row context menu. Each item's id carries the row index and its group carries
	 * the action, and onContextItemSelected reads both. The ringtone entry appears only on devices
	 * with telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu,
										int index)
		{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index))
			{
			AudioItem item = currentPlaylist.getItem(index);

			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_FOR_TRACK_INFO,
						 index,
						 0,
						 R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			if (ringtoneEnabled && isPhoneCapable())
				{
				menu.add(MENU_GROUP_FOR_RINGTONE,
						 index,
						 0,
						 R.string.audio_context_menu_ringtone);
				}

			if (notificationEnabled)
				{
				menu.add(MENU_GROUP_FOR_NOTIFICATION,
						 index,
						 0,
						 R.string.audio_context_menu_notification_sound);
				}

			if (alarmEnabled)
				{
				menu.add(MENU_GROUP_FOR_ALARM,
						 index,
						 0,
						 R.string.audio_context_menu_alarm_sound);
				}
			if (shareEnabled)
				{
				menu.add(MENU_GROUP_FOR_SHARE,
						 index,
						 0,
						 R.string.audio_context_menu_share);
				}
			}
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio545185_activity_title);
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

	/**
	 * Up navigation targets come from this string array; the base class picks the first one that
	 * resolves.
	 */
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
	 * True when one of those parent classes resolves, which turns on the Up arrow.
	 */
	@Override
	protected boolean isParentReachable()
		{
		return activityHelper.isReachable(this,
										  "material");
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	/**
	 * Handles the return from the write-settings screen. If writing is now allowed and a request
	 * is parked, requestSetAudio resumes it, which may still ask for storage permission; otherwise
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
		{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
			{
			if (canWriteSettings())
				{
				if (pendingType != -1 && pendingPosition != -1)
					{
					requestSetAudio(pendingType,
									pendingPosition);
					}
				}
			else
				{
				pendingType = -1;
				pendingPosition = -1;
				}
			}

		// Other request codes, and this one too, are passed on to the base class.
		super.onActivityResult(requestCode,
							   resultCode,
							   data);
		}

	@Override
	public void onBackPressed()
		{
	    super.onBackPressed();
		}

	/**
	 * Transport and indicator buttons of the control bar.
	 */
	@Override
	public void onClick(View view)
		{
		if (view == null)
			{
			return;
			}
		int id = view.getId();
		if (id == R.id.play)
			{
			if (audioService != null)
				{
				// Play always hands the service this screen's playlist and resumes from its
				// current row, or row 0 without a playlist.
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
												  null,
												  this,
												  audioService.getClass());
				serviceIntent.putExtra(EXTRA_TRACK_INDEX,
									   currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
									   0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
				}
			}
		else if (id == R.id.pause)
			{
			if (audioService != null)
				{
				startService(new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass()));
				}
			}
		else if (id == R.id.stop)
			{
			if (audioService != null)
				{
				startService(new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass()));
				}
			}
		else if (id == R.id.prev)
			{
			// With the service on another playlist, previous and next only move this screen's
			// selection and redraw the list.
			if (isPlayingPlaylist())
				{
				startService(new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass()));
				}
			else if (currentPlaylist != null)
				{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				}
			else
				{
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG)
				.show();
				}
			}
		else if (id == R.id.next)
			{
			if (isPlayingPlaylist())
				{
				startService(new Intent(audioService.getNextAction(),
										null,
										this,
										audioService.getClass()));
				}
			else if (currentPlaylist != null)
				{
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				}
			else
				{
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG)
				.show();
				}
			}
		else if (id == R.id.indicator_shuffle)
			{
			// The button toggles between the two shuffle modes using the saved value.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							   getString(R.string.audio_shuffle_is_on));
				}
			else
				{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
				}
			}
		else if (id == R.id.indicator_repeat)
			{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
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
					setRepeatMode(Playlist.RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}

	/**
	 * Dispatches a context menu choice. For example, "Alarm" on row 4 arrives as group 3 and id 4,
	 * and becomes requestSetAudio(3, 4) when settings may be written, or requestWriteSettings(3,
	 * 4) first when not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
		{
		int index = menuItem.getItemId();
		// Items not made by onCreateTrackMenu carry id -1 and go to the base class.
		if (index == -1)
			{
			return super.onContextItemSelected(menuItem);
			}

		switch (menuItem.getGroupId())
			{
			case MENU_GROUP_FOR_TRACK_INFO:
				if (currentPlaylist != null)
					{
					AudioItem item = currentPlaylist.getItem(index);
					if (item != null)
						{
						item.type.isLiveStream();
						// onPrepareDialog picks up pendingItem to start the matching metadata
						// task.
						this.pendingItem = item;
						showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				break;

			case MENU_GROUP_FOR_RINGTONE:
				if (ringtoneEnabled)
					{
					if (canWriteSettings())
						{
						requestSetAudio(MENU_GROUP_FOR_RINGTONE,
										index);
						}
					else
						{
						requestWriteSettings(MENU_GROUP_FOR_RINGTONE,
											 index);
						}
					}
				break;

			case MENU_GROUP_FOR_NOTIFICATION:
				if (notificationEnabled)
					{
					if (canWriteSettings())
						{
						requestSetAudio(MENU_GROUP_FOR_NOTIFICATION,
										index);
						}
					else
						{
						requestWriteSettings(MENU_GROUP_FOR_NOTIFICATION,
											 index);
						}
					}
				break;

			case MENU_GROUP_FOR_ALARM:
				if (alarmEnabled)
					{
					if (canWriteSettings())
						{
						requestSetAudio(MENU_GROUP_FOR_ALARM,
										index);
						}
					else
						{
						requestWriteSettings(MENU_GROUP_FOR_ALARM,
											 index);
						}
					}
				break;

			case MENU_GROUP_FOR_SHARE:
				if (shareEnabled)
					{
					Intent shareIntent = null;

					if (currentPlaylist != null)
						{
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null)
							{
							String message = describe(item);
							// Falls back to a message naming the app when describe returns
							// nothing.
							if (message.length() == 0) message = getString(R.string.listening_to,
																		   AppInfo.getAppName(this, appId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
												 message);
							}
						else
							{
							Toast.makeText(this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG)
							.show();
							}
						}
					else
						{
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG)
						.show();
						}
					if (shareIntent != null)
						{
						startActivity(shareIntent);
						}
					}
				break;

			// Downloads a track and plays it when done. A PendingIntent for the audio service
			// carries the row, playlist id, manager prefix and title, plus a nested PendingIntent
			// that reloads the playlist file first.
			case MENU_GROUP_FOR_DOWNLOAD_AND_PLAY:
				if (currentPlaylist != null)
					{
					AudioItem item = currentPlaylist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
						// Fresh request codes keep these PendingIntents from matching earlier ones
						// for other tracks, since the platform treats intents with equal content
						// and request code as the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String title = item.title;
						Intent playIntent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY",
													   null,
													   this,
													   AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX,
											index);
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
											0);
						if (playlist != null)
							{
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID",
												playlist.id);
							}
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX",
											Audio545185_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							{
							playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE",
												title);
							}
						Intent loadIntent = Audio545185_PlaylistManager.loadIntent(this,
																						 "Audio545185_playlist.json");
						playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null)
							{
							Toast.makeText(this,
										   R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG)
							.show();
							return true;
							}
						// A bound cache service is called directly; otherwise the same download is
						// requested with a start intent to AudioCacheService.
						if (cacheService != null)
							{
							cacheService.download(item.uri,
													   false,
													   true,
													   service);
							}
						else
							{
							Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
											item.uri);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
											true);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT",
											service);
							startService(intent);
							}
						getEventName();
						getActivityTitleForAnalytics();
						}
					}
				break;

			case MENU_GROUP_FOR_DOWNLOAD_TO_CACHE:
				if (currentPlaylist != null)
					{
					AudioItem item = currentPlaylist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
						if (cacheService != null)
							{
							cacheService.startDownload(item.uri);
							}
						else
							{
							Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
											item.uri);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY",
											false);
							startService(intent);
							}
						}
					}
				break;

			case MENU_GROUP_FOR_CANCEL_CACHING:
				// Cancelling needs the bound service; without it the choice is ignored.
				if (currentPlaylist != null && cacheService != null)
					{
					AudioItem item = currentPlaylist.getItem(index);
					if (item != null)
						{
						cacheService.cancelDownload(item.uri);
						}
					}
				break;

			case MENU_GROUP_FOR_PLAY_NOW:
			case MENU_GROUP_FOR_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_FOR_PLAYER_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null && currentPlaylist != null)
					{
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
						{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
														null,
														this,
														audioService.getClass());
						startService(pauseIntent);
						}
					}
				break;

			case MENU_GROUP_FOR_PLAYER_STOP:
				if (audioService != null && currentPlaylist != null)
					{
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
						{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
													   null,
													   this,
													   audioService.getClass());
						startService(stopIntent);
						}
					}
				break;

			case MENU_GROUP_FOR_ENQUEUE:
				if (audioService != null && currentPlaylist != null)
					{
					boolean changed = false;
					// Resetting the position of the playing item first rewinds it to the start.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
						{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							{
							cacheService.setPosition(currentPlaylist.getUri(index),
												 0);
							}
						changed = true;
						}
					else if (cacheService != null)
						{
						cacheService.setPosition(currentPlaylist.getUri(index),
											 0);
						changed = true;
						}
					if (changed)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					}
				break;

			case MENU_GROUP_FOR_DELETE_FROM_CACHE:
				if (currentPlaylist != null)
					{
					AudioItem item = currentPlaylist.getItem(index);
					if (item != null)
						{
						if (cacheService != null)
							{
							cacheService.deleteDownload(item.uri);
							}
						else
							{
							Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI",
											item.uri);
							startService(intent);
							}
						}
					}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
		return true;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// The base class has already set the layout and configured the action bar when this
		// returns.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545185_activity_title);

		// Inflates the control bar into its placeholder. NO_ID keeps the id the inflated layout
		// declares instead of giving it a new one.
		ViewStub controlsRoot = (ViewStub)findViewById(R.id.music_controls);
		if (controlsRoot != null)
			{
			controlsRoot.setLayoutResource(R.layout.music_controls);
			controlsRoot.setInflatedId(View.NO_ID);
			View inflated = controlsRoot.inflate();
			if (inflated == null) controlsRoot.setVisibility(View.GONE);
			}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain the recycler; later code calls it without null checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) appId = AppInfo.getAppNameResId(this);

		boolean fromNotification = false;
		boolean restoringTrackInfo = false;

		// Restores dialog, status and menu state saved in onSaveInstanceState under the same keys.
		if (savedInstanceState != null)
			{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request in flight at the time of saving counts as restoring track info,
			// so the playlist is not reloaded with the one-day age.
			if (pendingItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
														 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		Intent intent = getIntent();
		if (intent != null)
			{
			// Read only on a fresh start so that a rotation does not replay the track.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			}

		autoStart = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded through it and anything else
		// is built right here from the resource arrays. While the manager is busy, only the menu
		// flags are set and the spinner resumes if it is expanding.
		if (!Audio545185_PlaylistManager.isBusyLoading(this))
			{
			playlistExpandable = Playlist.isExpandable(this,
														   R.array.Audio545185_track_types,
														   R.array.Audio545185_track_files);
			if (playlistExpandable)
				{
				refreshNeeded = true;
				// Reload a playlist older than one day unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
				}
			else
				{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio545185/playlist_986426_855081_545185";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
																				 R.array.Audio545185_track_files,
																				 R.array.Audio545185_track_titles,
																				 R.array.Audio545185_track_descriptions,
																				 R.array.Audio545185_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				refreshList();
				}
			}
		else
			{
			if (savedInstanceState == null)
				{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
																			   R.array.Audio545185_track_types,
																			   R.array.Audio545185_track_files);
				}
			if (Audio545185_PlaylistManager.isExpanding(this))
				{
				startRefreshAnimation();
				}
			}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// First ad load; the base class calls onDelayedAdLoad a few seconds later for a second
		// try.
		AdHelper.loadContentAd(this,
					  (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			lastRotation = display.getRotation();
			}
		applyToolbarTheme(-1);
		}

	/**
	 * Dialogs are built once per id until removeDialog; trackInfoView is inflated here and filled
	 * later by refreshTrackInfoViews.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog,
											int which)
							{
							// Closing the info dialog by button or by cancelling clears the flag
							// so a recreated screen does not reopen it.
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

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// Cancelling the progress dialog stops the running task and removes the
						// dialog so the next request starts fresh.
						if (metadataTask != null)
							{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
			}
		}

	/**
	 * Sets up the options menu: share is pinned to the toolbar when visible; refresh is kept only
	 * when refreshNeeded, and a waiting animation starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu,
							 menu);
		if (shareVisible)
			{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
					{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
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
			if (progressPending)
				{
				startRefreshAnimation();
				}
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}
		return super.onCreateOptionsMenu(menuInflater,
										 menu,
										 false);
		}

	/**
	 * Second chance for the content ad, scheduled by the base class after creation.
	 */
	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
					  (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	/**
	 * Stops any metadata task so its callback does not show dialogs on a finished screen, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy()
		{
		if (metadataTask != null)
			{
			metadataTask.cancel(true);
			metadataTask = null;
			}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
		}

	/**
	 * Handles the options menu; anything not handled here goes to the base class, which does Up
	 * navigation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				Toast.makeText(this,
							   R.string.no_current_track,
							   Toast.LENGTH_LONG)
				.show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll row is saved before the list is rebuilt so refreshList can return to
				// it.
				saveScrollState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat choices apply only when a playlist exists; otherwise they fall through to
				// the base class.
				if (currentPlaylist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  null);
					handled = true;
					break;
					}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF,
								  null);
					handled = true;
					break;
					}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  null);
					handled = true;
					break;
					}
				handled = false;
				break;

			case R.id.share:
				{
				String message = "";
				// Share text prefers the service's now-playing text, then describe of the screen's
				// current row, then a message naming the app.
				if (audioService != null && audioService.hasTrack())
					{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) message = getString(R.string.listening_to,
																																title);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
						{
						if (message.length() > 0) message += " ";
						message += current.uri;
						}
					}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
					{
					message = describe(currentPlaylist.getCurrentItem());
					}
				if (message.length() == 0) message = getString(R.string.listening_to,
															   AppInfo.getAppName(this, appId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
								message);
				startActivity(intent);
				handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							   null);
				// The shuffle choices are applied yet reported as unhandled, so the base class
				// also sees them.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							   null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
					}
				handled = true;
				break;

			default:
				handled = false;
				break;
			}
		if (!handled)
			{
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
			}
		else
			{
			return true;
			}
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		// Scroll row, player state and current track are saved each time the screen leaves the
		// foreground.
		saveScrollState();
		retainingInstance = false;
		}

	/**
	 * Fills the info dialog. Title, artist, album, year, stream status and description are each
	 * shown only when non-empty, and an empty title falls back to track_has_no_title.
	 */
	void refreshTrackInfoViews()
		{
		if (showingTrackInfo && trackInfoView != null)
			{
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				{
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null)
					{
					textView.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null)
					{
					textView.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null)
					{
					textView.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null)
					{
					textView.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						{
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling straight away could be limited by the old content height.
						scrollView.post(new Runnable()
							{
							@Override
							public void run()
								{
								scrollView.scrollTo(0,
													trackInfoScrollY);
								}
							});
						}
					}
				}
			else
				{
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null)
					{
					textView.setVisibility(View.GONE);
					}
				}
			}
		}

	/**
	 * Runs each time a dialog is shown. For the progress dialog it starts the task that matches
	 * the pending item: live streams use StreamInfoTask2, assets AssetInfoTask, and other tracks
	 * StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id,dialog);

		switch (id)
			{
			case DIALOG_SHOW_TRACK_INFO:
				refreshTrackInfoViews();
				break;

			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null)
					{
					if (item.type.isLiveStream())
						{
						// A live stream whose uri equals lastHtml skips the fetch and shows the
						// dialog with empty metadata.
						if (differsFromLast(item.uri))
							{
							this.pendingItem = item;
							StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio545185$16(this, item));
							metadataTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							}
						else
							{
							showTrackInfo(item, TrackMetadata.empty());
							}
						}
					else
						{
						this.pendingItem = item;
						MetadataTask.InfoCallback callback = new Audio545185$17(this, item);

						if (item.isAsset())
							{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
							try
								{
								String path = item.uri;
								// Asset paths are relative to the playlist folder when one is set,
								// e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = currentPlaylist != null ? currentPlaylist.folder : null;
								if (folder != null && !"".equals(folder))
									{
									path = folder + "/" + path;
									}
								// The asset task takes ownership of the descriptor and closes it;
								// openFd throws when the asset is missing or stored compressed.
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
								}
							catch (IOException e)
								{
								// On failure the request is cleared and the callback is posted to
								// the handler instead of running the task.
								e.printStackTrace();
								metadataTask = null;
								this.pendingItem = null;
								if (handler != null)
									{
									handler.post(new Audio545185$18(this, item));
									}
								}
							}
						else
							{
							StreamInfoTask fileTask = new StreamInfoTask(callback);
							metadataTask = fileTask;
							fileTask.execute(new String[] { item.uri });
							}
						}
					}
				else
					{
					if (handler != null)
						{
						handler.post(new Audio545185$19(this));
						}
					}
				break;

			default:
				break;
			}
		}

	/**
	 * Checks the shuffle and repeat entries that match the saved modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
			{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
				{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem selectedItem = submenu.findItem(id);
				if (selectedItem != null)
					{
					selectedItem.setChecked(true);
					}
				}
			}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
			{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
				{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode)
					{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
					}

				MenuItem selectedItem = submenu.findItem(id);
				if (selectedItem != null)
					{
					selectedItem.setChecked(true);
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * Request codes 1 to 3 are the menu groups that requestSetAudio used; a grant applies the
	 * parked row as the matching sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
		{
		switch (requestCode)
			{
			case MENU_GROUP_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					applyAudio(pendingPosition,
							   RingtoneManager.TYPE_RINGTONE);
					}
				break;

			case MENU_GROUP_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					applyAudio(pendingPosition,
							   RingtoneManager.TYPE_NOTIFICATION);
					}
				break;

			case MENU_GROUP_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					applyAudio(pendingPosition,
							   RingtoneManager.TYPE_ALARM);
					}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
												 permissions,
												 grantResults);
				break;
			}

		// The parked request is dropped whatever the result, so a denial needs a new menu choice.
		pendingType = -1;
		pendingPosition = -1;
		}

	@Override
	protected void onRestart()
		{
		super.onRestart();
		// For expandable playlists: a playlist left in the EXPANDED state is expanded again, and a
		// SAVED one is reloaded if older than a day.
		if (playlistExpandable)
			{
			AdHelper.refresh();
			PlaylistStatus status = Audio545185_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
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
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Keys here must match those read back in onCreate. The scroll offset is taken from the live
	 * dialog view so the reader returns to the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo",
																  pendingItem);
		savedInstanceState.putString("LastBad7Html",
									 lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
									  showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
										  trackInfoScrollY);
				}
			}
		savedInstanceState.putString("TrackInfoTitle",
									 trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
									 trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
									 trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
									 trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
									 trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
									 trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
									  progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction",
									  refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
									  playlistExpandable);
		savedInstanceState.putString("StatusText",
									 statusText);
		}

	/**
	 * Binds the audio service with the START action and registers the three local receivers. The
	 * null checks and binding flags keep a repeated onStart from registering or binding twice.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
			{
			serviceBinding = true;
			Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START",
									   null,
									   this,
									   AudioService.class);
			intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE",
							0);
			bindService(intent,
						serviceConnection,
						BIND_AUTO_CREATE);
			}
		if (audioReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				{
				broadcastManager.registerReceiver(audioReceiver,
												  filter);
				}
			}
		if (ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				broadcastManager.registerReceiver(ringtoneReceiver,
												  filter);
				}
			}
		if (playlistReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				{
				broadcastManager.registerReceiver(playlistReceiver,
												  filter);
				}
			}
		// Controls are refreshed now; onServiceConnected refreshes them again once the binding
		// completes.
		updateUi();
		}

	/**
	 * Undoes onStart in reverse: the playlist is saved unless the manager is already saving or
	 * expanding, the cache pass is cancelled, the service unbound, receivers unregistered and
	 * cached views dropped.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();
		if (playlistExpandable && !Audio545185_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylist();
			}
		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}
		if (serviceBinding || serviceBound)
			{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		}

	/**
	 * Receives the toolbar colours from the base class after creation; a real background colour
	 * also paints the control bar.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
										int textColor)
		{
		if (backgroundColor != -1)
			{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				{
				layout.setBackgroundColor(toolbarColor);
				}
			}
		applyToolbarTheme(textColor);
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Called by the base class's onCreate before any view lookup in this screen.
	 */
	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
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
	 * Reacts to the playlist manager's broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			boolean syncService = true;
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// The new list is pushed to the service only when a service exists and either
				// holds no playlist or holds this same one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					{
					syncService = false;
					}
				// The saved modes are read before the list is swapped and then written onto it, so
				// the user's choices override whatever the file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio545185_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
					{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					refreshList();
					updateIndicators();
					// A loaded list is written back at once so the file matches the adopted
					// selection and modes.
					savePlaylist();
					if (syncService)
						{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						}
					updateUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused)
						{
						startBlink();
						}
					}
				return;
				}
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				return;
				}
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					{
					syncService = false;
					}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio545185_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
					{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					refreshList();
					updateIndicators();
					// No save follows an expansion here, because the expand request already asked
					// the manager to save after expanding.
					if (syncService)
						{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						}
					}
				stopRefreshAnimation();
				return;
				}
			if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545185.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusName = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
				if (statusName != null)
					{
					// valueOf throws on a status name it does not know; only ERROR_EXPANDING has
					// an effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
						{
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
	 * Applies audio service broadcasts to the controls. Broadcasts are ignored unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				{
				return;
				}
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action))
				{
				String state = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
				intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or unknown.
				switch (AudioService.PlayerState.valueOf(state))
					{
					case Preparing:
						if (audioService != null)
							{
							setTrackTitle(audioService.getNowPlayingText());
							}
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null)
							{
							seekBar.setProgress(0);
							}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPause(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							setTrackTitle("");
							}
						break;

					case Playing:
						updateUi();
						updatePlayPause(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPause(false);
						startBlink();
						break;

					default:
						break;
					}
				// Every state change redraws the list so the row marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				return;
				}
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int position = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION",
													  0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					}
				return;
				}
			if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A stopped service that already shows a real title
				// gets a blank title instead of the new text.
				if (text != null && text.length() != 0)
					{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
						text = "";
						}
					}
				else
					{
					text = getString(R.string.no_track);
					}
				setTrackTitle(text);
				return;
				}
			if (!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action))
				{
				String message = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
				if (message != null)
					{
					setTrackTitle(message);
					}
				}
			}
		}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and the
	 * player's state, row by row. activity must be set before execute. The loops check isCancelled
	 * at each row so a cancel from onStop ends them early.
	 */
	final class PlaylistCacheTask extends AsyncTask
		{
		Audio545185 activity;

		@Override
		protected final Object doInBackground(Object[] input)
			{
			Playlist playlist = activity.currentPlaylist;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null)
				{
				// wifi holds DeviceStatus.isStorageMounted() and mobile holds
				// DeviceStatus.isNetworkAvailable().
				boolean wifi = DeviceStatus.isStorageMounted();
				boolean mobile = DeviceStatus.isNetworkAvailable();

				if (activity.audioService != null)
					{
					boolean playingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.currentPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
						{
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null)
							{
							String url = item.uri;
							boolean current = item.isSameTrack(playingItem);
							if (activity.cacheService.hasItem(url))
								{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record marked downloaded loses the mark when storage is
								// unavailable or its file is gone.
								if (cacheItem.downloaded)
									{
									if (!(wifi && activity.cachedFileExists(cacheItem.fileName)))
										{
										activity.cacheService.setDownloaded(url, false);
										updated = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (wifi && activity.cachedFileExists(cacheItem.fileName))
										{
										activity.cacheService.setDownloaded(url,
																			true);
										}
									else
										{
										activity.cacheService.setStatus(url,
																	   CacheItem.CacheState.NONE);
										}
									updated = true;
									}
								CacheItem.CacheState state = cacheItem.state;
								// Items queued earlier are downloaded only with a network.
								if (mobile && state == CacheItem.CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.type.isLiveStream())
										{
										activity.cacheService.startDownload(item.uri);
										}
									}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !current))
									{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
									}
								}
							// The row now playing gets STREAMING, PLAYING or PAUSED from the
							// service's state.
							if (playingPlaylist && current)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										}
									else
										{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										}
									updated = true;
									}
								else if (activity.audioService.isPaused())
									{
									activity.cacheService.setStatus(url,
																   CacheItem.CacheState.PAUSED);
									updated = true;
									}
								}
							}
						}
					}
				else
					{
					int size = activity.currentPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
						{
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null)
							{
							String url = item.uri;
							if (activity.cacheService.hasItem(url))
								{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded)
									{
									if (!(wifi && activity.cachedFileExists(cacheItem.fileName)))
										{
										activity.cacheService.setDownloaded(url,
																			false);
										updated = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (wifi && activity.cachedFileExists(cacheItem.fileName))
										{
										activity.cacheService.setDownloaded(url,
																			true);
										}
									else
										{
										activity.cacheService.setStatus(url,
																	   CacheItem.CacheState.NONE);
										}
									updated = true;
									}
								}
							}
						}
					}
				}
			else if (activity.currentPlaylist != null)
				{
				AudioCacheService cacheService = activity.cacheService;
				}

			// Tells onPostExecute whether any record changed, and with it whether the list needs a
			// redraw.
			return new Boolean(updated);
			}

		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			Boolean dataChanged = (Boolean)result;
			// A cancelled pass or one with no changes leaves the list untouched.
			if (!isCancelled() && dataChanged && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
