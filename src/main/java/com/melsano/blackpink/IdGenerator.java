package com.melsano.blackpink;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each code is new, so a PendingIntent made for one
 * request never stands in for an earlier one with an equal intent within a run.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first code is 1; codes repeat only after the int wraps around or the process starts
        // again.
        return lastId.incrementAndGet();
    }
}
