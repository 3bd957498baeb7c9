/*
 * Shows one playlist of audio tracks in a RecyclerView, with player controls for play, pause,
 * previous, next, seek, shuffle and repeat, and drives a bound AudioService by sending it intents.
 * The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Audio545191_PlaylistManager. That manager reports back by local broadcast, and
 * PlaylistManagerReceiver then picks up the result through getLastPlaylist. AudioServiceReceiver
 * keeps the controls in step with the service's state, position and now-playing text, and a
 * per-track context menu sets ringtone, notification or alarm sounds after permission steps,
 * shares a track, shows track info through dialogs 2 and 3, and manages cache downloads. Shuffle
 * and repeat modes persist in a named preferences file, while scroll position and player state go
 * to the activity's own preferences. The service binding and the three receivers are set up in
 * onStart and released in onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio545191 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	/**
	 * A single static helper is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return Audio545191.parentChecker.isReachable(this, "material");
	}

	private static boolean enabled = true;
	/**
	 * Background reconciliation of cache entries; onStop cancels it and drops the reference so a
	 * stopped activity has no sync running.
	 */
	private Audio545191.CacheSyncTask cacheSyncTask;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId once, and the
	 * share fallbacks pass it to AppInfo.getAppName.
	 */
	int themeStyle = -1;
	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so after onStop it can
	 * still hold the reference from the earlier binding while serviceBound is false.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect;
	 * serviceStartRequested marks a bind already sent, so onStart and playTrack don't bind a
	 * second time before the connection callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Filled by cacheConnection; every cache action in the context menu falls back to starting
	 * AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private Audio545191.AudioServiceReceiver audioServiceReceiver;
	private Audio545191.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The activity's playlist; it is replaced by the service's own instance when
	 * onServiceConnected finds the same playlist there, and by the manager's result when a load or
	 * expand broadcast arrives.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private CacheHandle cacheHandle;
	/**
	 * True when the resource arrays say the playlist must come from the playlist manager; it
	 * decides whether onStop saves, onRestart reloads, and it survives recreation through the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch: no saved state and not opened from a notification. It is
	 * consumed once, by refreshList or onServiceConnected, to start track 0 when the service is
	 * idle.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshPending remembers a spinner request made before the options menu existed, and
	 * needRefreshAction decides whether the refresh item is kept in the menu at all; both are
	 * saved across recreation.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is open; the dialog's click and cancel listeners
	 * reset it, and it is saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * The last URL compared by isDifferentFromLastHtml; volatile because lookup callbacks may
	 * touch it off the main thread.
	 */
	volatile String lastUrl;
	/**
	 * The trackInfo strings are exactly what refreshTrackInfoViews renders into the info dialog;
	 * an empty or null value hides that whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched for progress dialog 3, and the running lookup; both are
	 * cleared when a result is shown, the progress dialog is cancelled, or the activity is
	 * destroyed.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Pending context-menu sound request kept across permission dialogs and the settings screen,
	 * with -1 meaning none; request types 1, 2 and 3 lead to sound types 1, 2 and 4 in
	 * setTrackAsSound.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	/**
	 * One Toast is reused, so each new message replaces the text of the one before instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start with the same value; applyToolbarColor, run at the end of onCreate and
	 * again from onToolbarSwatchReady, may replace them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Feature switches that gate the matching context-menu entries and the handling of those
	 * groups in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	private Audio545191.SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Phase of the pause blink, flipped on every tick of titleBlinker.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables touch the views from that
	 * thread even when a lookup callback posts them.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * precedence over autoPlayPending and is cleared after one use.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current-time label on and off while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks before the time label has been looked up do nothing. Each tick applies the
			// current phase and then flips it: with the flag false the first tick hides the label
			// and sets it true, so the second tick shows it again.
			if(Audio545191.this.currentTimeView != null) {
				if(Audio545191.this.titleBlinkVisible) {
					Audio545191.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio545191.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio545191.this.titleBlinkVisible = !Audio545191.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio545191_activity_title);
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
	 * Remembers the request and then needs WRITE_EXTERNAL_STORAGE. If it is already granted the
	 * sound is set at once; otherwise the system request goes out with requestType as its request
	 * code, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestSoundPermissionThenSet(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		// A result other than 0 (PERMISSION_GRANTED) means the permission is still missing.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -2 is the negative button and clears the pending request; -1 is the
						// positive button and asks for the permission with pendingRequestType as
						// the request code, so the result arrives under the same 1, 2 or 3 key.
						switch(which) {
							case -2:
								Audio545191.this.pendingRequestType = -1;
								Audio545191.this.pendingTrackIndex = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio545191.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio545191.this.pendingRequestType);
								return;
							default:
								Audio545191.this.pendingRequestType = -1;
								Audio545191.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio545191.this.pendingRequestType = -1;
						Audio545191.this.pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Using requestType as the request code lets onRequestPermissionsResult tell which
			// sound was wanted; the pending fields stay set for it.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
		} else {
			// Request types map onto the sound types accepted by getSoundTypeName: for example,
			// the alarm entry arrives as request type 3 and becomes setTrackAsSound(trackIndex,
			// 4).
			switch(requestType) {
				case 1:
					this.setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					this.setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					this.setTrackAsSound(trackIndex, 4);
			}

			// Only the granted path clears here; the paths that ask the user leave the pending
			// values for the callback.
			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.action.LOAD", null, this, Audio545191_PlaylistManager.class);
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545191_playlist.json");
		intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Ends a track info lookup and shows its result. The work is posted to the handler so it runs
	 * on the main thread even when the lookup calls from elsewhere; it removes progress dialog 3,
	 * fills the trackInfo fields, and shows dialog 2, whose onPrepareDialog renders them through
	 * refreshTrackInfoViews.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio545191.this.removeDialog(3);
					String status = "";
					// Compared by reference with TrackMetadata.empty(), so the empty result used
					// for repeated live-stream lookups falls through to the title-only branch.
					if(meta != null && meta != TrackMetadata.empty()) {
						String text = System.getProperty("line.separator");
						// With title "Song" and stream title "Live" this becomes "Song", two line
						// separators, then "Live"; an empty stream title leaves just "Song".
						Audio545191.this.trackInfoTitle = meta.getStreamTitle().length() > 0?item.title + text + text + meta.getStreamTitle():item.title;
						StringBuilder sb = new StringBuilder();
						// A nonzero meta.status picks the online string; the listener, peak, max
						// and bitrate lines follow, each on its own line.
						sb.append(Audio545191.this.getString(meta.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline));
						sb.append(text);
						sb.append(Audio545191.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)}));
						sb.append(text);
						sb.append(Audio545191.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(meta.peakListeners)}));
						sb.append(text);
						sb.append(Audio545191.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(meta.maxListeners)}));
						sb.append(text);
						sb.append(Audio545191.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(meta.bitrate)}));
						status = sb.toString();
					} else {
						Audio545191.this.trackInfoTitle = item.title;
					}

					Audio545191.this.trackInfoShoutcast = status;
					// Artist, album and year are blanked so their sections are hidden; only the
					// title, the status block and the item's description are shown.
					Audio545191.this.trackInfoArtist = "";
					Audio545191.this.trackInfoAlbum = "";
					Audio545191.this.trackInfoYear = "";
					Audio545191.this.trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top instead of at the offset of the
					// previous one.
					Audio545191.this.trackInfoScrollY = 0;
					Audio545191.this.showingTrackInfo = true;
					Audio545191.this.showDialog(2);
					Audio545191.this.isDifferentFromLastHtml(item.uri);
				}
			});
		}

	}

	/**
	 * True only for a non-null URL that differs from lastUrl; onPrepareDialog uses it to decide
	 * whether a live stream needs a fresh lookup. A null URL gives false.
	 */
	private boolean isDifferentFromLastHtml(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(this.lastUrl);
	}

	/**
	 * Ends the lookup, as showTrackInfo does, for a listener that fills the dialog itself.
	 */
	void hideTrackProgress() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * Only the scroll offset is reset; the text fields keep their values.
	 */
	void resetTrackInfo() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Builds the share text for a track, always wrapped in the listening_to format string. For
	 * title "Song", artist "A", no album and year "2001" the inner text is "Song (A, 2001)"; a
	 * remote item then gets a space and its uri appended. An item without a title uses its uri
	 * alone, and a null item formats an empty string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackInfo = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty, with ", " between the parts that are present.
				if(showArtist || showAlbum || showYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(" (");
					if(showArtist) {
						builder.append(artist);
						if(showAlbum) {
							builder.append(", ");
							builder.append(album);
						}

						if(showYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if(showAlbum) {
						builder.append(album);
						if(showYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if(showYear) {
						builder.append(year);
					}

					builder.append(")");
					title = title + builder.toString();
				}

				// Remote tracks carry their uri in the shared text so the recipient gets the
				// stream location.
				if(item.isRemote()) {
					if(title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				trackInfo = title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, new Object[]{trackInfo});
	}

	/**
	 * Used when the app cannot write system settings. The positive button opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the request if permission was granted; the negative button or cancelling drops the pending
	 * request.
	 */
	private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case -2:
						Audio545191.this.pendingRequestType = -1;
						Audio545191.this.pendingTrackIndex = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru"));
						Audio545191.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio545191.this.pendingRequestType = -1;
						Audio545191.this.pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio545191.this.pendingRequestType = -1;
				Audio545191.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * SHUFFLE only changes the tint to the active color and keeps the current drawable; SEQUENTIAL
	 * and any other mode reset the shuffle icon and use the inactive tint. It does nothing when
	 * the view is missing.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, then updates the button,
	 * stores the mode and shows the message. The activity playlist is reshuffled first; the
	 * service playlist is reshuffled only when there is no activity playlist or hasSameOrder says
	 * the two orders differ, so a matching playlist is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = this.audioService != null?this.audioService.getPlaylist():null;
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		this.updateShuffleButton(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored as the enum name, which getShuffleMode turns back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The menu paths pass null and stay silent; the shuffle button passes a message and gets a
		// toast.
		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active tint,
	 * while OFF and any other mode use the plain icon with the inactive tint.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			switch(repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * Pushes the mode to the service and the playlist when present, then updates the button and
	 * saves the mode name under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatButton(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Builds and shows a support AlertDialog with the message; the same click listener is handed
	 * to the builder twice and tells the buttons apart by the code it receives, and the cancel
	 * listener covers back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).b(message).a(listener).b(listener).a(cancelListener).b().show();
	}

	/**
	 * The pause button shows only when the service is playing and it is this activity's playlist
	 * that it plays; in every other case the play button shows. For example, while the service
	 * plays another screen's playlist, this screen offers play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlayPause = isPlaying && this.isPlayingPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPlayPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPlayPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String timeStr) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(timeStr);
		}

	}

	/**
	 * -1 means derive the active color from the toolbar_theme attribute's primary color; any other
	 * value is used directly. If that attribute is missing with -1, the active color keeps its
	 * previous value. The inactive color is then derived from the active one, and both are applied
	 * to every control that exists.
	 */
	private void applyToolbarColor(int activeColorValue) {
		if(activeColorValue == -1) {
			int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(attrId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, attrId));
			}
		} else {
			this.activeColor = activeColorValue;
		}

		// Without the theme attribute the inactive color stays equal to the active one.
		this.inactiveColor = this.activeColor;
		int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(attrId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, attrId), this.activeColor);
		}

		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}

		ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}

	}

	/**
	 * Private, named preferences file holding the shuffle and repeat modes; separate from
	 * getPreferences(0), which keeps the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. Because getString is given a non-null
	 * default, the fallbacks to the playlist, the service and OFF are reached only when no
	 * preferences object is returned; a stored name that is not an enum constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode mode = null;
		if(prefs != null) {
			String savedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedModeName);
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode for the shuffle mode under "PLAYLIST_MODE", defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode mode = null;
		if(prefs != null) {
			String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedModeName);
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, turning -1 (no row fully visible) into 0, for refreshList
	 * to scroll back to. The player state and current index are written only when a playlist
	 * exists.
	 */
	private void savePositionState() {
		if(this.layoutManager != null) {
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Negative indexes, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if(trackIndex >= 0) {
			this.playTrack(trackIndex);
			getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * statusText keeps the text even when the view is not found; refreshPlayerUi and
	 * AudioServiceReceiver compare it with the no_track string, and it is saved and restored with
	 * the instance.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Marks the track as current, then, once both the adapter item and the service exist, hands
	 * the whole playlist to the service and sends its play action with the index. With no service
	 * only the index changes.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null?(AudioItem)adapter.getItem(trackIndex):null;
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
			this.startService(i);
			// Dropping the cached title view makes refreshPlayerUi replace the title with the
			// service's now-playing text.
			this.trackTitleView = null;
			// serviceBound can be false while audioService is set, after onStop; the play intent
			// is then also used to bind, and onServiceConnected refreshes the UI.
			if(!this.serviceBound) {
				this.serviceStartRequested = true;
				this.bindService(i, this.playerConnection, 1);
			} else {
				this.refreshPlayerUi();
			}

		}
	}

	/**
	 * Lazy lookup, like setTotalTimeText; the cache is cleared by neither method.
	 */
	private void setCurrentTimeText(String timeStr) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(timeStr);
		}

	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index;
	 * onContextItemSelected decodes both. Nothing is added for an invalid index, and the ringtone
	 * entry appears only when the device has telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * "phone" is the telephony service; phone type 0 means no radio. A device that returns no
	 * manager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for anything
	 * else; setTrackAsSound uses the name in its error toasts.
	 */
	private String getSoundTypeName(int type) {
		int typeResourceId = 0;
		switch(type) {
			case 1:
				typeResourceId = R.string.ringtone;
				break;
			case 2:
				typeResourceId = R.string.notification_sound;
				break;
			case 4:
				typeResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(typeResourceId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream, and that a ringtone request has
	 * telephony; the first failure shows a long toast and stops. Otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the type, and its outcome is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(trackIndex)?this.playlist.getItem(trackIndex):null;
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only type 1 is
					// refused there.
					if(this.hasTelephony() || type != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * False whenever the service or the playlist is missing; otherwise the playlist's
	 * isSamePlaylist decides against the service's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}

	}

	/**
	 * Always clears the pending flag so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.refreshPending = false;
	}

	/**
	 * Creates the adapter once, with this activity as the click and menu listener, and afterwards
	 * only swaps its playlist; then restores the saved scroll position. If both the playlist and
	 * the service exist, it handles the one-time auto-play, and when the service is not yet
	 * connected onServiceConnected performs the same check instead.
	 */
	private void refreshList() {
		RecyclerView listView = this.recyclerView;
		if(listView == null) {
			return;
		}

		// The adapter is built with the activity's current playlist and this screen's row layout.
		if(listView.getAdapter() == null) {
			listView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio545191));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)listView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(0);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if(this.playlist != null && this.audioService != null) {
			boolean isSamePlaylist;
			// An explicit track from the launching intent wins over the generic first-track
			// auto-play and is consumed even if playback was not started.
			if(this.autoPlayTrack >= 0) {
				isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Playback is started only when the service is stopped, or is paused on a
				// different playlist, so an already playing or paused session of this playlist is
				// not interrupted.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// Without a pending auto-play there is nothing left to do.
				if(!this.autoPlayPending) {
					return;
				}

				isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(0);
				}
			}

			// Cleared in both branches, so auto-play is attempted at most once per launch.
			this.autoPlayPending = false;
		}

	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards, and starts the refresh spinner. A template playlist with this screen's name,
	 * current modes and owner class is stored with setLastPlaylist before the service starts; the
	 * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio545191_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio545191/playlist_986426_855081_545191";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio545191_PlaylistManager.setLastPlaylist(builder.build());
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545191_track_files);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545191_track_titles);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545191_track_descriptions);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545191_track_types);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545191_playlist.json");
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(i);
		this.startRefreshAnimation();
	}

	/**
	 * The playlist is stored with setLastPlaylist before the SAVE intent is sent, so it is already
	 * in place when the service starts.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.action.SAVE", null, this, Audio545191_PlaylistManager.class);
		i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", "Audio545191_playlist.json");
		Audio545191_PlaylistManager.setLastPlaylist(this.playlist);
		this.startService(i);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. Callers have already assigned
		// newPlaylist to this.playlist, so contentEquals compares the service's playlist with the
		// new one.
		if(this.audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if(audioServicePlaylist != null) {
				Playlist.checkState();
				if(!audioServicePlaylist.contentEquals(this.playlist)) {
					// A service playlist that differs in content and is a different playlist
					// belongs to something else and is left untouched.
					if(!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's own index is kept when its item is still the one playing;
					// otherwise the playing item is looked up in the new playlist, first as an
					// item and then by uri. For example, if index 3 no longer holds the playing
					// track and the track now sits at 5, the new playlist's current index becomes
					// 5; if it is found neither way, -1 is invalid and the index is left as it
					// was.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if(currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes the service's player state so the list rows show the
				// right play status.
				newPlaylist.playerState = this.audioService.getState();
			}

			// Also reached when the service had no playlist, which then simply receives the new
			// one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Looks the seek bar up again on each call because onStop clears it. When the service plays
	 * this playlist it enables the bar, sets duration, position and time labels, fills a missing
	 * title, starts the one-second updater while playing and attaches a drag listener; otherwise
	 * it shows the idle no-track state and stops the blink.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no title view is cached, no text is known,
					// or the no_track text is shown, so a broadcast title is not overwritten.
					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String timeStr;
					// A position of -1 is shown as 0:00 with the bar at zero; the duration is
					// handled the same way.
					if(position != -1) {
						this.seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeStr = "0:00";
					}

					this.setCurrentTimeText(timeStr);
					int duration = this.audioService.getDuration();
					if(duration != -1) {
						timeStr = TimeFormatter.format(duration);
					} else {
						timeStr = "0:00";
					}

					this.setTotalTimeText(timeStr);
					if(this.audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms for as long as the service
						// reports playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one in the
						// service; the time label follows the thumb either way.
						if(fromUser && Audio545191.this.audioService != null) {
							if(Audio545191.this.isPlayingPlaylist()) {
								Audio545191.this.audioService.seekTo(progress);
							}

							Audio545191.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				// The rows are refreshed so none still shows a playing state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Needs both the blinker and the time label, and always leaves the label visible so a stop in
	 * the hidden phase does not leave it blank.
	 */
	private void stopTitleBlink() {
		if(this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Once-a-second tick that moves the seek bar and the time label. It stops when the seek bar
	 * has been cleared, as onStop does, or when the service is no longer playing; refreshPlayerUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(Audio545191.this.audioService != null) {
				if(Audio545191.this.seekBar == null) {
					return;
				}

				int position = Audio545191.this.audioService.getCurrentPosition();
				String timeStr;
				if(position != -1) {
					Audio545191.this.seekBar.setProgress(position);
					timeStr = TimeFormatter.format(position);
				} else {
					Audio545191.this.seekBar.setProgress(position);
					timeStr = "0:00";
				}

				Audio545191.this.setCurrentTimeText(timeStr);
				if(Audio545191.this.audioService.isPlaying()) {
					Audio545191.this.seekBar.postDelayed(Audio545191.this.progressUpdater, 1000L);
				}

			}
		}
	};
	/**
	 * On connect it takes the service from the binder's serviceRef, refreshes the controls and
	 * starts the blink when paused on this playlist. It then makes the activity and the service
	 * share one playlist, runs the one-time auto-play check that refreshList runs, and updates
	 * both mode buttons from the saved preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Audio545191.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio545191.this.serviceBound = true;
			Audio545191.this.refreshPlayerUi();
			if(Audio545191.this.audioService != null && Audio545191.this.isPlayingPlaylist() && Audio545191.this.audioService.getState() == AudioService.PlayerState.Paused && Audio545191.this.titleBlinker != null) {
				Audio545191.this.titleBlinker.start();
			}

			if(Audio545191.this.playlist != null && Audio545191.this.audioService != null) {
				Playlist audioServicePlaylist = Audio545191.this.audioService.getPlaylist();
				if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Adopting the service's own playlist object keeps the current index and
					// shuffled order the same on both sides.
					if(Audio545191.this.playlist.isSamePlaylist(audioServicePlaylist)) {
						Audio545191.this.playlist = audioServicePlaylist;
						Audio545191.this.audioService.startPosition = 0;
						Audio545191.this.audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)Audio545191.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// When the service has no playlist, or an empty one, it receives the
					// activity's instead.
					Audio545191.this.audioService.setPlaylist(Audio545191.this.playlist);
					Audio545191.this.audioService.startPosition = 0;
					Audio545191.this.audioService.setAutoPlay(false);
				}

				// Auto-play is allowed when the service is stopped, or paused on a different
				// playlist. For example, paused on this same playlist gives false, so the user's
				// paused position is kept.
				boolean canAutoPlay = Audio545191.this.audioService.isStopped() || Audio545191.this.audioService.isPaused() && !Audio545191.this.playlist.isSamePlaylist(Audio545191.this.audioService.getPlaylist());
				if(Audio545191.this.autoPlayTrack >= 0) {
					if(canAutoPlay) {
						Audio545191.this.playTrack(Audio545191.this.autoPlayTrack);
					}
					Audio545191.this.autoPlayTrack = -1;
					Audio545191.this.autoPlayPending = false;
				} else if(Audio545191.this.autoPlayPending) {
					if(canAutoPlay) {
						Audio545191.this.playTrack(0);
					}
					Audio545191.this.autoPlayPending = false;
				}
			}

			Audio545191.this.updateShuffleButton(Audio545191.this.getShuffleMode());
			Audio545191.this.updateRepeatButton(Audio545191.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio545191.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, the service is pointed at the shared cache file and at this screen's own
			// cache file.
			Audio545191.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio545191.this.cacheServiceBound = true;
			Audio545191.this.cacheService.setSharedCacheFile("audio_cache.dat");
			Audio545191.this.cacheService.setCacheFile("Audio545191_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio545191.this.cacheServiceBound = false;
			// The cache handle is dropped together with the binding.
			Audio545191.this.cacheHandle = null;
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index; group ids select the action, as set in
		// onCreateTrackMenu.
		int trackIndex = item.getItemId();
		// An item id of -1 carries no track and is passed to the base class.
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		} else {
			Intent intent;
			AudioItem audioItem;
			Intent intent2;
			switch(item.getGroupId()) {
				// Groups 1 to 3 set a sound. When settings can be written they go straight to the
				// storage permission step; otherwise the write-settings step comes first. For
				// example, the alarm entry on API 23 or later without the grant calls
				// requestWriteSettingsThenSet(3, index), the settings screen returns through
				// onActivityResult with code 50, and requestSoundPermissionThenSet(3, index) ends
				// in setTrackAsSound(index, 4).
				case 1:
					if(this.ringtoneEnabled) {
						if(this.canWriteSettings()) {
							this.requestSoundPermissionThenSet(1, trackIndex);
						} else {
							this.requestWriteSettingsThenSet(1, trackIndex);
						}
					}
					break;
				case 2:
					if(this.notificationEnabled) {
						if(this.canWriteSettings()) {
							this.requestSoundPermissionThenSet(2, trackIndex);
						} else {
							this.requestWriteSettingsThenSet(2, trackIndex);
						}
					}
					break;
				case 3:
					if(this.alarmEnabled) {
						if(this.canWriteSettings()) {
							this.requestSoundPermissionThenSet(3, trackIndex);
						} else {
							this.requestWriteSettingsThenSet(3, trackIndex);
						}
					}
					break;
				// Shares the track as plain text through ACTION_SEND; the chooser opens only when
				// an intent was built, and a missing item or playlist gives a toast.
				case 4:
					if(this.shareEnabled) {
						intent = null;
						if(this.playlist != null) {
							audioItem = this.playlist.getItem(trackIndex);
							if(audioItem != null) {
								String subject = this.formatTrackLabel(audioItem);
								// Falls back to the app-name wording when the label comes out
								// empty.
								if(subject.length() == 0) {
									subject = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeStyle)});
								}

								intent2 = new Intent("android.intent.action.SEND");
								intent2.setType("text/plain");
								intent2.putExtra("android.intent.extra.TEXT", subject);
								intent = intent2;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				default:
					return super.onContextItemSelected(item);
				// Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
				// lookup for it.
				case 6:
					if(this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if(audioItem != null) {
							audioItem.type.isLiveStream();
							this.pendingTrackInfoItem = audioItem;
							this.showDialog(3);
						}
					}
					break;
				// Download, then play: only for cacheable items that are not live streams. A play
				// intent for AudioService carries the index, player type 0, playlist id, manager
				// prefix, title and a pending intent that reloads the playlist, and is wrapped as
				// a PendingIntent for the cache service to fire once the download is done.
				case 11:
					if(this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(), so intents that differ only in their extras do
							// not replace one another.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							intent2 = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.PLAY", null, this, AudioService.class);
							intent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
							intent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null) {
								intent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							intent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio545191_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty()) {
								intent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TITLE", title);
							}

							Intent playlistLoadIntent = Audio545191_PlaylistManager.createLoadIntent(this, "Audio545191_playlist.json");
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
							intent2.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
							PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
							if(playbackPendingIntent != null) {
								// The bound cache service is called directly; otherwise
								// AudioCacheService is started with a DOWNLOAD intent carrying the
								// same uri and pending intent, with AUTOPLAY true.
								if(this.cacheService != null) {
									this.cacheService.download(audioItem.uri, false, true, playbackPendingIntent);
								} else {
									intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", true);
									intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY_INTENT", playbackPendingIntent);
									this.startService(intent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
								return true;
							}

							// If no PendingIntent was returned, the user gets a toast and the menu
							// event is still consumed.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Download only, for the same cacheable non-live items; the fallback intent sets
				// AUTOPLAY to false.
				case 12:
					if(this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if(this.cacheService != null) {
								this.cacheService.startDownload(audioItem.uri);
							} else {
								intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.AUTOPLAY", false);
								this.startService(intent);
							}

							return true;
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if(this.playlist != null && this.cacheService != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if(audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(trackIndex);
					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only on the track that is current in the playlist the service
				// is playing; for any other row they do nothing.
				case 16:
					if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
						return true;
					}
					break;
				case 17:
					if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(pauseIntent);
						return true;
					}
					break;
				case 18:
					if(this.audioService != null && this.playlist != null) {
						boolean adapterException = false;
						// Rewinding the current track of the playing playlist seeks the player;
						// other tracks only reset their cached position.
						if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if(this.cacheService != null) {
								this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
							}
							adapterException = true;
						} else if(this.cacheService != null) {
							this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
							adapterException = true;
						}

						// The rows are refreshed so the reset position shows in the list.
						if(adapterException) {
							RecyclerView.Adapter pauseIntent = this.recyclerView.getAdapter();
							if(pauseIntent != null) {
								pauseIntent.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if(this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if(audioItem != null) {
							// Deleting a download uses the bound service, or a DELETE intent to
							// AudioCacheService when unbound.
							if(this.cacheService != null) {
								this.cacheService.deleteDownload(audioItem.uri);
							} else {
								intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}

							return true;
						}
					}
			}

			// Every group that breaks out of the switch ends here, including those whose
			// preconditions failed, so the menu event counts as handled.
			return true;
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the launching intent and then
	 * obtains the playlist. If the manager is idle, an expandable playlist is loaded through it
	 * and any other playlist is built from the resource arrays and shown at once; while the
	 * manager is busy only the flags are set and the spinner is shown for an expansion in
	 * progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio545191_activity_title);
		ViewStub musicViewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.music_controls);
			// -1 (no id) leaves the inflated layout's own id in place, so later lookups by
			// R.id.music_controls find the controls.
			musicViewStub.setInflatedId(-1);
			View view = musicViewStub.inflate();
			if(view == null) {
				musicViewStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.themeStyle == -1) {
			this.themeStyle = AppInfo.getAppNameResId(this);
		}

		boolean restoredShowTrackInfo = false;
		// Restores the keys written by onSaveInstanceState, under the same names.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredShowTrackInfo = this.showingTrackInfo;
			this.lastUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still pending when the activity went away counts as a showing info dialog.
			if(this.pendingTrackInfoItem != null) {
				restoredShowTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean restoringInstanceState = false;
		Intent i = this.getIntent();
		if(i != null) {
			// Opening from a notification returns to a running session, so it suppresses the
			// first-track auto-play.
			this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			restoringInstanceState = i.getBooleanExtra("fromNotification", false);
		}

		// A first launch from the launcher has no saved state and no notification flag, which
		// gives true; recreation after rotation has saved state, which gives false.
		this.autoPlayPending = savedInstanceState == null && !restoringInstanceState;
		// Starting a second load or expansion while the manager is busy is avoided; its broadcast
		// will deliver the playlist.
		if(!Audio545191_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545191_track_types, R.array.Audio545191_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// A max age of 0 when the info dialog was or is about to be showing, otherwise
				// 86400000 ms, which is 24 hours.
				long maxAgeMillis = !this.showingTrackInfo && !restoredShowTrackInfo?86400000L:0L;
				this.loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio545191/playlist_986426_855081_545191";
				builder = builder.fromResources(this, R.array.Audio545191_track_files, R.array.Audio545191_track_titles, R.array.Audio545191_track_descriptions, R.array.Audio545191_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			// Only a fresh start recomputes these; a recreated activity keeps the restored values.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545191_track_types, R.array.Audio545191_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Audio545191_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Stream 3 is the music stream, so the volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(3);
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the colors from the toolbar theme.
		this.applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 leaves the controls' background alone; the foreground is passed on, where
	 * -1 again means take the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if(backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColor(foregroundColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the grant
		// was given and a request is pending, the storage-permission step runs next; if not, the
		// pending request is dropped.
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					this.requestSoundPermissionThenSet(this.pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the request types used by requestSoundPermissionThenSet; grant
	 * result 0 means granted, and type 3 maps to sound type 4. The pending request is cleared
	 * afterwards whether or not it was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Writes every key that onCreate reads back. The scroll offset is taken from the info dialog's
	 * scroll view only while that dialog is showing; otherwise the restored value falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds to AudioService with a START intent unless a binding exists or is on its way,
	 * registers each of the three local receivers once, and refreshes the controls. Until the
	 * connection arrives, refreshPlayerUi works with whatever audioService still holds, or shows
	 * the idle state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.serviceStartRequested) {
			this.serviceStartRequested = true;
			Intent i = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
			this.bindService(i, this.playerConnection, 1);
		}

		// LocalBroadcastManager delivers only broadcasts sent within this app's process; the
		// receiver fields double as "registered" flags, which onStop clears.
		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = this.new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = this.new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on every pause, so the list position and player state are saved even if the activity is
	 * never stopped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePositionState();
		this.retainingConfig = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * from the service and unregisters the receivers, clearing their fields so onStart registers
	 * them afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio545191_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A bind that was requested but has not connected yet is also released.
		if(this.serviceStartRequested || this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Clearing the cached title view makes the next refreshPlayerUi reload the title, and
		// clearing the seek bar ends progressUpdater on its next tick.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled so it cannot post into a destroyed activity.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * For an expandable playlist it asks the manager what it last did: after an expansion it
	 * expands again, after a save it loads with a one-day max age, and after any other status it
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio545191_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				this.loadPlaylist(maxAgeMillis);
			}
		}

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Share is always pinned to the action bar (2 is always-show) with its icon; the refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if(this.shareOnActionBar) {
			item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(2);
				if(item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.refreshPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the shuffle-on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		MenuItem menuItem;
		if(shuffleMode != null) {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();
			if(shuffleMenu != null) {
				menuItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null) {
			SubMenu repeatMenu = repeatMode.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode repeat = this.getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				switch(repeat) {
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				menuItem = repeatMenu.findItem(resourceId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle cases leave handled false, so the base class also sees them and its result is
	 * returned; the repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			default:
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String songTitle = "";
				// With a track in the service, the share text is the formatted now-playing text
				// plus the stream uri for remote tracks; for example, now-playing "Song" from a
				// remote track gives the listening_to text for "Song", a space, then the uri.
				if(this.audioService != null && this.audioService.hasTrack()) {
					String url = this.audioService.getNowPlayingText();
					if(url != null && url.length() > 0 && !url.equals(this.getString(R.string.no_track))) {
						songTitle = this.getString(R.string.listening_to, new Object[]{url});
					}

					AudioItem track = this.audioService.getCurrentItem();
					if(track != null && track.isRemote()) {
						if(songTitle.length() > 0) {
							songTitle = songTitle + " ";
						}

						songTitle = songTitle + track.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					songTitle = this.formatTrackLabel(this.playlist.getCurrentItem());
				}

				// With nothing else to share, the text names the app instead.
				if(songTitle.length() == 0) {
					songTitle = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeStyle)});
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", songTitle);
				this.startActivity(sendIntent);
				return true;
			case R.id.refresh:
				// The list position is saved first so refreshList can scroll back after the
				// expansion.
				this.savePositionState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			case R.id.stop:
				if(this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}

				return true;
		}

		if(!handled) {
			return super.onOptionsItemSelected(item)?true:false;
		} else {
			return true;
		}
	}

	/**
	 * Dialog 2 is the info view, and both dismissing and cancelling it clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
	 * removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can
				// reach its children.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio545191.this.showingTrackInfo = false;
					}
				}).a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio545191.this.showingTrackInfo = false;
					}
				}).b();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(Audio545191.this.trackInfoTask != null) {
							Audio545191.this.trackInfoTask.cancel(true);
							Audio545191.this.trackInfoTask = null;
							Audio545191.this.pendingTrackInfoItem = null;
							Audio545191.this.removeDialog(3);
						}

					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs only while the info dialog is showing and its view exists. The title falls back to the
	 * track_has_no_title text; each of the artist, album, year, status and description sections
	 * shows its heading, line and text only when its value is non-empty and is hidden entirely
	 * otherwise.
	 */
	void refreshTrackInfoViews() {
		if(!this.showingTrackInfo || this.trackInfoView == null) {
			return;
		}

		TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
		if(titleView != null) {
			String metaAlbumText = "";
			if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
				metaAlbumText = this.trackInfoTitle;
			} else {
				metaAlbumText = this.getString(R.string.track_has_no_title);
			}

			titleView.setText(metaAlbumText);
		}

		View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
		if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
			if(artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}

			if(artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}

			if(artistText != null) {
				artistText.setText(this.trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}

			if(artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}

			if(artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
		if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
			if(albumHeadingView != null) {
				albumHeadingView.setVisibility(View.VISIBLE);
			}

			if(albumLineView != null) {
				albumLineView.setVisibility(View.VISIBLE);
			}

			if(albumText != null) {
				albumText.setText(this.trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if(albumHeadingView != null) {
				albumHeadingView.setVisibility(View.GONE);
			}

			if(albumLineView != null) {
				albumLineView.setVisibility(View.GONE);
			}

			if(albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}

		View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
		if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
			if(yearHeadingView != null) {
				yearHeadingView.setVisibility(View.VISIBLE);
			}

			if(yearLineView != null) {
				yearLineView.setVisibility(View.VISIBLE);
			}

			if(yearText != null) {
				yearText.setText(this.trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if(yearHeadingView != null) {
				yearHeadingView.setVisibility(View.GONE);
			}

			if(yearLineView != null) {
				yearLineView.setVisibility(View.GONE);
			}

			if(yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}

		View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
		if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
			if(shoutcastHeadingView != null) {
				shoutcastHeadingView.setVisibility(View.VISIBLE);
			}

			if(shoutcastLineView != null) {
				shoutcastLineView.setVisibility(View.VISIBLE);
			}

			if(shoutcastText != null) {
				shoutcastText.setText(this.trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if(shoutcastHeadingView != null) {
				shoutcastHeadingView.setVisibility(View.GONE);
			}

			if(shoutcastLineView != null) {
				shoutcastLineView.setVisibility(View.GONE);
			}

			if(shoutcastText != null) {
				shoutcastText.setVisibility(View.GONE);
			}
		}

		View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
		View descLineView = this.trackInfoView.findViewById(R.id.description_line);
		TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
		if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
			if(descHeadingView != null) {
				descHeadingView.setVisibility(View.VISIBLE);
			}

			if(descLineView != null) {
				descLineView.setVisibility(View.VISIBLE);
			}

			if(descText != null) {
				descText.setText(this.trackInfoDescription);
				descText.setVisibility(View.VISIBLE);
				// The saved offset is applied only when a description is shown; posting waits
				// until the view has been laid out with the new text.
				final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, Audio545191.this.trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if(descHeadingView != null) {
				descHeadingView.setVisibility(View.GONE);
			}

			if(descLineView != null) {
				descLineView.setVisibility(View.GONE);
			}

			if(descText != null) {
				descText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields. Dialog 3 starts a lookup suited to the
	 * pending item: a live stream with a new URL goes to StreamInfoTask2, a repeated URL shows
	 * empty metadata at once, an asset is read through AssetInfoTask and any other item through
	 * StreamInfoTask. Without a pending item, a callback is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			this.refreshTrackInfoViews();
		} else if(id == 3) {
			final AudioItem audioAudioItem = this.pendingTrackInfoItem;
			if(audioAudioItem != null) {
				// Each task is stored in trackInfoTask so the progress dialog's cancel listener
				// and onDestroy can stop it.
				if(audioAudioItem.type.isLiveStream()) {
					if(this.isDifferentFromLastHtml(audioAudioItem.uri)) {
						this.pendingTrackInfoItem = audioAudioItem;
						StreamInfoTask2 streamTask = new StreamInfoTask2(new Audio545191$16(this, audioAudioItem));
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioAudioItem.uri});
					} else {
						this.showTrackInfo(audioAudioItem, TrackMetadata.empty());
					}
				} else {
					this.pendingTrackInfoItem = audioAudioItem;
					MetadataTask.InfoCallback listener = new Audio545191$17(this, audioAudioItem);
					if(audioAudioItem.isAsset()) {
						AssetInfoTask playlistTask = new AssetInfoTask(listener);
						this.trackInfoTask = playlistTask;

						try {
							String playlistFolder = this.playlist != null ? this.playlist.folder : null;
							String uri;
							// The asset path is prefixed with a non-empty playlist folder: folder
							// "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
							// folder leaves "a.mp3".
							if(playlistFolder != null && !"".equals(playlistFolder)) {
								StringBuilder assetUri = new StringBuilder();
								assetUri.append(playlistFolder);
								assetUri.append("/");
								assetUri.append(audioAudioItem.uri);
								uri = assetUri.toString();
							} else {
								uri = audioAudioItem.uri;
							}

							AssetFileDescriptor assetDescriptor = this.getAssets().openFd(uri);
							playlistTask.execute(new AssetFileDescriptor[]{assetDescriptor});
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and a
							// runnable built from the item is posted.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if(this.handler != null) {
								this.handler.post(new Audio545191$18(this, audioAudioItem));
							}
						}
					} else {
						StreamInfoTask remoteTask = new StreamInfoTask(listener);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioAudioItem.uri});
					}
				}
			} else if(this.handler != null) {
				this.handler.post(new Audio545191$19(this));
			}
		}

	}

	/**
	 * Play hands the playlist to the service and plays its current index, or index 0 when there is
	 * no playlist. Previous and next go to the service when it plays this playlist; otherwise they
	 * only move the local current index and refresh the rows.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int viewId = v.getId();
			if(viewId == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
					playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(viewId == R.id.pause) {
				if(this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if(viewId == R.id.stop) {
				if(this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if(viewId == R.id.prev) {
				if(this.isPlayingPlaylist()) {
					Intent pauseIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.next) {
				if(this.isPlayingPlaylist()) {
					Intent pauseIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode repeat = this.getRepeatMode();
				switch(repeat) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives every broadcast and does nothing with it.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's, keeps the saved repeat and shuffle modes, is synced with the service and shown;
	 * NOT_LOADED falls back to expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isSamePlaylist;
			Playlist playlist;
			if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced: true when the service
				// has no playlist or is playing the one this screen showed.
				isSamePlaylist = Audio545191.this.audioService != null && (Audio545191.this.audioService.getPlaylist() == null || Audio545191.this.audioService.getPlaylist().isSamePlaylist(Audio545191.this.playlist));
				Playlist.RepeatMode previousRepeatMode = Audio545191.this.getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = Audio545191.this.getShuffleMode();
				playlist = Audio545191_PlaylistManager.getLastPlaylist();
				if(playlist != null) {
					Audio545191.this.playlist = playlist;
					// The modes saved by the user win over whatever the loaded file carried.
					Audio545191.this.playlist.repeatMode = previousRepeatMode;
					Audio545191.this.playlist.shuffleMode = previousShuffleMode;
					Audio545191.this.syncServicePlaylist(Audio545191.this.playlist);
					Audio545191.this.refreshList();
					Audio545191.this.updateShuffleButton(Audio545191.this.getShuffleMode());
					Audio545191.this.updateRepeatButton(Audio545191.this.getRepeatMode());
					// The loaded playlist is written back through the manager, with the modes just
					// applied.
					Audio545191.this.savePlaylist();
					if(isSamePlaylist) {
						Audio545191.this.audioService.setPlaylist(Audio545191.this.playlist);
						Audio545191.this.audioService.startPosition = 0;
					}

					Audio545191.this.refreshPlayerUi();
					if(Audio545191.this.audioService != null && Audio545191.this.isPlayingPlaylist() && Audio545191.this.audioService.getState() == AudioService.PlayerState.Paused && Audio545191.this.titleBlinker != null) {
						Audio545191.this.titleBlinker.start();
					}
				}
			} else if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio545191.this.expandPlaylist();
			} else if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expansion branch matches the load branch, but it does not save, since the
				// expand request already asked for a save, and it always stops the spinner, even
				// with no playlist.
				isSamePlaylist = Audio545191.this.audioService != null && (Audio545191.this.audioService.getPlaylist() == null || Audio545191.this.audioService.getPlaylist().isSamePlaylist(Audio545191.this.playlist));
				Playlist.RepeatMode previousRepeatMode = Audio545191.this.getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = Audio545191.this.getShuffleMode();
				playlist = Audio545191_PlaylistManager.getLastPlaylist();
				if(playlist != null) {
					Audio545191.this.playlist = playlist;
					Audio545191.this.playlist.repeatMode = previousRepeatMode;
					Audio545191.this.playlist.shuffleMode = previousShuffleMode;
					Audio545191.this.syncServicePlaylist(Audio545191.this.playlist);
					Audio545191.this.refreshList();
					Audio545191.this.updateShuffleButton(Audio545191.this.getShuffleMode());
					Audio545191.this.updateRepeatButton(Audio545191.this.getRepeatMode());
					if(isSamePlaylist) {
						Audio545191.this.audioService.setPlaylist(Audio545191.this.playlist);
						Audio545191.this.audioService.startPosition = 0;
					}
				}

				Audio545191.this.stopRefreshAnimation();
			} else if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545191.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio545191.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Handles the audio service's broadcasts, and only while the service is playing this screen's
	 * playlist, so another screen's playback never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio545191.this.isPlayingPlaylist()) {
				if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.STATE");
					intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PLAYER_TYPE", 0);
					// Preparing resets the bar and time and shows pause; Stopped resets them,
					// shows play and blanks the title unless no_track is shown; Playing refreshes
					// everything; Paused shows play and starts the blink. The rows are refreshed
					// after every state change.
					switch(AudioService.PlayerState.valueOf(playerState)) {
						case Preparing:
							if(Audio545191.this.audioService != null) {
								Audio545191.this.setTrackTitle(Audio545191.this.audioService.getNowPlayingText());
							}

							Audio545191.this.updatePlayPauseButtons(true);
							Audio545191.this.stopTitleBlink();
							if(Audio545191.this.seekBar != null) {
								Audio545191.this.seekBar.setProgress(0);
							}

							Audio545191.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							if(Audio545191.this.seekBar == null) {
								Audio545191.this.seekBar = (SeekBar)Audio545191.this.findViewById(R.id.seekbar);
							}

							if(Audio545191.this.seekBar != null) {
								Audio545191.this.seekBar.setProgress(0);
							}

							Audio545191.this.setCurrentTimeText("0:00");
							Audio545191.this.updatePlayPauseButtons(false);
							Audio545191.this.stopTitleBlink();
							if(Audio545191.this.statusText != null && !Audio545191.this.statusText.equals(Audio545191.this.getString(R.string.no_track))) {
								Audio545191.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio545191.this.refreshPlayerUi();
							Audio545191.this.updatePlayPauseButtons(true);
							Audio545191.this.stopTitleBlink();
							break;
						case Paused:
							Audio545191.this.updatePlayPauseButtons(false);
							if(Audio545191.this.titleBlinker != null) {
								Audio545191.this.titleBlinker.start();
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = Audio545191.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.POSITION_CHANGED".equals(action)) {
					if(Audio545191.this.seekBar != null) {
						// The new position is given by the SEEK_POSITION extra, with 0 when it is
						// missing.
						int newTime = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.SEEK_POSITION", 0);
						Audio545191.this.seekBar.setProgress(newTime);
						Audio545191.this.setCurrentTimeText(TimeFormatter.format(newTime));
					}
				} else {
					String text;
					if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.NOW_PLAYING_TEXT");
						// An empty or missing text shows no_track. While stopped, a new text
						// blanks the title instead, unless no_track is already shown.
						if(text != null && text.length() != 0) {
							if(Audio545191.this.audioService != null && Audio545191.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio545191.this.statusText != null && !Audio545191.this.statusText.equals(Audio545191.this.getString(R.string.no_track))) {
								text = "";
							}
						} else {
							text = Audio545191.this.getString(R.string.no_track);
						}

						Audio545191.this.setTrackTitle(text);
					} else if(!"com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.TRACK_CHANGED".equals(action) && "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.broadcast.ERROR".equals(action)) {
						text = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE");
						if(text != null) {
							Audio545191.this.setTrackTitle(text);
						}
					}

				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both the success and the error broadcasts are received and left without action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	/**
	 * Reconciles cache entries with the playlist and storage state: downloaded entries lose the
	 * downloaded flag when storage is unmounted or the file is gone, DOWNLOADED entries gain it
	 * when the file exists on mounted storage, queued ones are requeued when online, and the playing
	 * track's cache state follows the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before execute, since
		 * doInBackground reads it directly.
		 */
		Audio545191 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true whenever an entry's downloaded flag or status is changed, so
			// onPostExecute knows whether to refresh the list.
			boolean cachedItemsChanged = false;
			String uri;
			if(this.activity.playlist != null && this.activity.cacheService != null) {
				// wifi holds the storage-mounted result and connected the network result; the file
				// checks below require the former, and the requeue requires the latter.
				boolean wifi = DeviceStatus.isStorageMounted();
				boolean connected = DeviceStatus.isNetworkAvailable();
				if(this.activity.audioService != null) {
					boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands in; isPlayingTrack
					// only matters together with isPlayingPlaylist, since both later uses combine
					// the two.
					AudioItem playingItem = isPlayingPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
					int count = this.activity.playlist.size();

					// The loop checks for cancellation before each track, so onStop's cancel ends
					// it early.
					for(int trackIndex = 0; trackIndex < count && !this.isCancelled(); ++trackIndex) {
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if(item != null) {
							uri = item.uri;
							boolean isPlayingTrack = item.isSameTrack(playingItem);
							if(this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.downloaded) {
									// For example, an entry flagged as downloaded whose file has
									// been deleted, or whose storage is unmounted, loses the flag.
									if(!wifi || this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
										this.activity.cacheService.setDownloaded(uri, false);
										cachedItemsChanged = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(wifi && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
										this.activity.cacheService.setDownloaded(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									cachedItemsChanged = true;
								}

								// The state is read from the CacheItem fetched at the top of this
								// iteration.
								CacheItem.CacheState cacheState = cacheItem.state;
								if(connected && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.startDownload(item.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isPlayingTrack)) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cachedItemsChanged = true;
								}
							}

							// The playing track's entry mirrors the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and left unchanged in any other
							// state.
							if(isPlayingPlaylist && isPlayingTrack) {
								CacheItem.CacheState state;
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!this.activity.audioService.isPaused()) {
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								this.activity.cacheService.setStatus(uri, state);
								cachedItemsChanged = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are reconciled; queued and play
					// states are left alone.
					int count = this.activity.playlist.size();

					for(int trackIndex = 0; trackIndex < count && !this.isCancelled(); ++trackIndex) {
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if(item != null) {
							uri = item.uri;
							if(this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.downloaded) {
									if(!wifi || this.activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
										this.activity.cacheService.setDownloaded(uri, false);
									} else {
										// A downloaded entry whose file is still present needs no
										// change and is not counted.
										continue;
									}
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(wifi && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
										this.activity.cacheService.setDownloaded(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								cachedItemsChanged = true;
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return new Boolean(cachedItemsChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean booleanResult = (Boolean)result;
			// The list is refreshed only for a task that was not cancelled and that changed
			// something, and only while the RecyclerView exists.
			if(!this.isCancelled() && booleanResult.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
