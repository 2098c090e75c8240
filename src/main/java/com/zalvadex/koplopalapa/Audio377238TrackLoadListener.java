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
		// Only an unreadable or unreachable status page records the URL in lastBadHtml. Every
		// other id is ignored.
		switch (responseId) {
            case MetadataLoadTask.RESPONSE_UNREADABLE :
            case MetadataLoadTask.RESPONSE_UNREACHABLE :
            	audio.lastBadHtml = lastUrl;
        }
	}
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);

	}
}
