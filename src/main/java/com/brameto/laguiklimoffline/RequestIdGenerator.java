/*
 * A single process-wide atomic counter, so next() can be called from any thread and still gives
 * each caller a distinct value within one process.
 */
package com.brameto.laguiklimoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents that differ only in their extras are
 * the same to Android, so each one gets a code of its own.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestIdGenerator() {
    }

    public static int next() {
        // Returns the value before the increment, so the first call gives 1; past
        // Integer.MAX_VALUE the counter wraps to negative values.
        return NEXT.getAndIncrement();
    }
}
