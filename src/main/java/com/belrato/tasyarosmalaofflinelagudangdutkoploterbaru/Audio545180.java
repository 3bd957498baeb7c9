/*
 * Screen that lists one audio playlist, plays it through a bound AudioService, and keeps the
 * controls, seek bar and list rows in step with that service's local broadcasts. The playlist is
 * built straight from four resource arrays or, when expandable, loaded and expanded by
 * Audio545180_PlaylistManager. The manager returns results through its static loaded-playlist slot
 * plus a broadcast. Each result goes into the playlist field, then the list adapter and, through
 * syncServicePlaylist, the service. onCreate builds views and starts the playlist, onStart binds
 * and registers receivers, and onStop saves, unbinds and unregisters. Track menus open ringtone,
 * share, cache and track-info actions.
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
 * Acts as the click listener for the transport buttons and indicators, and as the adapter's track
 * click and track menu callback, so every user action funnels into onClick, onTrackClick,
 * onCreateTrackMenu or onContextItemSelected.
 */
public class Audio545180 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
	// Menu group IDs (for context menu)
	private static final int MENU_GROUP_ID_RINGTONE = 1;
	/**
	 * Each context menu entry carries the track index as its item id and one of these values as
	 * its group id, which onContextItemSelected switches on. The ringtone, notification and alarm
	 * values are also used as the permission request code and as pendingPermissionRequest.
	 */
	private static final int MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int MENU_GROUP_ID_ALARM = 3;
	private static final int MENU_GROUP_ID_SHARE = 4;
	private static final int MENU_GROUP_ID_TITLE_ARTIST = 6;
	/**
	 * Cache actions are dispatched in onContextItemSelected by these group ids; each one acts on
	 * the track whose index is the menu item's id.
	 */
	private static final int MENU_GROUP_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_ID_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_ID_CACHE_PIN_UNPIN = 13;
	private static final int MENU_GROUP_ID_PLAY_PAUSE_NOW = 14;
	private static final int MENU_GROUP_ID_PLAY_NOW = 15;
	private static final int MENU_GROUP_ID_PAUSE = 16;
	private static final int MENU_GROUP_ID_STOP = 17;
	private static final int MENU_GROUP_ID_RESET_POSITION = 18;
	private static final int MENU_GROUP_ID_CACHE_DELETE = 19;

	// Dialog IDs
	private static final int DIALOG_ID_TRACK_INFORMATION = 2;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	// Request code for the write settings screen
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Audio service actions and extras
	private static final String ACTION_AUDIO_START = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START";
	/**
	 * Used only in the download-and-play PendingIntent, so AudioService starts playing once the
	 * cache download finishes.
	 */
	private static final String ACTION_AUDIO_PLAY = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY";
	/**
	 * Broadcasts from AudioService arrive through LocalBroadcastManager and are handled by
	 * AudioServiceReceiver, which onStart registers for these five actions.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR";
	/**
	 * Extras read from service broadcasts (state, seek position, now playing text, error) and
	 * written into intents sent to the service (track index, player type, playlist id and so on).
	 */
	private static final String EXTRA_STATE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT";

	// Audio cache service actions and extras
	private static final String ACTION_CACHE_DOWNLOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD";
	/**
	 * Cache actions are sent as intents only when audioCacheService is null; when a bound instance
	 * exists its methods are called directly.
	 */
	private static final String ACTION_CACHE_DELETE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT";

	// Ringtone service actions and extras
	private static final String RINGTONE_ACTION_SET = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET";
	/**
	 * Actions that SetRingtoneReceiver is registered for in onStart.
	 */
	private static final String RINGTONE_ACTION_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR";
	/**
	 * Extras set by setItemAsSound: the AudioItem, the playlist folder and the RingtoneManager
	 * type constant.
	 */
	private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE";

	// Playlist manager actions, broadcasts and extras
	private static final String PLAYLIST_ACTION_LOAD = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.action.LOAD";
	/**
	 * Load, expand and save requests are started as service intents to
	 * Audio545180_PlaylistManager, and the manager's answers arrive as the broadcasts below,
	 * handled by PlaylistManagerReceiver.
	 */
	private static final String PLAYLIST_ACTION_EXPAND = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_BROADCAST_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_NOT_LOADED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_SAVED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_EXPANDED = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_ERROR = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545180.PlaylistManager.broadcast.ERROR";
	/**
	 * FILENAME goes with load, save and expand; MAX_AGE with load; the four resource id extras and
	 * SAVE_AFTER_EXPANDING with expand; STATUS is read from the ERROR broadcast.
	 */
	private static final String PLAYLIST_EXTRA_FILENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_STATUS = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS";
	/**
	 * One file name shared by every load, save and expand request, so all of them act on the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio545180_playlist.json";
	/**
	 * Name given to every playlist this screen builds, both from resources in onCreate and as the
	 * seed in expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Audio545180/playlist_986426_855081_545180";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the max age passed to requestPlaylistLoad in
	 * the normal case.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	// Preferences
	private static final String PREFS_NAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity";

	// Event name
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * ACTIVITY_TYPE "Audio" lower-cased gives the event name "audio_event".
	 */
	private static String getEventName()
	{
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio545180_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Class names this activity may treat as parents, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	static private boolean defaultFlag = true;
	/**
	 * Static, so one checker instance is shared by every instance of this activity;
	 * isParentReachable passes it the "material" key.
	 */
	static private AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	// Toolbar color and theme
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId and the share
	 * actions pass it to AppInfo.getAppName when they have no track text.
	 */
	int appThemeId = -1;

	// Ringtone receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// Whether the track information dialog is showing
	/* package */ boolean showingTrackInfo;

	// Track information kept across orientation changes
	/* package */ String trackTitle;
	/* package */ String trackAlbum;
	/* package */ String trackArtist;
	/* package */ String trackYear;
	/* package */ String trackShoutcast;
	/* package */ String trackDescription;
	/* package */ int trackInfoScrollY;

	// Item that is currently getting track information
	/* package */ AudioItem gettingTrackItem;
	/* package */ MetadataTask trackInfoTask;

	// Most recent bad html
	/* package */ volatile String lastBadHtml;

	// Whether this activity retains instance data
	private boolean retainingInstance;

	// Whether the playlist is expandable
	private boolean playlistExpandable;

	// Local broadcast manager for service broadcasts
	private LocalBroadcastManager localBroadcastManager;

	// Handler for posting to the UI thread
	private final Handler handler = new Handler();

	// Playlist cache sync task
	private PlaylistCacheSyncTask cacheTask;

	/**
	 * Synchronizes the cache state of the playlist items with the audio cache service.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask< Void, Void, Boolean >
	{
		// Playlist cache sync task fields
		Audio545180 activity;

		/**
		 * Runs off the UI thread and walks every playlist item, reconciling the cache service's
		 * record for its URI with what is on disk and, when a player exists, with what it is
		 * playing. Returns true when any record changed so onPostExecute redraws the list; returns
		 * false at once when the playlist or cache service is missing.
		 */
		@Override
		protected Boolean doInBackground( Void... params )
		{
			boolean updatedUi = false;
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// Storage mounted state and network availability are read once per run and reused
				// for every item in the loop.
				boolean downloadOnMetered = DeviceStatus.isStorageMounted();
				boolean downloadOverNetwork = DeviceStatus.isNetworkAvailable();
				// With a player, the loop also corrects PLAYING, STREAMING and PAUSED statuses;
				// without one only the download flags and DOWNLOADED state are checked against the
				// files on disk.
				if ( activity.audioService != null )
				{
					boolean isPlaylistCurrent = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// AudioItem.empty() stands in for "no current track" when another playlist is
					// playing, so isSameTrack is false for every item.
					AudioItem currentTrack = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The count is read once and the loop also tests isCancelled, so cancel(true)
					// from onStop ends the walk between items.
					int numTracks = activity.playlist.size();
					for ( int i = 0; i < numTracks && !isCancelled(); ++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameTrack( currentTrack );
							// Only URIs the cache service already knows get their download records
							// checked; an unknown URI is left alone here, though the current-track
							// block below still sets its status.
							if ( activity.audioCacheService.hasItem( fromUri ) )
							{
								CacheItem ci = activity.audioCacheService.getItem( fromUri );
								if ( ci.downloaded )
								{
									// A cached entry loses its flag when storage is not mounted,
									// when it has no file name, or when its file no longer exists
									// on disk.
									if ( downloadOnMetered == false ||
											activity.audioCacheService == null ||
											ci.fileName == null || ci.fileName.length() <= 0 ||
											!( new File( activity.audioCacheService.getCachePath( ci.fileName ) ) ).exists() )
									{
										activity.audioCacheService.setDownloaded( fromUri, false );
										updatedUi = true;
									}
								}
								else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
								{
									// State DOWNLOADED without the downloaded flag: the flag is
									// set when the file is really there, otherwise the state drops
									// back to NONE; either way the list needs redrawing.
									if ( downloadOnMetered == false ||
											activity.audioCacheService == null ||
											ci.fileName == null || ci.fileName.length() <= 0 ||
											!( new File( activity.audioCacheService.getCachePath( ci.fileName ) ) ).exists() )
										activity.audioCacheService.setStatus( fromUri, CacheItem.CacheState.NONE );
									else
										activity.audioCacheService.setDownloaded( fromUri, true );
									updatedUi = true;
								}
								// The state comes from the CacheItem fetched at the top of this
								// item, before any of the setDownloaded or setStatus calls above.
								CacheItem.CacheState cs = ci.state;
								// Queued items start downloading only when the network is
								// available. Live streams and items that are not cacheable are never
								// downloaded.
								if ( downloadOverNetwork && cs == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && !item.type.isLiveStream() )
										activity.audioCacheService.startDownload( item.uri );
								}
								else if ( ( cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING ) && ( !isPlaylistCurrent || !isCurrentTrack ) )
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this playlist is marked STOPPED,
									// so at most the current track keeps a playing status.
									activity.audioCacheService.setStatus( fromUri, CacheItem.CacheState.STOPPED );
									updatedUi = true;
								}
							}
							// For the service's current track the status mirrors the player:
							// playing and streaming gives STREAMING, playing from a file gives
							// PLAYING, paused gives PAUSED, and any other state leaves the status
							// as it is.
							if ( isPlaylistCurrent && isCurrentTrack )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
										activity.audioCacheService.setStatus( fromUri, CacheItem.CacheState.STREAMING );
									else
										activity.audioCacheService.setStatus( fromUri, CacheItem.CacheState.PLAYING );
									updatedUi = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setStatus( fromUri, CacheItem.CacheState.PAUSED );
									updatedUi = true;
								}
							}
						}
					}
				}
				else
				{
					// Same download-record checks as the branch above, without the status
					// corrections that need a player.
					int numTracks = activity.playlist.size();
					for ( int i = 0; i < numTracks && !isCancelled(); ++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String fromUri = item.uri;
							if ( activity.audioCacheService.hasItem( fromUri ) )
							{
								CacheItem ci = activity.audioCacheService.getItem( fromUri );
								if ( ci.downloaded )
								{
									if ( downloadOnMetered == false ||
											activity.audioCacheService == null ||
											ci.fileName == null || ci.fileName.length() <= 0 ||
											!( new File( activity.audioCacheService.getCachePath( ci.fileName ) ) ).exists() )
									{
										activity.audioCacheService.setDownloaded( fromUri, false );
										updatedUi = true;
									}
								}
								else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( downloadOnMetered == false ||
											activity.audioCacheService == null ||
											ci.fileName == null || ci.fileName.length() <= 0 ||
											!( new File( activity.audioCacheService.getCachePath( ci.fileName ) ) ).exists() )
										activity.audioCacheService.setStatus( fromUri, CacheItem.CacheState.NONE );
									else
										activity.audioCacheService.setDownloaded( fromUri, true );
									updatedUi = true;
								}
							}
						}
					}
				}
			}
			return new Boolean( updatedUi );
		}

		@Override
		protected void onPostExecute( Boolean result )
		{
			// Runs on the UI thread; the whole adapter is redrawn only when some record changed
			// and the task was not cancelled in the meantime.
			if ( !isCancelled() && result )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing to undo: doInBackground writes straight into the cache service, so changes made
		 * before cancellation remain.
		 */
		@Override
		protected void onCancelled()
		{
		}
	}

	// UI member fields and state
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row in savePlaybackState and to scroll back to it in
	 * refreshPlaylistAdapter.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreateOptionsMenu only when needRefresh is true, otherwise null, so the refresh
	 * animation calls do nothing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that startRefreshAnimation ran before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation then. Survives rotation through saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable; decides whether the refresh menu item is kept.
	 */
	private boolean needRefresh;
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; its scroll view supplies the saved scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The list shown on screen; it is replaced by the service's instance on bind when both are the
	 * same playlist, and by the manager's loaded playlist after load or expand.
	 */
	private Playlist playlist;
	private CacheHandle cacheStateHelper;
	/**
	 * The view references below are looked up lazily and re-found on demand; onStop nulls seekBar
	 * and trackTitleView so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Copy of the text last put in the track title view; saved across rotation and compared with
	 * the no_track string to decide whether to blank or replace the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Retain most recent permission request code
	private int pendingPermissionRequest = -1;
	/**
	 * pendingPermissionRequest holds the menu group id and pendingPermissionType holds the track
	 * index while a permission prompt is open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;

	// Player type for this activity
	private PlayerType playerType = PlayerType.STREAM;

	// Toast fields
	private Toast toast = null;

	// Highlight and dim colors
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * Both start as the same translucent white until applyToolbarTheme derives them; highlight
	 * marks active controls and dim marks inactive indicators.
	 */
	private int dimColor = 0xDFFFFFFF;

	// Context menu and share options
	private boolean ringtoneEnabled = true;
	/**
	 * Switches read by onCreateTrackMenu to add entries and by onContextItemSelected to act on
	 * them; all start enabled.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Audio service reference fields
	private boolean serviceBound = false;
	/**
	 * serviceStarted is set before bindService so a second onStart before the connection arrives
	 * does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceStarted = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// After binding, refreshes the controls, starts the blink if our playlist is paused,
		// reconciles the playlist with the service's one, runs any pending autoplay, and sets the
		// shuffle and repeat icons from the saved modes.
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// get service
			audioService = (AudioService)( (ServiceBinder)service ).serviceRef.get();
			serviceBound = true;

			// Setup controls
			refreshPlaybackUi();
			// A paused player on this playlist resumes the blinking time label that stopTimeBlink
			// cleared.
			if ( audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused )
			{
				if ( timeBlinker != null )
					timeBlinker.start();
			}

			// Sync playlist with service
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service with no tracks takes this screen's playlist, from position 0 and
				// without autoplay.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}
				else
				{
					// When the service already holds the same playlist, the screen adopts the
					// service's instance so rows reflect its current index and state; a different
					// playlist in the service is left in place.
					boolean serviceValid = playlist.isSamePlaylist( servicePlaylist );
					if ( serviceValid )
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}

				// Autoplay track if requested
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() );
				// canAutoPlay reads as stopped, or paused on a different playlist, because &&
				// binds before ||. So a paused player on this same playlist is never restarted. An
				// explicit track index from the launch intent wins over the generic pending flag,
				// which plays track 0; both are cleared after one attempt.
				if ( autoPlayTrackIndex >= 0 )
				{
					if ( canAutoPlay )
						playTrack( autoPlayTrackIndex );
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					if ( canAutoPlay )
						playTrack( 0 );
					autoPlayPending = false;
				}
			}
			// The icons come from the saved preferences, not from the service, so they match what
			// onPrepareOptionsMenu checks.
			updateShuffleIcon( getSavedShuffleMode() );
			updateRepeatIcon( getSavedRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};

	// Audio cache service reference fields
	private boolean cacheServiceBound = false;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Names the cache files this screen uses: a shared audio_cache.dat and one specific to
		// this activity.
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// get service
			audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceRef.get();
			cacheServiceBound = true;

			// set cache file names
			audioCacheService.setSharedCacheFile( "audio_cache.dat" );
			audioCacheService.setCacheFile( "Audio545180_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheServiceBound = false;
			// cacheStateHelper is dropped with the connection; audioCacheService itself keeps its
			// last value.
			cacheStateHelper = null;
		}
	};

	// Autoplay state
	private boolean autoPlayPending;
	/**
	 * -1 means no specific track was requested; autoPlayPending means play track 0 once both
	 * playlist and service exist. Whichever of onServiceConnected or refreshPlaylistAdapter runs
	 * with both available consumes them.
	 */
	private int autoPlayTrackIndex = -1;

	// Last measured display rotation
	private int displayRotation = -1;

	// Timer to blink the time display while paused
	private BlinkTimer timeBlinker = new BlinkTimer( new Runnable()
	{
		// Each tick shows the label when the flag is true and hides it when false, then flips the
		// flag, so successive ticks alternate while paused.
		@Override
		public void run()
		{
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	} );
	private boolean timeBlinkVisible = false;

	// Convenience method to stop timer blink
	private void stopTimeBlink()
	{
		// Stopping leaves the label visible, whatever phase the blink was in.
		if ( timeBlinker != null && timeCurrentView != null )
		{
			timeBlinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	// Runnable to update the playback progress in the UI
	private Runnable progressRunnable = new Runnable()
	{
		// Pulls the position from the service and reposts itself every 1000 ms while the player is
		// playing; it stops by not reposting once the service is gone or playback stops.
		@Override
		public void run()
		{
			if ( audioService == null )
				return;
			if ( seekBar != null )
			{
				int msec = audioService.getCurrentPosition();
				// -1 means the service has no position yet; the label then shows 0:00.
				if ( msec != -1 )
				{
					seekBar.setProgress( msec );
					setCurrentTimeText( TimeFormatter.format( msec ) );
				}
				else
				{
					seekBar.setProgress( msec );
					setCurrentTimeText( "0:00" );
				}

				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressRunnable, 1000 );
			}
		}
	};

	/**
	 * Broadcast receiver for ringtone service results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !RINGTONE_ACTION_SET.equals( action ) )
				RINGTONE_ACTION_ERROR.equals( action );
		}
	}

	/**
	 * Broadcast receiver class to notify the UI when audio service state has changed.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Based on state of audio service and/or player object, update the UI.
		 */
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// another screen's playback never changes these controls.
			String action = intent.getAction();
			boolean playingPlaylist = isPlaylistPlaying();
			if ( !playingPlaylist ) // ignore events if playing some other playlist
				return;

			if ( BROADCAST_STATE_CHANGED.equals( action ) )
			{
				// get extras
				String state = intent.getStringExtra( EXTRA_STATE );
				intent.getIntExtra( EXTRA_PLAYER_TYPE, 0 );

				// update UI
				switch ( AudioService.PlayerState.valueOf( state ) )
				{
				// Preparing shows the pause button, takes the title from the service, and rewinds
				// the seek bar and time label to zero.
				case Preparing:
					if ( audioService != null )
						setTrackTitle( audioService.getNowPlayingText() );
					updatePlayButtons( true );
					stopTimeBlink();
					if ( seekBar != null )
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons( true );
					stopTimeBlink();
					break;
				// Paused swaps back to the play button and starts blinking the time label.
				case Paused:
					updatePlayButtons( false );
					if ( timeBlinker != null )
						timeBlinker.start();
					break;
				// seekBar may have been nulled by onStop, so it is looked up again before being
				// reset.
				case Stopped:
					if ( seekBar == null )
						seekBar = (SeekBar)findViewById( R.id.seekbar );
					if ( seekBar != null )
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					updatePlayButtons( false );
					stopTimeBlink();
					// The title is blanked unless it already shows the no_track text.
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( "" );
					break;
				default:
					break;
				}

				// update playlist UI
				RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
				// Rows are redrawn so each track's status indicator matches the new player state.
				if ( rvadapter != null )
					rvadapter.notifyDataSetChanged();
			}
			else if ( BROADCAST_POSITION_CHANGED.equals( action ) )
			{
				if ( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( EXTRA_SEEK_POSITION, 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals( action ) )
			{
				// Empty or missing text becomes the no_track string. Otherwise, when the player is
				// stopped and the title shows anything other than no_track, the new text is
				// replaced by an empty title. Example: stopped with title "Song A" and new text
				// "Song B" gives "".
				String nowPlaying = intent.getStringExtra( EXTRA_NOW_PLAYING_TEXT );
				if ( nowPlaying == null || nowPlaying.length() == 0 )
					nowPlaying = getString( R.string.no_track );
				else if ( audioService != null )
				{
					AudioService.PlayerState state = audioService.getState();
					if ( state == AudioService.PlayerState.Stopped )
					{
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							nowPlaying = "";
					}
				}
				setTrackTitle( nowPlaying );
			}
			else if ( BROADCAST_ERROR.equals( action ) )
			{
				// update UI to reflect error
				String errorMessage = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
				// A null error message leaves the title unchanged.
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	// Broadcast receiver for the audio service
	private AudioServiceReceiver audioReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Handles the manager's answers: LOADED adopts and saves the playlist, NOT_LOADED
			// starts an expand, EXPANDED adopts the result, and ERROR with ERROR_EXPANDING stops
			// the refresh animation.
			String action = intent.getAction();
			if ( PLAYLIST_BROADCAST_LOADED.equals( action ) )
			{
				// decide whether the service should take the loaded playlist
				boolean autoPlay = true;
				// Decided against the old playlist field, before it is replaced below. autoPlay is
				// false when there is no service or the service holds a different playlist.
				// Example: a service holding this same playlist, or none at all, gives true, and
				// the service then takes the loaded list.
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
					autoPlay = false;

				// load repeat mode, shuffle mode and playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Reads the manager's static slot, the same slot savePlaylist and expandPlaylist
				// write into.
				Playlist loadedPlaylist = Audio545180_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					// get playlist and set options
					playlist = loadedPlaylist;
					// The saved preference modes override whatever modes the loaded playlist
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// set service playlist and current track
					syncServicePlaylist( playlist );

					// update UI
					refreshPlaylistAdapter();
					updateShuffleIcon( getSavedShuffleMode() );
					updateRepeatIcon( getSavedRepeatMode() );
					// Writes the adopted playlist back through the manager under the same file
					// name.
					savePlaylist();

					// autoPlay true implies audioService is non-null, as the test above sets it
					// false otherwise.
					if ( autoPlay )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					// make sure ui reflects correct state
					refreshPlaybackUi();
					if ( audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused )
					{
						if ( timeBlinker != null )
							timeBlinker.start();
					}
				}
			}
			else if ( PLAYLIST_BROADCAST_NOT_LOADED.equals( action ) )
			{
				// expand playlist to get the list of files in it
				expandPlaylist();
			}
			else if ( PLAYLIST_BROADCAST_EXPANDED.equals( action ) )
			{
				// decide whether the service should take the expanded playlist
				boolean autoPlay = true;
				// Same adoption as for LOADED, without savePlaylist, since expandPlaylist asked
				// the manager to save after expanding.
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
					autoPlay = false;

				// load repeat mode, shuffle mode and playlist
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio545180_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null )
				{
					// get playlist and set options
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// set service playlist and current track
					syncServicePlaylist( playlist );

					// update UI
					refreshPlaylistAdapter();
					updateShuffleIcon( getSavedShuffleMode() );
					updateRepeatIcon( getSavedRepeatMode() );

					if ( autoPlay )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// turn run animation off when done
				stopRefreshAnimation();
			}
			else if ( !PLAYLIST_BROADCAST_SAVED.equals( action ) && PLAYLIST_BROADCAST_ERROR.equals( action ) )
			{
				// check playlist manager status
				String playlistManagerStatus = intent.getStringExtra( PLAYLIST_EXTRA_STATUS );
				// A missing status is ignored; valueOf throws IllegalArgumentException for a name
				// that is not a PlaylistStatus constant.
				if ( playlistManagerStatus != null )
				{
					// stop refresh animation depending on current action
					PlaylistStatus status = PlaylistStatus.valueOf( playlistManagerStatus );
					// Only a failed expand stops the refresh animation, because only
					// expandPlaylist starts it.
					switch ( status )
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
	 * Hands loadedPlaylist to the service, carrying over the current track when the service
	 * already holds the same playlist with different contents. When the service holds an unrelated
	 * playlist it returns early and leaves the service untouched.
	 */
	private void syncServicePlaylist( Playlist loadedPlaylist )
	{
		// Does nothing when either the service or the new playlist is null.
		if ( audioService != null && loadedPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no service playlist there is nothing to reconcile, so loadedPlaylist is handed
			// over as it is.
			if ( servicePlaylist != null )
			{
				Playlist.checkState();
				// The contentEquals check compares the service playlist with the field playlist, not
				// with loadedPlaylist. Callers assign the field before calling this method.
				if ( !servicePlaylist.contentEquals( playlist ) )
				{
					// A service playing some other playlist keeps it.
					if ( !servicePlaylist.isSamePlaylist( loadedPlaylist ) )
						return;

					// reconcile current track
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item. Otherwise that item is searched in loadedPlaylist, first as an item
					// and then by URI. Example: service index 5 holding a different item from the
					// one playing, found at 2 by URI, gives 2.
					if ( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if ( currentTrack != null )
						{
							trackIndex = loadedPlaylist.indexOf( currentTrack );
							if ( trackIndex == -1 )
								trackIndex = loadedPlaylist.indexOfUri( currentTrack.uri );
						}
						else
							trackIndex = -1;
					}
					// An index of -1 or out of range leaves loadedPlaylist's own current index
					// unchanged.
					if ( loadedPlaylist.isValidIndex( trackIndex ) )
						loadedPlaylist.setCurrentIndex( trackIndex );
				}
				// The player state is copied so the new playlist reports what the service is
				// doing.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Unless returned early above, the service ends up with loadedPlaylist and a start
			// position of 0.
			audioService.setPlaylist( loadedPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * With -1, the highlight comes from the primary color of the toolbar theme; otherwise the
	 * given color is used as is. The dim color is the theme's inactive variant of the highlight,
	 * or the highlight itself when there is no toolbar theme. With -1 and no theme, highlightColor
	 * keeps its previous value.
	 */
	private void applyToolbarTheme( int swatchColor )
	{
		// Get theme colors
		if ( swatchColor == -1 )
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( toolbarThemeId != 0 )
			{
				highlightColor = ThemeUtils.getPrimaryColor( ThemeUtils.createThemedContext( this, toolbarThemeId ) );
				swatchColor = highlightColor;
			}
		}
		else
			highlightColor = swatchColor;
		dimColor = highlightColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( toolbarThemeId != 0 )
			dimColor = ThemeUtils.getInactiveColor( ThemeUtils.createThemedContext( this, toolbarThemeId ), highlightColor );

		// apply swatch color to custom layout
		ImageView imageView = (ImageView)findViewById( R.id.play );
		// Play, pause, prev, next and the time and title labels get the highlight; shuffle and
		// repeat start dim, and updateShuffleIcon and updateRepeatIcon switch them to highlight
		// when their mode is on.
		if ( imageView != null )
			imageView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.pause );
		if ( imageView != null )
			imageView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null )
			textView.setTextColor( highlightColor );

		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null )
			textView.setTextColor( highlightColor );

		imageView = (ImageView)findViewById( R.id.prev );
		if ( imageView != null )
			imageView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.next );
		if ( imageView != null )
			imageView.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( imageView != null )
			imageView.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.indicator_repeat );
		if ( imageView != null )
			imageView.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );

		textView = (TextView)findViewById( R.id.time_total );
		if ( textView != null )
			textView.setTextColor( highlightColor  );
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; themeColor is passed on, where -1
	 * again means look it up from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int themeColor )
	{
		// Get custom layout and add palette color as background
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout customLayout = (LinearLayout)findViewById( R.id.music_controls );
			if ( customLayout != null )
				customLayout.setBackgroundColor( toolbarColor );
		}

		applyToolbarTheme( themeColor );
	}

	/**
	 * Sets up the controls and list, restores state from a rotation, reads the autoplay extras,
	 * then starts the playlist: a manager load for an expandable playlist, or a build from
	 * resources otherwise. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Handle service broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio545180_activity_title );

		// Inflate controls over toolbar
		ViewStub layout = (ViewStub)findViewById( R.id.music_controls );
		// Inflates the music controls into the stub; -1 is View.NO_ID, so the inflated root keeps
		// the id from its own layout. A null inflate result hides the stub.
		if ( layout != null )
		{
			layout.setLayoutResource( R.layout.music_controls );
			layout.setInflatedId( -1 );
			if ( layout.inflate() == null )
				layout.setVisibility( View.GONE );
		}

		// Setup play and pause buttons
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		// Each control found in the layout gets this activity as its click listener; missing ones
		// are skipped.
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		// Setup previous, next, shuffle and repeat buttons
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
			shuffleIndicator.setOnClickListener( this );
		ImageButton repeatIndicator = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
			repeatIndicator.setOnClickListener( this );

		// Initialize the RecyclerView with a linear layout manager
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Resolved once and kept if the field is already set.
		if ( appThemeId == -1 )
			appThemeId = AppInfo.getAppNameResId( this );

		// Restore saved state
		boolean gettingTrackInfo = false;
		// Keys here match those written in onSaveInstanceState.
		if ( savedInstanceState != null )
		{
			gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved gettingTrackItem means a track-info fetch was running, which counts like a
			// showing dialog for the load's max age below.
			if ( gettingTrackItem != null )
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			// The restored title is shown straight away, before the service connects.
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// Handle intent for autoplay
		boolean fromNotification = false;
		Intent intent = getIntent();
		// AutoPlayTrack selects a track to play; fromNotification marks a launch from the player
		// notification.
		if ( intent != null )
		{
			autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Generic autoplay is armed only on a fresh launch not coming from the notification.
		// Example: a rotation restores state, so it stays off; a notification tap also leaves it
		// off.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already busy, the playlist is started here. When it is busy, its
		// broadcast supplies the result; a fresh launch still works out whether the list is
		// expandable and starts the refresh animation if an expand is running.
		if ( !Audio545180_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Check if playlist is expandable
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio545180_track_types, R.array.Audio545180_track_files );

			// Start playlist manager service to load (or expand) playlist
			if ( playlistExpandable )
			{
				needRefresh = true;
				// A one-day max age is passed normally; 0 is passed when the track-info dialog was
				// showing or being fetched.
				requestPlaylistLoad( !showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLIS : 0L );
			}
			else
			{
				// Build the playlist directly from resources
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder( this );
				playlistExpander.name = PLAYLIST_PATH;
				// The four arrays are read as parallel lists of files, titles, descriptions and
				// types, giving one track per index.
				Playlist.PlaylistBuilder loadedExpander = playlistExpander.fromResources( this,
					R.array.Audio545180_track_files,
					R.array.Audio545180_track_titles,
					R.array.Audio545180_track_descriptions,
					R.array.Audio545180_track_types );
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getSavedShuffleMode();
				loadedExpander.repeatMode = getSavedRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				// A list built from resources goes straight to the adapter, with no manager
				// broadcast.
				playlist = loadedExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Check if playlist is expandable
			if ( savedInstanceState == null )
				needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Audio545180_track_types, R.array.Audio545180_track_files );

			// Indicate if we're expanding
			if ( Audio545180_PlaylistManager.isExpanding( this ) )
				startRefreshAnimation();
		}

		// Set control stream for media keys
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Load ad if we have one
		AdHelper.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		// Measure display once at start
		WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
		// The rotation is measured once here and kept in displayRotation.
		Display display = windowManager.getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// Initialize toolbar theme
		applyToolbarTheme( -1 );
	}

	/**
	 * Reads the player type, binds the audio service once, and registers the audio, ringtone and
	 * playlist receivers. onStop nulls each receiver, so every start registers fresh ones.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to audio service
		if ( !serviceBound && !serviceStarted )
		{
			serviceStarted = true;
			// The service is bound rather than started here; BIND_AUTO_CREATE creates it if needed
			// and the connection callback finishes the setup.
			Intent audioStartIntent = new Intent( ACTION_AUDIO_START, null, this, AudioService.class );
			audioStartIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
			bindService( audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Create intent filters for playback state, now playing text and playback position
		if ( audioReceiver == null )
		{
			// All five audio service broadcasts go to one receiver, which tells them apart by
			// action.
			IntentFilter intentFilter = new IntentFilter( BROADCAST_STATE_CHANGED );
			intentFilter.addAction( BROADCAST_NOW_PLAYING_TEXT_CHANGED );
			intentFilter.addAction( BROADCAST_POSITION_CHANGED );
			intentFilter.addAction( BROADCAST_TRACK_CHANGED );
			intentFilter.addAction( BROADCAST_ERROR );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				localBroadcastManager.registerReceiver( audioReceiver, intentFilter );
		}

		// Ringtone broadcast receiver
		if ( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( RINGTONE_ACTION_SET );
			intentFilter.addAction( RINGTONE_ACTION_ERROR );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
		}

		// Playlist manager broadcast receiver
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( PLAYLIST_BROADCAST_LOADED );
			filter.addAction( PLAYLIST_BROADCAST_NOT_LOADED );
			filter.addAction( PLAYLIST_BROADCAST_SAVED );
			filter.addAction( PLAYLIST_BROADCAST_EXPANDED );
			filter.addAction( PLAYLIST_BROADCAST_ERROR );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// Runs before the connection arrives, so the controls first show the no-service state
		// (disabled seek bar, 0:00, no_track).
		refreshPlaybackUi();
	}

	/**
	 * Saves what onCreate restores under the same keys.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if ( gettingTrackItem != null )
			outState.putParcelable( "GettingTrackInfo", gettingTrackItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is written only while the track-info dialog is showing and its view
		// exists; otherwise onCreate restores 0.
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View scrollView = trackInfoView.findViewById( R.id.scrollview );
				if ( scrollView != null )
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}
		outState.putString( "TrackInfoTitle", trackTitle );
		outState.putString( "TrackInfoAlbum", trackAlbum );
		outState.putString( "TrackInfoArtist", trackArtist );
		outState.putString( "TrackInfoYear", trackYear );
		outState.putString( "TrackInfoShoutcast", trackShoutcast );
		outState.putString( "TrackInfoDescription", trackDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds, unregisters every receiver and stops the refresh animation. onStart undoes
	 * each of these.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist now if necessary
		if ( playlistExpandable && !Audio545180_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		// Cancel the playlist cache sync task
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// Unbind from audio service
		if ( serviceStarted || serviceBound )
		{
			// Clearing both flags lets the next onStart bind again.
			unbindService( audioConnection );
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregister audio service receiver
		if ( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		// Unregister ringtone receiver
		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if ( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Clear UI references
		trackTitleView = null;
		// Cleared so lookups after a restart find the current views.
		seekBar = null;

		// Indicate operation is done
		stopRefreshAnimation();
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checks reachability of a parent screen through the shared checker under the "material"
		// key.
		return parentReachabilityChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflates the full menu and then removes the share or refresh items this screen does not
		// use.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Enable share action if needed
		if ( shareMenuEnabled )
		{
			// Set up the share icon and text
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// Enable refresh actions only if needed
		if ( needRefresh )
		{
			// Hook menu items so we can animate
			refreshMenuItem = menu.findItem( R.id.refresh );
			// A refresh requested before the menu existed starts animating now that the item is
			// hooked.
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else
		{
			// Without refresh support the item is removed and the field cleared, so later
			// animation calls do nothing.
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * The radio items are checked from the saved preferences each time the menu opens, so they
	 * track changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Check the shuffle mode radio item
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null )
			{
				// SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
				int checkedId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem( checkedId );
				if ( item != null )
					item.setChecked( true );
			}
		}

		// Check the repeat mode radio item
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null )
			{
				// OFF and any unknown repeat mode check the off item.
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch ( repeatMode )
				{
				case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
				default: break;
				}
				item = submenu.findItem( checkedId );
				if ( item != null )
					item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * consumed false passes the item to the superclass, and false is returned only when the
	 * superclass does not handle it either.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean consumed = true;
		switch ( item.getItemId() )
		{
		case R.id.goto_current_track:
			// This item only ever shows a toast.
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;
		case R.id.refresh:
		{
			// Save the current playback state before getting new list
			savePlaybackState();

			// Refresh using playlist expander service
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case R.id.shuffle_mode_on:
		{
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			consumed = false; // and defer to menu item's checked property
		}
		break;
		case R.id.shuffle_mode_off:
		{
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			consumed = false; // and defer to menu item's checked property
		}
		break;
		case R.id.repeat_mode_off:
			// Repeat choices without a playlist are passed on unhandled.
			if ( playlist == null )
			{
				consumed = false;
				break;
			}
			setRepeatMode( Playlist.RepeatMode.OFF, null );
			break;
		case R.id.repeat_mode_single:
			if ( playlist == null )
			{
				consumed = false;
				break;
			}
			setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			break;
		case R.id.repeat_mode_all:
			if ( playlist == null )
			{
				consumed = false;
				break;
			}
			setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			break;
		case R.id.stop:
			// Stop is sent as an intent to the service's own class rather than as a direct call.
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			break;
		case R.id.share:
			{
				// The text prefers the service's now playing text plus the track URI when remote.
				// Without a service track it uses the playlist's current item, then the app name.
				// Example: now playing "Song" on a remote item gives the listening_to text for
				// "Song", a space, then the URI.
				String itemName = "";
				boolean serviceValid = audioService != null && audioService.hasTrack();
				if ( serviceValid )
				{
					// Get now playing text
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) )
						itemName = getString( R.string.listening_to, nowPlaying );

					// Append the track link if it has one
					AudioItem trackItem = audioService.getCurrentItem();
					// Only remote items add their URI, so local files never put a path into the
					// shared text.
					boolean hasLink = trackItem != null && trackItem.isRemote();
					if ( hasLink )
					{
						if ( itemName.length() > 0 )
							itemName += " ";
						itemName += trackItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					itemName = formatTrackLabel( playlist.getCurrentItem() );
				}

				// Build intent
				if ( itemName.length() == 0 )
					itemName = getString( R.string.listening_to, AppInfo.getAppName( this, appThemeId ) );
				// A plain-text ACTION_SEND with the built text in EXTRA_TEXT.
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, itemName );
				startActivity( intent );
			}
			break;
		default:
			consumed = false;
			break;
		}
		if ( !consumed )
			if ( !super.onOptionsItemSelected( item ) )
				return false;
		return true;
	}

	/**
	 * True when the string is non-null and differs from lastBadHtml; a null string always gives
	 * false.
	 */
	private boolean isNewHtml( String html )
	{
		return html != null && !html.equals( lastBadHtml );
	}

	/**
	 * Fills the fields onPrepareDialog shows. Artist, album and year always become empty strings,
	 * so those rows are hidden, and the description comes from the item.
	 */
	private void fillTrackInfo( AudioItem item, TrackMetadata result )
	{
		String shoutcast;
		// Compares by reference with TrackMetadata.empty(), so only that exact instance counts as
		// no metadata.
		if ( result != null && result != TrackMetadata.empty() )
		{
			// Build metadata strings
			String lineSeparator = System.getProperty( "line.separator" );
			// A stream title is appended after a blank line. Example: title "Song" and stream
			// title "Live" give "Song", two line separators, then "Live".
			trackTitle = result.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
			StringBuilder shoutcastBuilder = new StringBuilder();
			// A nonzero status reads as online and zero as offline; listener counts and bitrate
			// follow, one per line.
			shoutcastBuilder.append( getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) );
			shoutcastBuilder.append( lineSeparator );
			shoutcastBuilder.append( getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) );
			shoutcastBuilder.append( lineSeparator );
			shoutcastBuilder.append( getString( R.string.metadata_peak_listeners, result.peakListeners ) );
			shoutcastBuilder.append( lineSeparator );
			shoutcastBuilder.append( getString( R.string.metadata_max_listeners, result.maxListeners ) );
			shoutcastBuilder.append( lineSeparator );
			shoutcastBuilder.append( getString( R.string.metadata_bitrate, result.bitrate ) );
			shoutcast = shoutcastBuilder.toString();
		}
		else
		{
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Called from the metadata task callback; the fields are cleared at once, and the dialog work
	 * is posted to the handler so it runs on the UI thread.
	 */
	private void showTrackInfo( final AudioItem item, final TrackMetadata result )
	{
		// Clear track info task and item getting track info
		trackInfoTask = null;
		gettingTrackItem = null;

		// show dialog
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// Removing rather than dismissing makes the progress dialog be rebuilt the
					// next time it is shown.
					removeDialog( DIALOG_ID_GETTING_TRACK_INFO ); // cancel progress dialog
					fillTrackInfo( item, result );
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_ID_TRACK_INFORMATION );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persist list position and playback state
		savePlaybackState();

		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// stop any track info returned while activity not in foreground
		if ( trackInfoTask != null )
		{
			// Cancelling stops a running fetch from calling back into a destroyed screen.
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		// clear reference to audio service
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only an expandable playlist reacts. A manager status of EXPANDED starts another expand,
	 * SAVED requests a load with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdHelper.refresh();

			// Get playlist status and take appropriate action
			PlaylistStatus playlistStatus = Audio545180_PlaylistManager.readStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( playlistStatus == PlaylistStatus.SAVED )
				requestPlaylistLoad( ONE_DAY_MILLIS );
		}
	}

	/**
	 * Builds the share text for one track. With no title it uses the URI alone. With a title it
	 * adds a parenthesised list of whichever album, artist and year exist, plus the URI for remote
	 * items. The result is wrapped in the listening_to string.
	 */
	private String formatTrackLabel( AudioItem item )
	{
		String trackLabelFormat;
		String trackLabel = "";
		if ( item != null )
		{
			// Build track label
			String itemTitle = item.title;
			// An empty URI as well leaves the label empty; it is still wrapped in listening_to.
			if ( itemTitle == null || itemTitle.length() <= 0 )
			{
				String itemFileName = item.uri;
				if ( itemFileName != null && itemFileName.length() > 0 )
					trackLabel = item.uri;
			}
			else
			{
				String albumTitle = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "Band", no album or year gives "Song (Band)";
				// album "Hits" plus artist "Band" gives "Song (Hits, Band)".
				if ( hasAlbum || hasArtist || hasYear )
				{
					trackLabelFormat = itemTitle + " (";
					if ( hasAlbum )
					{
						trackLabelFormat += albumTitle;
						if ( hasArtist )
							trackLabelFormat += ", " + artistName;
						if ( hasYear )
							trackLabelFormat += ", " + year;
					}
					else if ( hasArtist )
					{
						trackLabelFormat += artistName;
						if ( hasYear )
						{
							trackLabelFormat += ", " + year;
						}
					}
					else if ( hasYear )
					{
						trackLabelFormat += year;
					}
					trackLabelFormat += ")";
				}
				else
					trackLabelFormat = itemTitle;
				if ( item.isRemote() )
				{
					if ( trackLabelFormat.length() > 0 )
						trackLabelFormat += " ";
					trackLabelFormat += item.uri;
				}
				trackLabel = trackLabelFormat;
			}
		}

		// Build description text for sharing
		trackLabelFormat = getString( R.string.listening_to, trackLabel );
		return trackLabelFormat;
	}

	/**
	 * statusText is updated even when no title view is found, so the text still survives rotation.
	 */
	private void setTrackTitle( String title )
	{
		// Save status text and set UI reference if necessary
		statusText = title;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given max age; the result comes back as
	 * a LOADED or NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad( long maxAgeMillis )
	{
		Intent playlistManagerIntent = new Intent( PLAYLIST_ACTION_LOAD, null, this, Audio545180_PlaylistManager.class );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis );
		startService( playlistManagerIntent );
	}

	/**
	 * Puts the current playlist into the manager's static slot before starting the save, so the
	 * slot must be written first.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent( PLAYLIST_ACTION_SAVE, null, this, Audio545180_PlaylistManager.class );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME );
		Audio545180_PlaylistManager.setLoadedPlaylist( playlist );
		startService( playlistManagerIntent );
	}

	/**
	 * Seeds the manager's slot with an empty playlist carrying this screen's name, source, saved
	 * modes and owner class. It then asks the manager to fill it from the four resource arrays and
	 * save it, and starts the refresh animation. The application context keeps the intent
	 * independent of this activity instance.
	 */
	private void expandPlaylist()
	{
		// Create intent
		Intent playlistManagerIntent = new Intent( PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio545180_PlaylistManager.class );
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder( this );
		playlistExpander.name = PLAYLIST_PATH;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio545180_PlaylistManager.setLoadedPlaylist( playlistExpander.build() );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio545180_track_files );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio545180_track_titles );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio545180_track_descriptions );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio545180_track_types );
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME );
		// Because saving is requested here, the EXPANDED handler does not call savePlaylist.
		playlistManagerIntent.putExtra( PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true );

		// Start playlist manager service to expand playlist
		startService( playlistManagerIntent );

		// Set refresh animation while expanding
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or hands it the new playlist. It scrolls to the row saved
	 * by savePlaybackState, then plays the requested track or track 0 under the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected. Autoplay waits while the service is
	 * not bound.
	 */
	private void refreshPlaylistAdapter()
	{
		// Reflect changes in playlist
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null )
		{
			int listItemLayoutId = R.layout.audio_list_row_audio545180;
			recyclerView.setAdapter( new TrackListAdapter( this, this, this, playlist, listItemLayoutId ) );
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// Scroll to saved position
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			// The saved row defaults to 0, the top of the list.
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}

		// Autoplay if requested
		if ( playlist != null && audioService != null )
		{
			// An explicit index is consumed here even when the player is busy.
			if ( autoPlayTrackIndex >= 0 )
			{
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !sameList )
					playTrack( autoPlayTrackIndex );
				autoPlayTrackIndex = -1;
			}
			else
			{
				// Without a pending autoplay it returns before the flag reset below, which then
				// matters only after an attempt.
				if ( !autoPlayPending )
					return;
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !sameList )
					playTrack( 0 );
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int type )
	{
		int stringId;
		switch ( type )
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( stringId );
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE; this named file holds the shuffle and repeat modes, while
	 * getPreferences holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( PREFS_NAME, 0 );
	}

	/**
	 * valueOf never returns null, so when preferences exist the result is the stored name or
	 * SEQUENTIAL; a stored name that is not a constant throws. The playlist and service fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		// Get the saved shuffle mode - from preferences, playlist or service - if possible
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		if ( mode == null )
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		return mode;
	}

	/**
	 * Same pattern as getSavedShuffleMode, with OFF as the default and REPEAT_MODE as the key.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// Get the saved repeat mode - from preferences, playlist or service - if possible
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		if ( mode == null )
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		return mode;
	}

	/**
	 * Stores the first fully visible row and, when there is a playlist, its player state and
	 * current index, in the activity's own preferences.
	 */
	private void savePlaybackState()
	{
		// Save the list position and current track
		if ( layoutManager != null )
		{
			// -1 means no row is fully visible; 0 is stored instead so the restore scroll is
			// always in range.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) // must be valid value or -1
				listIndex = 0;
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void setTotalTimeText( String totalTimeText )
	{
		if ( timeTotalView == null )
			timeTotalView = (TextView)findViewById( R.id.time_total );
		if ( timeTotalView != null )
			timeTotalView.setText( totalTimeText );
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
	 * telephony when the type is a ringtone. The first failed check shows a toast and returns.
	 * Only then does it start SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setItemAsSound( int index, int type )
	{
		// Return if no external storage is mounted
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
		if ( !hasExternalStorage )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		// Verify we have a playlist
		if ( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		// Get playlist item
		AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
		if ( item == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		// A live stream can't be set as a sound
		if ( item.type.isLiveStream() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		// A ringtone needs a device with telephony
		boolean hasPhoneService = hasPhoneService();
		if ( !hasPhoneService && type == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}

		// Setup intent
		Intent intent = new Intent( this, SetRingtoneService.class );

		// Add audio item information
		intent.putExtra( RINGTONE_EXTRA_AUDIO_ITEM, item );
		// The folder tells the service where the item's file sits within the playlist.
		intent.putExtra( RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder );

		// Set type parameter
		intent.putExtra( RINGTONE_EXTRA_RINGTONE_TYPE, type );

		// Start the service
		startService( intent );
	}

	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		// A missing TelephonyManager counts as having phone service; otherwise a phone type of
		// NONE means none.
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if ( tm != null )
			hasPhoneService = tm.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		else
			return true;
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).b( message ).a( clickListener ).b( clickListener ).a( cancelListener ).b().show();
	}

	/**
	 * Stores the group id and track index, then asks the user to open the write-settings screen
	 * for this package. onActivityResult continues from the stored values, and declining or
	 * cancelling clears them.
	 */
	private void requestWriteSettingsPermission( int type, final int index )
	{
		pendingPermissionRequest = type;
		pendingPermissionType = index;

		// prompt user to authorize write settings permission
		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru" ) );
						startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS );
						break;

					// Any button other than positive falls through to the negative case and clears
					// the pending request.
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
				}
			}
		};
		showConfirmDialog( getString( R.string.write_settings_permission_request ), positiveListener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		} );
	}

	/**
	 * On return from the write-settings screen, a granted setting moves on to the storage
	 * permission step with the stored group id and index; a refusal clears them.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == REQUEST_CODE_WRITE_SETTINGS )
		{
			boolean canWrite = canWriteSettings();
			if ( canWrite )
			{
				if ( pendingPermissionRequest != -1 && pendingPermissionType != -1 )
					requestStoragePermission( pendingPermissionRequest, pendingPermissionType );
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Uses the group id as the request code, so onRequestPermissionsResult can map it back to a
	 * sound type. When a rationale is due, a confirm dialog comes first. When the permission is
	 * already held, it sets the sound at once and clears the pending values.
	 */
	private void requestStoragePermission( int type, final int index )
	{
		pendingPermissionRequest = type;
		pendingPermissionType = index;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed; the switch in onRequestPermissionsResult maps it back.
								ActivityCompat.requestPermissions( Audio545180.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
						}
					}
				};
				showConfirmDialog( getString( R.string.file_save_permission_request ), positiveListener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}
		else
		{
			// permission already granted
			switch ( type )
			{
				case MENU_GROUP_ID_RINGTONE:
					setItemAsSound( index, RingtoneManager.TYPE_RINGTONE );
					break;
				case MENU_GROUP_ID_NOTIFICATION:
					setItemAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case MENU_GROUP_ID_ALARM:
					setItemAsSound( index, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The request code picks the sound type and pendingPermissionType supplies the track index;
	 * both pending values are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case MENU_GROUP_ID_RINGTONE:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setItemAsSound( pendingPermissionType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case MENU_GROUP_ID_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setItemAsSound( pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case MENU_GROUP_ID_ALARM:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setItemAsSound( pendingPermissionType, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Moves the playlist's current index, then looks the item up through the adapter. With an item
	 * and a service it hands the playlist over, sends the play action with the index, and binds if
	 * not yet bound; otherwise it refreshes the controls.
	 */
	private void playTrack( int index )
	{
		// Update the playlist position
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem( index ) : null;

		// Start playback if possible
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );

			// Create intent and start service
			Intent audioStartIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			audioStartIntent.putExtra( EXTRA_TRACK_INDEX, index );
			startService( audioStartIntent );
			// Nulled so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// Bind to audio service if we aren't already
			if ( !serviceBound )
			{
				serviceStarted = true;
				bindService( audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				// Otherwise, just update the UI
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, even when that is a
	 * different one. It updates the icon, saves the mode under PLAYLIST_MODE and shows the message
	 * when one is given. Choosing SHUFFLE reshuffles this playlist.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message )
	{
		// Save shuffle mode and reshuffle if necessary
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		// Also set mode in the service playlist, even if not the current playlist
		Playlist servicePlaylist = null;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				// need nonnull playlist to compare
				boolean playlistsEqual = playlist != null ? servicePlaylist.hasSameOrder( playlist ) : true;

				// The service's list is reshuffled only when its order differs from this
				// playlist's, and is never reshuffled when there is no local playlist.
				if ( !playlistsEqual )
					servicePlaylist.shuffle();
			}
		}

		// Update the UI
		updateShuffleIcon( mode );

		// Save this playlist mode to preferences
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		// Show message for shuffle mode
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		// Set the shuffle indicator appropriately
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			switch ( mode )
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;
				// SHUFFLE keeps the current drawable and only switches to the highlight color.
				case SHUFFLE:
					shuffleIndicator.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and this playlist, updates the icon, saves it under REPEAT_MODE
	 * and shows the message when one is given.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		// Save the repeat mode in the player, playlist and preferences
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;

		// Update the UI
		updateRepeatIcon( mode );

		// Save this repeat mode to preferences
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		// Show message for repeat mode
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		// Set the repeat indicator appropriately
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			switch ( mode )
			{
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
					// This second call replaces the filter set on the line above, so ALL_TRACKS
					// ends up tinted with the highlight color.
					repeatIndicator.setColorFilter( highlightColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Reuses one Toast instance, so a fast series of messages updates the text of a single toast.
	 */
	private void showToast( String message )
	{
		// Show a toast notification
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void updatePlayButtons( boolean mediaPlayerPlaying )
	{
		// Shows pause only when the player is playing and holds this screen's playlist; exactly
		// one of the two buttons is visible after each call.
		boolean isPlaying = mediaPlayerPlaying && isPlaylistPlaying();

		// Show the play or pause button depending on whether it is currently playing
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( isPlaying )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( isPlaying )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void setCurrentTimeText( String currentTimeText )
	{
		if ( timeCurrentView == null )
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( currentTimeText );
	}

	/**
	 * True when the service holds the same playlist as this screen according to isSamePlaylist;
	 * the player state is not consulted.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean valid = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
		return valid;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the flag stays set and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		// if we have a refresh button, animate it; otherwise remember to do so when it is ready
		startProgressWhenReady = true;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call. For this playlist it enables seeking, sets max,
	 * position and time labels from the service and resumes progress polling. Otherwise it
	 * disables the bar, shows 0:00 and no_track, stops the blink and redraws the rows.
	 */
	private void refreshPlaybackUi()
	{
		// Update the provided seekbar
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlaylistPlaying() )
			{
				seekBar.setEnabled( true );

				// Update the seek bar, time labels and current track label
				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );

					// The title is replaced only when no view is cached yet, or the saved text is
					// missing or still no_track, so an error or blank title stays.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( audioService.getNowPlayingText() );

					// -1 from the service means no position, shown as 0 and 0:00; the duration
					// uses the same convention.
					int msec = audioService.getCurrentPosition();
					String label = "0:00";
					if ( msec != -1 )
					{
						seekBar.setProgress( msec );
						label = TimeFormatter.format( msec );
					}
					else
						seekBar.setProgress( 0 );
					setCurrentTimeText( label );

					msec = audioService.getDuration();
					label = "0:00";
					if ( msec != -1 )
						label = TimeFormatter.format( msec );
					setTotalTimeText( label );

					// Update the progress bar if playback currently in progress
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000 );
				}
				else
					seekBar.setProgress( 0 );

				// Setup a listener to change the progress text and update the media player position when changed
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only drags by the user seek; programmatic setProgress calls from polling
						// or broadcasts come in with fromUser false and are ignored.
						if ( !fromUser || audioService == null )
							return;
						// The label follows the drag even when another playlist is playing, but
						// only this playlist's playback is moved.
						if ( isPlaylistPlaying() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormatter.format( progress ) );
					}
				} );

				// set initial play and pause button states
				updatePlayButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				// set initial play and pause button states
				updatePlayButtons( false );

				// set current, total and track labels
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopTimeBlink();

				// update playlist UI
				RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
				if ( rvadapter != null )
					rvadapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int index )
	{
		// A missing playlist or out-of-range index adds no entries, so no menu items are created.
		if ( playlist == null || !playlist.isValidIndex( index ) )
			return;
		AudioItem item = playlist.getItem( index );
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			// Every entry passes the track index as its item id, which onContextItemSelected reads
			// back.
			menu.add( MENU_GROUP_ID_TITLE_ARTIST, index, 0, R.string.audio_context_menu_track_info );
		}
		else
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		// The ringtone entry also needs telephony, matching the check in setItemAsSound.
		if ( ringtoneEnabled && hasPhoneService() )
			menu.add( MENU_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
		if ( notificationEnabled )
			menu.add( MENU_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound );
		if ( alarmEnabled )
			menu.add( MENU_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound );
		if ( this.shareEnabled )
			menu.add( MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share );
	}

	/**
	 * The menu item id is the track index and the group id selects the action; ringtone-type
	 * actions go through the write-settings and storage permission chain before any sound is set.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// The item id holds the track index
		int index = menuItem.getItemId();
		if ( index == -1 )
			return super.onContextItemSelected( menuItem );

		switch ( menuItem.getGroupId() )
		{
		case MENU_GROUP_ID_RINGTONE:
			if ( ringtoneEnabled )
			{
				// Writing settings is checked first; requestStoragePermission runs straight away
				// only when it is already allowed.
				if ( canWriteSettings() )
					requestStoragePermission( MENU_GROUP_ID_RINGTONE, index );
				else
					requestWriteSettingsPermission( MENU_GROUP_ID_RINGTONE, index );
			}
			return true;
		case MENU_GROUP_ID_NOTIFICATION:
			if ( notificationEnabled )
			{
				if ( canWriteSettings() )
					requestStoragePermission( MENU_GROUP_ID_NOTIFICATION, index );
				else
					requestWriteSettingsPermission( MENU_GROUP_ID_NOTIFICATION, index );
			}
			return true;
		case MENU_GROUP_ID_ALARM:
			if ( alarmEnabled )
			{
				if ( canWriteSettings() )
					requestStoragePermission( MENU_GROUP_ID_ALARM, index );
				else
					requestWriteSettingsPermission( MENU_GROUP_ID_ALARM, index );
			}
			return true;
		case MENU_GROUP_ID_SHARE:
			if ( shareEnabled )
			{
				Intent shareIntent = null;
				if ( playlist != null )
				{
					// Get track item with index
					AudioItem audioItem = playlist.getItem( index );
					if ( audioItem != null )
					{
						// Format audio track label
						String itemName = formatTrackLabel( audioItem );
						// formatTrackLabel always wraps its label in listening_to, so this
						// fallback applies only if that wrapping yields an empty string.
						if ( itemName.length() == 0 )
							itemName = getString( R.string.listening_to, AppInfo.getAppName( this, appThemeId ) );
						shareIntent = new Intent( Intent.ACTION_SEND );
						shareIntent.setType( "text/plain" );
						shareIntent.putExtra( Intent.EXTRA_TEXT, itemName );
					}
					else
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

				if ( shareIntent != null )
					startActivity( shareIntent );
			}
			return true;
		case MENU_GROUP_ID_TITLE_ARTIST:
			if ( playlist != null )
			{
				AudioItem item = playlist.getItem( index );
				if ( item != null )
				{
					item.type.isLiveStream();
					// The item is stored and the progress dialog shown; onPrepareDialog reads
					// gettingTrackItem to start the metadata fetch.
					gettingTrackItem = item;
					showDialog( DIALOG_ID_GETTING_TRACK_INFO );
				}
			}
			return true;
		case MENU_GROUP_ID_CACHE_DOWNLOAD_AND_PLAY:
			if ( playlist != null )
			{
				AudioItem item = playlist.getItem( index );
				if ( item != null && item.isCacheable() && !item.type.isLiveStream() )
				{
					// Build the intent that plays the track once it is downloaded
					int intentIndex = RequestCodes.next();
					// The play intent carries the track index, playlist id, manager prefix, title
					// and a PendingIntent that reloads the playlist file, so the service can play
					// once the download ends. Each PendingIntent uses its own RequestCodes.next()
					// code, so the two do not match and replace each other.
					Playlist playNowPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent( ACTION_AUDIO_PLAY, null, this, AudioService.class );
					playIntent.putExtra( EXTRA_TRACK_INDEX, index );
					playIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
					if ( playNowPlaylist != null )
						playIntent.putExtra( EXTRA_PLAYLIST_ID, playNowPlaylist.id );
					playIntent.putExtra( EXTRA_PLAYLIST_MANAGER_PREFIX, Audio545180_PlaylistManager.getActionPrefix() );
					if ( title != null && !title.isEmpty() )
						playIntent.putExtra( EXTRA_TITLE, title );
					Intent playlistLoadIntent = Audio545180_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
					playIntent.putExtra( EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService( this, RequestCodes.next(), playlistLoadIntent, 0 ) );
					// A null PendingIntent leaves nothing to download toward, so a toast is shown
					// instead.
					PendingIntent pendingIntent = PendingIntent.getService( this, intentIndex, playIntent, 0 );
					if ( pendingIntent == null )
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						return true;
					}
					// The bound service takes the PendingIntent directly; otherwise it goes as
					// EXTRA_AUTOPLAY_INTENT in a download intent.
					if ( audioCacheService != null )
						audioCacheService.download( item.uri, false, true, pendingIntent );
					else
					{
						Intent downloadIntent = new Intent( ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( EXTRA_FROM_URI, item.uri );
						downloadIntent.putExtra( EXTRA_AUTOPLAY, true );
						downloadIntent.putExtra( EXTRA_AUTOPLAY_INTENT, pendingIntent );
						startService( downloadIntent );
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case MENU_GROUP_ID_CACHE_DOWNLOAD:
			if ( playlist != null )
			{
				AudioItem item = playlist.getItem( index );
				if ( item != null && item.isCacheable() && !item.type.isLiveStream() )
				{
					// Plain download: a live stream or non-cacheable item is skipped.
					if ( audioCacheService != null )
						audioCacheService.startDownload( item.uri );
					else
					{
						Intent downloadIntent = new Intent( ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( EXTRA_FROM_URI, item.uri );
						downloadIntent.putExtra( EXTRA_AUTOPLAY, false );
						startService( downloadIntent );
					}
				}
			}
			return true;
		case MENU_GROUP_ID_CACHE_PIN_UNPIN:
			if ( playlist != null && audioCacheService != null )
			{
				// This group calls cancelDownload on the cache service and does nothing when the
				// service is not bound.
				AudioItem item = playlist.getItem( index );
				if ( item != null )
					audioCacheService.cancelDownload( item.uri );
			}
			return true;
		case MENU_GROUP_ID_PLAY_PAUSE_NOW:
		case MENU_GROUP_ID_PLAY_NOW:
			playTrack( index );
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case MENU_GROUP_ID_PAUSE:
			if ( audioService != null && playlist != null )
			{
				// Pause applies only when the chosen row is the current track of this playlist in
				// the service.
				boolean playingItem = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
				if ( playingItem )
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
			}
			return true;
		case MENU_GROUP_ID_STOP:
			if ( audioService != null && playlist != null )
			{
				boolean playingItem = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
				if ( playingItem )
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
			}
			return true;
		case MENU_GROUP_ID_RESET_POSITION:
			if ( audioService != null && playlist != null )
			{
				boolean refreshUi = false;
				// For the playing row the player seeks to 0 as well; for any other row only the
				// cache's stored position is reset, and only with a bound cache service.
				boolean playingItem = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
				if ( playingItem )
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
					audioService.seekTo( 0 );
					if ( audioCacheService != null )
						audioCacheService.setPosition( playlist.getUri( index ), 0 );
					refreshUi = true;
				}
				else if ( audioCacheService != null )
				{
					audioCacheService.setPosition( playlist.getUri( index ), 0 );
					refreshUi = true;
				}
				if ( refreshUi )
				{
					RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
					if ( rvadapter != null )
						rvadapter.notifyDataSetChanged();
				}
			}
			return true;
		case MENU_GROUP_ID_CACHE_DELETE:
			if ( playlist != null )
			{
				// Deletes the cached copy through the bound service when there is one, otherwise
				// through a delete intent.
				AudioItem item = playlist.getItem( index );
				if ( item != null )
				{
					if ( audioCacheService != null )
						audioCacheService.deleteDownload( item.uri );
					else
					{
						Intent deleteIntent = new Intent( ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( EXTRA_FROM_URI, item.uri );
						startService( deleteIntent );
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected( menuItem );
		}
	}

	@Override
	public void onClick( View v )
	{
		if ( v == null )
			return;
		int id = v.getId();
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;

				Intent audioServiceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				// Play resumes at the playlist's current index, or 0 without a playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				audioServiceIntent.putExtra( EXTRA_TRACK_INDEX, trackIndex );
				audioServiceIntent.putExtra( EXTRA_PLAYER_TYPE, 0 );
				startService( audioServiceIntent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		}
		else if ( id == R.id.prev )
		{
			// When the service plays this playlist, prev and next go to the service. Otherwise
			// only the local current index moves and the rows are redrawn, with no playback.
			if ( isPlaylistPlaying() )
				startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
			else
			{
				if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
					if ( rvadapter != null )
						rvadapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next )
		{
			if ( isPlaylistPlaying() )
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			else
			{
				if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter rvadapter = recyclerView.getAdapter();
					if ( rvadapter != null )
						rvadapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggles between SEQUENTIAL and SHUFFLE from the saved mode; any mode other than
			// SEQUENTIAL turns shuffle off.
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode mode = getSavedRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
			switch ( mode )
			{
				case OFF: setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) ); break;
				case ONE_TRACK: setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) ); break;
				case ALL_TRACKS: setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) ); break;
				default: break;
			}
		}
	}

	@Override
	public final void onTrackClick( int index )
	{
		// Negative indexes from the adapter are ignored.
		if ( index < 0 )
			return;

		// Jump to the playlist position which was clicked
		playTrack( index );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
		case DIALOG_ID_TRACK_INFORMATION:
			{
				// inflate the audio_track_info.xml file
				LayoutInflater li = LayoutInflater.from( this );
				// The view is kept in the field so onPrepareDialog and onSaveInstanceState can
				// reach its text views and scroll view.
				trackInfoView = li.inflate( R.layout.audio_track_info, null );

				// Closing or cancelling the dialog clears showingTrackInfo, so it is not reopened
				// after rotation.
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// clear flag that indicates we are showing dialog
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// clear flag that indicates we are showing dialog
						showingTrackInfo = false;
					}
				};

				// build dialog
				return new android.support.v7.app.AlertDialog.Builder( this ).a().a( trackInfoView ).a( closeListener ).a( cancelListener ).b();
			}
		case DIALOG_ID_GETTING_TRACK_INFO:
			{
				// create the dialog and then return it
				ProgressDialog getPositionDialog = new ProgressDialog( this );
				// Indeterminate progress shown while track info is fetched; cancelling it cancels
				// a running task and removes the dialog so a fresh one is built next time.
				getPositionDialog.setMessage( getString( R.string.getting_track_info ) );
				getPositionDialog.setIndeterminate( true );

				getPositionDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface getPositionDialogInterface )
					{
						// With no task running, a cancel leaves the fields and the cached dialog
						// as they are.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
						}
					}
				} );
				return getPositionDialog;
			}
		default:
			break;
		}
		return super.onCreateDialog( id );
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
		case DIALOG_ID_TRACK_INFORMATION:
			{
				// Each optional row (artist, album, year, stream, description) has a heading, a
				// line and a text view; all three are shown with the text when it is non-empty and
				// hidden otherwise.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						TextView textView = null;

						textView = (TextView)trackInfoView.findViewById( R.id.title_text );
						if ( textView != null )
						{
							// An empty or missing title falls back to the track_has_no_title
							// string.
							String title = this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString( R.string.track_has_no_title );
							textView.setText( title );
						}

						View artistNameHeading = trackInfoView.findViewById( R.id.artist_heading );
						View artistNameLine = trackInfoView.findViewById( R.id.artist_line );
						textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
						if ( trackArtist != null && trackArtist.length() > 0 )
						{
							if ( artistNameHeading != null )
								artistNameHeading.setVisibility( View.VISIBLE );
							if ( artistNameLine != null )
								artistNameLine.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackArtist );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( artistNameHeading != null )
								artistNameHeading.setVisibility( View.GONE );
							if ( artistNameLine != null )
								artistNameLine.setVisibility( View.GONE );
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						View albumHeading = trackInfoView.findViewById( R.id.album_heading );
						View albumLine = trackInfoView.findViewById( R.id.album_line );
						textView = (TextView)trackInfoView.findViewById( R.id.album_text );
						if ( trackAlbum != null && trackAlbum.length() > 0 )
						{
							if ( albumHeading != null )
								albumHeading.setVisibility( View.VISIBLE );
							if ( albumLine != null )
								albumLine.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackAlbum );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( albumHeading != null )
								albumHeading.setVisibility( View.GONE );
							if ( albumLine != null )
								albumLine.setVisibility( View.GONE );
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						View yearHeading = trackInfoView.findViewById( R.id.year_heading );
						View yearLine = trackInfoView.findViewById( R.id.year_line );
						textView = (TextView)trackInfoView.findViewById( R.id.year_text );
						if ( trackYear != null && trackYear.length() > 0 )
						{
							if ( yearHeading != null )
								yearHeading.setVisibility( View.VISIBLE );
							if ( yearLine != null )
								yearLine.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackYear );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( yearHeading != null )
								yearHeading.setVisibility( View.GONE );
							if ( yearLine != null )
								yearLine.setVisibility( View.GONE );
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
						View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
						textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
						if ( trackShoutcast != null && trackShoutcast.length() > 0 )
						{
							if ( shoutcastHeading != null )
								shoutcastHeading.setVisibility( View.VISIBLE );
							if ( shoutcastLine != null )
								shoutcastLine.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackShoutcast );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( shoutcastHeading != null )
								shoutcastHeading.setVisibility( View.GONE );
							if ( shoutcastLine != null )
								shoutcastLine.setVisibility( View.GONE );
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
						View descriptionLine = trackInfoView.findViewById( R.id.description_line );
						textView = (TextView)trackInfoView.findViewById( R.id.description_text );
						if ( trackDescription != null && trackDescription.length() > 0 )
						{
							if ( descriptionHeading != null )
								descriptionHeading.setVisibility( View.VISIBLE );
							if ( descriptionLine != null )
								descriptionLine.setVisibility( View.VISIBLE );
							if ( textView != null )
							{
								textView.setText( trackDescription );
								textView.setVisibility( View.VISIBLE );

								// scroll to saved position
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null )
								{
									Runnable task = new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									};
									// Posted so the scroll runs after the dialog has laid out;
									// scrolling before layout would have no content height to
									// scroll into.
									scrollView.post( task );
								}
							}
						}
						else
						{
							if ( descriptionHeading != null )
								descriptionHeading.setVisibility( View.GONE );
							if ( descriptionLine != null )
								descriptionLine.setVisibility( View.GONE );
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
					}
				}
			}
			break;
		case DIALOG_ID_GETTING_TRACK_INFO:
			{
				// Starts a metadata fetch for the stored item. Live streams use StreamInfoTask2
				// when isNewHtml accepts the URI, and otherwise go straight to the dialog with
				// empty metadata. Assets use AssetInfoTask and other items use StreamInfoTask.
				// With no stored item the progress dialog is removed.
				if ( gettingTrackItem != null )
				{
					final AudioItem item = gettingTrackItem;
					if ( item.type.isLiveStream() ) // if item is a live stream
					{
						boolean updateTrackInfo = isNewHtml( item.uri );
						if ( updateTrackInfo )
						{
							gettingTrackItem = item;
							MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback()
							{
								@Override
								public void onResult( TrackMetadata result, MetadataTask.ResultCode resultCode )
								{
									// A cancelled fetch returns without opening the info dialog;
									// any other result, including failure, shows it.
									if ( resultCode != MetadataTask.ResultCode.CANCELED )
										showTrackInfo( item, result );
								}
							};
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2( listener );
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute( new String[] { item.uri } );
						}
						else
						{
							showTrackInfo( item, TrackMetadata.empty() );
						}
					}
					else
					{
						gettingTrackItem = item;
						MetadataTask.InfoCallback listener = new MetadataTask.InfoCallback()
						{
							@Override
							public void onResult( TrackMetadata result, MetadataTask.ResultCode resultCode )
							{
								if ( resultCode != MetadataTask.ResultCode.CANCELED )
									showTrackInfo( item, result );
							}
						};
						if ( item.isAsset() )
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
							trackInfoTask = assetInfoTask;
							try
							{
								String fileName = item.uri;
								String subDirectory = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed. Example: folder "music"
								// and file "a.mp3" open the asset "music/a.mp3"; a null or empty
								// folder opens "a.mp3".
								String assetPath = subDirectory != null && !"".equals( subDirectory ) ? subDirectory + "/" + fileName : fileName;
								assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
							}
							catch ( IOException e )
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the progress dialog removed through the handler, so no info
								// dialog follows.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if ( handler != null )
								{
									handler.post( new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( DIALOG_ID_GETTING_TRACK_INFO ); // cancel progress dialog
										}
									} );
								}
							}
						}
						else
						{
							StreamInfoTask fileInfoTask = new StreamInfoTask( listener );
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute( new String[] { item.uri } );
						}
					}
				}
				else
				{
					// Posted because this runs inside dialog preparation; removal happens after
					// the current showDialog call returns.
					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( DIALOG_ID_GETTING_TRACK_INFO ); // cancel progress dialog
							}
						} );
					}
				}
			}
			break;
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Supplies the audio_main layout that onCreate's view lookups rely on.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Reloads the content ad into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}
}
