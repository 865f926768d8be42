package com.bd.android.shared.fileaccess;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.bd.android.shared.asyncs.IFutureListener;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public abstract class FileAccess {
    protected Context context;
    protected FileAccessCallback callback;
    File file;

    /**
     * Tests the existence of the file given its URI
     */
    final boolean exists(Uri uri) {
        DocumentFile rootDocument = DocumentFile.fromTreeUri(context, uri);
        String rootDocPath = rootDocument.getName();
        // The greedy .* cuts through the last occurrence of rootDocPath, taken literally.
        // Example: "/x/root/dir/f.txt" with rootDocPath "root" leaves "/dir/f.txt", split into "",
        // "dir" and "f.txt". Empty parts are skipped.
        String path = file.getPath().replaceFirst(".*"+Pattern.quote(String.valueOf(rootDocPath)),"");
        String[] details = path.split("/");
        DocumentFile documentFile = rootDocument;
        for (String detail : details) {
            if (detail.isEmpty()) continue;
            documentFile = documentFile.findFile(detail);
            if (documentFile == null) return false;
        }
        if (documentFile.equals(rootDocument)) {   // IN CASE THE URI IS AN URI OF A FILE
            documentFile = null;
        }
        return documentFile != null && documentFile.exists();
    }

    /**
     * Success needs code 0 and a true result; anything else calls onFailure. With code 0, result must
     * be non-null or unboxing throws.
     */
    static class ResultListener implements IFutureListener<Boolean> {
        FileAccess fileAccess;

        @Override
        public void onResult(Boolean result, int code) {
            if ((code == 0) && (result.booleanValue())) {
                fileAccess.callback.onSuccess();
            } else {
                fileAccess.callback.onFailure();
            }
        }
    }

    /**
     * Calls exists(uri) on fileAccess. Both fields must be set before call(), and exceptions from
     * exists propagate.
     */
    static class ExistsCheck implements Callable<Boolean> {
        Uri uri;
        FileAccess fileAccess;

        @Override
        public Boolean call() throws Exception {
            return Boolean.valueOf(fileAccess.exists(uri));
        }
    }
}
