/*
 * Shows a list of audio tracks, controls playback through a bound AudioService, and keeps
 * per-track download state in step through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio377238_PlaylistManager. That manager
 * is started with intents, exchanges the Playlist through its static current-playlist slot, and
 * reports back through local broadcasts. onStart binds both services and registers the receivers;
 * onStop saves an expandable playlist, cancels the cache sync, unbinds and unregisters, so every
 * start redoes this work. Shuffle and repeat modes live in shared preferences and are copied onto
 * this screen's playlist and the player.
 */
package com.zalvadex.koplopalapa;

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
 * Acts as the click listener for the control buttons and as the adapter's tap and long-press
 * callback, so row taps play a track and row menus carry the track index back to
 * onContextItemSelected.
 */
public class Audio377238 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

	/**
	 * Request codes 1 to 3 are sent with the storage permission request and come back in
	 * onRequestPermissionsResult, which picks the ringtone, notification or alarm type from them;
	 * setSoundWithPermission uses them the same way when the permission is already held.
	 */
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_PERMISSIONS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and retries
	 * the sound assignment with the saved pending values.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog fills the
	 * track info dialog or starts the fetch behind the progress dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCHING_INFO = 3;

	/**
	 * Context menu group ids: each menu item carries one of these as its group and the track index
	 * as its item id, and onContextItemSelected dispatches on the group.
	 */
	private static final int GROUPID_RINGTONE = 1;
	private static final int GROUPID_NOTIFICATION = 2;
	private static final int GROUPID_ALARM = 3;
	private static final int GROUPID_SHARE = 4;
	private static final int GROUPID_TRACK_INFO = 6;
	private static final int GROUPID_ADD_AND_PLAY = 11;
	private static final int GROUPID_ADD_TO_CACHE_QUEUE = 12;
	private static final int GROUPID_STOP_CACHING = 13;
	private static final int GROUPID_PLAY = 14;
	private static final int GROUPID_SKIP_TO = 15;
	private static final int GROUPID_PAUSE = 16;
	private static final int GROUPID_STOP = 17;
	private static final int GROUPID_RESET_TRACK = 18;
	private static final int GROUPID_DELETE_FROM_CACHE = 19;

	/**
	 * Keys in the getPrefs file; the shuffle mode is stored under the PLAYLIST_MODE key. The list
	 * position key lives in the separate getPreferences file instead.
	 */
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_NAME_LIST_POS = "listIndex";

	/**
	 * Actions handled by Audio377238_PlaylistManager: load reads PLAYLIST_FILENAME, expand builds
	 * from the resource arrays, and save writes the playlist handed over through
	 * setCurrentPlaylist.
	 */
	private static final String ACTION_LOAD_PLAYLIST =
			"com.zalvadex.koplopalapa.Audio377238.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.zalvadex.koplopalapa.Audio377238.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			"com.zalvadex.koplopalapa.Audio377238.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_FILENAME = "Audio377238_playlist.json";
	/**
	 * The cache service works on CACHE_FILENAME and merges saved entries from CACHE_SAVE_FILENAME
	 * when the cache connection comes up.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_SAVE_FILENAME = "Audio377238_cache.dat";

	private static boolean firstRunFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

	private int toolbarSwatchColor;
	/**
	 * Last text put in the title view by setTrackTitle; it survives recreation through the saved
	 * state and lets the broadcast code tell a real title from the no-track text.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; nearly every playback path
	 * checks it for null, since until the bind completes there is no player to talk to.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and audioCacheService are set when cacheConnection connects and cleared in
	 * onStop; the context menu falls back to starting AudioCacheService with intents while
	 * audioCacheService is null.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The cache sync task for the current start; while it is non-null startCacheSync starts no
	 * other, and onStop cancels and clears it so the next start syncs again.
	 */
	private CacheSyncTask metadataTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or the file metadata callback and
	 * read by onPrepareDialog; they are saved and restored with the instance state so an open
	 * dialog keeps its text across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when a
	 * result arrives, when the progress dialog is cancelled, or in onDestroy. pendingItem is also
	 * saved across recreation.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * Compared with an item uri by hasNewStatus and saved under the LastBad7Html key; volatile so
	 * a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track types and files allow the playlist manager to load and expand the
	 * playlist; onRestart and onStop only involve the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 and autoPlayTrack (from the AutoPlayTrack intent extra, -1
	 * for none) for a given track; whichever of refreshTrackList and onServiceConnected first has
	 * both playlist and player consumes them.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning remembers a spinner asked for before the refresh menu item existed, and
	 * onCreateOptionsMenu starts it then; needRefreshAction decides whether the refresh item stays
	 * in the menu at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ActionController cacheReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks it up with AppInfo.getSourceId; it names the app in the fallback
	 * share text.
	 */
	int sourceId = -1;
	/**
	 * The pending sound assignment, -1 for none: pendingRequestCode is one of the REQUEST_* codes
	 * and pendingSoundType holds the track index that setAsSound takes as its position. They carry
	 * the request across the permission dialogs to the results that arrive later.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors used until applyThemeColors sets them from the toolbar or theme; secondaryColor
	 * tints the shuffle and repeat indicators in their off state.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks a bind call made but
	 * perhaps not yet connected. Together they keep onStart from binding twice, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility phase of the paused-time blink, flipped on every tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so it posts to the main thread; background callbacks use it to
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * On connect it adopts or hands over the playlist, redraws the controls and runs a pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Update the UI
			updatePlaybackUi();
			// A player already paused on this playlist gets the blinking time straight away,
			// without waiting for a Paused state change.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// If the player's playlist isSameAs this screen's, the screen takes the player's
				// object so both share one current index and state; a player holding a different
				// playlist is left alone. A player with no or an empty playlist receives this
				// screen's playlist without starting.
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					// Player is already running a playlist
					if (playlist.isSameAs(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				// A specific track wins over the track-0 request; both flags are cleared so the
				// auto-play runs only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * The cache file is selected and merged with the saved entries before startCacheSync, so the
	 * sync reads the merged entry states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_SAVE_FILENAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheReceiver = null;
		}

	};

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible; showCurrentTime stops
			// the timer and leaves the view visible.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}

	});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself one second later while the
	 * player is playing; once playback stops the chain ends until updatePlaybackUi posts it again.
	 * A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackProgress = audioService.getCurrentPosition();
					if (trackProgress != -1) {
						seekBar.setProgress(trackProgress);
						setCurrentTimeText(TimeFormatter.format(trackProgress));
					} else {
						seekBar.setProgress(trackProgress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Builds share text for a track. With a title it gives the title plus an artist, album, year
	 * group, e.g. title Song, artist Ann, year 1999 gives Song (Ann, 1999); link items then append
	 * their uri. Without a title the uri alone is used. The result is wrapped in the listening_to
	 * string even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String status = "";
		if (item != null) {
			String name = item.title;
			if (name == null || name.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					status = item.uri;
				}
			} else {
				status = name;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					status += " (";
					if (hasArtist) {
						status += artist;
						if (hasAlbum) {
							status += ", " + album;
						}
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasAlbum) {
						status += album;
						if (hasYear) {
							status += ", " + year;
						}
					} else if (hasYear) {
						status += year;
					}
					status += ")";
				}
				if (item.isLink()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.uri;
				}
			}
		}
		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * Storage permission step of a sound assignment. It saves the request, then either asks for
	 * WRITE_EXTERNAL_STORAGE (after an explanation dialog when Android wants a rationale) and lets
	 * onRequestPermissionsResult finish, or, when already granted, calls setAsSound at once and
	 * clears the pending values.
	 */
	private void setSoundWithPermission(int rq, int soundType) {
		pendingRequestCode = rq;
		pendingSoundType = soundType;
		// Check if the Storage permission has been granted
		if (ContextCompat.checkSelfPermission(Audio377238.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio377238.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explanationMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(explanationMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio377238.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						// Cancel falls through to default, so any button but OK drops the pending
						// request.
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancelled
						default:
							// Cancelled
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelled
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio377238.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		} else {
			// Permission has already been granted
			switch (rq) {
			case REQUEST_RINGTONE_PERMISSIONS:
				setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSIONS:
				setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSIONS:
				setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// Do nothing
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
		return;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; expiration is passed as the
	 * maximum age in milliseconds, e.g. 86400000 for one day. The answer comes back to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long expiration) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, Audio377238.this,
				Audio377238_PlaylistManager.class);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream and shows the dialog. The work is posted to
	 * the handler so it runs on the main thread whatever thread calls this. Null or empty metadata
	 * gives just the item title; otherwise the now-playing text follows after a blank line and the
	 * stream status lines fill the shoutcast section.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_FETCHING_INFO);
					String shoutcastInfo = "";
					if (metadata == null || metadata == StreamMetadata.empty()) {
						// No stream metadata could be retrieved
						trackInfoTitle = item.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String trackTitle = metadata.getNowPlaying();
						trackInfoTitle = item.title;
						if (trackTitle.length() > 0) {
							trackInfoTitle += lineSeparator;
							trackInfoTitle += lineSeparator + metadata.getNowPlaying();
						}
						// A non-zero status reads as online.
						shoutcastInfo = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += lineSeparator
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += lineSeparator +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);
						shoutcastInfo += lineSeparator +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners);
						shoutcastInfo += lineSeparator +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					// Artist, album and year stay empty for streams, so onPrepareDialog hides
					// those sections.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * True only when newHtml is non-null and differs from lastBadHtml; with lastBadHtml null every
	 * non-null uri counts as new. onPrepareDialog fetches stream metadata only when this is true.
	 */
	private boolean hasNewStatus(String newHtml) {
		boolean hasNew = false;
		// Check to see if the new error page is the same as the old one
		if (newHtml != null) {
			if (!newHtml.equals(lastBadHtml)) {
				// The new error page is different from the old one
				hasNew = true;
			}
		}
		return hasNew;
	}

	private void showPermissionDialog(String explanationMessage, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio377238.this)
				.setMessage(explanationMessage)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows one of play and pause: pause only while playing and while the player holds this
	 * screen's playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showAsPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showAsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showAsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Write-settings step of a sound assignment, used when the grant is missing. OK opens the
	 * system screen for this package; onActivityResult then rechecks and, if granted, continues
	 * with setSoundWithPermission using the saved values.
	 */
	private void requestWriteSettingsPermission(int rq, int soundType) {
		pendingRequestCode = rq;
		pendingSoundType = soundType;
		String explanationMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(explanationMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zalvadex.koplopalapa"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancelled
				default:
					// Cancelled
					pendingRequestCode = -1;
					pendingSoundType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancelled
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		});
		return;
	}

	/**
	 * Reuses one Toast, so quick repeated mode changes replace the text instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio377238.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * titleTextColor -1 means no toolbar colors: the accent then comes from the toolbar theme's
	 * text color, or stays as it was when the theme attribute is missing. The secondary color is
	 * derived from the accent through the same theme, then both tint the controls.
	 */
	private void applyThemeColors(int titleTextColor) {
		if (titleTextColor == -1) {
			// Toolbar properties not available
			// Use theme colors
			int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorThemeId != 0) {
				titleTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, colorThemeId));
				accentColor = titleTextColor;
			}
		} else {
			accentColor = titleTextColor;
		}
		secondaryColor = accentColor;
		final int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, colorThemeId), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
		return;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// A swatch of -1 leaves the controls background unchanged; the text and icon colors are
		// applied either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				// Update the background of the playback controls
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * position is a playlist index. The checks run in order: external storage mounted, playlist
	 * present, index valid, not a live stream, and for ringtones a phone-capable device; each
	 * failure shows a toast and stops. On success SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int sound) {
		if (!isStorageMounted()) {
			String externalStorageFailed = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound));
			Toast.makeText(Audio377238.this, externalStorageFailed, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLive()) {
					String invalidItem = getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound));
					Toast.makeText(Audio377238.this, invalidItem, Toast.LENGTH_LONG).show();
					return;
				}
				if (hasPhoneService() || sound != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(Audio377238.this, SetRingtoneService.class);
					intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_TYPE", sound);
					startService(intent);
				} else {
					int resId = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
				}
			} else {
				int resId = R.string.error_could_not_get_selected_item;
				Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
			}
		} else {
			int resId = R.string.error_no_playlist;
			Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
		}
		return;
	}

	/**
	 * Throws for anything but the three RingtoneManager types; every caller here passes one of
	 * them.
	 */
	private String getSoundTypeName(int sound) {
		int resId;
		switch (sound) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + sound);
		}
		return getString(resId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Marks trackIndex as current, then, when the adapter has an item there and the player is
	 * known, hands the playlist to the player and starts it with a play intent. trackTitleView is
	 * cleared so updatePlaybackUi rereads the title from the player. With no player only the
	 * selection moves. Needs recyclerView, which onCreate sets.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			// Start the audio player
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// A service reference can remain after onServiceDisconnected; then it binds again with
			// the play intent and leaves the UI update to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Always gives audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio377238_activity_title);
	}

	/**
	 * Hands the manager a builder-made playlist (folder url, AUTOMATIC source, current modes, this
	 * class as owner) through its static slot, then asks it to expand that from the four resource
	 * arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
				Audio377238_PlaylistManager.class);
		// Information about how the Audio377238_PlaylistManager should build its playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio377238.this);
		builder.url = "Audio377238/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio377238_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377238_track_files);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377238_track_titles);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio377238_track_descriptions);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377238_track_types);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Starts the cache sync once a start, when the screen has both its playlist and the cache
	 * service: whichever of refreshTrackList and the cache connection finds both starts it.
	 */
	private void startCacheSync() {
		if (metadataTask == null && playlist != null && audioCacheService != null) {
			metadataTask = new CacheSyncTask();
			metadataTask.activity = this;
			metadataTask.execute();
		}
	}

	/**
	 * Off the main thread, reconciles the cache entries of this playlist's items with the files on
	 * disk and, when the player is bound, with the player's state. activity must be set before
	 * execute. It returns true when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio377238 activity;

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean result = false;
			// With no playlist or no cache service the result stays false and nothing changes.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CachePreferences.isEnabled();
				boolean downloadQueueEnabled = CachePreferences.autoDownload();
				if (activity.audioService != null) {
					// Synchronize playlist with player
					boolean playerHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playerItem;
					if (playerHasPlaylist) {
						playerItem = activity.audioService.getCurrentItem();
					} else {
						playerItem = AudioItem.empty();
					}
					boolean writeCacheIndex = false;
					int n = activity.playlist.size();
					for (int i = 0; i < n; i ++) {
						// Checked for each item so onStop's cancel ends the walk early; changes
						// already made stay.
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean pitemMatch = item.matches(playerItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem citem = activity.audioCacheService.getItem(url);
								// An external entry whose file is missing loses its flag. With
								// caching disabled fileExists stays false, so every external entry
								// is unflagged.
								if (citem.external) {
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											if ((citem.fileName != null) && (citem.fileName.length() > 0)) {
												fileExists = (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists();
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										writeCacheIndex = true;
									}
								} else {
									// A DOWNLOADED entry is flagged when its file exists and reset
									// to NONE when not (always reset with caching disabled);
									// either way it counts as a change.
									if (citem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null) {
												if ((citem.fileName != null) && (citem.fileName.length() > 0)) {
													fileExists = (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists();
												}
											}
										}
										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										writeCacheIndex = true;
									}
								}
								CacheItem.CacheState citemState = citem.state;
								// With auto-download on, QUEUED downloadable non-live items are
								// started. Otherwise a PLAYING or STREAMING entry becomes STOPPED
								// unless the player is on this very item.
								if (downloadQueueEnabled && (citemState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else {
									if ((citemState == CacheItem.CacheState.PLAYING) || (citemState == CacheItem.CacheState.STREAMING)) {
										if (!playerHasPlaylist || !pitemMatch) {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
											writeCacheIndex = true;
										}
									}
								}
							}
							// The item the player is on becomes STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other player state its entry is left
							// as is.
							if (playerHasPlaylist) {
								if (pitemMatch) {
									CacheItem.CacheState newState = null;
									boolean writeIndex = true;
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											newState = CacheItem.CacheState.STREAMING;
										} else {
											newState = CacheItem.CacheState.PLAYING;
										}
									} else if (activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									} else {
										writeIndex = false;
									}
									if (writeIndex) {
										activity.audioCacheService.setItemStatus(url, newState);
										writeCacheIndex = true;
									}
								}
							}
						}
					}
					result = writeCacheIndex;
				} else {
					// Playlist only
					int n = activity.playlist.size();
					// Without the player only the file checks run; playback states and the
					// download queue are left alone.
					boolean writeCacheIndex = false;
					for (int i = 0; i < n; i ++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem citem = activity.audioCacheService.getItem(url);
								if (citem.external) {
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null) {
											if ((citem.fileName != null) && (citem.fileName.length() > 0)) {
												fileExists = (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists();
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										writeCacheIndex = true;
									}
								} else {
									if (citem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null) {
												if ((citem.fileName != null) && (citem.fileName.length() > 0)) {
													fileExists = (new File(activity.audioCacheService.getItemPath(citem.fileName))).exists();
												}
											}
										}
										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										writeCacheIndex = true;
									}
								}
							}
						}
					}
					result = writeCacheIndex;
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object oResult) {
			// A cancelled task does nothing, so a stopped screen is not redrawn.
			Boolean result = (Boolean) oResult;
			if (this.isCancelled()) {
				// Do nothing
			} else {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	/**
	 * Creates the adapter the first time and later swaps the playlist into it, restores the scroll
	 * position and starts the cache sync. A pending auto-play runs only if the player is stopped,
	 * or paused on another playlist: e.g. paused on this playlist, or playing anything, skips it.
	 * The request is consumed either way.
	 */
	private void refreshTrackList() {
		// track list
		if (recyclerView == null ) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// Create adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio377238));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playerHasPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				boolean playingAnother =
						audioService.isStopped() ||
						(audioService.isPaused() && !playerHasPlaylist);
				if (playingAnother) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playerHasPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				boolean playingAnother =
						audioService.isStopped() ||
						(audioService.isPaused() && !playerHasPlaylist);
				if (playingAnother) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes; the list position uses getPreferences, a separate file
	 * for this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * loadRepeatMode returns null only when getPrefs does, so the playlist, player and OFF
	 * fallbacks run only then; otherwise the stored or default mode wins. getShuffleMode follows
	 * the same rule with SEQUENTIAL as the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	/**
	 * Scrolls back to the row saved by saveListPosition, row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int topOfListIndex = sp.getInt(PREF_NAME_LIST_POS, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topOfListIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none, e.g. an empty list) plus the
	 * playlist's player state name and current index; commit writes synchronously. Nothing is
	 * saved before onCreate has made layoutManager.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Save the first visible item position in the track list as the list position
			int topOfListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topOfListIndex == RecyclerView.NO_POSITION) {
				topOfListIndex = 0;
			}
			// Save the player state
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor listPosEditor = sp.edit();
				if (listPosEditor != null) {
					listPosEditor.putInt(PREF_NAME_LIST_POS, topOfListIndex);
					if (playlist != null) {
						listPosEditor.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						listPosEditor.putInt("currentTrack", currentTrack);
					}
					listPosEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the bound player holds a playlist that isSameAs this screen's, whether or not it
	 * is playing; broadcasts, controls and seeking only act in that case.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (audioService != null) {
			isPlayingThisPlaylist = (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlayingThisPlaylist;
	}

	// Keeps the player's playlist position in step with a newly loaded playlist
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				// When the player still holds this screen's previous playlist object the index
				// search is skipped; when it holds another object that isSameAs rejects for the
				// new list, the player is left untouched.
				if (!playerPlaylist.isSameObject(playlist)) {
					if (!playerPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The player's index is trusted only if its item there is the one playing;
					// otherwise the playing item is looked up in the new list, first as an item,
					// then by uri. E.g. index 3 holding another item, with the playing item at 5
					// in the new list, gives 5; an invalid result leaves the new list's index as
					// is.
					int currentIndex = playerPlaylist.getCurrentIndex();
					// If the current item does not match the current index,
					// attempt to correct the current index
					if (currentIndex == -1
							|| !AudioItem.areSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null) {
							currentIndex = newPlaylist.indexOf(playerItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(playerItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player's state is copied onto the new list before the player receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Each entry's item id is the track index and its group the action. Without an item the
	 * generic header is used and no track info entry is added; the ringtone entry also needs a
	 * device with phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null &&
				playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Get track information menu choice
				menu.add(GROUPID_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(GROUPID_RINGTONE, index, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(GROUPID_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUPID_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * From Android 6 writing system settings needs a special grant; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
	 * TelephonyManager gives true.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}
		return hasPhoneService;
	}

	/**
	 * Returning from the write-settings screen: if the grant now holds and a request is pending,
	 * the storage permission step runs next; otherwise the pending request is dropped. Other codes
	 * go only to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				// User refused to grant permission
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
			break;
		default:
			// Do nothing
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only media fails the check.
	 */
	private static boolean isStorageMounted() {
		boolean isMounted = false;
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			isMounted = true;
		}
		return isMounted;
	}

	/**
	 * With no refresh item yet, the spin is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			// Spin once the menu item exists
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks up the seek bar on each call. With no player or another playlist it resets the
	 * controls to 0:00 and the no-track title; otherwise it sets max, position and times from the
	 * player, starts the one-second updater while playing and attaches a seek listener.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				// Disable the SeekBar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();
				// Update the UI in case the paused icon is showing on a finished item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int msec = audioService.getDuration();
					seekBar.setMax(msec);
					// The title is reread from the player only when no title view is cached or the
					// no-track text shows, so a title set by a broadcast, e.g. an error message,
					// stays.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					String progressTime;
					int trackProgress = audioService.getCurrentPosition();
					if (trackProgress != -1) {
						seekBar.setProgress(trackProgress);
						progressTime = TimeFormatter.format(trackProgress);
					} else {
						seekBar.setProgress(0);
						progressTime = "0:00";
					}
					setCurrentTimeText(progressTime);
					progressTime = "0:00";
					int totalDuration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (totalDuration != -1) {
						progressTime = TimeFormatter.format(totalDuration);
					}
					setTotalTimeText(progressTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
						// Only user drags seek, and only on this playlist; progress set by code
						// does not loop back into seekTo.
						if (fromuser) {
							if(audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String timeText = TimeFormatter.format(progress);
								setCurrentTimeText(timeText);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is set before the service
	 * starts; onStop calls this unless the manager is already saving or expanding.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent(ACTION_SAVE_PLAYLIST, null, Audio377238.this,
						Audio377238_PlaylistManager.class);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio377238_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Handles the player's local broadcasts, and only while the player holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts if not playing this playlist
			} else {
				if ("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED".equals(action)) {
					String stateString =
							intent.getStringExtra("com.zalvadex.koplopalapa.extra.STATE");
					intent.getIntExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
					// stateString must be the name of a PlaybackState constant, or valueOf throws.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					// Preparing already shows pause and resets the time to 0:00 before playback
					// begins.
					case Preparing:
						if (audioService != null) {
							String trackName = audioService.getNowPlayingText();
							setTrackTitle(trackName);
						}
						// Update player buttons
						updatePlayPauseButtons(true);
						// Make sure the time is visible
						showCurrentTime();
						// Reset the seek bar
						if (seekBar != null)  {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Reset the seek bar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// Make sure the time is visible
						showCurrentTime();
						// Only display the "No track" message if no title is displayed
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Nothing to do
						} else {
							// Clear the track title
							setTrackTitle("");
						}
						break;
					case Playing:
						// Update the Ui
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						// Make sure the time is visible
						showCurrentTime();
						break;
					// Paused shows play and starts the time blink; showCurrentTime stops it on the
					// next Preparing, Stopped or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
					}
					// Redraw the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED".equals(action)) {
					// Progress has changed
					if (seekBar != null)  {
						int currentPosition = intent.getIntExtra("com.zalvadex.koplopalapa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				} else if ("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows no-track. When the player is stopped and a real title
					// shows, the title is cleared rather than replaced; if no-track shows, the new
					// text is kept.
					String statusText = intent.getStringExtra("com.zalvadex.koplopalapa.extra.NOW_PLAYING_TEXT");
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								// Only display the "No track" message if no title is displayed
								if (Audio377238.this.statusText == null ||
										Audio377238.this.statusText.equals(getString(R.string.no_track))) {
									// Nothing to do
								} else {
									// Clear the track title
									statusText = "";
								}
							}
						}
					}
					setTrackTitle(statusText);
				} else if (!"com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED".equals(action)
						&& "com.zalvadex.koplopalapa.broadcast.ERROR".equals(action)) {
					// Of the remaining actions only ERROR is handled; a null message leaves the
					// title as it is.
					String errorMessage = intent.getStringExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	/**
	 * A negative index means the row has no track.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			// No track at the given index
			return;
		}
		// Go to the selected track
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id is the track index and the group the action; an id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != GROUPID_TRACK_INFO) {
				switch (groupId) {
				case GROUPID_RINGTONE:
					// Sound assignment chain: without the write-settings grant the settings screen
					// comes first, then the storage permission, then setAsSound with the track
					// index.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
						} else {
							// The WRITE_SETTINGS permission needs to be requested specially
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
						}
					}
					break;
				case GROUPID_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
						}
					}
					break;
				case GROUPID_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
						}
					}
					break;
				case GROUPID_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem aitem = playlist.getItem(trackIndex);
							if (aitem != null) {
								String statusMessage = describeTrack(aitem);
								if (statusMessage.length() == 0) {
									statusMessage = getString(R.string.listening_to,
											AppInfo.getAppName(Audio377238.this, sourceId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
							} else {
								int resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resId = R.string.error_no_playlist;
							Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Download then play: the play intent, carrying track index, playlist id and
				// manager prefix, is wrapped in a PendingIntent the cache fires after the
				// download, along with a PendingIntent that reloads the saved playlist. Only
				// downloadable non-live items qualify.
				case GROUPID_ADD_AND_PLAY:
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(trackIndex);
						// Only remote files that are not live streams can be downloaded
						if (aitem != null && aitem.isDownloadable() && !aitem.type.isLive()) {
							// Fresh request codes keep each PendingIntent distinct from earlier
							// ones built from the same intent with other extras, which Android
							// would otherwise treat as one PendingIntent.
							int requestCode = IdGenerator.next();
							String trackTitle = aitem.title;
							Intent playIntent = new Intent("com.zalvadex.koplopalapa.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
							playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_MANAGER_PREFIX",
									Audio377238_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.zalvadex.koplopalapa.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio377238_PlaylistManager.buildLoadIntent(Audio377238.this,
									PLAYLIST_FILENAME);
							playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio377238.this, IdGenerator.next(), loadIntent, 0));
							PendingIntent startPlayerIntent =
									PendingIntent.getService(Audio377238.this, requestCode, playIntent, 0);
							if (startPlayerIntent != null) {
								// The bound cache is used when present; otherwise the cache
								// service is started with a DOWNLOAD intent carrying the same
								// autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadWithOptions(aitem.uri, false, true, startPlayerIntent);
								} else {
									Intent downloadIntent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", aitem.uri);
									downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT",
											startPlayerIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio377238.this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case GROUPID_ADD_TO_CACHE_QUEUE:
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null && aitem.isDownloadable() && !aitem.type.isLive()) {
							if (audioCacheService == null) {
								Intent queueIntent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", aitem.uri);
								queueIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);
								startService(queueIntent);
							} else {
								// Start a queue download
								audioCacheService.downloadItem(aitem.uri);
							}
						}
					}
					break;
				case GROUPID_STOP_CACHING:
					if (playlist != null && audioCacheService != null) {
						AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null) {
							audioCacheService.cancelDownload(aitem.uri);
						}
					}
					break;
				case GROUPID_PLAY:
				case GROUPID_SKIP_TO:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUPID_PAUSE:
					// Pause and stop act only when the player holds this playlist and the row is
					// its current track.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUPID_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Rewinds the track: on the player's current track the player seeks to 0 and the
				// cache value is zeroed; for another track only the cache value is zeroed. The
				// list is redrawn when either happened.
				case GROUPID_RESET_TRACK:
					if (audioService != null && playlist != null) {
						boolean actionHandled = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							// Update the audio cache
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
							}
							actionHandled = true;
						} else if (audioCacheService != null) {
							// Update the audio cache without affecting the audio service
							audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
							actionHandled = true;
						}
						if (actionHandled) {
							// Redraw the list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUPID_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem aitem = playlist.getItem(trackIndex);
						if (aitem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", aitem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(aitem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Get track information
				AudioItem aitem = playlist.getItem(trackIndex);
				if (aitem != null) {
					// The fetch itself starts in onPrepareDialog for the progress dialog, which
					// reads pendingItem.
					pendingItem = aitem;
					showDialog(DIALOG_FETCHING_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores saved dialog and title state, then picks the playlist
	 * source.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio377238_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1) {
			sourceId = AppInfo.getSourceId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Keys here match those written in onSaveInstanceState.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time counts as restoring track info, which makes the
			// load below use a maximum age of 0.
			if (pendingItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack, -1 when absent, is played once both playlist and player exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is made and the result
		// arrives through PlaylistManagerReceiver. Otherwise an expandable playlist is loaded from
		// the saved file with a one-day maximum age (0 while track info is shown or restored), and
		// a fixed one is built from the resource arrays right away.
		if (!Audio377238_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377238_track_types,
					R.array.Audio377238_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload immediately when the activity is restoring track info
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.url = "Audio377238/playlist_2";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio377238_track_files,
						R.array.Audio377238_track_titles,
						R.array.Audio377238_track_descriptions,
						R.array.Audio377238_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The fixed playlist takes the stored modes before it is built, so the list and
				// icons agree from the first draw.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.owner = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the refresh item depends on whether the playlist is expandable; a
			// recreated screen keeps its saved flags.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio377238_track_types, R.array.Audio377238_track_files);
			}
			if (Audio377238_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * showDialog builds each id once; onPrepareDialog refills the content every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(Audio377238.this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							// Dismiss the dialog
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							// Dismiss the dialog
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_FETCHING_INFO:
			ProgressDialog progress = new ProgressDialog(Audio377238.this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch; with no task yet nothing
			// is cleared.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					if (pendingTask != null) {
						// Cancel the task and clear the dialog
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_FETCHING_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Caches the view; onStop and playTrackAt clear it so the next call looks it up again.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The refresh item appears only when needRefreshAction is set; a spin requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Set the "Share" icon
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the "Share..." menu option
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Audio377238.this, adLayout);
	}

	/**
	 * Cancels any track info fetch and drops the player reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * abort true means handled here; other ids, including the shuffle items, still reach super
	 * after their action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean abort = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// The entry only shows the no-current-track toast.
			Toast.makeText(Audio377238.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			abort = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			abort = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				abort = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				abort = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				abort = true;
			}
			break;
		case R.id.share:
			// Prefers the player's now-playing text, ignoring empty and no-track, and adds the uri
			// for links; without a track it describes the playlist's current item; with neither it
			// shares the app name.
			String statusMessage = "";
			if (audioService != null &&
					audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null) {
					if (trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							statusMessage = getString(R.string.listening_to, trackName);
						}
					}
				}
				AudioItem aitem = audioService.getCurrentItem();
				if (aitem != null) {
					if (aitem.isLink()) {
						if (statusMessage.length() > 0) {
							statusMessage += " ";
						}
						statusMessage += aitem.uri;
					}
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem aitem = playlist.getCurrentItem();
				statusMessage = describeTrack(aitem);
			}
			if (statusMessage.length() == 0) {
				statusMessage = getString(R.string.listening_to, AppInfo.getAppName(Audio377238.this,
						sourceId));
			}
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
			startActivity(sendIntent);
			abort = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			abort = true;
			break;
		default:
			// Do nothing
		}
		return abort ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Track info: each optional section with its heading and divider is shown only when its text
	 * is non-empty. Fetching: starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted to the view's queue, so the scroll to the saved offset runs after
						// this prepare call and the text change have been processed.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			break;
		case DIALOG_FETCHING_INFO:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata only when hasNewStatus reports the uri as
				// new; otherwise the dialog opens at once with empty metadata, giving only the
				// title.
				if (item.type.isLive()) {
					if (hasNewStatus(item.uri)) {
						pendingItem = item;
						// The loader reports through Audio377238TrackLoadListener; pendingTask
						// lets the progress dialog's cancel stop it.
						final MetadataLoadTask task = new MetadataLoadTask(new Audio377238TrackLoadListener(this, item));
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					// File metadata arrives on this callback; the UI work is posted to the
					// handler, so it runs on the main thread.
					TrackInfoCallback metadataListener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_FETCHING_INFO);
										trackInfoTitle = item.title;
										trackInfoArtist = metadata != null ? metadata.artist : "";
										trackInfoAlbum = metadata != null ? metadata.album : "";
										trackInfoYear = metadata != null ? metadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

					};
					if (item.isAsset()) {
						// Bundled asset file
						final AssetInfoTask infoTask = new AssetInfoTask(metadataListener);
						pendingTask = infoTask;
						try {
							String assetFile = item.uri;
							// Asset path is the playlist folder plus the uri, e.g. folder music
							// and file a.mp3 gives music/a.mp3; a null or empty folder uses the
							// uri alone.
							String assetDir = (playlist != null ? playlist.folder : null);
							String assetPath = (assetDir != null) && (!"".equals(assetDir))
									? assetDir + "/" + assetFile : assetFile;
							infoTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio377238ErrorRunnable(this));
							}
						}
					} else {
						// Remote file
						final FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
						pendingTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later pass of the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_FETCHING_INFO);
						}
					});
				}
			}
			break;
		default:
			// Do nothing
		}
	}

	/**
	 * Any shuffle mode other than SEQUENTIAL checks the on item; repeat modes other than ONE_TRACK
	 * and ALL_TRACKS check off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Display a radio button next to the active shuffle mode
		MenuItem shuffleItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int activeShuffleMenuItem = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					activeShuffleMenuItem = R.id.shuffle_mode_off;
				}
				MenuItem activeShuffleMenuItemObj =
						shuffleMenu.findItem(activeShuffleMenuItem);
				if (activeShuffleMenuItemObj != null) {
					activeShuffleMenuItemObj.setChecked(true);
				}
			}
		}
		// Display a radio button next to the active repeat mode
		MenuItem repeatItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int activeRepeatMenuItem = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					activeRepeatMenuItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					activeRepeatMenuItem = R.id.repeat_mode_all;
					break;
				default:
					// Do nothing
				}
				MenuItem activeRepeatMenuItemObj =
						repeatMenu.findItem(activeRepeatMenuItem);
				if (activeRepeatMenuItemObj != null) {
					activeRepeatMenuItemObj.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty result array counts as a denial. The pending values are cleared after every result,
	 * handled or not.
	 */
	@Override
	public void onRequestPermissionsResult(int rq, String[] permissions,
			int[] grantResults) {
		switch (rq) {
		case REQUEST_RINGTONE_PERMISSIONS:
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// Do nothing
			} else {
				// Permission was granted
				setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSIONS:
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// Do nothing
			} else {
				// Permission was granted
				setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSIONS:
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// Do nothing
			} else {
				// Permission was granted
				setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(rq, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * On returning to the screen an expandable playlist is refreshed by the manager's stored
	 * status: expanded re-expands, saved reloads with a one-day maximum age, 1000*60*60*24 =
	 * 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio377238_PlaylistManager.getStoredStatus(Audio377238.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from its view at save time so a recreated dialog reopens
	 * at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Save progress indicator state here
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Reads the player type preference, binds the player once with a START intent, binds the cache
	 * service, registers the three local receivers and draws the controls, which stay disabled
	 * until the player connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio377238.this);
		if (serviceBound || bindRequested) {
			// Nothing to do
		} else {
			// Start and bind to the player service
			bindRequested = true;
			Intent startIntent = new Intent("com.zalvadex.koplopalapa.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the player if needed; playerConnection does the rest once
			// it connects.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The download cache serves the context menu's cache items.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter broadcastIntentFilter = new IntentFilter("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.broadcast.ERROR");
			// LocalBroadcastManager delivers only broadcasts sent within this process, and each
			// receiver is registered once per start.
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.zalvadex.koplopalapa.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter broadcastIntentFilter =
					new IntentFilter("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntentFilter.addAction("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastIntentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy with it, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
	 * next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (Audio377238_PlaylistManager.isSavingOrExpanding(Audio377238.this)) {
				// Do not save the playlist again
			} else {
				savePlaylist();
			}
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// A bind that is still pending at stop time is unbound too, and the next start binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(Audio377238.this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Control buttons. Play hands the playlist to the player and plays its current index, 0 with
	 * no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					if (playlist != null) {
						playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", 0);
					}
					playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (view.getId() == R.id.prev) {
				// On this playlist prev and next go to the player; otherwise only the selection in
				// this screen's playlist moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						// Go back to the previous track
						playlist.previous();
						// Redraw the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// No playlist
						int resId = R.string.error_no_playlist;
						Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						// Go to the next track
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Redraw the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// No playlist
						int resId = R.string.error_no_playlist;
						Toast.makeText(Audio377238.this, resId, Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.indicator_shuffle) {
				// Change the shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (view.getId() == R.id.indicator_repeat) {
				// Change the repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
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
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen and, where it already follows this
	 * list, to the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, since isSameAs compares with the old
				// playlist; also true when the player has none.
				boolean playerHasPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				// The user's modes from preferences are kept over those stored in the loaded
				// playlist.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio377238_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					// The playlist is loaded
					playlist = managerPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlayerPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved back at once through the manager.
					savePlaylist();
					if (playerHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// Update the playback UI based on player state
					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist found
				expandPlaylist();
			} else if ("com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the playlist in memory with all tracks
				boolean playerHasPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio377238_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncPlayerPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playerHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops even when the manager's slot is empty.
				stopRefreshSpinner();
			} else if (!"com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalvadex.koplopalapa.Audio377238.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; other statuses leave it running.
				String statusString = intent.getStringExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the animation
						stopRefreshSpinner();
						break;
					default:
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalvadex.koplopalapa.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Sets the mode on this screen's playlist, shuffling it for SHUFFLE, then on the player's
	 * playlist, which is shuffled only when hasSameOrder reports a different order or there is no
	 * local playlist. The mode is then persisted and toasted if a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Update the player's playlist as well
		Playlist playerPlaylist;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		} else {
			playerPlaylist = null;
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Store the shuffle mode in preferences
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		// Display a toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the player, the local playlist, the icon and the stored preference in that order, then
	 * toasts if a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Update the audio service if running
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Store the repeat mode in preferences
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		// Display a toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL and other modes use the secondary tint, SHUFFLE the accent; SHUFFLE keeps
	 * whatever drawable the button already has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. For ALL_TRACKS the colorPrimary filter set in
	 * the case is replaced by the accent filter applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Stops the blinking and makes sure the current time is visible
	private void showCurrentTime() {
		// Works only once setCurrentTimeText has cached the time view; before that the blinker
		// keeps running.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}
