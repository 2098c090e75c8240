package com.zalvadex.koplopalapa;

final class Audio377260TrackLoadListener implements MetadataLoadTask.TrackLoadListener {
	final Audio377260 owner;
	final AudioItem item;

	Audio377260TrackLoadListener(Audio377260 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onResponse(String response, int code) {
		// Only an unreadable or unreachable status page stores the response in owner.lastHtml.
		// Other codes leave it as it was.
		if ((code == MetadataLoadTask.RESPONSE_UNREADABLE)
				|| (code == MetadataLoadTask.RESPONSE_UNREACHABLE))
			this.owner.lastHtml = response;
	}
}
