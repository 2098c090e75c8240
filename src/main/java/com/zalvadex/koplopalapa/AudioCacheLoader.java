package com.zalvadex.koplopalapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map under that name and broadcasts LOADED;
 * FILE_NOT_FOUND or ERROR when it can't. The request's extras, MERGE_AND_DELETE among them, come
 * back on the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.zalvadex.koplopalapa.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalvadex.koplopalapa.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
