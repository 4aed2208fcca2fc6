package com.calvonor.ahsanstudio.app354;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras. Seeded from the clock, so
 * codes do not repeat right after a process restart.
 */
final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    /** A distinct non-negative code per call. */
    static int next() {
        return counter.getAndIncrement() & Integer.MAX_VALUE;
    }
}
