/*
 * One process-wide atomic counter starting at 1000 gives 1001, 1002 and onward: a distinct value
 * per call, even when threads race.
 */
package com.teldarel.anashed_mshary;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
