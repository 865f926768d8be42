/*
 * Declares IConfigListener as a public interface with no methods.
 */
package com.bd.android.shared.config;

public interface IConfigListener {
}
