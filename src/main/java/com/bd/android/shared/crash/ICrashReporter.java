/*
 * Contract for reporting either a plain message or a throwable to a crash reporter.
 */
package com.bd.android.shared.crash;

public interface ICrashReporter {
	void reportMessage(String message);
	void reportException(Throwable t);
}
