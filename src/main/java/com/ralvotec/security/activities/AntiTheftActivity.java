package com.ralvotec.security.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvotec.security.R;
import com.ralvotec.security.admin.DeviceAdminManager;
import com.ralvotec.security.common.SITGlobalSettings;

/**
 * Opened from the Dashboard row and the footer tab: shows whether Security is a device
 * administrator, asks the system to make it one or removes it, and switches remote lock, remote
 * wipe and geolocation.
 */
public class AntiTheftActivity extends SITBaseActivity {

	/** The request code DeviceAdminManager.requestAdminActivation asks with. */
	private static final int REQUEST_ADMIN = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anti_theft);
		setupTabs();

		CompoundButton.OnCheckedChangeListener switches = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean on) {
				if (button.getId() == R.id.antiTheftRemoteLock)
					SITGlobalSettings.setRemoteLock(AntiTheftActivity.this, on);
				else if (button.getId() == R.id.antiTheftRemoteWipe)
					SITGlobalSettings.setRemoteWipe(AntiTheftActivity.this, on);
				else
					SITGlobalSettings.setGeoLocation(AntiTheftActivity.this, on);
			}
		};
		bindSwitch(R.id.antiTheftRemoteLock, SITGlobalSettings.getRemoteLock(this), switches);
		bindSwitch(R.id.antiTheftRemoteWipe, SITGlobalSettings.getRemoteWipe(this), switches);
		bindSwitch(R.id.antiTheftGeoLocation, SITGlobalSettings.getGeoLocation(this), switches);

		findViewById(R.id.antiTheftAdminButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceAdminManager admin = DeviceAdminManager.getInstanceForActivity(AntiTheftActivity.this, true);
				if (admin.isActivityAdminActive()) {
					admin.removeAdmin();
					// the system drops the admin after telling it, so it may still read as active
					showAdminState(false);
				} else {
					admin.requestAdminActivation();
				}
			}
		});
	}

	/** The stored state first, then the listener, so showing it changes nothing. */
	private void bindSwitch(int id, boolean on, CompoundButton.OnCheckedChangeListener listener) {
		ToggleButton toggle = (ToggleButton) findViewById(id);
		toggle.setChecked(on);
		toggle.setOnCheckedChangeListener(listener);
	}

	/** Also after the user changed it in the system's settings meanwhile. */
	@Override
	public void onResume() {
		super.onResume();
		showAdminState(DeviceAdminManager.getInstanceForActivity(this, true).isActivityAdminActive());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADMIN)
			showAdminState(DeviceAdminManager.getInstanceForActivity(this, true).isActivityAdminActive());
	}

	private void showAdminState(boolean active) {
		((TextView) findViewById(R.id.antiTheftAdminStatus)).setText(active ? R.string.antitheft_admin_active : R.string.antitheft_admin_inactive);
		((Button) findViewById(R.id.antiTheftAdminButton)).setText(active ? R.string.antitheft_remove_btn : R.string.antitheft_activate_btn);
	}
}
