package com.sellemex.musik90;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out notification ids and PendingIntent request codes, a new one each call. */
public final class NotificationIdGenerator {
    /**
     * Starts at 1 and is shared by the whole process; numbering restarts at 1 when the process
     * restarts.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private NotificationIdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same value until the int wraps past its
        // maximum.
        return NEXT_ID.getAndIncrement();
    }
}
