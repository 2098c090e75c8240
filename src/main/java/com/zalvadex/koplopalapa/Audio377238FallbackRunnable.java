/*
 * Removes the progress dialog, then opens the track info dialog with only the item's title and
 * description, blanking artist, album, year and shoutcast.
 */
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
		audio.removeDialog(Audio377238.DIALOG_FETCHING_INFO);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio377238.DIALOG_TRACK_INFO);
	}
}
