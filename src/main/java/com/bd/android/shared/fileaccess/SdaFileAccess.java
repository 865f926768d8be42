/*
 * FileAccess subclass adding no members, so it inherits its fields and existence check.
 */
package com.bd.android.shared.fileaccess;

public class SdaFileAccess extends FileAccess {
}
