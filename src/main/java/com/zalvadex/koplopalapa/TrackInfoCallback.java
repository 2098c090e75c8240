package com.zalvadex.koplopalapa;

/**
 * Hears the tags a FileMetadataTask or AssetInfoTask read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
