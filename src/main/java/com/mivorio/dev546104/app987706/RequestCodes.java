/*
 * Counter starting at 1; synchronized so concurrent callers get distinct codes.
 */
package com.mivorio.dev546104.app987706;

/** Request codes for PendingIntents, a new one per call. */
class RequestCodes {
    private static int lastCode;

    static synchronized int next() {
        return ++lastCode;
    }
}
