package com.bd.android.shared.fileaccess;

/**
 * For each result, FileAccess.ResultListener calls exactly one of these.
 */
public interface FileAccessCallback {
    void onSuccess();
    void onFailure();
}
