package com.zalvadex.koplopalapa;

final class Audio377248TrackInfoCallback implements TrackInfoCallback {
    final Audio377248 activity;
    final AudioItem item;

    Audio377248TrackInfoCallback(Audio377248 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces the progress dialog with the info dialog. Artist, album and year are blank when no
     * info came back, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio377248.CONTEXT_TRACK_PROGRESS_DIALOG);
        activity.trackTitleInfo = item.title;
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The flag is set before the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio377248.CONTEXT_TRACK_INFO_DIALOG);
    }
}
