/*
 * Counts up from a shared atomic value, so concurrent callers never receive the same id.
 */
package com.mivorio.dev331365.app807481;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes, each once per run.
 */
public class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        // The first call returns 1001, and the sequence starts again when the process restarts.
        return lastId.incrementAndGet();
    }
}
