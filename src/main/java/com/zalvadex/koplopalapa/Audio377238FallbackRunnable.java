package com.zalvadex.koplopalapa;

final class Audio377238FallbackRunnable implements Runnable {
	final Audio377238 audio;
	final AudioItem item;

	Audio377238FallbackRunnable(Audio377238 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run(){
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
