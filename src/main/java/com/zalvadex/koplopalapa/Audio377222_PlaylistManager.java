/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and keeps the active playlist in a static field that every instance shares. Each job
 * records its progress through setStatus, which keeps it in a field and also commits it to shared
 * preferences, so the static helpers can read it from other components. Results and failures go
 * out as local broadcasts, and the error broadcasts carry the status name. A cancel request is
 * handled in onStartCommand on the main thread and sets flags that the worker checks after loading
 * or expanding. Expand works on the current playlist, so a load or an earlier expand must have set
 * it first.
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

public class Audio377222_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance for as long as the process lives; it is
	 * written from the worker thread and read by other components through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the handler of the latest load or save, so onStartCommand and onDestroy can reach the
     * operation that is running.
     */
    private volatile Playlist.PlaylistFileHandler fileHandler;
    /**
     * Holds the builder of the latest expand, so it can be cancelled while addTracks or build is
     * still running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * broadcastError reads this to fill EXTRA_STATUS, so it must be set before any error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio377222_PlaylistManager() {
        super("Audio377222_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this); //Get an instance of the local broadcast manager.
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish; only a load handler is cancelled, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((fileHandler != null) && (fileHandler.isRunning() || fileHandler.isPending())) {
                fileHandler.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) { //Which action have they asked?
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long MILLISECS_PER_HOUR = 3600000;
            final long MILLISECS_PER_DAY = MILLISECS_PER_HOUR * 24;
            // With no extra the limit is 3,600,000 × 24 = 86,400,000 ms, one day; createLoadIntent
            // passes 0, which turns the age check in loadPlaylist off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY); //maximum accepted age of the saved file

            if ((fileName == null) || "".equals(fileName)) { //If they didn't say what file to load from, we don't even know how to proceed!
                setStatus(PlaylistStatus.ERROR_LOADING);
                // broadcastError adds the file name only when it is non-null, so a null name is
                // left out and an empty one is sent as is.
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Any cancel signal wins over the load result, even a successful one: the loaded
            // playlist is dropped and currentPlaylist is left as it was.
            if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist == null) { //If we were unable to load a playlist from the file
                Intent i = new Intent(); //Then let them know -- Broadcast it via the local broadcast service
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) lets
                // receivers tell apart why nothing was loaded.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(i);
                return;
            }

			if (playlist != null) {
				Intent i = new Intent();
	            i.setAction(BROADCAST_PLAYLIST_LOADED);
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            // The playlist is stored before the broadcast goes out, so receivers that call
	            // getCurrentPlaylist see the new one; the status stays FRESH, as set in
	            // loadPlaylist.
	            setCurrentPlaylist(playlist);
	            i.putExtra(EXTRA_FILENAME, fileName);
	            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            localBroadcastManager.sendBroadcast(i); //Broadcast it via the local broadcast service
			}
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = getCurrentPlaylist();

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

	        Playlist.PlaylistBuilder builder = null;
	        Playlist expandedPlaylist = null;
	        // All four ids must name string-array resources, because each one is passed to
	        // getStringArray; a missing extra comes through as 0.
	        int filesStringsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesStringsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsStringsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesStringsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        String[] fileNames;
	        String[] trackTitles;
	        String[] trackDescriptions;
	        String[] trackTypes;
	        // A null file name passes the empty-string test, so with the flag set savePlaylist is
	        // still called and then reports ERROR_SAVING.
	        boolean savePlaylist = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	        if (cancelled) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistToExpand.id);
	            return;
            }
	        else if (playlistToExpand != null) {
	            Resources res = getResources();
	
	            if (res != null) {
					// The new builder keeps the current playlist's id and name, and the lines
					// below copy its description, author, category and version before addTracks
					// takes the four parallel arrays.
					expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					
					if (expander != null) {
						fileNames = res.getStringArray(filesStringsResId);
			            trackTitles = res.getStringArray(titlesStringsResId);
			            trackDescriptions = res.getStringArray(descriptionsStringsResId);
			            trackTypes = res.getStringArray(trackTypesStringsResId);
			            // create a new Playlist with the new tracks added.
			            builder = expander;
			            builder.description = playlistToExpand.description;
			            builder.author = playlistToExpand.author;
			            builder.category = playlistToExpand.category;
			            builder.version = playlistToExpand.version;
			            Playlist.PlaylistBuilder completedBuilder = builder.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes);
	                    expandedPlaylist = completedBuilder.build();
	                }
	            }
	        }

	        // Catches a cancel that arrived while addTracks or build ran; currentPlaylist keeps
	        // the unexpanded playlist.
	        if ((expander != null) && expander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistToExpand.id);
	            return;
	        }

	        if (expandedPlaylist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	            // AudioService gets the expanded playlist before currentPlaylist is replaced.
	            AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            setCurrentPlaylist(expandedPlaylist);
		            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            localBroadcastManager.sendBroadcast(i); //Broadcast it via the local broadcast service
				}
				
	            // The save runs after the broadcast, so the status moves from EXPANDED to SAVING
	            // and then to SAVED or ERROR_SAVING.
	            if (savePlaylist) {
	                savePlaylist(expandedPlaylist, fileName);
	            }

	        }
	        else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistToExpand.id);
	        }

			return;
        }

        if (ACTION_SAVE.equals(action)) { //Save the current playlist if they have asked us to.
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no file name, savePlaylist ends in ERROR_SAVING with an
            // error broadcast.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // ACTION_CANCEL is handled in onStartCommand.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect even
    	// while onHandleIntent is busy; the super call still queues the cancel intent, which
    	// onHandleIntent later skips because it matches no action.
    	if(intent != null ) {
	    	String action = intent.getAction();
	    	
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	
	            if (fileHandler != null) {
	                fileHandler.state = Playlist.PlaylistFileHandler.FileOperationState.CANCELLED;
	            }
	
	            if (expander != null) {
	                expander.cancel();
	            }
	            
	            // Stopping the service also brings onDestroy, which cancels any handler or builder
	            // that is still pending or running.
	            stopSelf();
	        }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null on a cancelled, failed, stale, missing or unreadable file. Cancel leaves the
     * status at LOADING for the caller to set; failure sets ERROR_LOADING. now is taken before
     * loading, so the load time does not count towards the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFileHandler();

        if (fileHandler != null) {
            try {
                final long now = System.currentTimeMillis();
                fileHandler.load(this, fileName);

                if (fileHandler.isCancelled() || fileHandler.isFailed()) {
                    if (fileHandler.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Worked example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
                // before now, ageMillis is over the limit and the result is STALE; a timestamp
                // later than now gives a negative age, which is also STALE.
                final long ageMillis = (now - fileHandler.timestamp);

                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) { //Check if the file is too old to be trusted
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // FRESH is set only after readPlaylist returns, and AudioService gets the playlist
                // before the caller stores it as current.
                playlist = fileHandler.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its clause has to come
                // first for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        if (!((playlist == null) || (fileName == null) || "".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler points the cancel paths at this save, and the SAVING status
            // set just above stops onDestroy from cancelling it.
            fileHandler = new Playlist.PlaylistFileHandler(playlist);

            if (fileHandler == null) {
                return;
            }

            try {
                fileHandler.save(this, fileName);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null or empty input and an IOException all end here with saved false, which gives
        // ERROR_SAVING and an error broadcast.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes the change synchronously, so readStatus in another component sees the new
        // value as soon as this returns.
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(i); //Broadcast it via the local broadcast service
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(i); //Broadcast it via the local broadcast service
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // Stored values come only from writeStatus, which writes enum names, so valueOf
                // maps them back; with no entry the result is UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * A max age of 0 skips the staleness check, so a saved file is loaded however old it is.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent detailLaunchIntent;
        detailLaunchIntent = new Intent(ACTION_LOAD, null, ctx, Audio377222_PlaylistManager.class);
        detailLaunchIntent.putExtra(EXTRA_FILENAME, fileName);
        detailLaunchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return detailLaunchIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the committed status, not the field, so it gives the last status written by any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Actions and broadcast names share ACTION_PREFIX and the preferences file uses the same base
     * string, while every extra uses its own separate prefix.
     */
    private static final String ACTION_PREFIX = "com.zalvadex.koplopalapa.Audio377222.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.zalvadex.koplopalapa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalvadex.koplopalapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalvadex.koplopalapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_SHARED_PREFS_NAME = "com.zalvadex.koplopalapa.Audio377222.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.zalvadex.koplopalapa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.zalvadex.koplopalapa.PlaylistManager.extra.STATUS";
}
