package com.lantavia.scanner.upload;

/**
 * A sample waiting for upload: a package name (type 0) or a file path (type 1).
 */
public class UploadItem {

    private final String name;
    private final int type;

    UploadItem(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
