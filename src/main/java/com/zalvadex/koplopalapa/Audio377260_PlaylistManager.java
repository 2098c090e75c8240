/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so the static helpers getStatus,
 * isLoading, isExpanding and isSaving can read progress from any ContextWrapper without a service
 * instance. A successful load or expand stores its result in the static loadedPlaylist, which
 * later EXPAND and SAVE intents read, so those need an earlier load or a setLoadedPlaylist call.
 * Cancel requests are caught in onStartCommand, which sets flags and marks the current loader or
 * expander cancelled before calling stopSelf.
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
 * IntentService for managing playlists.
 */
public class Audio377260_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast in this class, so no intent can be handled
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change this
     * handler's state while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand sets this, and only to true, so once a cancel arrives it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last persisted status, and the error and not-loaded broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives the service instance: the IntentService stops once its queue is
     * empty, and a later instance handling EXPAND or SAVE still sees the playlist loaded earlier.
     */
    private static Playlist loadedPlaylist;

    /**
     * onHandleIntent and onStartCommand compare incoming actions against these strings, while
     * receivers register for the broadcast strings below.
     */
    private static final String ACTION_LOAD =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE  =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOADED =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Create intent.
     * @param context Context.
     * @param filename Filename.
     * @return Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit class makes the intent target this service. A maximum age of 0 turns off
        // the staleness check in loadPlaylist, while onHandleIntent falls back to one day only
        // when the extra is absent.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio377260_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the filename list.
     * @param filename Fielname.
     * @param maxAgeMilliSecs Maximum age in millisec.
     * @return The loded playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // A fresh handler replaces any earlier one, so a cancel from onStartCommand or onDestroy
        // reaches the load now running.
        loader = new Playlist.PlaylistFileHandler();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the load starts, so a file's age is measured against the time the
                // request began.
                final long dateNow = System.currentTimeMillis();
                loader.load(this, filename);
                // When open is cancelled the status stays LOADING for the caller to set, and null
                // is returned. A failure without a throw is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: dateNow 1,000,000, timestamp 400,000 and a maximum of 500,000 give
                    // a difference of 600,000, which is above the maximum, so the status is STALE
                    // and null is returned. A negative difference, meaning a timestamp later than
                    // now, also counts as stale.
                    final long differenceMillisecs = dateNow - loader.timestamp;
                    // If the file is older than the maximum of milliseconds...
                    if ((maxAgeMilliSecs > 0) &&
                            ((differenceMillisecs < 0) || (differenceMillisecs > maxAgeMilliSecs))) {
                        // The playlist stays null here, so onHandleIntent sends
                        // BROADCAST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {   // Catch on IOException
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * getStatus and saveStatus share this preferences file. getPrefix returns the same string with
     * a trailing dot.
     */
    private static final String PREFERENCES_NAME = "com.zalvadex.koplopalapa.Audio377260.PlaylistManager";
    @SuppressWarnings("nls")
    public static String getPrefix() {
        return "com.zalvadex.koplopalapa.Audio377260.PlaylistManager.";
    }
    /**
     * The key under which setStatus persists the status.
     */
    private static final String STATUS = "STATUS";

    /**
     * Setter loaded playlist.
     * @param loadedPlaylist Playlist to set.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        // Lets other code supply the playlist that later EXPAND and SAVE intents read.
        Audio377260_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast whose filename may be null. An IOException from save reaches the same end, because
     * only a successful save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                // Persisted so that isSaving reports true while writing, and so that onDestroy
                // leaves this loader alone instead of cancelling it.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistFileHandler(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (final IOException ex) {   // Catch io Exceptions
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the saved playlist status.
     * @param status The status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting, so a broadcast built right after reads the same
        // value that getStatus would return.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast that a playlist has been saved.
     * @param filename File name of the playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_SAVED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Save a status string.
     * @param tag Tag for the status.
     * @param status Status string.
     */
    private void saveStatus(final String tag, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(tag, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value. Every caller runs on the worker thread, so the wait does not block the
                // main thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast error.
     * @param filename Filename.
     * @param playlistId Playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Always carries the current status so receivers can tell a cancel from a failure.
        // Filename and playlist id are added only when non-null.
        final Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_ERROR);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Getter for the last loaded playlist.
     * @return The last loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True only for EXPANDING, unlike isLoading and isSaving, which also count it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        boolean isLoading;

        // Both LOADING and EXPANDING count as loading.
        switch (getStatus(contextWrapper)) {
            case LOADING:
            case EXPANDING:
                isLoading = true;
                break;
            default:
                isLoading = false;
        }
        return isLoading;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        boolean isSaving;

        // Both SAVING and EXPANDING count as saving.
        switch (getStatus(contextWrapper)) {
            case SAVING:
            case EXPANDING:
                isSaving = true;
                break;
            default:
                isSaving = false;
        }
        return isSaving;
    }


    /* Constructor */
    public Audio377260_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audio377260_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Any other read or write is marked cancelled so it
        // stops when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
            }
        }

        // Only a running or pending expander is cancelled.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("nls")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The actions run one after another on the worker thread, so a SAVE queued after a
            // LOAD sees the playlist that load produced.
            if (ACTION_LOAD.equals(action)) {   // Loading playlist
                // LOADING is persisted before the filename is checked, so an empty filename passes
                // through LOADING and then ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing, and createLoadIntent
                // always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);   // One day
                if ((filename != null) && !"".equals(filename)) {
                    // After the load, a cancel from the service flag, the loader or a leftover
                    // expander gives CANCELLED_LOADING. Otherwise a null result means not loaded,
                    // and the status set inside loadPlaylist explains why.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If not cancelled...
                    if (!cancelled &&      // Check if cancelled
                            ((loader == null) || !loader.isCancelled()) &&  // If loader not cancelled
                                    ((expander == null) || !expander.isCancelled())) {  // If expander not cancelled

                        // On only if loaded...
                        if (playlist != null) {
                            // Stored statically so that later EXPAND and SAVE intents operate on
                            // this playlist.
                            loadedPlaylist = playlist;
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(EXTRA_FILENAME, filename); // Send filename back
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        } else {    // Didn't manage to load...
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {    // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {   // No filename given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted first, so isLoading, isSaving and isExpanding all report true while
                // the expand runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Get expander parameters.
                boolean saveAfterExpanding = false;
                // A local snapshot of the static field, so a setLoadedPlaylist call made during
                // the expand does not change which playlist is built.
                final Playlist playlistToExpand = loadedPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // A missing extra gives 0, which is never a valid resource id, so the
                    // getStringArray call below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, so the
                    // flag is still read; savePlaylist then turns the null filename into
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Check for cancelled
                    if (cancelled) {
                        // A cancel that arrived before building returns early without creating an
                        // expander.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder takes the id and name, then gets description, cover
                                // art, category and tags from the loaded playlist. Tracks are then
                                // added from four resource arrays read by index.
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    final String[] locations = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description =  playlistToExpand.description;
                                    expander.coverArt = playlistToExpand.coverArt;
                                    expander.category = playlistToExpand.category;
                                    expander.tags = playlistToExpand.tags;
                                    playlist = expander.addTracks(locations, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Check for cancelling.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Set before the broadcast, so a receiver that calls getStatus sees
                            // EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Replaces the loaded playlist, so a later SAVE writes the
                                // expanded version.
                                loadedPlaylist = playlist;
                                final Intent expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandIntent);
                            }

                            // Runs after the EXPANDED broadcast, so receivers get EXPANDED first
                            // and then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {  // Expanding failed.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {    // Cancelled.
                        // The expander reported a cancel during the build, so the result is thrown
                        // away.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {    // Not loaded playlist.
                    // With nothing loaded, there is nothing to expand, and the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but only after its own null and empty
                // checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Handler called when a request is sent to the service with startService(). A cancel request stops the
     * on-going loading or expanding and stops the service with stopSelf().
     * @param intent Intent which is sent with the request.
     * @param flags Flags.
     * @param startId Start id.
     * @return See Android documentation.
     */
    @SuppressWarnings("nls")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may be busy, so a cancel takes effect at once
        // rather than waiting in the queue behind the work it is meant to stop.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Stop on-going actions...
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service once the queue is handled, and onDestroy then cancels anything
                // still running.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
