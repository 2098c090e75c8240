/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each step records its PlaylistStatus in a field and in a private SharedPreferences
 * file, so other components can poll progress through the static status helpers even when no
 * service instance exists. Each outcome of a load, expansion or save is announced with a local
 * broadcast carrying the filename, playlist id or status name. The loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must
 * come first. Cancellation arrives through onStartCommand on the main thread, which flags the
 * running tasks while the worker is busy.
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

public class Audio377238_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names, and exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.zalvadex.koplopalapa.Audio377238.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.zalvadex.koplopalapa.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Holds only the latest status, stored under STATUS_KEY as the enum constant's name.
     */
    private static final String SHAREDPREFS_NAME = "com.zalvadex.koplopalapa.Audio377238.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFileHandler playlistFileTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    /**
     * Kept in step with the stored value by setStatus; the broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; set when a load or expansion is broadcast
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned only in onStartCommand; once true it stays true for this instance, so later LOAD
     * and EXPAND intents it handles take their cancelled branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    
    public Audio377238_PlaylistManager() {
        super("Audio377238_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Mode 0 is MODE_PRIVATE. Returns UNKNOWN when nothing was stored; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFS_NAME, 0);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String s = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                storedStatus = PlaylistStatus.valueOf(s);
            }
        }

        return storedStatus;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call of any
     * instance rather than whether a service is currently alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is written completely; a pending or running
        // load is marked cancelled, and expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFileTask != null && (playlistFileTask.isPending() || playlistFileTask.isRunning())) {
                playlistFileTask.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expansion the worker is still executing; the CANCEL intent still goes to super and later
        // reaches onHandleIntent, where it is ignored.
        if (intent != null) {
            boolean cancel = (ACTION_CANCEL.equals(intent.getAction()));
            if (cancel) {
                cancelled = true;
                if (playlistFileTask != null) {
                    playlistFileTask.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 86400000 ms (24 hours) counts as stale;
                // buildLoadIntent passes 0, which turns the age check off.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlistInfo = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Cancellation from any of three sources wins over the result, even if a
                    // playlist was read; it is then not broadcast and currentPlaylist keeps its
                    // old value.
                    if (cancelled || (playlistFileTask != null && playlistFileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else {
                        // A null result covers stale, missing and unreadable files; the not-loaded
                        // broadcast carries the status so receivers can tell these apart.
                        if (playlistInfo != null) {
                            broadcastPlaylistLoaded(filename, playlistInfo);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else {
                    // Reached for a null or empty filename; nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy of the static field so the whole expansion works on one playlist even
                // if currentPlaylist is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String returnedPlaylistId = playlist.id;
                    Playlist newPlaylist = null;

                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, since only the empty string is excluded,
                    // but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expandTask != null) {
                                String[] trackFileNames = resources.getStringArray(fileNamesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copying these keeps the source playlist's root, duration,
                                // modification time and size on the expanded one.
                                expandTask.fileNameRoot = playlist.fileNameRoot;
                                expandTask.duration = playlist.duration;
                                expandTask.lastModTimestampMillis = playlist.lastModTimestampMillis;
                                expandTask.size = playlist.size;

                                newPlaylist = expandTask.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while addTracks or build
                    // runs; that outcome is reported even if a playlist came back.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, returnedPlaylistId);
                    }
                    else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. currentPlaylist becomes
                            // the expanded one only inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            broadcastPlaylistExpanded(newPlaylist);

                            // Saving happens after the expansion broadcast, so the stored status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, returnedPlaylistId);
                        }
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here because onStartCommand handles it.
            }
        }
    }

    /**
     * Returns the playlist only when the file is read, not cancelled, not failed and young enough;
     * every other path returns null and leaves a status saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist returnedPlaylist = null;
        playlistFileTask = new Playlist.PlaylistFileHandler();
        if (playlistFileTask != null) {
            try {
                // Sampled before load, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                playlistFileTask.load(this, filename);
                // When cancelled, the status is left as it is; when failed, it is ERROR_LOADING.
                if (!playlistFileTask.isCancelled() && !playlistFileTask.isFailed()) {
                    long age = now - playlistFileTask.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file timestamp 3600000 ms before
                    // now, age is 3600000 and the playlist is read; a timestamp in the future
                    // gives a negative age and STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        returnedPlaylist = playlistFileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before currentPlaylist is set, which
                        // only happens in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(returnedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnedPlaylist;
    }

    /**
     * Every path that misses the early return sets ERROR_SAVING and sends an error broadcast: a
     * null playlist, a null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFileTask lets a cancel from onStartCommand reach this save, while
            // onDestroy skips it because the status is SAVING.
            playlistFileTask = new Playlist.PlaylistFileHandler(playlist);
            if (playlistFileTask != null) {
                try {
                    playlistFileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename extra is omitted when filename is null.
        sendErrorBroadcast(filename, null);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlistInfo) {
        if (playlistInfo != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Assigned before sending so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlistInfo;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistInfo.id);

            // Delivered only inside this app's process through LocalBroadcastManager.
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers use the status name to learn why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same ordering as in broadcastPlaylistLoaded, so receivers see the expanded playlist
            // through getCurrentPlaylist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always present; filename and playlist id are added only when known, so receivers must
        // handle their absence.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored status is visible to getStoredStatus as soon
        // as this returns.
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // Opens the same private file that getStoredStatus reads.
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio377238_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so any readable file is loaded regardless
        // of its timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
