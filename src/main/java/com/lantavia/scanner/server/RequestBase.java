/*
 * Base for requests sent as Bundles; all subclasses share one counter for ids.
 */
package com.lantavia.scanner.server;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RequestBase {

    private static AtomicInteger idCounter = new AtomicInteger();

    public int requestId;

    public abstract Bundle toBundle();

    public int nextRequestId() {
        // Atomic across threads; the first call returns 1.
        return idCounter.incrementAndGet();
    }
}
