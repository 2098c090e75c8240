package com.zalvadex.koplopalapa;

final class Audio377248TrackInfoCallback implements TrackInfoCallback {
    final Audio377248 activity;
    final AudioItem item;

    Audio377248TrackInfoCallback(Audio377248 audio377248, AudioItem audioitem)
    {
        activity = audio377248;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2. Artist, album and year are blank when no info came back,
     * and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackTitleInfo = item.title;
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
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
        activity.showDialog(2);
    }
}
