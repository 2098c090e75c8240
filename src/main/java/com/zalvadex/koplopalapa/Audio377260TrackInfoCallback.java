/*
 * Takes the result of a track-info lookup for one item, closes the progress dialog and fills the
 * owner's track-info fields before opening the info dialog.
 */
package com.zalvadex.koplopalapa;

final class Audio377260TrackInfoCallback implements TrackInfoCallback {
	final Audio377260 owner;
	final AudioItem item;

	Audio377260TrackInfoCallback(Audio377260 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio377260.DIALOG_GET_TRACK_INFO);
		// Title and description always come from the item, never from trackInfo, and Shoutcast is
		// always blank on this path.
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the info dialog, with artist, album and year blanked.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		this.owner.showDialog(Audio377260.DIALOG_TRACK_INFO);
	}
}
