package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so two PendingIntents never
 * replace each other.
 */
final class RequestCodes {
    /**
     * The first code handed out is 1001. Being atomic, concurrent callers never get the same code.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
