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

public class Audio377222 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextListener
{
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached, passing this activity and the key "material".
	 */
	private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Source id handed to AppInfo; -1 until onCreate resolves it. The share actions use it to name
	 * the app when no track text can be built.
	 */
	int sourceId = -1;

	/**
	 * The three receivers registered through this only hear broadcasts sent with
	 * LocalBroadcastManager inside this process; onStart registers them and onStop removes them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing.
	 * updatePlayerControls and the state receiver compare it with the no_track text to tell
	 * whether a status or error message is on show, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position. It stays null until that dialog is first
	 * created.
	 */
	private View trackInfoView;

	/**
	 * While a write-settings or storage permission request is outstanding, these hold the sound
	 * type (1 ringtone, 2 notification, 3 alarm, matching the context menu group) and the track
	 * position; -1 means no request is waiting, and every result or cancel path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Key in the activity's private preferences for the first fully visible row; STATE and TRACK
	 * are written beside it by saveListPosition with the player state name and current track
	 * index.
	 */
	private static final String LIST_POSITION = "listIndex";

	private static final String STATE = "playerState";
	private static final String TRACK = "currentTrack";

	/**
	 * Keys for the instance state Bundle written in onSaveInstanceState and read back in onCreate;
	 * GETTING_TRACK_INFO holds the AudioItem whose info was still being fetched.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Intent extra rather than a Bundle key: the index of a track to start once both the service
	 * and the playlist are available.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each, and any other id goes to the superclass.
	 */
	private static final int AUDIO_FILE_INFO_DIALOG_ID = 2;
	private static final int GETTING_FILE_INFO_DIALOG_ID = 3;

	/**
	 * One Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause, previous and next buttons, the time texts and active shuffle or
	 * repeat indicators; applyThemeColors replaces this starting value from the toolbar theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
	 * applyThemeColors.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;

	/**
	 * Set when the activity hands over its non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	/**
	 * Track whose info the progress dialog is fetching. Saving it in the Bundle lets a recreated
	 * activity see that a fetch was under way and load the playlist with a zero maximum age.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata task currently running for pendingItem; cancelling the progress dialog or
	 * destroying the activity cancels it, and the info callbacks clear it.
	 */
	MetadataTask pendingTask;
	/**
	 * Uri of the last stream whose status page was unreachable or unreadable. It is written from a
	 * task callback, hence volatile; a later info request for the same uri skips the fetch and
	 * shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. onStart checks both so it binds once, and onStop unbinds when either
	 * is set so a bind still waiting for its connection is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Gate which context menu entries are added and whether their handlers act; being private and
	 * only read here, all stay true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	/**
	 * True when the playlist comes from Audio377222_PlaylistManager instead of being built
	 * directly; it enables the refresh item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once the playlist and service are both there;
	 * onServiceConnected and refreshList clear it after acting.
	 */
	private boolean needsAutoPlay;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it then.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needsRefresh;

	/**
	 * Track index taken from the AUTO_PLAY_TRACK extra; -1 means none, and it is reset to -1 once
	 * used so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it. It is saved
	 * across recreation, and when true onCreate loads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Running cache reconciliation; startCacheSync only starts one while this is null, and onStop
	 * cancels and clears it so the next start can run again.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Text shown in the track info dialog, filled by the metadata callbacks and saved across
	 * recreation so onPrepareDialog can redraw the same content; trackInfoScrollY restores the
	 * description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Controls check it for
	 * null because clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop; while it is null the context menu
	 * actions start AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private boolean blinkVisible = false;
	private boolean cacheBound;
	/**
	 * Created with the activity, so posted work runs on the thread that created it; metadata
	 * callbacks use it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	/**
	 * Playlist shown in the list. On an expandable start it stays null until the manager
	 * broadcasts a loaded or expanded list, and onServiceConnected may swap in the service's own
	 * instance when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * Refresh entry of the options menu, kept so the spinner can be attached to it; null before
	 * the menu is built and when no refresh is offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Display rotation read in onCreate; stays -1 if no display was returned.
	 */
	private int lastRotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ActionController pendingCache = null;

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names given to AndromoActivity, read from the activity_000_classes string
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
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
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds share text for one item. Empty or missing fields are skipped, and whatever text
	 * results, even an empty one, is passed through the listening_to format string, so callers get
	 * that resource's wording around it.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveYear;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;

				// Only non-empty parts go inside the parentheses, joined by ", " in album, artist,
				// year order; for example title "Song", album "Live" and year "1999" give "Song
				// (Live, 1999)", and artist "Band" alone gives "Song (Band)".
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlaying = title + " (";

