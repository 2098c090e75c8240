package com.zalvadex.koplopalapa;

/**
 * The download cache's settings: caching on, no automatic downloads, until the app changes them.
 */
public final class CachePreferences {
    static volatile boolean enabled = true;
    static volatile boolean autoDownload = false;

    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean autoDownload() {
        return autoDownload;
    }
}
