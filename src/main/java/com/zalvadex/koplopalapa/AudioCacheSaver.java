package com.zalvadex.koplopalapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, then
 * broadcasts SAVED, or ERROR when there is no such map or it can't be written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.zalvadex.koplopalapa.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_saver_notification, AudioCacheService.workNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.zalvadex.koplopalapa.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
