package com.mivorio.dev681525.app842056;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique PendingIntent request codes. Seeded from the clock, so a code differs from those of an
 * earlier run whose PendingIntents may still be held.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
