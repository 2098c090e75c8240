/*
 * Closes the track-info progress dialog and opens the track-info dialog with only the item's own
 * title and description, blanking artist, album, year and Shoutcast.
 */
package com.zalvadex.koplopalapa;

final class Audio377260FallbackRunnable implements Runnable {
	final Audio377260 owner;
	final AudioItem item;

	Audio377260FallbackRunnable(Audio377260 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio377260.DIALOG_GET_TRACK_INFO);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio377260.DIALOG_TRACK_INFO);
	}
}