					if (haveAlbum)
					{
						nowPlaying += album;
						if (haveArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveArtist)
					{
						nowPlaying += artist;
						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}

				// Link items also carry their uri after a space, so "Song" with uri u becomes
				// "Song u".
				if (audioItem.isLink())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// Hands the activity's playlist to the service before the play intent so the
				// service starts from this list; the index is the playlist's current one, or 0
				// when there is no playlist.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev:
				{
					// When the service is on this playlist, it moves the track; otherwise only the
					// local current index moves and the list is redrawn to show the new selection,
					// and with no playlist a toast explains why nothing happened.
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio377222.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					// Same split as previous: the service advances when it plays this playlist,
					// otherwise the local playlist steps forward as a manual advance.
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio377222.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Two-state toggle: sequential becomes shuffle and any other mode becomes
				// sequential, each announced by a toast.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
				// each time.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	// Initializes the state of this activity, restoring saved properties if the activity was
	// recreated.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio377222_activity_title);

		// Set up the audio UI.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub may be missing from the layout, in which case no controls are inflated. NO_ID
		// leaves the inflated root with the id its own layout gives it rather than the stub's.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields so updatePlayPauseVisibility can switch between them; it
		// looks them up again if they are still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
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

		// Set up playlist.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once per instance; a value set before onCreate is kept.
		if (sourceId == -1)
		{
			sourceId = AppInfo.getSourceId(this);
		}

		// A pending info request that survived recreation forces the saved playlist to be reloaded
		// with a zero maximum age.
		boolean refreshRequired = false;

		// Restore our saved state.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				refreshRequired = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Passing the saved text through setTrackTitle both shows it and stores it back in
			// statusText.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load our music.
		needsAutoPlay = false;
		// When the manager is already loading or expanding, no new request is sent and the
		// playlist stays null until its broadcast arrives. The expandable flag is worked out only
		// on a fresh start, since after recreation it was restored from the Bundle, and the
		// spinner is shown only for an expansion.
		if (Audio377222_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio377222_track_types,
						R.array.Audio377222_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio377222_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377222_track_types,
					R.array.Audio377222_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// Maximum age of the saved playlist: 0 forces a reload when track info was showing
				// or pending, otherwise 86,400,000 ms, which is 24 hours.
				long maxAgeMilliseconds = (showingTrackInfo || refreshRequired ? 0L : 86400000L);
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// Build a playlist now and then display it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A non-expandable playlist is built at once from the four resource arrays, using
				// the saved shuffle and repeat modes, and shown without waiting for any broadcast.
				builder.url = "Audio377222/playlist_1";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio377222_track_files,
						R.array.Audio377222_track_titles,
						R.array.Audio377222_track_descriptions,
						R.array.Audio377222_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}

		// Tell Android that we'll be using the STREAM_MUSIC audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Rotation is recorded only when a display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// An initial color of -1 makes the default theme colors be used.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case AUDIO_FILE_INFO_DIALOG_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills these views each time the dialog
				// is shown and onSaveInstanceState reads the scroll offset from them.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// Both OK and cancel clear the flag so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case GETTING_FILE_INFO_DIALOG_ID:
			{
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling only acts while a task is running; removeDialog discards the
						// dialog so the next showDialog builds it afresh and onPrepareDialog
						// starts a new fetch.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_FILE_INFO_DIALOG_ID);
						}
					}
				});

				dialog = progDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	// Constructs the options menu displayed on the top right of the activity.
	@Override
	public boolean onCreateOptionsMenu(Menu theMenu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, theMenu);

		// The share item is pinned to the toolbar with its own icon, or removed entirely when
		// shareInMenu is false.
		if (shareInMenu)
		{
			MenuItem item = theMenu.findItem(R.id.share);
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
			theMenu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; if a spinner was requested before
		// the menu was built, it is attached now.
		if (needsRefresh)
		{
			refreshMenuItem = theMenu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			theMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, theMenu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the expansion replaces the list, so
				// refreshList can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// The repeat menu items count as handled only when a playlist exists; without one,
				// the superclass gets the item.
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();
					// The service's now-playing text is used unless it is empty or equals the
					// no_track text; a link item's uri is appended after a space.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to the app's name when neither source produced text.
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			// These return false after changing the mode, so the superclass also sees the
			// selection.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// The superclass is consulted only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// The running metadata task is cancelled and the pending item and service reference
		// dropped before the activity goes away.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	// OnItemClickListener interface method. Plays the clicked track.
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays the track at position on the service, after marking it current in the local playlist.
	 * Nothing is sent when the adapter has no item there or the service is not yet connected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null)
		{
			// Set up playlist before changing the current track, so playlist is available when
			// the broadcast is received.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX", position);

			startService(playIntent);

			// Nulling the cached title view makes the next updatePlayerControls replace any status
			// text with the service's now-playing text.
			trackTitleView = null;

			// A bind started here uses the same play intent; otherwise the controls are updated
			// from the already bound service.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row is saved each time the activity leaves the foreground.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		switch (id)
		{
			case AUDIO_FILE_INFO_DIALOG_ID:
			{
				// Fills the dialog only while it is meant to be shown and after onCreateDialog
				// inflated its content.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						titleView.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, shoutcast, description) shows its
					// heading, divider line and text only when its value is non-empty, and hides
					// all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted rather than run directly, so the saved offset is applied
								// after the new description has been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
			case GETTING_FILE_INFO_DIALOG_ID:
			{
				// Copied to a final local so the callbacks below describe the item that was
				// requested even if pendingItem changes meanwhile.
				final AudioItem requestedItem = pendingItem;
				if (requestedItem != null)
				{
					// Live streams get their info from a metadata page; other items from their
					// file or asset.
					if (requestedItem.type.isLive())
					{
						// A null uri or one equal to lastBadHtml skips the network request and
						// shows the dialog with empty metadata.
						if (!isDifferentFromLastBad(requestedItem.uri))
						{
							showTrackInfo(requestedItem, StreamMetadata.empty());
						}
						else
						{
							pendingItem = requestedItem;

							MetadataLoadTask task =
									new MetadataLoadTask(new MetadataLoadTask.TrackLoadListener()
									{
										@Override
										public void onMetadataLoaded(StreamMetadata metadata)
										{
											showTrackInfo(requestedItem, metadata);
										}

										@Override
										public void onResponse(String url, int code)
										{
											// A stream whose status page failed or could not be
											// read is not asked again.
											if (code == MetadataLoadTask.RESPONSE_UNREACHABLE
													|| code == MetadataLoadTask.RESPONSE_UNREADABLE)
											{
												// Remembering the url makes the next request for the
												// same stream skip the fetch.
												lastBadHtml = url;
											}
										}
									});

							pendingTask = task;
							task.execute(
									new String[] { requestedItem.uri });
						}
					}
					else
					{
						pendingItem = requestedItem;

						// Missing metadata fields become empty strings, which onPrepareDialog then
						// hides; the shoutcast section is always empty for files.
						TrackInfoCallback listener =
								new TrackInfoCallback()
								{
									@Override
									public void onTrackInfo(TrackInfo metadata)
									{
										AudioItem item = requestedItem;
										pendingTask = null;
										pendingItem = null;
										removeDialog(GETTING_FILE_INFO_DIALOG_ID);

										trackInfoTitle = item.title;
										trackInfoAlbum = (metadata != null && metadata.album != null ?
												metadata.album : "");
										trackInfoArtist = (metadata != null && metadata.artist != null ?
												metadata.artist : "");
										trackInfoYear = (metadata != null && metadata.year != null ?
												metadata.year : "");
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(AUDIO_FILE_INFO_DIALOG_ID);
									}
								};

						// Asset items are opened through the AssetManager and read from a file
						// descriptor rather than a path.
						if (requestedItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							// Resolve the asset path within the playlist's asset folder.
							try
							{
								String sourcePath = requestedItem.uri;
								String assetFolder = (playlist != null ? playlist.folder : null);
								// The asset path is prefixed with the playlist's folder when it
								// has one, so folder "music" and uri "a.mp3" open "music/a.mp3".
								if (assetFolder != null && !"".equals(assetFolder))
								{
									sourcePath = assetFolder + "/" + sourcePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(sourcePath);
								task.execute(afd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the task is dropped without
								// running and an error toast is posted.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(Audio377222.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Any other item is read from its uri directly.
							FileMetadataTask task = new FileMetadataTask(listener);
							pendingTask = task;
							task.execute(requestedItem.uri);
						}
					}
				}
				else
				{
					// Reached when the dialog is shown with no pendingItem, for example after the
					// fetch it belonged to was cleared.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(Audio377222.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the pending state at once, then posts the dialog work through handler so it runs on
	 * the activity's thread: the progress dialog is removed, the info fields are filled and the
	 * info dialog is shown with its scroll reset.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_FILE_INFO_DIALOG_ID);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_FILE_INFO_DIALOG_ID);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a stream. Artist, album and year are always cleared because stream
	 * metadata supplies none of them here.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastText;
		// The shared empty metadata object counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty now-playing line is placed under the item title after a blank line, e.g.
			// "Radio", blank line, then the current song.
			trackInfoTitle = metadata.getNowPlaying().length() > 0 ?
					item.title + lineSeparator + lineSeparator + metadata.getNowPlaying() : item.title;
			// Five lines: online when status is non-zero and offline otherwise, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Updates the checked shuffle and repeat items before the menu is shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null)
		{
			final SubMenu shuffleSubMenu = shuffleOption.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu item that matches the saved shuffle mode; any mode other than
				// sequential marks shuffle on.
				int selectedMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem selectedItem = shuffleSubMenu.findItem(selectedMode);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null)
		{
			final SubMenu repeatSubMenu = repeatOption.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedMode;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						selectedMode = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						selectedMode = R.id.repeat_mode_all;
						break;
					}
					// OFF and any other value both check the repeat off item.
					case OFF:
					default:
					{
						selectedMode = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem selectedItem = repeatSubMenu.findItem(selectedMode);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// OnItemContextListener method. Sets up the context menu shown when the user holds down
	// on an item in the list.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// No entries are added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The group id picks the action and the item id carries the track position, which
				// onContextItemSelected reads back; group 6 is track info.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
			{
				// The ringtone entry is added only on devices with a phone type or with no
				// TelephonyManager.
				if (hasPhoneService())
				{
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	// Called when a context menu item is selected. The group id selects the action, the item id
	// is the track position.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are track positions, so -1 is not one of these entries and goes to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			boolean refreshAdapter = false;

			switch (item.getGroupId())
			{
				case 1: // Ringtone
				{
					if (ringtoneAllowed)
					{
						// The group number doubles as the request code for the permission flow:
						// with WRITE_SETTINGS granted it moves on to the storage permission check,
						// otherwise the user is first asked to allow writing settings.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: // Notification sound
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: // Alarm sound
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: // Share
				{
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);
								// buildNowPlayingText wraps even an empty description in the
								// listening_to text, so the app-name fallback applies only if that
								// result is empty.
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
											AppInfo.getAppName(Audio377222.this, sourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}
				case 6: // Track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							pendingItem = audioItem;
							showDialog(GETTING_FILE_INFO_DIALOG_ID);
						}
					}
					break;
				}
				case 11: // Download, then play
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLive())
						{
							// The track is played once its download completes.
							int queueRequestID = IdGenerator.next();

							// Builds a play intent for this track and wraps it in a PendingIntent
							// that the cache service fires once the download finishes. Each
							// PendingIntent gets a fresh request code from IdGenerator so it is
							// not matched with an earlier one built from a similar intent.
							Playlist currentPlaylist = playlist;
							String newTitle = item1.title;

							// Set up the playback request.
							Intent intent = new Intent("com.zalvadex.koplopalapa.audio.action.PLAY",
									null, this, AudioService.class);
							// Besides the track index and player type, the play intent names the
							// playlist id, the manager's action prefix, the title when non-empty,
							// and a PendingIntent that starts a load of the saved playlist file.
							intent.putExtra("com.zalvadex.koplopalapa.extra.TRACK_INDEX",
									position);
							intent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								intent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_MANAGER_PREFIX",
									Audio377222_PlaylistManager.getActionPrefix());
							if (newTitle != null && !newTitle.isEmpty())
							{
								intent.putExtra("com.zalvadex.koplopalapa.extra.TITLE", newTitle);
							}
							Intent loadPlaylistIntent =
									Audio377222_PlaylistManager.createLoadIntent(this,
											"Audio377222_playlist.json");
							intent.putExtra("com.zalvadex.koplopalapa.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadPlaylistIntent, 0));

							PendingIntent contentIntent =
									PendingIntent.getService(this, queueRequestID, intent, 0);

							if (contentIntent != null)
							{
								// A bound cache service queues the download directly; otherwise
								// the service is started with a DOWNLOAD intent carrying the uri
								// and the autoplay intent.
								if (audioCacheService != null)
								{
									audioCacheService.downloadWithOptions(item1.uri,
											false, true, contentIntent);
								}
								else
								{
									// Start the background AudioCacheService.
									Intent downloadIntent = new Intent(
											"com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI",
											item1.uri);
									downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT",
											contentIntent);
									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: // Download without playing
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLive())
						{
							// Same download without autoplay, by direct call when bound and by
							// intent otherwise.
							if (audioCacheService == null)
							{
								// Queue the audio item for download, but don't auto-play
								// it afterwards.
								Intent intent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", item1.uri);
								intent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);

								startService(intent);
							}
							else
							{
								audioCacheService.downloadItem(item1.uri);
							}
						}
					}
					break;
				}
				case 13: // Cancel download
				{
					// Cancelling needs a bound cache service; without one the selection does
					// nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: // Play
				{
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: // Pause
				{
					// Pause and stop act only when the service is playing this playlist and the
					// selected row is its current track.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				}
				case 17: // Stop
				{
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				}
				case 18: // Reset playback position
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							// The playback position is rewound only for the current track of the
							// playlist the service is playing, while the cached position value is
							// cleared for any track when the cache service is bound; the list is
							// redrawn if either happened.
							if (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position))
							{
								audioService.retryCount = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								refreshAdapter = true;
							}

							if (audioCacheService != null)
							{
								String url = playlist.getUri(position);
								audioCacheService.setItemValue(url, 0);
								refreshAdapter = true;
							}

							if (refreshAdapter)
							{
								RecyclerView.Adapter adapter =
										playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				case 19: // Delete cached file
				{
					Intent intent;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes the cached copy, by direct call when bound and by DELETE
							// intent otherwise.
							if (audioCacheService == null)
							{
								intent = new Intent("com.zalvadex.koplopalapa.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
							else
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				}
				// Groups not handled here go to the superclass; every handled group returns true.
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio377222_activity_title);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from setSoundWithPermission and match the sound types; a grant
		// applies the sound to the stored position.
		switch (requestCode)
		{
			case 1: // Ringtone
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // Notification sound
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // Alarm sound
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome, including denial.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // Write settings request
			{
				// Request code 50 is the write-settings screen opened by
				// requestWriteSettingsPermission. On return the permission is checked again, since
				// the result code does not say whether it was granted, and the stored request
				// continues to the storage permission check.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingItemPosition != -1)
					{
						setSoundWithPermission(pendingRequestCode, pendingItemPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist re-runs whatever step the manager last finished:
		// an expanded list is expanded again and a saved one is reloaded if at most 24 hours old.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus state = Audio377222_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is pending, so a restored null means none was under
		// way.
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the dialog only while it is open; otherwise the last
		// stored value is written back.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	// Binds to the audio service and registers the broadcast receivers.
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read every time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; the START action and player type 0 are passed to the
		// service with the bind.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// Start up the AudioService and bind to it.
			Intent playIntent = new Intent("com.zalvadex.koplopalapa.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// The download cache serves the context menu's cache items.
		if (!cacheBound)
		{
			// The cache service is bound on each start until it connects; its connection callback
			// loads the cache files and starts the sync.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Add our receiver for AudioService notifications.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvadex.koplopalapa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Add our receiver for SetRingtoneService notifications.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvadex.koplopalapa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Add our receiver for playlist manager notifications.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On a first start the service is not yet connected, so this shows the stopped state until
		// onServiceConnected updates the controls again.
		updatePlayerControls();
	}

	// Saves the playlist, unbinds from the service and unregisters the receivers.
	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio377222_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling and clearing the task lets startCacheSync run a fresh one on the next start.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding covers a bind that was requested but not yet connected, and both flags are
		// reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Each receiver is unregistered and nulled, which is what lets onStart register a new one
		// next time.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		// Remove our SetRingtoneService notification receiver.
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		// Remove our playlist manager notification receiver.
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Cached views are dropped so later updates look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int baseThemeColor)
	{
		// A swatch of -1 leaves the controls' background unchanged, but the theme colors are
		// applied either way.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout layout =
					(LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(baseThemeColor);
	}

	/**
	 * Resolves primaryColor and secondaryColor, then tints the controls: buttons and time texts
	 * get the primary color, the shuffle and repeat indicators the secondary one until the
	 * indicator updates mark an active mode.
	 */
	private void applyThemeColors(int baseThemeColor)
	{
		// With -1, the text color of the toolbar theme becomes the primary color; if that theme
		// attribute does not resolve, primaryColor keeps its previous value.
		if (baseThemeColor == -1)
		{
			int baseThemeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (baseThemeId != 0)
			{
				baseThemeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, baseThemeId));
				primaryColor = baseThemeColor;
			}
		}
		else
		{
			primaryColor = baseThemeColor;
		}

		// The secondary color starts equal to the primary one and is replaced by the theme's
		// secondary text color when the toolbar theme resolves.
		secondaryColor = primaryColor;

		int baseThemeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (baseThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, baseThemeId),
					primaryColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refreshes the seek bar, times, title and play or pause button from the service. Without a
	 * seek bar in the layout nothing is updated.
	 */
	private void updatePlayerControls()
	{
		// Set up the seekbar and respond to changes made by the user.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

			// The service reference could be null, for example if there was no playlist when we
			// started.
			if (audioService == null || !isPlayingCurrentPlaylist)
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter =
						playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				// The seek bar's range is the track duration, so its progress values are the same
				// positions the service reports and seekTo accepts.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Keep a status text that is currently shown.
					if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						// Do nothing. We are showing a status text.
					}
					else
					{
						// Reached when trackTitleView is null or only the no_track text is shown;
						// since playTrack and onStop null trackTitleView, the first update after
						// them always shows the service's now-playing text.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show the current time, or 0:00 if it cannot be obtained yet.
					int pos = audioService.getCurrentPosition();
					String time;
					// A position of -1 means the service cannot report one yet, so the bar and
					// label show 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int total = audioService.getDuration();
					if (total != -1)
					{
						time = TimeFormatter.format(total);
					}
					else
					{
						time = "0:00";
					}
					setTotalTimeText(time);
					// The progress updater is started only while playing, one second from now; it
					// then reschedules itself.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Dragging seeks the service
				// only while it plays this playlist, and the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser)
							{
								if (fromUser && audioService != null)
								{
									// User explicitly moving the position bar.
									// Set the new position and display that.
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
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
						}
				);

				// Change the play button into a pause button if we are playing, and vice versa.
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Requires a connected service and a local playlist that isSameAs the service's playlist;
		// this is the test behind most control and broadcast handling.
		boolean isPlayingCurrentPlaylist =
				(audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()));
		return isPlayingCurrentPlaylist;
	}

	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// The pause button shows only when playback is on and the service is on this playlist;
		// otherwise the play button shows, so exactly one of the two is visible when both exist.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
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

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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
	 * Returns false for a null uri or one equal to lastBadHtml, meaning its status page is not
	 * requested again.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		boolean result = true;

		if (html == null || html.equals(lastBadHtml))
		{
			result = false;
		}

		return result;
	}

	/**
	 * True only with a bound cache service and a non-empty name whose path, as resolved by the
	 * service, exists on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Brings the service's playlist in line with the given playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service playlist, the new playlist is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service holds a different object, it must describe the same playlist,
				// or the service keeps its own list untouched.
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's current index is trusted only if it points at the
					// item the service is playing; otherwise that item is looked up in the new
					// playlist, first as the same item and then by uri, and -1 results when it is
					// missing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that does not fit the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
		}
	}

	/**
	 * Turns service broadcasts into UI updates: state changes switch buttons, blinking and the
	 * list, position changes move the seek bar, and text and error broadcasts set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent i)
		{
			String action = i.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.zalvadex.koplopalapa.broadcast.STATE_CHANGED".equals(action))
			{
				// Update UI according to the audio playback state.
				String stateString = i.getStringExtra("com.zalvadex.koplopalapa.extra.STATE");
				i.getIntExtra("com.zalvadex.koplopalapa.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of an AudioService.PlaybackState, since
				// valueOf rejects anything else.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing already shows the pause button and resets the position to 0:00.
					case Preparing:
					{
						// Display that we are preparing to play this audio.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopTimeBlink();

						// Display that we are not playing yet.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// Display that we are not playing anymore.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopTimeBlink();
						// A status text other than no_track is cleared when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updatePlayerControls();

						// Switch to the pause button.
						updatePlayPauseVisibility(true);

						stopTimeBlink();
						break;
					}
					case Paused:
					{
						// Switch to the play button and blink the current time view.
						updatePlayPauseVisibility(false);

						// Paused starts the blinker, which toggles the current time view until
						// stopTimeBlink runs.
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					default:
					{
						break;
					}
				}

				// The list is redrawn after every state change so its rows can reflect the new
				// state.
				RecyclerView.Adapter adapter =
						playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zalvadex.koplopalapa.broadcast.POSITION_CHANGED".equals(action))
			{
				// Handle a position change by updating the seekbar position and current time
				// indicator.
				if (seekBar != null)
				{
					int position = i.getIntExtra("com.zalvadex.koplopalapa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.zalvadex.koplopalapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Show the new now playing text.
				String nowPlayingText = i.getStringExtra("com.zalvadex.koplopalapa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// If player is stopped and we are showing a status, clear the text.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						// When the player is stopped and a status text is on show, the new text is
						// replaced by an empty one.
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.zalvadex.koplopalapa.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for track changes.
			}
			else if ("com.zalvadex.koplopalapa.broadcast.ERROR".equals(action))
			{
				String errorText = i.getStringExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					// Storing the error as statusText keeps it on screen, since
					// updatePlayerControls leaves a non-no_track status in place while the title
					// view is cached.
					setTrackTitle(errorText);
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service comes from the reference held by the ServiceBinder; the controls update
			// first, then the blinker resumes if this playlist is paused.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives the activity's playlist; a service already on the same
				// playlist has its instance adopted, so the list and the service share one current
				// index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit auto-play track wins over needsAutoPlay; both are cleared afterwards
				// so the start happens once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else
				{
					if (needsAutoPlay)
					{
						playTrack(0);
						needsAutoPlay = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first and this screen's cache file merged into it,
			// then the sync starts if the playlist is already there.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio377222_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCache = null;
		}
	};

	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String titleText)
	{
		// Stored even when the view cannot be found, so later comparisons and the saved state see
		// the latest text.
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	// Toggles the current time view on each tick while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick flips the current time view between visible and invisible;
				// stopTimeBlink makes it visible again.
				if (Audio377222.this.currentTimeView != null)
				{
					Audio377222.this.currentTimeView.setVisibility(
							blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	private static String getAnalyticsEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the progress bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// The bar and label follow the service's position; -1 shows 0:00.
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

					// Reschedules itself every 1000 ms only while the service is playing, so a
					// pause or stop ends the loop until updatePlayerControls starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private void restoreListPosition()
	{
		// Defaults to row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_POSITION, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_POSITION, index);
					if (playlist != null)
					{
						// The player state name and current index are stored only when a playlist
						// exists; commit writes them synchronously.
						editor.putString(STATE, playlist.playerState.name());
						editor.putInt(TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMilliSeconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliSeconds)
	{
		Intent intent = new Intent("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.action.LOAD", null,
				this, Audio377222_PlaylistManager.class);

		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", "Audio377222_playlist.json");
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio377222_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.url = "Audio377222/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		// The playlist goes to the manager through its static setCurrentPlaylist, not in the intent. Here
		// it carries only the URL, modes and owner. The tracks come from the resource arrays named
		// below.
		Audio377222_PlaylistManager.setCurrentPlaylist(builder.build());

		// The tracks come from the four resource arrays, and SAVE_AFTER_EXPANDING asks the manager
		// to write the result to the playlist file.
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377222_track_files);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377222_track_titles);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio377222_track_descriptions);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio377222_track_types);
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", "Audio377222_playlist.json");
		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.action.SAVE", null, this,
				Audio377222_PlaylistManager.class);

		intent.putExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME", "Audio377222_playlist.json");
		// The intent carries only the file name, so the playlist is handed to the manager before
		// the service starts.
		Audio377222_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Shows the current playlist, restores the scroll position, starts the cache sync and then
	 * runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once and later only given the new playlist.
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio377222));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		// Start any pending auto-play now that the playlist is shown.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, because && binds tighter than ||; a service paused on this playlist
				// keeps its place. The request is dropped either way.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsAutoPlay = false;
			}
			else if (needsAutoPlay)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist)
				{
					playTrack(0);
				}
				needsAutoPlay = false;
			}
		}
	}

	// The cache sync runs once a start, when the screen has both its playlist and the cache
	// service: whichever of refreshList and the cache connection finds both starts it.
	private void startCacheSync()
	{
		if (cacheSyncTask == null && playlist != null && audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields, so it gets the reference before it runs.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private SharedPreferences getPrefs()
	{
		// Separate named preferences for the shuffle and repeat modes, unlike the activity-private
		// preferences used for the list position.
		return getSharedPreferences("com.zalvadex.koplopalapa.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Missing entries default to sequential, so the result is null only when no
			// preferences object is returned; a stored value must be an exact ShuffleMode name.
			String savedMode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedMode);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode savedShuffleMode = loadSavedShuffleMode();
		// The playlist, then the service, then sequential are consulted only when no saved mode
		// could be read.
		if (savedShuffleMode == null)
		{
			if (playlist != null)
			{
				savedShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				savedShuffleMode = audioService.getShuffleMode();
			}
			else
			{
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return savedShuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		final Playlist.RepeatMode savedRepeatMode = loadSavedRepeatMode();
		if (savedRepeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			else if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return savedRepeatMode;
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the indicator, saves
	 * it under REPEAT_MODE, and shows a toast only for non-empty text, which the menu handlers
	 * leave out by passing null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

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

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Switching shuffle on reshuffles the local playlist immediately.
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
				// The service playlist is reshuffled only when there is no local playlist or
				// hasSameOrder reports the two orders differ, so a list whose order already
				// matches is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Sequential and any unknown mode reset the icon and use the secondary tint; shuffle
			// keeps the icon and switches to the primary tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// One-track repeat switches to the repeat-one icon, and both repeat modes end with
				// the primary tint, while off uses the secondary tint.
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is reused, so repeated toggles change its text instead of building a new
			// toast each time.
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

	private void startRefreshSpinner()
	{
		// May be null, for example if menu hasn't been constructed yet.
		refreshSpinning = true;
		if (refreshMenuItem != null)
		{
			// Once the item exists the spinner is attached and the deferred request cleared.
			refreshSpinning = false;
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	// Return true if the calling application has WRITE_SETTINGS permission
	private boolean canWriteSettings()
	{
		boolean result;
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	// Return true if there is no TelephonyManager or the device has a phone type.
	private boolean hasPhoneService()
	{
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			// Devices reporting PHONE_TYPE_NONE, such as tablets without a phone radio, count as
			// having no phone service.
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * Stores the pending request, then asks the user whether to open the system screen that grants
	 * WRITE_SETTINGS; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemPosition)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = itemPosition;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// User selected confirmation button.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The screen is opened for this package with request code 50, which
						// onActivityResult answers.
						intent.setData(Uri.parse("package:com.zalvadex.koplopalapa"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// User cancelled the dialog. Clear the last request.
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Second permission gate for setting a sound: WRITE_EXTERNAL_STORAGE. The request and position
	 * are stored first so onRequestPermissionsResult can finish the job after the system prompt.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		// With the permission missing, a rationale dialog is shown first when the system says one
		// is due; otherwise the system prompt appears at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission. Request it from the user
			// and set the sound when permission is granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write to storage.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int id)
					{
						switch (id)
						{
							// pendingRequestCode is used as the permission request code, so the
							// result arrives under the same 1 to 3 sound type.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// User selected confirmation button.
								ActivityCompat.requestPermissions(Audio377222.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// User cancelled the dialog. Clear the last request.
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};

				showChoiceDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// We already have permission. Set the sound.
			switch (requestCode)
			{
				// Request codes map directly onto the RingtoneManager types; any other code sets
				// nothing.
				case 1:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the button id; dismissing
		// the dialog goes to cancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks external storage, the playlist, the index, that the item is not a live stream, and
	 * for ringtones that the device has phone service, toasting the first failure; only then does
	 * SetRingtoneService receive the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(Audio377222.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasPhoneService = hasPhoneService();
						if (!hasPhoneService &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio377222.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent =
									new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				}
			}
		}
		else
		{
			Toast.makeText(Audio377222.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// Returns true if the external storage is available for reading and writing.
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Only the ringtone, notification and alarm types have names; callers pass only
				// those three.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(resId);
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute; the background work reads the playlist and both
		 * services through it.
		 */
		Audio377222 activity;

		@Override
		protected final Boolean doInBackground(Void... noparams)
		{
			boolean result = false;

			// Nothing is checked unless a playlist and a bound cache service exist; the result
			// becomes true whenever any cache entry was changed.
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean externalStorage = CachePreferences.isEnabled();
				boolean autoDownload = CachePreferences.autoDownload();

				if (activity.audioService != null)
				{
					// When the service is on another playlist, isCurrentItem is compared against
					// AudioItem.empty() and is only used together with playingThisPlaylist, so no
					// item is treated as the current one.
					boolean playingThisPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());

					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (activity.audioCacheService.hasItem(itemUri))
							{
								CacheItem ci = activity.audioCacheService.getItem(itemUri);
								// An external entry loses its external flag when external storage
								// is off or its file is missing; a downloaded internal entry is
								// marked external if its file is found, and reset to NONE
								// otherwise.
								if (ci.external)
								{
									if (!(externalStorage && activity.cacheFileExists(ci.fileName)))
									{
										activity.audioCacheService.setItemFlag(itemUri, false);
										result = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (externalStorage && activity.cacheFileExists(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}

									result = true;
								}

								// The state is read from the entry fetched before the changes
								// above.
								CacheItem.CacheState cacheState = ci.state;

								// With auto-download on, a queued downloadable non-live item is
								// queued again; an entry marked playing or streaming that the
								// service is not playing becomes STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Re-enqueue a queued download.
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
									{
										activity.audioCacheService.downloadItem(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || !isCurrentItem))
								{
									// The service isn't playing this item.
									activity.audioCacheService.setItemStatus(itemUri,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// Show the service's playback state for the current item.
							if (playingThisPlaylist && isCurrentItem)
							{
								// The current item takes the service's state: STREAMING or PLAYING
								// while playing, PAUSED while paused, and no change otherwise.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(itemUri,
											CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; entries that need no change are
					// skipped with continue, and all others mark the result as changed.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(itemUri))
							{
								CacheItem ci = activity.audioCacheService.getItem(itemUri);
								if (ci.external)
								{
									if (externalStorage && activity.cacheFileExists(ci.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(itemUri, false);
								}
								else
								{
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (externalStorage && activity.cacheFileExists(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list view exists.
			if (!isCancelled() && result && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter =
						activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.zalvadex.koplopalapa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zalvadex.koplopalapa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service exists and
				// either has no playlist or holds one that isSameAs the old local playlist.
				boolean isPlayingCurrentPlaylist =
						!(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)));

				// The saved modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio377222_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new playlist is reconciled with the service before the list shows it, so
					// the current index can match the track the service is playing.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back to the playlist file.
					savePlaylist();

					// A service that was on the old local playlist gets the new instance as well.
					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerControls();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingCurrentPlaylist =
						!(audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio377222_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Same handover as for a loaded playlist, except that it is not saved here.
					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stops the spinner that expandPlaylist started.
				stopRefreshSpinner();
			}
			else if ("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved.
			}
			else if ("com.zalvadex.koplopalapa.Audio377222.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString =
						intent.getStringExtra("com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
					// stops the spinner, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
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
}
