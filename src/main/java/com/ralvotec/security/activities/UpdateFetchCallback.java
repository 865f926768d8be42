/*
 * Runs on the UI thread with the fetched LicenseInfo. For a passcode-triggered fetch it opens the
 * update popup first, and in both cases it then updates the settings tile's status row.
 */
package com.ralvotec.security.activities;

import com.ralvotec.security.data.LicenseInfo;

class UpdateFetchCallback implements Runnable {

    final UpdateFetchTask task;
    final LicenseInfo info;

    UpdateFetchCallback(UpdateFetchTask task, LicenseInfo info) {
        this.task = task;
        this.info = info;
    }

    public void run() {
        if (task.fromPasscode) {
            task.activity.showUpdatePopup(info);
            task.activity.showUpdateStatus(info);
            return;
        }
        task.activity.showUpdateStatus(info);
    }
}
