package com.zalvadex.koplopalapa;

/**
 * Forwards loaded metadata to the activity's track info display.
 */
final class Audio377248TrackLoadListener implements MetadataLoadTask.TrackLoadListener {
    final Audio377248 activity;
    final AudioItem item;

    Audio377248TrackLoadListener(Audio377248 audio377248, AudioItem audioitem)
    {
        activity = audio377248;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only codes -3 and -1 record the message; other codes are dropped.
        if (i == -3 || i == -1)
        {
            activity.lastErrorHtml = s;
        }
    }
}
