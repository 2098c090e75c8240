/*
 * Extracts artist, album and year tags from a track on a background thread and hands the result to
 * the callback on the main thread; any runtime failure while opening or reading the source yields
 * null, and the retriever is released on every path.
 */
package com.zalvadex.koplopalapa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local track file with the host's MediaMetadataRetriever.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URIs go through the overload that takes a request-header map, here empty;
            // anything else is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags come back null from extractMetadata and are stored as "", so read never
        // leaves a TrackInfo field null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed so the finally block in doInBackground can't
            // replace its result.
            retriever.release();
        }
        catch (Exception e) {
            // Nothing more to free.
        }
    }

    /**
     * A file that could not be read gives a null TrackInfo.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
