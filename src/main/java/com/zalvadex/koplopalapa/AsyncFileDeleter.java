/*
 * Each path is deleted in doInBackground, and the combined result reaches the listener in
 * onPostExecute.
 */
package com.zalvadex.koplopalapa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public AsyncFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted. The right side is always evaluated,
            // so for paths a (missing), b (undeletable) and c, c is still deleted and the result
            // is false.
            success &= (!file.exists() || file.delete());
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
