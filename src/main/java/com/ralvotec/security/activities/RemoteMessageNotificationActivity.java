package com.ralvotec.security.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralvotec.security.R;

/**
 * Shows a message sent to the device remotely (extra "message"). While it is in the foreground,
 * leaving the app does not lock it.
 */
public class RemoteMessageNotificationActivity extends Activity {

	public static boolean isForeground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		((TextView) findViewById(R.id.simpleScreenTitle)).setText(R.string.remote_message_title);
		((TextView) findViewById(R.id.simpleScreenText)).setText(getIntent().getStringExtra("message"));
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
	}
}
