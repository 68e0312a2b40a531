/*
 * Issues increasing PendingIntent request codes from one process-wide atomic counter, so threads
 * calling next() at the same moment never get the same value.
 */
package com.normerio.camilacabellobestsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so none is merged with an earlier one.
 * The codes start above the activity request codes the screens use (1 to 3 and 50).
 */
final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        // The first call returns 1001, then 1002 and so on; the counter lives in memory and
        // restarts with the process.
        return last.incrementAndGet();
    }
}
