package com.zalvadex.koplopalapa;

final class Audio377238TrackLoadListener implements MetadataLoadTask.TrackLoadListener {
	final Audio377238 audio;
	final AudioItem item;

	Audio377238TrackLoadListener(Audio377238 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResponse(String lastUrl, int responseId) {
		// Only -3 and -1 record the URL in lastBadHtml. Every other id is ignored.
		switch (responseId) {
            case -3 :
            case -1 :
            	audio.lastBadHtml = lastUrl;
        }
	}
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);

	}
}
