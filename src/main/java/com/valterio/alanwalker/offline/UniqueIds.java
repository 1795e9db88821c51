/*
 * Hands out increasing ints from one shared AtomicInteger, so concurrent callers get distinct
 * values; past Integer.MAX_VALUE the counter wraps to negative numbers.
 */
package com.valterio.alanwalker.offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids unique within the process, e.g. PendingIntent request codes. */
public class UniqueIds {

    private static final AtomicInteger last = new AtomicInteger();

    /** The next id: 1, 2, 3... */
    public static int next() {
        return last.incrementAndGet();
    }
}
