package com.zalvadex.koplopalapa;

final class Audio377248FallbackRunnable implements Runnable {
    final Audio377248 activity;
    final AudioItem item;

    Audio377248FallbackRunnable(Audio377248 audio377248, AudioItem audioitem)
    {
        activity = audio377248;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackTitleInfo = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
