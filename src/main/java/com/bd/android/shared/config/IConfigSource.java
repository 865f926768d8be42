/*
 * A configuration source is anything that returns a long value for a string key.
 */
package com.bd.android.shared.config;

public interface IConfigSource {
	long getLong(String key);
}
