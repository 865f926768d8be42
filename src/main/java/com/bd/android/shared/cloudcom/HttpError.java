/*
 * Declares HttpError as a public class with no fields or methods.
 */
package com.bd.android.shared.cloudcom;

public class HttpError {
}
