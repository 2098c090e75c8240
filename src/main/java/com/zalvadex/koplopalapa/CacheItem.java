package com.zalvadex.koplopalapa;

/**
 * What the download cache knows of one remote track, kept under the track's URI.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * Where the downloaded file is, or is written to.
     */
    public String fileName = "";
    /**
     * Set once the file is in the cache, cleared when it is deleted.
     */
    public boolean external;
    /**
     * The download progress or playback position the screens keep for the item.
     */
    public int value;

    /**
     * The item of a URI the cache doesn't hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.external = external;
        item.value = value;
        return item;
    }
}
