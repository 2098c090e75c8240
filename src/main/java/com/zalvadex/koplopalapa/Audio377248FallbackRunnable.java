/*
 * Swaps the progress dialog for the track info dialog, showing only the item's title and
 * description. Artist, album, year and shoutcast are blanked so nothing from an earlier track
 * stays.
 */
package com.zalvadex.koplopalapa;

final class Audio377248FallbackRunnable implements Runnable {
    final Audio377248 activity;
    final AudioItem item;

    Audio377248FallbackRunnable(Audio377248 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio377248.CONTEXT_TRACK_PROGRESS_DIALOG);
        activity.trackTitleInfo = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio377248.CONTEXT_TRACK_INFO_DIALOG);
    }
}
