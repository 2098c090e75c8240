/*
 * Reads a bundled track's tags with a MediaMetadataRetriever in doInBackground, then passes the
 * TrackInfo to the callback in onPostExecute; the TrackInfo is null when reading fails.
 */
package com.zalvadex.koplopalapa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track that comes with the app, from its asset file descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, and its offset and length limit the retriever to
            // the track's slice of the asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileMetadataTask.read(retriever);
        }
        catch (RuntimeException e) {
            // Any retriever failure gives null, not an exception.
            return null;
        }
        finally {
            FileMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
