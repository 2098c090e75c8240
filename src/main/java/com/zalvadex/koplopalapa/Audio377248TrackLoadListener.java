/*
 * Passes the outcome of a metadata load for one audio item to the activity: loaded stream metadata
 * goes with that item to the activity's track info display, and the text of failed status
 * responses is kept in the activity's last error field.
 */
package com.zalvadex.koplopalapa;

final class Audio377248TrackLoadListener implements MetadataLoadTask.TrackLoadListener {
    final Audio377248 activity;
    final AudioItem item;

    Audio377248TrackLoadListener(Audio377248 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResponse(String response, int code)
    {
        // Only an unreadable or unreachable status page records the message; other codes are
        // dropped.
        if (code == MetadataLoadTask.RESPONSE_UNREADABLE
                || code == MetadataLoadTask.RESPONSE_UNREACHABLE)
        {
            activity.lastErrorHtml = response;
        }
    }
}
