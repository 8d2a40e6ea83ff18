/*
 * Ids start at 1 and rise by one per call; the atomic increment keeps concurrent callers from
 * getting the same value.
 */
package com.mivorio.dev628657.app615407;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, e.g. PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
