package com.zalvadex.koplopalapa;

/**
 * The download cache as its clients see it. A client hands a StatusCallback to hear of each
 * item's status changes.
 */
public interface ActionController {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
