package com.bd.android.shared.eventbus;

/**
 * Events the shared layer posts on the default EventBus.
 */
public final class Events {

    private Events() {
    }

    /**
     * A cloud reply carried error code 32004: the credentials or the licence were refused.
     */
    public static class InvalidCredentials {
    }
}
