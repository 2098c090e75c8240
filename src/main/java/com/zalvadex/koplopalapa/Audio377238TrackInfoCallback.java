package com.zalvadex.koplopalapa;

final class Audio377238TrackInfoCallback implements TrackInfoCallback {
	final Audio377238 audio;
	final AudioItem item;

	Audio377238TrackInfoCallback(Audio377238 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		audio.removeDialog(Audio377238.DIALOG_FETCHING_INFO);
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the info dialog. Artist, album and year are blanked so no values
		// from an earlier track remain.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio377238.DIALOG_TRACK_INFO);
	}
}
