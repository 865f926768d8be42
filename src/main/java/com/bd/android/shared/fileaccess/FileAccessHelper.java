/*
 * Declares FileAccessHelper as a public class with no fields or methods.
 */
package com.bd.android.shared.fileaccess;

public class FileAccessHelper {
}
