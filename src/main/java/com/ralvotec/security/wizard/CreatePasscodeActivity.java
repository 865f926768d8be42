/*
 * Collects a four-digit passcode twice, in eight one-character boxes, and checks both entries. It
 * then stores the values derived from the passcode and calls isLicenseInvalid to finish online
 * registration or sign-in. A text watcher on each box links it to the next box in entry order, and
 * delete-key listeners link each box back to the one before it. A validation failure shows a
 * dialog and clears every box. The screen reads the "login" value stored by the earlier step, and
 * the back button does nothing here.
 */
package com.ralvotec.security.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bd.android.shared.Digests;
import com.ralvotec.security.R;
import com.ralvotec.security.common.ApplicationSettings;
import com.ralvotec.security.common.Configuration;
import com.ralvotec.security.common.StaticUtils;
import com.ralvotec.security.common.WCodeTextWatcher;

public class CreatePasscodeActivity extends BaseWizardActivity
{
    private EditText passcodeBox1, passcodeBox2, passcodeBox3, passcodeBox4;
    private EditText confirmBox1, confirmBox2, confirmBox3, confirmBox4;
    /**
     * Each watcher pairs a box with the box after it in entry order. confirmWatcher4 pairs
     * confirmBox4 with itself because no box follows it.
     */
    private WCodeTextWatcher passcodeWatcher1, passcodeWatcher2, passcodeWatcher3, passcodeWatcher4;
    private WCodeTextWatcher confirmWatcher1, confirmWatcher2, confirmWatcher3, confirmWatcher4;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_step_passcode);

        setupPasscodeBoxes();
    }

    private void setupPasscodeBoxes()
    {
        passcodeBox1 = (EditText) findViewById(R.id.wizardc1);
        passcodeBox2 = (EditText) findViewById(R.id.wizardc2);
        passcodeBox3 = (EditText) findViewById(R.id.wizardc3);
        passcodeBox4 = (EditText) findViewById(R.id.wizardc4);

        confirmBox1 = (EditText) findViewById(R.id.wizardcc1);
        confirmBox2 = (EditText) findViewById(R.id.wizardcc2);
        confirmBox3 = (EditText) findViewById(R.id.wizardcc3);
        confirmBox4 = (EditText) findViewById(R.id.wizardcc4);

        passcodeWatcher1 = new WCodeTextWatcher(passcodeBox1, passcodeBox2, this);
        passcodeWatcher2 = new WCodeTextWatcher(passcodeBox2, passcodeBox3, this);
        passcodeWatcher3 = new WCodeTextWatcher(passcodeBox3, passcodeBox4, this);
        // The last passcode box is chained to the first confirm box, so entry runs on into the
        // confirm row.
        passcodeWatcher4 = new WCodeTextWatcher(passcodeBox4, confirmBox1, this);

        confirmWatcher1 = new WCodeTextWatcher(confirmBox1, confirmBox2, this);
        confirmWatcher2 = new WCodeTextWatcher(confirmBox2, confirmBox3, this);
        confirmWatcher3 = new WCodeTextWatcher(confirmBox3, confirmBox4, this);
        confirmWatcher4 = new WCodeTextWatcher(confirmBox4, confirmBox4, this);

        passcodeBox1.addTextChangedListener(passcodeWatcher1);
        passcodeBox2.addTextChangedListener(passcodeWatcher2);
        passcodeBox3.addTextChangedListener(passcodeWatcher3);
        passcodeBox4.addTextChangedListener(passcodeWatcher4);

        confirmBox1.addTextChangedListener(confirmWatcher1);
        confirmBox2.addTextChangedListener(confirmWatcher2);
        confirmBox3.addTextChangedListener(confirmWatcher3);
        confirmBox4.addTextChangedListener(confirmWatcher4);

        // Add key listener
        StaticUtils.addDelKeyListener(this, passcodeBox2, passcodeBox1);
        StaticUtils.addDelKeyListener(this, passcodeBox3, passcodeBox2);
        StaticUtils.addDelKeyListener(this, passcodeBox4, passcodeBox3);

        // The first box of each row gets no delete listener, since no box comes before it.
        StaticUtils.addDelKeyListener(this, confirmBox2, confirmBox1);
        StaticUtils.addDelKeyListener(this, confirmBox3, confirmBox2);
        StaticUtils.addDelKeyListener(this, confirmBox4, confirmBox3);

        Button nextButton = (Button) findViewById(R.id.wizardCreateMasterRegisterButton);
        // Without a next button the boxes are still wired, but nothing can submit the passcode.
        if (nextButton == null)
        {
            return;
        }

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            // Checks run in this order. First, every box must hold exactly one character, or error
            // 11 is shown. Then each passcode box must equal its confirm box, or error 10 is
            // shown. For example, 1234 against 1243 differs in the third box, so error 10 is shown
            // and all boxes are cleared.
            public void onClick(View v)
            {
                // Save input and start new Activity
                if (
                    (passcodeBox1.getText().length() != 1)
                        || (passcodeBox2.getText().length() != 1)
                        || (passcodeBox3.getText().length() != 1)
                        || (passcodeBox4.getText().length() != 1)
                        || (confirmBox1.getText().length() != 1)
                        || (confirmBox2.getText().length() != 1)
                        || (confirmBox3.getText().length() != 1)
                        || (confirmBox4.getText().length() != 1)
                        )
                {
                    showError(11);
                    return;
                }

                if (
                    (passcodeBox1.getText().toString().equals(confirmBox1.getText().toString()))
                        && (passcodeBox2.getText().toString().equals(confirmBox2.getText().toString()))
                        && (passcodeBox3.getText().toString().equals(confirmBox3.getText().toString()))
                        && (passcodeBox4.getText().toString().equals(confirmBox4.getText().toString()))
                        )
                {
                }
                else
                {
                    showError(10);
                    return;
                }

                // The boxes are joined in order, so digits 1, 2, 3, 4 become "1234".
                String fullPasscode = passcodeBox1.getText().toString() + passcodeBox2.getText().toString() +
                    passcodeBox3.getText().toString() + passcodeBox4.getText().toString();

                // The settings keep only an MD5 digest under "password"; the raw passcode goes to
                // Configuration.
                ApplicationSettings.getInstance().put(CreatePasscodeActivity.this, "password", Digests.hashString("MD5", fullPasscode, false));

                Configuration.setUser(ApplicationSettings.getInstance().get(CreatePasscodeActivity.this, "login"));
                Configuration.setUserPassword(CreatePasscodeActivity.this, fullPasscode);
                ApplicationSettings.getInstance().put(CreatePasscodeActivity.this, "lastLogin",
                    ApplicationSettings.getInstance().get(CreatePasscodeActivity.this, "login"));
                // This hashes the value returned by Configuration after setUserPassword, so it
                // must stay after that call.
                ApplicationSettings.getInstance().put(CreatePasscodeActivity.this, "lastPassword",
                    Digests.hashString("MD5", Configuration.getUserPassword(), false));

                // Relies on "login", "reg_password", "is_sign_in" and "is_google_in" already being
                // stored by attemptLogin or SignInRunnable.
                isLicenseInvalid();
            }
        });
    }

    /**
     * Empties all eight boxes and puts focus back on the first one, so entry restarts from the
     * beginning.
     */
    private void clearFields()
    {
        passcodeBox1.setText("");
        passcodeBox2.setText("");
        passcodeBox3.setText("");
        passcodeBox4.setText("");
        confirmBox1.setText("");
        confirmBox2.setText("");
        confirmBox3.setText("");
        confirmBox4.setText("");
        passcodeBox1.requestFocus();
    }

    /**
     * 10 reports a mismatch and 11 an incomplete entry. Any other id shows no dialog but still
     * clears the boxes.
     */
    private void showError(int errorID)
    {
        switch (errorID)
        {
            case 10:
                StaticUtils.showErrorDialog(CreatePasscodeActivity.this, getString(R.string.registration_failed),
                    getString(R.string.passcode_does_not_match), R.string.close);
                break;
            case 11:
                StaticUtils.showErrorDialog(CreatePasscodeActivity.this, getString(R.string.registration_failed),
                    getString(R.string.passcode_incorrect), R.string.close);
                break;
        }
        clearFields();
    }

    /**
     * The back press is swallowed, so this step cannot be left with the back button.
     */
    @Override
    public void onBackPressed()
    {
        // Do nothing
    }
}
