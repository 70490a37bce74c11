/*
 * Codes count up from 1000 in one counter for the whole process; getAndIncrement gives concurrent
 * callers distinct values, and the count starts again at 1000 whenever the class loads anew.
 */
package com.mivorio.dev230101.app279723;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so PendingIntents built with them stay apart. */
final class RequestCodeGenerator {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
