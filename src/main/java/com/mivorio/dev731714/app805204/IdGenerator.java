package com.mivorio.dev731714.app805204;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique increasing ints, e.g. PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers get distinct values; the first is 1.
        return NEXT.getAndIncrement();
    }
}
