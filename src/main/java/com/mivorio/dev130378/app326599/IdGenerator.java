package com.mivorio.dev130378.app326599;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new. The count starts from the clock, so codes
 * also differ from those of PendingIntents kept from an earlier run of the process.
 */
public class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return nextId.incrementAndGet();
    }
}
