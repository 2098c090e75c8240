/*
 * Keeps download and cache state for audio items, one AudioCacheMap per cache filename, and drives
 * separate downloader, loader, saver and updater services through intents. Requests arrive as
 * start intents or as ActionController calls from bound clients; downloadWithOptions starts
 * FileDownloader, records the URI as pending and keeps the service in the foreground while its
 * download counter is above zero. The nested receivers take those services' local broadcasts,
 * update the current map and send this service's own broadcasts. The current map and filename, the
 * static filename-to-map registry, the in-flight loading and saving names and the pending set are
 * shared by all of these. onCreate must run first, since it obtains the broadcast manager and
 * registers the receivers that every result relies on.
 */
package com.zalvadex.koplopalapa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach these methods through the ServiceBinder returned by onBind; started clients
 * reach the same logic through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements ActionController {
    /**
     * Both constants build keys in a private SharedPreferences file; for a cache file named
     * "songs" the not-found flag key is "notfound_songs".
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String SHARED_PREFS_NOTFOUND = "notfound_";
    /**
     * Empty means no cache file has been selected yet; selectFile uses that to decide whether the
     * first chosen file absorbs the statuses gathered so far.
     */
    private String currentFilename = "";
    /**
     * The manager creates the notification channel in onCreate and re-posts the download
     * notification on PROGRESS broadcasts.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is non-null only between onCreate and onDestroy, and the null checks there
     * keep it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose plain (non-merge) load is in flight, or "" when none; startLoader
     * refuses to start a second load of the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Name of the file a saver is writing, or "" when idle; saver results for any other name are
     * ignored and startSaver skips a repeat save of it.
     */
    private String savingFilename;
    /**
     * When non-empty, a load to start once the saver reports back; it is cleared whenever that
     * file's load starts or its result is applied.
     */
    private String queuedFilename = "";
    /**
     * Static, so it outlives any one service instance; it stays null until the first registerCache
     * call that stores a map.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // A cached copy of each different filename's loaded cache information.
    /**
     * isChangedSinceSave compares the two: a status change or load stamps lastChangeTime, and a
     * confirmed SAVED broadcast stamps lastSaveTime; both start at zero, so a fresh service counts
     * as unchanged.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Receives every status change after the broadcast is sent, when set.
     */
    private ActionController.StatusCallback statusListener;
    /**
     * Created on first add and set back to null once emptied, so a null set simply means nothing
     * is pending; downloadWithOptions drops a request whose URI is already here.
     */
    private Set<String> pendingDownloads; // Set of URIs for which downloads have been requested but not yet finished.
    /**
     * Raised by startForegroundWith and lowered by onDownloadFinished; when it reaches zero the
     * cache is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads; // Count of downloads started but not yet finished.

    /**
     * Size argument given to every AudioCacheMap this service creates, here 1024.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // Called when delete is called on a file...
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filepath, boolean success) {
            // A success is reported as DELETED with key and path; a failure as ERROR carrying a
            // localized message built from the path.
            if (success) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    // Current cache.
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);

    // Callback to handle status changes to files in the current cache.
    private ActionController.StatusCallback cacheStatusCallback = new ActionController.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the change time marks the cache dirty, which is what saveIfChanged and
            // ONLY_IF_CHANGED saves test before writing.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this service for each bind.
        return new ServiceBinder<ActionController>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because every receiver registration and every broadcast
        // helper uses it; the field is declared at the end of the class and is null until this
        // line runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create or update the notification channel if needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same "audio_cache" id is used by workNotification and getNotificationBuilder, so
            // those notifications post to this channel; channels exist only from API 26, hence the
            // version check.
            final String channelId = "audio_cache";
            final String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // In case a cache exists already for whatever reason, don't replace it with the empty cache.
        // Just update it in case the empty cache was created first.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        // Set here rather than where currentCache is initialised: field initialisers run in
        // declaration order, and cacheStatusCallback is declared after currentCache, so it is
        // still null when that map is built.
        currentCache.statusCallback = cacheStatusCallback;

        // Listen for downloader broadcasts.
        if (downloaderReceiver == null) {
            // One filter covers the downloader's five result actions, all dispatched inside
            // FileDownloaderReceiver.
            final IntentFilter downloaderFilter = new IntentFilter("com.zalvadex.koplopalapa.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalvadex.koplopalapa.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zalvadex.koplopalapa.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zalvadex.koplopalapa.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalvadex.koplopalapa.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Listen for saver broadcasts.
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Nothing is being saved yet, so startSaver's duplicate check starts from an empty
                // name.
                savingFilename = "";
            }
        }

        // Listen for loader broadcasts.
        if (loaderReceiver == null) {
            // The loader reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR;
            // AudioCacheLoaderReceiver tells merge loads from plain loads by an extra.
            final IntentFilter loaderFilter = new IntentFilter("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first startLoader call for any file goes
                // through.
                loadingFilename = "";
            }
        }

        // Listen for updater broadcasts.
        if (updaterReceiver == null) {
            // The updater records a finished download in a cache file that is not current; its
            // results resolve pending downloads too.
            final IntentFilter updaterFilter = new IntentFilter("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means results arriving during or after teardown no longer reach this
        // instance; the in-flight names are reset along with their receivers.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache and currentFilename are still set, because startSaver needs
        // both; the saver's result can no longer be received here since its receiver is already
        // gone.
        saveIfChanged();

        // The map may still be held in the static registry, so its callbacks are detached to keep
        // it from calling into this destroyed service.
        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service; the other actions map to the same methods
        // bound clients use.
        final String action = intent.getAction();
        if (action.equals("com.zalvadex.koplopalapa.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.zalvadex.koplopalapa.AudioCache.action.SAVE_CACHE")) {
            // Save the given filename, or current filename if none given.
            String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file; if neither is set
            // the name stays empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true the save is skipped unless a status change came after the
            // last confirmed save; without it the save always starts.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.zalvadex.koplopalapa.AudioCache.action.LOAD_CACHE")) {
            // Load the given filename, or current filename if none given.
            String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name whose load is already in flight.
            startLoader(filename);
        } else if (action.equals("com.zalvadex.koplopalapa.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.zalvadex.koplopalapa.AudioCache.action.DOWNLOAD")) {
            // Download a file into the current cache.
            final String uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
            // Missing boolean extras read as false, and a missing URI reaches downloadWithOptions
            // as null, which then returns false without downloading.
            final boolean overwrite = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT");
            downloadWithOptions(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.zalvadex.koplopalapa.AudioCache.action.DELETE")) {
            // Delete a file if downloaded.
            final String uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
            // deleteItem does nothing for a null or empty URI.
            deleteItem(uri);
        }
        // Android does not recreate the service after it is killed unless start intents are still
        // pending for it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean isChangedSinceSave() {
        // Strictly greater: with lastChangeTime 5000 and lastSaveTime 4000 this is true, and with
        // both 5000 it is false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the current filename; when no file is selected the empty name
     * makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * selectFile calls this before switching away, so the outgoing map is stored in the registry
     * under its own name and written out.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * Always saves the current map, registering it under the given name, whatever map that name
     * held before.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * loadingFilename is set before the service starts so a repeat request that arrives before the
     * loader replies is dropped; the result comes back through AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && ! filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            loadIntent.putExtra("com.zalvadex.koplopalapa.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A queued load of this same file is satisfied by this start, so the queue entry is
            // cleared.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * This and the next three setters pass straight to the current map and do nothing once
     * onDestroy has cleared it.
     */
    public final void setItemValue(String uri, int value) {
        if (currentCache != null) {
            currentCache.setValue(uri, value);
        }
    }

    /**
     * Sets value and status together, so the map receives one call for both.
     */
    public final void setItemValueWithStatus(String uri, int value, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setValueWithStatus(uri, value, status);
        }
    }

    /**
     * Status changes made here reach cacheStatusCallback, which marks the cache dirty and
     * broadcasts them.
     */
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    /**
     * Flag updates follow the same route as the other setters.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk or a download was started, and
     * false otherwise. Every call past the duplicate check raises the download counter, and each
     * path that leaves no download pending lowers it again through onDownloadFinished, so the
     * foreground notification stays up only while downloads run.
     */
    public final boolean downloadWithOptions(String uri,
                                       boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent pendingIntent) {

        // Checked before the counter is raised, because a duplicate gets no finish event of its
        // own to lower it again.
        if (isPendingDownload(uri)) {
            // Duplicate request.
            return true;
        }

        // The notification starts with empty text; PROGRESS broadcasts later fill in the file name
        // and a progress bar.
        startForegroundWith(getNotificationBuilder().setContentText("").build());

        if (currentCache != null
                && uri != null && uri.length() > 0) {

            // The map saying downloaded is not enough: the file must still exist, otherwise the
            // request falls through and downloads it again.
            if (!overwrite && currentCache.isDownloaded(uri)) {
                final String filepath = currentCache.getPath(uri);
                final File file = new File(filepath);
                if (file.exists()) {
                    // A cache hit is reported as READY plus an ALREADY_IN_CACHE broadcast, and the
                    // counter raised above is lowered at once.
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filepath);
                    onDownloadFinished();
                    return true;
                }
            }

            // With caching disabled nothing is queued and the method ends on the false path.
            if (CachePreferences.isEnabled()) {
                // QUEUED holds until the downloader's DOWNLOADING broadcast moves the item to
                // DOWNLOADING.
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);

                final File downloadDir = new File(currentCache.getDirectory());
                // Creates the cache directory if it is missing; the result is not checked.
                downloadDir.mkdirs();

                // The temporary path is stored as the item's path, so TO_PATH below reads that
                // same value back from the map.
                String tempfile = currentCache.allocateTempPath(uri);
                currentCache.setPath(uri, tempfile);

                Intent downloadIntent = new Intent(AudioCacheService.this,
                        FileDownloader.class);

                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.TO_PATH", currentCache.getPath(uri));
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.ACCEPT_HEADER", "audio/*");

                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", autoplay);
                // Tagging the request with the file current now lets FileDownloaderReceiver see
                // whether the user switched files before it finished and, if so, send the result
                // to the updater.
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                // decides whether the cache-hit shortcut above is skipped.
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.OVERWRITE", false);
                final ArrayList<String> badHtml = new ArrayList<String>();
                badHtml.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zalvadex.koplopalapa.extra.UNACCEPTABLE_MIME_TYPES", badHtml);
                startService(downloadIntent);
                // Removed again by the receivers on DOWNLOADED, CANCELLED or ERROR, or by the
                // updater's results.
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or caching is disabled; the
        // counter raised above is balanced before returning false.
        onDownloadFinished();
        return false;
    }

    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            // Empty answers stand in when no map is current: false here, CacheItem.empty() from
            // getItem.
            return currentCache.contains(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * An empty name is ignored and the current name is a no-op. With a file already selected its
     * map is saved first and the switch happens without merging; with none selected the switch
     * merges, so statuses gathered before any file was chosen carry into the new file's map. With
     * no current map the switch happens without saving.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return; // no change
                }
                if (currentFilename != null
                        && currentFilename.length() > 0) {
                    saveCurrentCache();
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    public final boolean downloadItem(String uri) {
        // Uses the plain defaults: no overwrite, no autoplay, no pending intent.
        return downloadWithOptions(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent; the status changes only when the
     * downloader's CANCELLED broadcast comes back. The request is tagged with the current file
     * like a download.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                // Only cancel if it is in a cancellable state.
                Intent downloadIntent = new Intent(
                        "com.zalvadex.koplopalapa.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.zalvadex.koplopalapa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is marked downloaded, even when its
     * path is empty or an asynchronous delete is still running; otherwise false.
     */
    public final boolean deleteItem(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (CachePreferences.isEnabled()) {
                if (currentCache.isDownloaded(uri)) {
                    // Only delete files that were actually downloaded.
                    final String path = currentCache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        // An existing file is deleted off the calling thread and its outcome
                        // handled in the listener; a file already gone is marked not downloaded
                        // and READY at once, with no DELETED broadcast.
                        if (file.exists()) {
                            // Captured now so the result updates the map the file belonged to,
                            // even if another map has become current meanwhile.
                            final AudioCacheMap cache = currentCache;
                            final AsyncFileDeleter.DeleteResultListener listener
                                    = new AsyncFileDeleter.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // The map the file was deleted from, even if another
                                        // is current or the service is gone by now.
                                        cache.setFlag(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            final AsyncFileDeleter deleter = new AsyncFileDeleter(listener);
                            deleter.execute(path);
                        } else {
                            // Just mark as deleted immediately.
                            currentCache.setFlag(uri, false);
                            currentCache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null cache removes the name, any other value stores it; null or empty names are ignored,
     * which also keeps null keys out of the ConcurrentHashMap.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            final boolean remove = cache == null;
            if (remove) {
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            } else {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                }
                if (cacheMaps != null) {
                    cacheMaps.put(filename, cache);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or before any map has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Reads the flag markNotFound wrote; an unknown file reads as false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final String preftext = SHARED_PREFS_NOTFOUND + filename;
                notfound = prefs.getBoolean(preftext, false);
            }
        }
        return notfound;
    }

    /**
     * apply() writes the preference in the background; nothing here clears the flag, so a marked
     * file stays skipped by loadAndMerge.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean(SHARED_PREFS_NOTFOUND + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * This and the path getters return false or "" when no map is current.
     */
    public final boolean isItemDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    public final String getItemPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    /**
     * Asks the map for the item's temporary path, distinct from getItemPath.
     */
    public final String getItemTempPath(String uri) {
        if (currentCache != null) {
            return currentCache.getTempPath(uri);
        }
        return "";
    }

    /**
     * Skips the current file and any file marked not found. The load is tagged MERGE_AND_DELETE
     * and leaves loadingFilename alone, so it can run beside a plain load; its result is handled
     * by mergeAndDelete.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0
                && ! AudioCacheService.isMarkedNotFound(this, filename)
                && ! filename.equals(currentFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.zalvadex.koplopalapa.extra.FILENAME", filename);
            loadIntent.putExtra("com.zalvadex.koplopalapa.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Takes the map registered under the loaded file's name, merges the current map's entries into
     * it, makes it current under the current filename and deletes the old file. Returns false,
     * changing nothing, when the name is empty, is the current file, or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0
                && ! filename.equals(currentFilename)) {

            AudioCacheMap merging = AudioCacheService.getCache(filename);
            if (merging != null) {

                if (merging != null) {
                    merging.deleteListener = fileDeleteListener;
                    merging.statusCallback = cacheStatusCallback;

                    // When the registered map is already current there is nothing to merge.
                    if (merging != currentCache && currentCache != null) {
                        merging.mergeFrom(currentCache);
                    }
                    currentCache = merging;
                    // Registered under currentFilename, not the loaded name, so the merged data
                    // now belongs to the current file; deleteCacheFile then drops the old entry.
                    registerCache(currentFilename, currentCache);
                }
                deleteCacheFile(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown name gets a fresh map made current at once and a load started; the LOADED handler
     * later calls this again with merge true, which then finds the registered map and merges the
     * current map into it when they differ. A known name reuses its map.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Load new cacheMap then make it current.
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            currentCache.statusCallback = cacheStatusCallback;
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            // The last cache used for any file is retained so update its listeners.
            cache.deleteListener = fileDeleteListener;
            cache.statusCallback = cacheStatusCallback;

            // Merging only happens on request and only between two different maps.
            if (merge) {
                if (currentCache != null && cache != currentCache) {
                    // Migrate statuses from the previous current cache.
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // The name is switched last, after the map, so both refer to the same file from here on.
        currentFilename = filename;
    }

    private void startForegroundWith(Notification notification) {
        // Each call raises the counter and re-posts the single notification id, so concurrent
        // downloads share one foreground notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void onDownloadFinished() {
        // Two downloads give a count of 2: the first finish leaves 1 and the notification stays;
        // the second gives 0, saves if changed and removes the notification. The clamp keeps extra
        // finish calls from driving the count below zero.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The saver and updater are started with startForegroundService, so each shows this on the
     * downloads' channel while it works.
     */
    static Notification workNotification(Context context) {
        // Posted on the "audio_cache" channel created in onCreate, with a sync icon and no text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; each use changes only content text or progress, and
        // setOnlyAlertOnce keeps those updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Runs only when all three strings are non-empty. The downloader's extras, such as AUTOPLAY
     * and AUTOPLAY_INTENT, are copied first, then the cache filename, key and path are set on top,
     * so these three win over any copied values.
     */
    private void startUpdater(String sourceCacheFile, String toUri, String toFilepath, Intent downloadedIntent) {
        if (sourceCacheFile != null && ! sourceCacheFile.isEmpty()
                && toUri != null && ! toUri.isEmpty()
                && toFilepath != null && ! toFilepath.isEmpty()) {
            final Intent updaterIntent = new Intent(
                    "com.zalvadex.koplopalapa.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (downloadedIntent != null) {
                updaterIntent.putExtras(downloadedIntent.getExtras());
            }
            updaterIntent.putExtra("com.zalvadex.koplopalapa.extra.AUDIO_CACHE_FILENAME", sourceCacheFile);
            updaterIntent.putExtra("com.zalvadex.koplopalapa.extra.KEY", toUri);
            updaterIntent.putExtra("com.zalvadex.koplopalapa.extra.PATH", toFilepath);
            // ContextCompat starts it as a foreground service on API 26 and later, which is why
            // the updater shows workNotification while it runs.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe: a null set or null URI reads as not pending.
        return (pendingDownloads != null
                && uri != null
                && pendingDownloads.contains(uri));
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            // Created on the first add; removePendingDownload sets it back to null once it
            // empties.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Keeps the text after the last '/' or, when there is none, after the last '\\';
     * "/music/a.mp3" gives "a.mp3", "a.mp3" stays as is, and null gives "".
     */
    private static String fileNameOf(String path) {
        String filename = path;
        if (filename == null) {
            return "";
        }
        int split = filename.lastIndexOf('/');
        if (split < 0) {
            split = filename.lastIndexOf('\\');
        }
        if (split >= 0) {
            filename = filename.substring(split + 1);
        }
        return filename;
    }

    /**
     * A save of the file already being saved is skipped until the saver reports back. The map is
     * registered under the name before the saver starts, and only the name travels in the intent.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null
                && filename.length() > 0
                && cache != null
                && ! filename.equals(savingFilename)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.zalvadex.koplopalapa.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    private void deleteCacheFile(String filename) {
        // The name is resolved in the app's private files directory, and the delete runs
        // asynchronously with its result ignored.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()){
             AsyncFileDeleter.DeleteResultListener listener = new AsyncFileDeleter.DeleteResultListener() {
                 @Override
                 public void onDeleteResult(boolean success) {
                 }
             };
             AsyncFileDeleter deleter = new AsyncFileDeleter(listener);
             deleter.execute(path);
        }

        // Prevent retries.
        markNotFound(this, filename);

        // Remove any stored map entry.
        registerCache(filename, null);
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * SAVED may send the autoplay intent and always broadcasts DOWNLOADED; all three results
     * resolve the key if it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.zalvadex.koplopalapa.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.zalvadex.koplopalapa.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore a cancelled autoplay intent.
                            }
                        }
                    }
                    // Only a pending key lowers the counter, since only downloads started or seen
                    // by this service raised it.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.zalvadex.koplopalapa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }

            } else if ("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.zalvadex.koplopalapa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Results count only when they name the file in savingFilename; stale results are ignored.
     * Each outcome clears savingFilename and starts a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // From this moment any status change makes the cache dirty again, because
                    // isChangedSinceSave compares against this time.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        // Clearing the queue here also covers the case where startLoader skipped
                        // the request because that file was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Merge loads and plain loads are told apart by the MERGE_AND_DELETE extra, and only plain
     * loads touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // When no map is registered for the loaded name, nothing further happens
                        // for a merge result.
                        if (mergeAndDelete(filename)) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis(); // for entire file
                            broadcastLoaded(filename);
                            return;
                        }
                    } else {
                        // A non-merge load result is applied only if that file is still current.
                        // Results for a file the user has switched away from are dropped, but
                        // the file may be loaded again.
                        if (filename.equals(currentFilename)) {
                            // The second setCurrentFile call, with merge true, picks up the
                            // registered map and folds in any statuses gathered while the load
                            // ran.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis(); // for entire file
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                // Only a cancel for the in-flight name is reported and clears the slot.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Prevents retries when merging, otherwise broadcasts an error.
                final String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A missing file for a merge load is recorded so loadAndMerge will skip it
                    // from now on; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.MERGE_AND_DELETE", false);
                // Merge load errors are silent; only plain loads for the in-flight name broadcast
                // an error.
                if (! merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * These fields are overwritten by every broadcast and hold only the latest values; fileChanged
     * is true when the broadcast's cache filename equals currentFilename.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        String filename;
        boolean fileChanged;
        String uri;
        String filepath;
        String message;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.AUDIO_CACHE_FILENAME");
            fileChanged = (filename != null)
                    && filename.equals(currentFilename);

            if ("com.zalvadex.koplopalapa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update the status.
                uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Applies to the current map when the download was tagged with the current
                    // file or the map already holds the URI; adding it as pending here lets its
                    // later result lower the counter.
                    if (fileChanged || currentCache.contains(uri)) {
                        filepath = intent.getStringExtra("com.zalvadex.koplopalapa.extra.TO_PATH");
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, filepath);
                    }
                }
            }

            // The current map and the requesting file can both be updated: a download tagged with
            // another file whose URI is also in the current map is marked here and also sent to
            // the updater.
            if ("com.zalvadex.koplopalapa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the status.
                uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (fileChanged || currentCache.contains(uri)) {
                        filepath = intent.getStringExtra("com.zalvadex.koplopalapa.extra.TO_PATH");
                        currentCache.setFlag(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvadex.koplopalapa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore a cancelled autoplay intent.
                                }
                            }
                        }

                        // Computed before removePendingDownload, which would otherwise make
                        // isPendingDownload read false.
                        final boolean onFinished = fileChanged || isPendingDownload(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, filepath);
                        if (onFinished) {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged with another file is recorded in that file's cache by the
                    // updater, whose SAVED broadcast also sends DOWNLOADED.
                    if (! fileChanged) {
                        // Record the download in the cache file that requested it.
                        filepath = intent.getStringExtra("com.zalvadex.koplopalapa.extra.TO_PATH");
                        startUpdater(filename, uri, filepath, intent);
                    }
                }
                // Each action branch after this returns once handled.
                return;
            }

            if ("com.zalvadex.koplopalapa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (fileChanged || currentCache.contains(uri)) {
                        // Missing byte counts read as 0; the long counts are narrowed to int for
                        // setProgress.
                        final long totalBytes = intent.getLongExtra("com.zalvadex.koplopalapa.extra.TOTAL_BYTES", 0);
                        final long progressBytes = intent.getLongExtra("com.zalvadex.koplopalapa.extra.PROGRESS_BYTES", 0);
                        filepath = intent.getStringExtra("com.zalvadex.koplopalapa.extra.TO_PATH");

                        // The notification text is the file name alone, taken from the end of the
                        // target path.
                        final String content = fileNameOf(filepath);
                        final Notification notification = getNotificationBuilder()
                                .setContentText(content)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Update the notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.zalvadex.koplopalapa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The item becomes CANCELLED; the counter drops only when the download belongs
                    // to the current file or is still pending.
                    if (fileChanged || currentCache.contains(uri)) {
                        // Update the cache status.
                        currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        if (fileChanged || isPendingDownload(uri)) {
                            removePendingDownload(uri);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }

            if ("com.zalvadex.koplopalapa.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (fileChanged || currentCache.contains(uri)) {
                        // A non-empty message from the downloader is sent on as the ERROR text;
                        // otherwise a bare ERROR is broadcast.
                        currentCache.setStatus(uri, CacheItem.CacheState.ERROR);

                        message = intent.getStringExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }

                        if (fileChanged || isPendingDownload(uri)) {
                            removePendingDownload(uri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * cacheStatusCallback passes the item key here, so the FILE extra carries that key; the status
     * travels as its enum name, such as "READY".
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        final String cleanValue = status.name();
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.STATUS", cleanValue);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent when a download request finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String filepath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", uri);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(localIntent);

    }
    
    /**
     * Sent after the downloader or the updater reports a finished download.
     */
    final void broadcastDownloaded(String uri, String filepath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", uri);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent when the downloader reports it has started a URI that belongs to the current map.
     */
    private void broadcastDownloading(String uri, String filepath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", uri);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used by both delete paths, the map's delete listener and deleteItem's asynchronous result.
     */
    final void broadcastDeleted(String uri, String filepath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FROM_URI", uri);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a plain or merge load has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent only for a SAVED result matching savingFilename.
     */
    private void broadcastSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The FILE extra is "" and no message is set, unlike the two broadcastErrorMessage variants.
     */
    final void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sets both a message and the FILE extra, here used for delete failures keyed by item.
     */
    final void broadcastErrorMessage(String filename, String message) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Message-only ERROR broadcast with no FILE extra, used for downloader errors.
     */
    private void broadcastErrorMessage(String message) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by saver and loader cancellations, each passing the file it was working on.
     */
    final void broadcastCancelled(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.zalvadex.koplopalapa.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalvadex.koplopalapa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Package-private and null until onCreate runs, so every broadcast helper depends on onCreate
     * having run.
     */
    LocalBroadcastManager localBroadcastManager;

}
