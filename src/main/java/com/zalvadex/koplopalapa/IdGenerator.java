package com.zalvadex.koplopalapa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so the system never reuses an
 * earlier PendingIntent for a new request.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
