package com.bd.android.shared.fileaccess;

/**
 * For each result, FileAccess$1 calls exactly one of these.
 */
public interface FileAccessCallback {
    void onSuccess();
    void onFailure();
}
