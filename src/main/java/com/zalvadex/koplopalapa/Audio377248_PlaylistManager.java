/*
 * Each load, expand or save request runs in turn on the IntentService worker thread, and its
 * result lands in one static playlist, currentPlaylist, which later requests read. Load reads a
 * named file through a PlaylistFileHandler and may reject it as stale. Expand builds a new
 * playlist from the current one plus four string-array resources, and can chain into a save. Every
 * status change goes to a volatile field and to a private SharedPreferences file, which the static
 * helpers read. Cancel requests are caught in onStartCommand on the main thread, where they flag
 * and cancel the active handler or builder.
 */
package com.zalvadex.koplopalapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio377248_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for action and broadcast names; with its trailing dot removed it also names
	 * the SharedPreferences file used by readStatus and putStatus.
	 */
	public static String getActionPrefix() {
		return "com.zalvadex.koplopalapa.Audio377248.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	static private final String EXTRA_FILENAME = "com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = "com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Receivers must register for these exact names; every result broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix()
			+ "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; an
	 * intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context,
			String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio377248_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Replaces the shared loader field first, so onStartCommand and onDestroy can cancel this
	 * read. Returns null when the file is stale, missing, unreadable, failed or cancelled; for a
	 * cancelled read no status is set here and the caller reports it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileHandler();
		if (loader != null) {
			PlaylistStatus statusFromLoad = null;
			try {
				// Taken before the read, so the playlist's age is measured from when loading
				// started and a slow read does not add to it.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = currentTimeMilliSecs - loader.timestamp;
					// If this playlist is older that the max age they allow,
					// don't load it
					if (maxAgeMilliSecs > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						// A timestamp in the future gives a negative age and is also treated as
						// stale. Example: max age 86,400,000 and a file saved 90,000,000 ms ago
						// gives STALE and a null result.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					statusFromLoad = PlaylistStatus.ERROR_LOADING;
				}

			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass of it.
				statusFromLoad = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusFromLoad = PlaylistStatus.ERROR_LOADING;
			}
			// Only failures set status here; the FRESH and STALE outcomes were already set inside
			// the try.
			if (statusFromLoad != null) {
				setStatus(statusFromLoad);
			}
		}
		return playlist;
	}

	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * Kept as fields so a cancel arriving on the main thread can reach the operation running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistFileHandler loader;

	private volatile Playlist.PlaylistBuilder expander;

	public Audio377248_PlaylistManager() {
		super("Audio377248_PlaylistManager");
	}

	/**
	 * Static, so callers can query it with any ContextWrapper and without the service running.
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Receivers tell the kind of failure from EXTRA_STATUS; the file name and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Static, so it outlives each service instance. It is set by a successful load or expand and
	 * by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy both here and in isBusySaving.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a destroy during a save does not cancel the
		// write.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when the extra is
				// absent, since createLoadIntent always sets 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				Playlist playlist = null;
				// A null or empty name never touches storage and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after the read returns, and it wins over a loaded playlist: a playlist
				// read before the cancel is dropped.
				if (cancelled
						|| ((loader != null && loader.isCancelled()) || (expander != null && expander
								.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached when no playlist came back without a cancel; EXTRA_STATUS carries the
				// reason loadPlaylist set, such as STALE or NOT_FOUND.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever an earlier load or setCurrentPlaylist left here.
				final Playlist playlist = Audio377248_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				// Callers must supply all four ids: 0 is no valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,	0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean tempSaveAfterExpand = false;
				// A save is requested only when the name is not empty; a null name passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					tempSaveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				final boolean saveAfterExpand = tempSaveAfterExpand;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The builder gets the source playlist's id and name, the metadata copied
						// below, and tracks from the four arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expander.author = playlist.author;
							expander.coverArt = playlist.coverArt;
							expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Checked after the build, so a playlist built by a builder that was cancelled
				// meanwhile is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					// Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
					// broadcast, then the optional save, which moves status to SAVING and then
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpand) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point; a null playlist or missing
				// name ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio377248_PlaylistManager.currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Replaces loader with a handler wrapping the playlist. Success sets SAVED and broadcasts it;
	 * bad input or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileHandler(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), this.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets callers supply the playlist used by expand and save without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
