package com.bd.android.shared;

/**
 * Thrown when an SDK part is used before its initialize has run.
 */
public class NotInitializedException extends RuntimeException {

    public NotInitializedException(String message) {
        super(message);
    }
}
