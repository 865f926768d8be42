/*
 * Shows the invalid_license layout. The empty onBackPressed override makes the back button do
 * nothing, so the user cannot leave this screen with back.
 */
package com.ralvotec.security.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ralvotec.security.R;

public class InvalidLicenseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invalid_license);
    }

    @Override
    public void onBackPressed() {
    }
}
