/*
 * Runs on a worker thread, gets update info from AccountService.getUpdateInfo and posts an
 * UpdateFetchCallback to the activity's UI thread. If the fetch throws, the error is printed,
 * nothing is posted and the settings tile keeps its current state.
 */
package com.ralvotec.security.activities;

import com.ralvotec.security.data.LicenseInfo;
import com.ralvotec.security.service.AccountService;

class UpdateFetchTask implements Runnable {

    final DashboardActivity activity;
    final boolean fromPasscode;

    UpdateFetchTask(DashboardActivity dashboardActivity, boolean fromPasscode) {
        activity = dashboardActivity;
        this.fromPasscode = fromPasscode;
    }

    public void run() {
        try {
            LicenseInfo updateItem = AccountService.getUpdateInfo(activity);
            activity.runOnUiThread(new UpdateFetchCallback(this, updateItem));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
