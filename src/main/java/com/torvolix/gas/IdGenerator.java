/*
 * Counts up from 1 per process; synchronized so concurrent callers never get the same code.
 */
package com.torvolix.gas;

/**
 * Request codes for PendingIntents: each call returns a new one.
 */
final class IdGenerator {

    private static int lastId = 0;

    static synchronized int next() {
        lastId++;
        return lastId;
    }
}
