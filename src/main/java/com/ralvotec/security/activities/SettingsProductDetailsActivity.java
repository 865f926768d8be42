/*
 * Shows a read-only settings screen with account, app and device details, and wires up its back
 * and EULA buttons. onCreate inflates the layout, binds the buttons, fills the text views, and
 * then lets the base class set up the tabs. Each view lookup is null-checked, so a layout that
 * lacks a view skips that row instead of crashing. The EULA opens in the in-app BrowserActivity
 * rather than in an external browser.
 */
package com.ralvotec.security.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;

public class SettingsProductDetailsActivity extends SITBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.settings_details);

        this.bindButtons();
        this.populateDeviceDetails();

        super.setupTabs();
    }

    private void bindButtons() {
        Button btnBack = (Button) this.findViewById(R.id.mySettingsHeaderBackButton);

        if (btnBack != null)
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // Passing 0 and 0 suppresses the exit animation as this screen closes.
                    overridePendingTransition(0, 0);
                }
            });

        Button btnViewEULA = (Button) this.findViewById(R.id.btnview_eula);

        if (btnViewEULA != null) {
            btnViewEULA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri eulaUri = Uri.parse("http://www.vendor.example/support/app/app_terms_of_use/");

                        Intent startEulaIntent = new Intent(SettingsProductDetailsActivity.this, BrowserActivity.class);
                        // The mainAppSignal extra is sent as true along with the URI;
                        // BrowserActivity decides what it does.
                        startEulaIntent.putExtra("mainAppSignal", true);
                        startEulaIntent.setData(eulaUri);
                        startActivity(startEulaIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void populateDeviceDetails() {
        TextView tv_det_email = (TextView) this.findViewById(R.id.tv_det_email);

        if (tv_det_email != null)
            tv_det_email.setText(ApplicationSettings.getInstance().get(SettingsProductDetailsActivity.this, "login"));

        TextView tv_det_appvers = (TextView) this.findViewById(R.id.tv_det_appvers);
        if (tv_det_appvers != null) {
            // This fallback is shown only if the package lookup throws; otherwise the installed
            // versionName replaces it.
            String appVersionName = "5.3";
            try {
                appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            tv_det_appvers.setText(appVersionName);
        }

        TextView tv_det_devname = (TextView) this.findViewById(R.id.tv_det_devname);
        if (tv_det_devname != null) {
            // An empty or missing saved device name falls back to Build.MODEL, so the name row and
            // the model row can then show the same text.
            String devName = ApplicationSettings.getInstance().get(SettingsProductDetailsActivity.this, "defaultDeviceName", "");
            tv_det_devname.setText(TextUtils.isEmpty(devName) ? Build.MODEL : devName);
        }

        TextView tv_det_devmodel = (TextView) this.findViewById(R.id.tv_det_devmodel);
        if (tv_det_devmodel != null) {
            tv_det_devmodel.setText(Build.MODEL);
        }

        TextView tv_det_andrversion = (TextView) this.findViewById(R.id.tv_det_andrversion);
        if (tv_det_andrversion != null) {
            // This builds text such as "6.0 (Marshmallow)" on API 23: the release string, then the
            // codename from getAndroidVersionName in parentheses.
            tv_det_andrversion.setText(Build.VERSION.RELEASE.concat(" (").concat(this.getAndroidVersionName()).concat(")"));
        }
    }

    /**
     * Maps the running API level to a codename by indexing the table at SDK_INT - 1, so API 1 is
     * element 0. Several consecutive levels share one name.
     */
    private String getAndroidVersionName() {
        String[] versionNames = new String[] {
                "Android Base", "Android Base 1.1", "Cupcake",
                "Donut", "Eclair", "Eclair",
                "Eclair", "Froyo", "Gingerbread",
                "Gingerbread", "Honeycomb", "Honeycomb",
                "Honeycomb", "Ice Cream Sandwish", "Ice Cream Sandwish",
                "Jelly Bean", "Jelly Bean", "Jelly Bean",
                "KitKat", "KitKat", "Lollipop",
                "Lollipop", "Marshmallow", "Nougat", "Nougat",
                "Oreo", "Oreo", "Android P", "Android Q", "Android 11"
        };

        // For example, SDK_INT 23 gives index 22, "Marshmallow", and SDK_INT 30 gives index 29,
        // "Android 11".
        int sdkVersion = Build.VERSION.SDK_INT - 1;
        // The table holds 30 entries, so any API level above 30 falls through to "Unknown".
        if (sdkVersion < versionNames.length) {
            return versionNames[sdkVersion];
        } else {
            return "Unknown";
        }
    }
}
