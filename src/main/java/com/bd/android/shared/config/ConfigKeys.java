/*
 * Declares ConfigKeys as an empty public class in the config package.
 */
package com.bd.android.shared.config;

public class ConfigKeys {
}
