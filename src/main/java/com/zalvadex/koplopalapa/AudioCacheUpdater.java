package com.zalvadex.koplopalapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file that asked for it
 * (AUDIO_CACHE_FILENAME), whether or not that file is the current one, and broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.zalvadex.koplopalapa.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheService.workNotification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.load(this, filename);
                AudioCacheService.registerCache(filename, cache);
            }
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent done = new Intent("com.zalvadex.koplopalapa.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
