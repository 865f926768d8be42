/*
 * Shows the support screen with tabs, links to how-to guides and FAQs in the in-app
 * BrowserActivity, a home button and a tappable phone number. Tapping the number calls
 * requestCallPermissionAndCall, which dials at once below API 23 or when CALL_PHONE is already
 * held, and otherwise asks for that permission with code 9820. onRequestPermissionsResult then
 * dials only if the grant came back. Each view is looked up and null-checked before a listener is
 * attached.
 */
package com.ralvotec.security.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvotec.security.R;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.safebrowser.activities.BrowserActivity;

public class SupportActivity extends SITBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.support);

        super.setupTabs();

        this.bindListeners();
    }

    private void bindListeners() {
        Button btnGuides = (Button) findViewById(R.id.btnview_guides);

        if (btnGuides != null)
            btnGuides.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri guideUri = Uri.parse("http://www.vendor.example/support/app/android-how-to-guides/");

                    Intent startGuideIntent = new Intent(SupportActivity.this, BrowserActivity.class);
                    // mainAppSignal is sent as true to BrowserActivity, in the same way as for the
                    // FAQ link.
                    startGuideIntent.putExtra("mainAppSignal", true);
                    startGuideIntent.setData(guideUri);
                    startActivity(startGuideIntent);
                }
            });

        Button btnFAQTips = (Button) findViewById(R.id.btnview_faqtips);

        if (btnFAQTips != null)
            btnFAQTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri guideUri = Uri.parse("http://www.vendor.example/support/app/android-faqs/");

                    Intent startFaqIntent = new Intent(SupportActivity.this, BrowserActivity.class);
                    startFaqIntent.putExtra("mainAppSignal", true);
                    startFaqIntent.setData(guideUri);
                    startActivity(startFaqIntent);
                }
            });

        Button supportHeaderHomeButton = (Button) findViewById(R.id.mySupportHeaderHomeButton);

        if (supportHeaderHomeButton != null) {
            supportHeaderHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens DashboardActivity and finishes this screen, with the transition
                    // animation suppressed in between.
                    Intent homeIntent = new Intent(SupportActivity.this, DashboardActivity.class);
                    startActivity(homeIntent);

                    overridePendingTransition(0, 0);

                    finish();
                }
            });
        }

        TextView btnCallFree = (TextView) findViewById(R.id.btn_callfree);

        if (btnCallFree != null) {
            // The layout text must be at least 14 characters long; otherwise the span's start
            // index goes negative and setSpan throws.
            String originalText = btnCallFree.getText().toString();

            // The last 14 characters of the text (the phone number) become clickable
            SpannableStringBuilder spanned = new SpannableStringBuilder(originalText);
            spanned.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    SupportActivity.this.requestCallPermissionAndCall();
                }
            }, originalText.length() - 14, originalText.length(), 0);

            btnCallFree.setText(spanned);
            // LinkMovementMethod is what makes the ClickableSpan respond to taps; without it, the
            // span would only be styled.
            btnCallFree.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void requestCallPermissionAndCall() {
        if (Build.VERSION.SDK_INT < 23) {
            this.callSupportPhone();
        } else {
            if (ContextCompat.checkSelfPermission(SupportActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                this.callSupportPhone();
            } else {
                // The inherited auto-lock flag is cleared before the system permission dialog
                // takes focus.
                autoLockEnabled = false;

                ActivityCompat.requestPermissions(SupportActivity.this,
                        new String[] {
                                Manifest.permission.CALL_PHONE
                        },
                        9820
                );
            }
        }
    }

    private void callSupportPhone() {
        try {
            // Any exception thrown while opening the dialer is caught and only logged.
            StaticUtils.openPhoneAndMakeCall(SupportActivity.this, "1-555-010-0100");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, which matches the single permission requested. A
        // denial, or an empty result from a cancelled dialog, does nothing and leaves the user on
        // this screen.
        final boolean callPermissionGranted = requestCode == 9820 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (callPermissionGranted) {
            this.callSupportPhone();
        }
    }

}
