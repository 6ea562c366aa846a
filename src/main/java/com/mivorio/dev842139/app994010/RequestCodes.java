/*
 * Keeps one process-wide atomic counter starting at 1, so concurrent callers in one process never
 * receive the same code.
 */
package com.mivorio.dev842139.app994010;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct PendingIntent request code on each call.
 */
public final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
