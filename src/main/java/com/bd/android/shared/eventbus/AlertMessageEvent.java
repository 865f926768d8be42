/*
 * Declares AlertMessageEvent as a public event class with no fields or methods.
 */
package com.bd.android.shared.eventbus;

public class AlertMessageEvent {
}
