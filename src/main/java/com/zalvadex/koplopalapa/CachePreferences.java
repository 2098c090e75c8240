package com.zalvadex.koplopalapa;

/**
 * The download cache's settings: caching on, files in the app's own storage, no automatic
 * downloads, until the app changes them.
 */
public final class CachePreferences {
    static volatile boolean enabled = true;
    static volatile boolean externalStorage = false;
    static volatile boolean autoDownload = false;

    private CachePreferences() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean useExternalStorage() {
        return externalStorage;
    }

    public static boolean autoDownload() {
        return autoDownload;
    }
}
